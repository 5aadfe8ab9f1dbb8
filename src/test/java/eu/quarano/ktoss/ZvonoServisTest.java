package eu.quarano.ktoss;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import zamjene.Posluzitelj;

@RunWith(RobolectricTestRunner.class)
public class ZvonoServisTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private Posluzitelj posluzitelj;
    private ServiceController<ZvonoServis> servis;

    @Before
    public void priprema() throws Exception {
        posluzitelj = new Posluzitelj("tajna");
        Postavke.adresa(app, posluzitelj.adresa());
    }

    @After
    public void kraj() throws Exception {
        // servis is null when a test has already destroyed it.
        if (servis != null) servis.destroy();
        posluzitelj.prekini();
    }

    /** Kao Android: namjera koju pokreni salje ide kroz kontroler usluge. */
    private void pokreni(String token) {
        Postavke.token(app, token);
        ZvonoServis.pokreni(app);
        Intent namjera = shadowOf(app).getNextStartedService();
        // The service is created and then given one start command with start id 1, as the system
        // does after startForegroundService.
        servis = Robolectric.buildService(ZvonoServis.class, namjera).create().startCommand(0, 1);
    }

    private static String tekst(Notification n) {
        // String.valueOf turns missing text into "null" instead of throwing, so a poll simply
        // keeps waiting.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void cekaj(BooleanSupplier uvjet, String sto) throws InterruptedException {
        // This polls 200 times at 50 ms, about 10 s, before failing.
        for (int i = 0; i < 200; i++) {
            if (uvjet.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("nije doslo: " + sto);
    }

    private void cekajStanje(String stanje) throws InterruptedException {
        cekaj(() -> stanje.equals(tekst(shadowOf(nm).getNotification(1))), stanje);
    }

    /** ponovi javlja stanje pa tek onda zakazuje spoji; ovo ceka zakazano i pusta 2 s. */
    private void proteklo2s() throws InterruptedException {
        // A zero time means nothing is scheduled. The loop waits until the socket thread has
        // posted the retry, then idleFor runs it.
        cekaj(() -> !Duration.ZERO.equals(shadowOf(getMainLooper()).getNextScheduledTaskTime()),
            "zakazan pokusaj");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void bezNovogPokusaja() throws InterruptedException {
        // The pause gives the socket threads time to schedule anything before the check that
        // nothing is queued.
        Thread.sleep(300);
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    private List<Notification> dojave() {
        List<Notification> d = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only notifications on the KANAL_DOJAVA channel count as dojave.
            if (Zvona.KANAL_DOJAVA.equals(n.getChannelId())) d.add(n);
        }
        return d;
    }

    @Test
    public void spajaSeSTokenom() throws Exception {
        pokreni("tajna");
        ShadowService s = shadowOf(servis.get());
        // The service goes to the foreground with notification 1 on KANAL_VEZA.
        assertEquals(1, s.getLastForegroundNotificationId());
        assertEquals(Zvona.KANAL_VEZA, s.getLastForegroundNotification().getChannelId());
        assertEquals("spajam se", tekst(s.getLastForegroundNotification()));
        // The token travels as a query parameter on the ws path below the address.
        assertEquals("/most/ws?token=tajna", posluzitelj.zahtjev());
        cekajStanje("slusam Jeevesa");
        // Novi start (prijava, dozvola) zamjenjuje otvorenu vezu umjesto da doda drugu.
        servis.startCommand(0, 2);
        // The second start opens a new request to the server.
        assertEquals("/most/ws?token=tajna", posluzitelj.zahtjev());
        bezNovogPokusaja();
        // Only one connection remains open on the server.
        assertEquals(1, posluzitelj.otvorene());
    }

    @Test
    public void dojavePostajuObavijesti() throws Exception {
        pokreni("tajna");
        cekajStanje("slusam Jeevesa");

        // hitno true produces the call notification 2 instead of an ordinary one.
        posluzitelj.dojavi("dojava", "Pozar", "Kuhinja", true, null);
        cekaj(() -> shadowOf(nm).getNotification(2) != null, "poziv");
        Notification poziv = shadowOf(nm).getNotification(2);
        assertEquals(Zvona.KANAL_POZIV, poziv.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, poziv.category);
        // Both the full-screen intent and the content intent open PozivAktivnost with the title
        // and text.
        for (PendingIntent p : new PendingIntent[]{poziv.fullScreenIntent, poziv.contentIntent}) {
            Intent i = shadowOf(p).getSavedIntent();
            assertEquals(PozivAktivnost.class.getName(), i.getComponent().getClassName());
            assertEquals("Pozar", i.getStringExtra("naslov"));
            assertEquals("Kuhinja", i.getStringExtra("tekst"));
        }

        // With hitno absent and hitnost "vazno", the message becomes an ordinary notification on
        // KANAL_DOJAVA.
        posluzitelj.dojavi("dojava", "Posta", "Stigao paket", null, "vazno");
        cekaj(() -> dojave().size() == 1, "dojava");
        assertEquals("Stigao paket", tekst(dojave().get(0)));
        assertEquals("Posta", dojave().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Nista od ovoga ne daje obavijest, a veza ostaje: kasnija dojava stize.
        posluzitelj.dojavi("dojava", "Tiho", "x", null, "obicno");
        posluzitelj.dojavi("stanje", "Drugo", "x", null, null);
        posluzitelj.posalji("nije json");
        posluzitelj.dojavi("dojava", "Kasnije", "y", null, null);
        cekaj(() -> dojave().size() == 2, "kasnija dojava");
        // Four remain: status 1, call 2 and the two ordinary notifications.
        assertEquals(4, shadowOf(nm).size());
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // Ids of ordinary notifications must fall between 10 and 100009.
            if (n.getId() > 2) assertTrue(n.getId() >= 10 && n.getId() <= 100009);
        }
    }

    @Test
    public void odbijenaPrijavaBriseToken() throws Exception {
        pokreni("stara");
        assertEquals("/most/ws?token=stara", posluzitelj.zahtjev());
        // The server answers a wrong token with 401, and the service shows this text.
        cekajStanje("prijava je istekla - otvori aplikaciju");
        // A refused login also clears the stored token.
        assertNull(Postavke.token(app));
        // After a refusal, no retry is scheduled.
        bezNovogPokusaja();
    }

    @Test
    public void padVezeSpajaPonovno() throws Exception {
        pokreni("tajna");
        cekajStanje("slusam Jeevesa");
        Posluzitelj drugi = new Posluzitelj("tajna");
        // A second server is started first and the stored address switched to it, so the retry
        // after the first server shuts down can succeed.
        Postavke.adresa(app, drugi.adresa());
        try {
            posluzitelj.prekini();
            // A dropped connection schedules a retry in 2 s.
            cekajStanje("veza pala, pokusavam za 2 s");
            proteklo2s();
            assertEquals("/most/ws?token=tajna", drugi.zahtjev());
            cekajStanje("slusam Jeevesa");
            // Otvorena veza vraca cekanje na 2 s.
            drugi.prekini();
            cekajStanje("veza pala, pokusavam za 2 s");
        } finally {
            drugi.prekini();
        }
    }

    @Test
    public void bezTokenaNemaVeze() {
        ZvonoServis.pokreni(app);
        // Without a token, pokreni starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        // Sustav je moze ponovno stvoriti i bez tokena.
        servis = Robolectric.buildService(ZvonoServis.class).create().startCommand(0, 1);
        // Started anyway, the service shows this status text and does not connect.
        assertEquals("nema prijave - otvori aplikaciju", tekst(shadowOf(nm).getNotification(1)));
        // No request reached the server.
        assertEquals(0, posluzitelj.brojZahtjeva());
    }

    @Test
    public void gasenjeOtkazujeVezu() throws Exception {
        pokreni("tajna");
        cekajStanje("slusam Jeevesa");
        // The server adds the connection on its own thread, so the test waits for that before
        // destroying.
        cekaj(() -> posluzitelj.otvorene() == 1, "veza na posluzitelju");
        servis.destroy();
        servis = null;
        // Destroying the service closes the socket, and the server drops it from its open list.
        cekaj(() -> posluzitelj.otvorene() == 0, "prekid na posluzitelju");
        // A deliberate shutdown schedules no reconnect.
        bezNovogPokusaja();
    }
}
