/*
 * Tests PozivAktivnost, the call screen: it appears over the lock screen, plays the default
 * ringtone and vibrates until the call is answered, silenced or destroyed. zazvoni locks the
 * keyguard, raises the ring volume, registers the ringtone source with ShadowMediaPlayer and
 * records each player created. It also posts notification 2 and starts the activity with an intent
 * shaped like the one ZvonoServis builds. provjeriTisinu checks what every ending must undo:
 * playback, vibration and notification 2.
 */
package eu.quarano.ktoss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PozivAktivnostTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final List<ShadowMediaPlayer> zvona = new ArrayList<>();
    private ActivityController<PozivAktivnost> poziv;
    private ShadowVibrator drmalica;

    @Before
    public void zazvoni() {
        // Poziv se pokazuje preko zakljucanog zaslona.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Zvono svira samo uz pojacanu glasnocu zvona.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // ShadowMediaPlayer only plays sources it has MediaInfo for, so the default ringtone URI
        // is registered here before the activity starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new MediaInfo());
        // Every player created is recorded, because Ringtone builds its own and the tests need the
        // one that plays.
        ShadowMediaPlayer.setCreateListener((p, s) -> zvona.add(s));
        // Notification 2 stands for the call notification, so the tests can see it cancelled.
        nm.notify(2, new Notification());
        // Namjera kakvu gradi ZvonoServis.zovi.
        Intent namjera = new Intent(app, PozivAktivnost.class)
            .putExtra("naslov", "Pozar").putExtra("tekst", "Kuhinja")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // setup brings the activity to resumed, so ringing and vibration have already started.
        poziv = Robolectric.buildActivity(PozivAktivnost.class, namjera).setup();
        drmalica = shadowOf(app.getSystemService(Vibrator.class));
    }

    private String tekst(int id) {
        return ((TextView) poziv.get().findViewById(id)).getText().toString();
    }

    /** Ringtone gradi svoj MediaPlayer; svira onaj zadnji. */
    private ShadowMediaPlayer igrac() {
        // This fails with an index error if no player was ever created.
        return zvona.get(zvona.size() - 1);
    }

    private boolean zvoni() {
        return igrac().getState() == ShadowMediaPlayer.State.STARTED;
    }

    private void provjeriTisinu() {
        assertFalse(zvoni());
        assertTrue(drmalica.isCancelled());
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void zvoniIPokazujePoziv() {
        assertEquals("Pozar", tekst(R.id.naslov));
        assertEquals("Kuhinja", tekst(R.id.tekst));
        // The activity must be shown over the locked keyguard.
        assertTrue(shadowOf(poziv.get()).getShowWhenLocked());
        assertTrue(zvoni());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            igrac().getSourceUri());
        assertTrue(drmalica.isVibrating());
        // The pattern starts at once, then runs 800 ms on and 600 ms off twice.
        assertArrayEquals(new long[]{0, 800, 600, 800, 600}, drmalica.getPattern());
        // A repeat index of 0 loops the whole pattern until it is cancelled.
        assertEquals(0, drmalica.getRepeat());
    }

    @Test
    public void javiSeOtvaraGlavnu() {
        poziv.get().findViewById(R.id.javi_se).performClick();
        provjeriTisinu();
        Intent glavna = shadowOf(app).getNextStartedActivity();
        assertEquals(GlavnaAktivnost.class.getName(), glavna.getComponent().getClassName());
        // CLEAR_TOP brings an existing GlavnaAktivnost forward and removes the activities above
        // it.
        assertTrue((glavna.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(poziv.get().isFinishing());
    }

    @Test
    public void utisajSamoGasi() {
        poziv.get().findViewById(R.id.utisaj).performClick();
        provjeriTisinu();
        // Silencing opens no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(poziv.get().isFinishing());
    }

    @Test
    public void natragNovaNamjeraIZatvaranje() {
        GlavnaAktivnostTest.natrag(poziv.get());
        // Back does not close the call screen.
        assertFalse(poziv.get().isFinishing());

        // Bez dodataka: zadani tekstovi, a zvono se ne pali ponovno.
        int igraca = zvona.size();
        poziv.newIntent(new Intent(app, PozivAktivnost.class));
        // An intent without extras falls back to the default title and empty text.
        assertEquals("Jeeves", tekst(R.id.naslov));
        assertEquals("", tekst(R.id.tekst));
        // No new player was created, and the current one keeps playing.
        assertEquals(igraca, zvona.size());
        assertTrue(zvoni());

        poziv.pause().stop().destroy();
        // Destroying the activity stops sound, vibration and notification 2, just as the buttons
        // do.
        provjeriTisinu();
    }
}
