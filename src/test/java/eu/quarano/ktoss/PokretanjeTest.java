/*
 * Builds GlavnaAktivnost from the manifest's launch intent, as the launcher would, and provides
 * the helpers pokreni and web that GlavnaAktivnostTest uses. The tests check that a start with a
 * stored token creates the three notification channels, loads the configured address, asks for
 * notification permission with code 1 and starts ZvonoServis. Without a token, no service is
 * started.
 */
package eu.quarano.ktoss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Pokretanje kao na Androidu: namjera pokretaca iz manifesta. */
@RunWith(RobolectricTestRunner.class)
public class PokretanjeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static Intent pokretac() {
        // The launch intent is resolved through the package manager from the manifest's launcher
        // entry, so a wrong manifest shows up here.
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("eu.quarano.ktoss");
    }

    static ActivityController<GlavnaAktivnost> pokreni() {
        // setup drives the activity through create, start and resume, so onCreate and the first
        // resume have already run when this returns.
        return Robolectric.buildActivity(GlavnaAktivnost.class, pokretac()).setup();
    }

    static WebView web(GlavnaAktivnost a) {
        // This relies on the WebView being the first child of the content view; any other child
        // makes the cast fail.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pokretacOtvaraGlavnuAktivnost() {
        assertEquals(GlavnaAktivnost.class.getName(), pokretac().getComponent().getClassName());
        Postavke.token(app, "tajna");
        GlavnaAktivnost a = pokreni().get();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (String kanal : new String[]{Zvona.KANAL_VEZA, Zvona.KANAL_DOJAVA, Zvona.KANAL_POZIV}) {
            // Each channel must exist after start; the channel id serves as the failure message.
            assertNotNull(kanal, nm.getNotificationChannel(kanal));
        }
        assertEquals(Postavke.adresa(app), shadowOf(web(a)).getLastLoadedUrl());
        // Notifications were not granted here, so the activity asked for them with code 1.
        IntentForResult dozvola = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, dozvola.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            dozvola.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The token was stored before start, so the service was started.
        assertEquals(ZvonoServis.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bezTokenaBezServisa() {
        pokreni();
        // Without a stored token, start leaves the service queue empty.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
