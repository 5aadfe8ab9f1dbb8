/*
 * Registers the three notification channels the app posts to: a minimal one for the ongoing
 * connection notice, a default one for messages, and a high-importance one that rings and vibrates
 * like a phone call. GlavnaAktivnost calls this at the start of onCreate. Without a
 * NotificationManager no channel is created.
 */
package eu.quarano.ktoss;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Kanali obavijesti: veza, dojava i poziv.
 */
public final class Zvona {

    /** Trajna obavijest dok aplikacija slusa. */
    public static final String KANAL_VEZA = "veza-v1";

    /** Obicne i vazne poruke. */
    public static final String KANAL_DOJAVA = "dojava-v1";

    /** Hitan poziv koji zvoni i pali ekran. */
    public static final String KANAL_POZIV = "poziv-v1";

    private Zvona() {}

    public static void napravi(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Re-creating a channel whose id already exists keeps its earlier importance, sound and
        // vibration, so changing those here needs a new id.
        NotificationChannel veza = new NotificationChannel(
            KANAL_VEZA, "Veza s mostom", NotificationManager.IMPORTANCE_MIN);
        veza.setDescription("Trajna obavijest dok aplikacija slusa Jeevesa.");
        veza.setShowBadge(false);
        nm.createNotificationChannel(veza);

        NotificationChannel dojava = new NotificationChannel(
            KANAL_DOJAVA, "Jeeves javlja", NotificationManager.IMPORTANCE_DEFAULT);
        dojava.setDescription("Obicne i vazne poruke od Jeevesa.");
        nm.createNotificationChannel(dojava);

        // Hitan kanal zvoni kao telefonski poziv.
        Uri zvuk = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes aa = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build();
        NotificationChannel poziv = new NotificationChannel(
            KANAL_POZIV, "Jeeves zove", NotificationManager.IMPORTANCE_HIGH);
        poziv.setDescription("Hitno. Telefon zvoni i pali ekran, kao za poziv.");
        poziv.setSound(zvuk, aa);
        poziv.enableVibration(true);
        // Worked example: no delay, then three 800 ms buzzes with 600 ms pauses between them, 3600
        // ms in all.
        poziv.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800});
        poziv.setBypassDnd(true);                     // i uz "Ne smetaj"
        // Public visibility shows the full notification content on the lock screen.
        poziv.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(poziv);
    }
}
