/*
 * Keeps one WebSocket open to the server while running as a foreground service, and turns incoming
 * JSON alerts into notifications. pokreni starts the service only when a token is stored, and each
 * start goes foreground and then calls spoji to open or replace the socket. The inner listener
 * reports state through the persistent notification, resets or advances the backoff counter, and
 * on failure or close posts spoji again to the main-thread handler. The gasimo flag, set in
 * onDestroy, stops every later reconnect attempt, and a 401 response clears the token and stops
 * retries.
 */
package eu.quarano.ktoss;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Usluga u prvom planu koja drži WebSocket vezu sa serverom i pretvara
 * pristigle dojave u obavijesti: hitne kao dolazni poziv, ostale kao obične.
 * Trajna obavijest prikazuje stanje veze.
 */
public class ZvonoServis extends Service {

    /**
     * Tag used for log messages from this service.
     */
    private static final String OZNAKA = "ktoss-zvono";
    /**
     * ID of the persistent notification, passed to startForeground and to obnovi, so each status
     * update replaces the one the service was started with.
     */
    private static final int ID_TRAJNE = 1;

    /** Čekanje prije ponovnog spajanja raste do dvije minute pa dalje ostaje dvije. */
    private static final long[] CEKANJE = {2000, 5000, 15000, 30000, 60000, 120000};

    /**
     * Delayed reconnects run on the main thread through this handler, so onDestroy can drop them
     * all at once.
     */
    private final Handler ruka = new Handler(Looper.getMainLooper());
    private OkHttpClient klijent;
    private WebSocket veza;
    private volatile Slusac slusac;
    /**
     * Index into CEKANJE, counting consecutive failed connections; onOpen resets it to zero.
     */
    private int pokusaj = 0;
    private boolean gasimo = false;

