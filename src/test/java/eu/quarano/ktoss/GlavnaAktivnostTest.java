/*
 * Robolectric tests that launch GlavnaAktivnost through the launcher intent and exercise what the
 * page in its WebView can reach. They cover the JavaScript bridge registered as "Ktoss", link
 * routing in the WebViewClient, permission and file-chooser callbacks in the WebChromeClient,
 * history across recreation, back-key handling and the offers shown on resume. pokreni fills the
 * fields kontroler, a and web, and every test reads them afterwards. Started activities,
 * activities-for-result and services are each taken off a shadow queue one at a time, so every
 * check consumes what it inspects and permission requests must be answered in the order they were
 * started.
 */
package eu.quarano.ktoss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GlavnaAktivnostTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GlavnaAktivnost> kontroler;
    private GlavnaAktivnost a;
    private WebView web;

    /** Kao pokretac; s dopustenim obavijestima nema pitanja iz onCreate. */
    private void pokreni(String token, boolean obavijesti) {
        // The token is stored before the activity is built so that onCreate already sees it; a
        // null token leaves the app without a login.
        Postavke.token(app, token);
        // Without this grant, onCreate leaves an open notification-permission request with code 1,
        // and the test must answer it with odgovori before any later request can be reached.
        if (obavijesti) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        kontroler = PokretanjeTest.pokreni();
        a = kontroler.get();
        // The WebView is found as the first child of the content view.
        web = PokretanjeTest.web(a);
    }

    /** Sustav odgovara na otvoreni zahtjev za dozvole; vraca pitane dozvole. */
    private String[] odgovori(int kod, boolean da) {
        // The next permission request the activity started is taken off the queue; the code check
        // fails if requests are answered out of order.
        IntentForResult zahtjev = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(kod, zahtjev.requestCode);
        String[] imena = zahtjev.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] rezultati = new int[imena.length];
        // Every asked permission gets the same answer, so answering a CAMERA-only request with
        // false gives a single PERMISSION_DENIED.
        Arrays.fill(rezultati, da ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A granted answer is also recorded in the shadow application, so later permission checks
        // see it and do not ask again.
        if (da) shadowOf(app).grantPermissions(imena);
        // The reply carries the permission names and results in the same extras the platform uses
        // for a permission answer.
        shadowOf(a).receiveResult(zahtjev.intent, Activity.RESULT_OK,
            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, imena)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, rezultati));
        // The asked names are returned so that callers can check which permissions were really
        // requested, for example only CAMERA once the microphone is already held.
        return imena;
    }

    private void provjeriZaslon(String akcija) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(akcija, i.getAction());
        // Each settings screen is opened for this package through a package: URI.
        assertEquals(Uri.parse("package:eu.quarano.ktoss"), i.getData());
    }

    private boolean servisPokrenut() {
        Intent i = shadowOf(app).getNextStartedService();
        // The start is consumed, so two calls in a row report two separate starts. Only a start of
        // ZvonoServis counts.
        return i != null && ZvonoServis.class.getName().equals(i.getComponent().getClassName());
    }

    /** Tipka natrag, kao sa zaslona: pritisak pa otpustanje. */
    static void natrag(Activity a) {
        // Both the down and the up event are sent, as a real key press does. The method is static
        // so that PozivAktivnostTest can reuse it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mostPamtiTokenIOtvaraPostavke() {
        pokreni(null, true);
        // The cast fails if anything other than a Most is registered under "Ktoss".
        GlavnaAktivnost.Most most = (GlavnaAktivnost.Most) shadowOf(web).getJavascriptInterface("Ktoss");

        most.spremiToken("");
        most.spremiToken(null);
        // Both an empty and a null token leave nothing stored.
        assertNull(Postavke.token(app));
        // Neither of those calls starts the service.
        assertFalse(servisPokrenut());
        most.spremiToken("novi");
        assertEquals("novi", Postavke.token(app));
        // Only a real token starts ZvonoServis.
        assertTrue(servisPokrenut());
        most.zaboraviToken();
        assertNull(Postavke.token(app));

        assertEquals(BuildConfig.VERSION_NAME, most.verzija());
        assertEquals("{\"cijeliZaslon\":false,\"bezStednje\":false,\"sve\":false}", most.dozvole());
        shadowOf(app).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
        // "sve" stays false while only one of the two flags is true.
        assertEquals("{\"cijeliZaslon\":true,\"bezStednje\":false,\"sve\":false}", most.dozvole());
        shadowOf(app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // With both the full-screen permission and the battery exemption held, "sve" turns true.
        assertEquals("{\"cijeliZaslon\":true,\"bezStednje\":true,\"sve\":true}", most.dozvole());

        most.otvoriPostavke();
        provjeriZaslon(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The argument picks the screen: "stednja" opens the battery-optimisation request, and
        // "zaslon" opens full-screen intent management.
        most.trazidozvolu("stednja");
        provjeriZaslon(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        most.trazidozvolu("zaslon");
        provjeriZaslon(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
    }

    /**
     * This builds a main-frame GET link with a user gesture, the shape of request that
     * shouldOverrideUrlLoading receives for a tapped link.
     */
    private static WebResourceRequest poveznica(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void vanjskePovezniceIduUPreglednik() {
        pokreni(null, true);
        WebViewClient klijent = shadowOf(web).getWebViewClient();
        // Returning false keeps this link inside the WebView and starts no activity, even though
        // the host is written in upper case.
        assertFalse(klijent.shouldOverrideUrlLoading(web, poveznica("https://POSLUZITELJ.example/most/x")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A link to another host is handed to the system as an ACTION_VIEW intent, and true stops
        // the WebView from loading it.
        assertTrue(klijent.shouldOverrideUrlLoading(web, poveznica("https://drugi.example/a")));
        Intent van = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, van.getAction());
        assertEquals(Uri.parse("https://drugi.example/a"), van.getData());
        // The WebView still shows the start address, because the external link was never loaded
        // into it.
        assertEquals(Postavke.ZADANA_ADRESA, shadowOf(web).getLastLoadedUrl());
    }

    /** Zahtjev stranice za mikrofon ili kameru; pamti odgovor. */
    private static final class Zahtjev extends PermissionRequest {
        final String[] resursi;
        String[] dano;
        boolean odbijen;

        Zahtjev(String... resursi) { this.resursi = resursi; }

        @Override public Uri getOrigin() { return Uri.parse(Postavke.ZADANA_ADRESA); }
        @Override public String[] getResources() { return resursi; }
        @Override public void grant(String[] r) { dano = r; }
        @Override public void deny() { odbijen = true; }
    }

    @Test
    public void mikrofonIKameraZaStranicu() {
        // A token is stored and notifications are not granted, so the notification request with
        // code 1 stays open after start.
        pokreni("tajna", false);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        Zahtjev midi = new Zahtjev(PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(midi);
        // MIDI sysex is not a microphone or camera resource, so it is denied at once without
        // asking.
        assertTrue(midi.odbijen);
        // Dok pitanje za obavijesti stoji otvoreno, sustav odmah vraca prazan odgovor.
        Zahtjev prazan = new Zahtjev(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(prazan);
        assertTrue(prazan.odbijen);
        // The notification request is closed with a denial. That answer starts the service, which
        // clearStartedServices then discards so that later checks see only new starts.
        odgovori(1, false);
        shadowOf(app).clearStartedServices();

        Zahtjev prvi = new Zahtjev(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(prvi);
        chrome.onPermissionRequest(new Zahtjev(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // A new page request arriving while one is pending leaves the earlier one denied.
        assertTrue(prvi.odbijen);
        // This granted answer leaves the microphone permission held for the requests that follow.
        odgovori(2, true);

        Zahtjev odbijeni = new Zahtjev(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(odbijeni);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, odgovori(2, false));
        assertTrue(odbijeni.odbijen);
        // A denied answer to a page's request starts no service.
        assertFalse(servisPokrenut());

        String[] oba = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        Zahtjev dani = new Zahtjev(oba);
        chrome.onPermissionRequest(dani);
        // Only CAMERA is asked for: the microphone was already granted, so a request for both
        // resources leads to a single name.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, odgovori(2, true));
        assertArrayEquals(oba, dani.dano);
        // Granting a page's request starts ZvonoServis.
        assertTrue(servisPokrenut());

        // Dozvole postoje: odmah, bez pitanja.
        Zahtjev odmah = new Zahtjev(oba);
        chrome.onPermissionRequest(odmah);
        assertArrayEquals(oba, odmah.dano);
        // No new permission request was opened.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void biracDatotekaVracaOdabir() {
        pokreni(null, true);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> prvi = new ArrayList<>(), drugi = new ArrayList<>(), treci = new ArrayList<>();

        // The first picker's intent is taken off the queue but left unanswered.
        assertTrue(chrome.onShowFileChooser(web, prvi::add, null));
        shadowOf(a).getNextStartedActivityForResult();
        assertTrue(chrome.onShowFileChooser(web, drugi::add, null));
        // Opening a second chooser while the first is pending answers the first callback with
        // null.
        assertEquals(Collections.singletonList(null), prvi);

        IntentForResult birac = shadowOf(a).getNextStartedActivityForResult();
        // The file picker uses request code 3.
        assertEquals(3, birac.requestCode);
        Uri datoteka = Uri.parse("content://datoteke/1");
        // SjenaBiraca turns this single-data result into a one-element array for the callback.
        shadowOf(a).receiveResult(birac.intent, Activity.RESULT_OK, new Intent().setData(datoteka));
        assertArrayEquals(new Uri[]{datoteka}, drugi.get(0));

        chrome.onShowFileChooser(web, treci::add, null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
            Activity.RESULT_CANCELED, null);
        // A cancelled picker answers the callback with null.
        assertEquals(Collections.singletonList(null), treci);
    }

    @Test
    public void odgovorZaObavijestiPaliServis() {
        pokreni("tajna", false);
        // With a token stored, onCreate already started the service; clearing that start makes the
        // next check see only a start caused by the answer.
        shadowOf(app).clearStartedServices();
        odgovori(1, false);
        // Even a denied notification answer starts the service.
        assertTrue(servisPokrenut());
    }

    @Test
    public void natragIPovijestPrezivljavajuObnovu() {
        pokreni(null, true);
        shadowOf(web).pushEntryToHistory(Postavke.ZADANA_ADRESA);
        shadowOf(web).pushEntryToHistory(Postavke.ZADANA_ADRESA + "poruke");

        kontroler.recreate();
        a = kontroler.get();
        web = PokretanjeTest.web(a);
        // Obnovljena povijest, ne ponovno ucitana adresa.
        assertEquals(Postavke.ZADANA_ADRESA + "poruke", shadowOf(web).getLastLoadedUrl());
        // The restored history still has an entry to go back to.
        assertTrue(web.canGoBack());

        natrag(a);
        // The first back press goes back in the WebView instead of closing the activity.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        natrag(a);
        // With no history left, back finishes the activity.
        assertTrue(a.isFinishing());
    }

    private void ponuda(String naslov, String akcija) {
        // Each call starts a fresh activity with a token and notifications granted, so the offer
        // comes from the first resume of that instance.
        pokreni("tajna", true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(naslov, shadowOf(d).getTitle());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work posted by the click runs before the settings
        // intent is checked.
        shadowOf(getMainLooper()).idle();
        provjeriZaslon(akcija);
        ShadowAlertDialog.reset();
        kontroler.pause().resume();
        // After the dialog record is reset, a second resume of the same instance shows no offer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ponudaDozvolaPriPrvomNastavku() {
        pokreni(null, true);
        // Without a token, no offer is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ponuda("Zvono preko zakljucanog zaslona", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        // Once the full-screen permission is held, the next launch offers the battery exemption
        // instead.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
        ponuda("Bez stednje baterije", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        shadowOf(app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The dialog record is reset so that an older offer cannot pass the final null check.
        ShadowAlertDialog.reset();
        pokreni("tajna", true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
