/*
 * Shows the call screen over the lock screen, with its title and text taken from the launching
 * intent, and rings and vibrates until one of its two buttons closes it. onCreate sets up the
 * window, fills in the text, wires the buttons and then starts ringing. Both buttons and onDestroy
 * go through utisaj, which stops the sound and vibration and cancels the notification with id 2. A
 * new intent that arrives while the screen is open only refreshes the text.
 */
package eu.quarano.ktoss;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Ekran poziva. Pali se preko zakljucanog zaslona, zvoni i vibrira
 * dok se korisnik ne javi ili ga ne utisa.
 */
public class PozivAktivnost extends Activity {

    /**
     * Both fields are null while the screen is silent. utisaj clears them, so when onDestroy calls
     * it again after a button, the call only repeats the notification cancel.
     */
    private Ringtone zvono;
    private Vibrator drmalica;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Prikaz preko zakljucanog zaslona i paljenje ekrana.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From Android 8.1 these activity methods are used and the keyguard is asked to
            // dismiss itself. The window flags below are added on every release and cover older
            // ones.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null) km.requestDismissKeyguard(this, null);
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout has to be set before pokazi runs, because pokazi finds its text views in it.
        setContentView(R.layout.poziv);
        pokazi(getIntent());

        findViewById(R.id.javi_se).setOnClickListener(v -> {
            utisaj();
            // CLEAR_TOP brings an existing main screen forward and closes anything above it,
            // instead of stacking a second copy.
            Intent i = new Intent(this, GlavnaAktivnost.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });
        findViewById(R.id.utisaj).setOnClickListener(v -> {
            utisaj();
            finish();
        });

        zvoni();
    }

    @Override
    protected void onNewIntent(Intent novi) {
        super.onNewIntent(novi);
        // setIntent makes getIntent return the newest call. zvoni is not called again, so any
        // ringing already under way just goes on.
        setIntent(novi);
        pokazi(novi);
    }

    private void pokazi(Intent i) {
        String naslov = i != null ? i.getStringExtra("naslov") : null;
        String tekst  = i != null ? i.getStringExtra("tekst")  : null;
        ((TextView) findViewById(R.id.naslov)).setText(naslov != null ? naslov : "Jeeves");
        ((TextView) findViewById(R.id.tekst)).setText(tekst != null ? tekst : "");
    }

    @SuppressWarnings("deprecation")
    private void zvoni() {
        // Sustavni zvuk za poziv
        try {
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            zvono = RingtoneManager.getRingtone(this, u);
            if (zvono != null) {
                zvono.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                // Looping is only available from Android 9, so on older releases the ringtone
                // plays once while the vibration keeps repeating.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) zvono.setLooping(true);
                zvono.play();
            }
        } catch (Exception ignored) {}

        drmalica = getSystemService(Vibrator.class);
        if (drmalica != null && drmalica.hasVibrator()) {
            // Worked example: 0 ms delay, 800 on, 600 off, 800 on, 600 off gives a 2800 ms cycle.
            // Repeat index 0 restarts it from the start until cancel is called.
            long[] okviri = {0, 800, 600, 800, 600};       // ponavlja se od pocetka
            drmalica.vibrate(VibrationEffect.createWaveform(okviri, 0),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        }
    }

    private void utisaj() {
        if (zvono != null) {
            try { zvono.stop(); } catch (Exception ignored) {}
            zvono = null;
        }
        if (drmalica != null) {
            drmalica.cancel();
            drmalica = null;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(2);
    }

    @Override
    protected void onDestroy() {
        utisaj();                   // ne ostavljam poziv da zvoni iza vrata
        super.onDestroy();
    }

    /** Tipka natrag namjerno ne radi nista; poziv se zatvara samo gumbima. */
    @Override public void onBackPressed() {}
}