    /**
     * Without a stored token nothing is started.
     */
    public static void pokreni(Context ctx) {
        if (Postavke.token(ctx) == null) return;
        ctx.startForegroundService(new Intent(ctx, ZvonoServis.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        Zvona.napravi(this);
        klijent = new OkHttpClient.Builder()
            // Ping drži vezu živom; čitanje nema vremensko ograničenje.
            .pingInterval(25, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build();
    }

    /**
     * Going foreground comes first, because a service started with startForegroundService must
     * call startForeground promptly. Clearing gasimo lets a fresh start reconnect, and
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override public int onStartCommand(Intent intent, int zastavice, int idPokretanja) {
        pokreniUPrvomPlanu();
        gasimo = false;
        spoji();
        return START_STICKY;
    }

    private void pokreniUPrvomPlanu() {
        // Na Androidu 14+ tip mikrofona smije se navesti samo uz dodijeljenu
        // dozvolu; bez nje ostajemo usluga podatkovne veze.
        int tipUsluge;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            tipUsluge = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        } else {
            tipUsluge = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }
        ServiceCompat.startForeground(this, ID_TRAJNE,
            trajna("spajam se"), tipUsluge);
    }

    private void spoji() {
        // When there is no token, only the status text changes and no retry is scheduled, so the
        // service stays idle until it is started again.
        if (gasimo) return;
        if (Postavke.token(this) == null) {
            obnovi("nema prijave - otvori aplikaciju");
            return;
        }
        Request zahtjev = new Request.Builder().url(Postavke.vezaUrl(this)).build();
        // A new start replaces an open socket. The listener is swapped first, so the cancelled
        // socket's failure schedules no reconnect.
        slusac = new Slusac();
        if (veza != null) veza.cancel();
        veza = klijent.newWebSocket(zahtjev, slusac);
    }

    private void ponovi() {
        if (gasimo) return;
        // The index is clamped to the last entry. For example, pokusaj 0 waits 2000 ms and the
        // status shows "2 s", while pokusaj 6 or higher stays at 120000 ms, shown as "120 s".
        long za = CEKANJE[Math.min(pokusaj, CEKANJE.length - 1)];
        pokusaj++;
        obnovi("veza pala, pokusavam za " + (za / 1000) + " s");
        ruka.postDelayed(this::spoji, za);
    }

    // ----- Obavijesti -----

    /** Hitna dojava kao dolazni poziv, preko cijelog zaslona kad je to dopušteno. */
    private void zovi(String naslov, String tekst) {
        // CLEAR_TASK starts the call screen in a fresh task.
        Intent predaja = new Intent(this, PozivAktivnost.class)
            .putExtra("naslov", naslov)
            .putExtra("tekst", tekst)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code ID_TRAJNE together with FLAG_UPDATE_CURRENT reuses one PendingIntent
        // and overwrites its extras, so the screen shows the latest title and text.
        PendingIntent pred = PendingIntent.getActivity(this, ID_TRAJNE, predaja,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Bez dozvole za cijeli zaslon korisnika podsjećamo da je uključi.
        boolean puniZaslon = Dozvole.cijeliZaslon(this);

        Notification obavijest = new NotificationCompat.Builder(this, Zvona.KANAL_POZIV)
            .setSmallIcon(R.drawable.ic_zvono)
            .setContentTitle(naslov)
            .setContentText(tekst)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(tekst))
            .setSubText(puniZaslon ? null : "ukljuci Obavijesti preko cijelog zaslona")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(true)
            .setFullScreenIntent(pred, true)
            .setContentIntent(pred)
            .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed ID 2 means a new urgent alert replaces the previous one instead of stacking.
        if (nm != null) nm.notify(2, obavijest);
    }

    private void javi(String naslov, String tekst) {
        // Request code 2 keeps this PendingIntent apart from the one in trajna, which uses code 0
        // for the same activity.
        PendingIntent pred = PendingIntent.getActivity(this, 2,
            new Intent(this, GlavnaAktivnost.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification obavijest = new NotificationCompat.Builder(this, Zvona.KANAL_DOJAVA)
            .setSmallIcon(R.drawable.ic_zvono)
            .setContentTitle(naslov)
            .setContentText(tekst)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(tekst))
            .setAutoCancel(true)
            .setContentIntent(pred)
            .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The ID falls in the range 10 to 100009, which avoids IDs 1 and 2. For example, a time
        // ending in 12345 ms gives ID 12355, and two alerts in the same millisecond share an ID,
        // so the later one replaces the earlier.
        if (nm != null) nm.notify((int) (System.currentTimeMillis() % 100000) + 10, obavijest);
    }

    /** Šutljiva trajna obavijest koja drži uslugu u prvom planu. */
    private Notification trajna(String stanje) {
        PendingIntent pred = PendingIntent.getActivity(this, 0,
            new Intent(this, GlavnaAktivnost.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, Zvona.KANAL_VEZA)
            .setSmallIcon(R.drawable.ic_zvono)
            .setContentTitle("Ktoss")
            .setContentText(stanje)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pred)
            .build();
    }

    /**
     * Reposts the persistent notification under the same ID, which changes only its status text.
     */
    private void obnovi(String stanje) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_TRAJNE, trajna(stanje));
    }

    // ----- Veza -----

    private class Slusac extends WebSocketListener {
        /**
         * A successful connection restarts the backoff from the shortest wait.
         */
        @Override public void onOpen(WebSocket ws, Response odgovor) {
            pokusaj = 0;
            obnovi("slusam Jeevesa");
        }

        @Override public void onMessage(WebSocket ws, String tekst) {
            try {
                JSONObject m = new JSONObject(tekst);
                // optString returns an empty string when "tip" is missing, so such messages are
                // ignored along with every type other than "dojava".
                if (!"dojava".equals(m.optString("tip"))) return;
                String naslov = m.optString("naslov", "Jeeves");
                String poruka = m.optString("tekst", "");
                // "hitno" zvoni kao poziv; "obicno" ne pokazuje ništa, sve ostalo je obična obavijest.
                if (m.optBoolean("hitno", false)) zovi(naslov, poruka);
                else if (!"obicno".equals(m.optString("hitnost"))) javi(naslov, poruka);
            } catch (Exception e) {
                // A parse error or any exception thrown while notifying is only logged, and the
                // connection stays open.
                Log.w(OZNAKA, "neraspoznata poruka", e);
            }
        }

        @Override public void onFailure(WebSocket ws, Throwable t, Response odgovor) {
            // Callbacks from a socket that spoji has already replaced are ignored, so one drop
            // never schedules two reconnects.
            if (this != slusac) return;
            if (odgovor != null && odgovor.code() == 401) {
                // Token više ne vrijedi: brišemo ga i ne pokušavamo ponovno,
                // nego trajnom obaviješću tražimo novu prijavu.
                Postavke.token(ZvonoServis.this, null);
                obnovi("prijava je istekla - otvori aplikaciju");
                return;
            }
            ponovi();
        }

        /**
         * A clean close from the server is also treated as a drop and retried.
         */
        @Override public void onClosed(WebSocket ws, int kod, String razlog) {
            if (this != slusac) return;
            ponovi();
        }
    }

    @Override public void onDestroy() {
        // The flag is set before the socket is cancelled, so the failure callback that the cancel
        // triggers reaches ponovi and returns without scheduling anything.
        gasimo = true;
        ruka.removeCallbacksAndMessages(null);
        if (veza != null) veza.cancel();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only ever started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
