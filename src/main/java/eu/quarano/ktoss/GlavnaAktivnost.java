package eu.quarano.ktoss;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * Hosts the whole web interface in one WebView. It passes microphone, camera and file requests
 * from the page to the system, and starts the ringing service.
 */
public class GlavnaAktivnost extends Activity {

    /**
     * Request codes in use: 1 for notifications, 2 for microphone or camera, 3 for the file
     * picker. They must stay distinct.
     */
    private static final int ODABIR_DATOTEKE = 3;

    private WebView web;
    private PermissionRequest mikrofonCeka;       // zahtjev stranice koji ceka odgovor korisnika
    private ValueCallback<Uri[]> odabirCeka;      // isto, samo za HTML <input type=file>
    private boolean pitanoZaDozvole;             // pita samo jednom

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle spremljeno) {
        super.onCreate(spremljeno);

        // Kanali obavijesti moraju postojati prije prve obavijesti.
        Zvona.napravi(this);

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                  // localStorage
        s.setMediaPlaybackRequiresUserGesture(false);  // zvuk se pusta bez dodira
        s.setSupportMultipleWindows(false);            // target=_blank u isto okno

        // Most prema JavaScriptu, na stranici dostupan kao "Ktoss".
        web.addJavascriptInterface(new Most(), "Ktoss");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String domacin = u.getHost();
                // Nase u WebViewu, vanjsko u preglednik.
                String nas = Uri.parse(Postavke.adresa(GlavnaAktivnost.this)).getHost();
                if (domacin != null && domacin.equalsIgnoreCase(nas)) {
                    return false;
                }
                try {
                    // If no app can open the link, nothing happens, but loading in the WebView is
                    // still cancelled.
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception ignored) {}
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest zahtjev) {
                dajMikrofon(zahtjev);
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> gdje, FileChooserParams ulaz) {
                return otvoriBirac(gdje, ulaz);
            }
        });

        // A recreated activity resumes its saved web history. Only a fresh start loads the stored
        // address.
        if (spremljeno != null) web.restoreState(spremljeno);
        else web.loadUrl(Postavke.adresa(this));

        zatrazi();
        ZvonoServis.pokreni(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bez tokena se za dozvole jos ne pita.
        if (Postavke.token(this) == null) return;
        // The flag is set after the first call, so later resumes never ask again. It lives in the
        // instance, so a recreated activity asks once more.
        Dozvole.ponudi(this, pitanoZaDozvole);
        pitanoZaDozvole = true;
    }

    // --- WebView: ovlasti i birac ---

    private void dajMikrofon(PermissionRequest zahtjev) {
        // Od sustava se traze samo dozvole koje stranica treba, a aplikacija ih jos nema.
        ArrayList<String> nedostaju = new ArrayList<>();
        boolean audio = false, video = false;
        for (String r : zahtjev.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) audio = true;
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) video = true;
        }
        // Ni mikrofon ni kamera: odbij.
        if (!audio && !video) { zahtjev.deny(); return; }

        if (audio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            nedostaju.add(Manifest.permission.RECORD_AUDIO);
        if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            nedostaju.add(Manifest.permission.CAMERA);

        // Sve dozvole vec postoje.
        if (nedostaju.isEmpty()) { zahtjev.grant(zahtjev.getResources()); return; }

        // Zahtjev koji jos ceka se odbija, novi ceka odgovor korisnika.
        if (mikrofonCeka != null) mikrofonCeka.deny();
        // Only one request can wait. The older one is denied so its page is not left without an
        // answer.
        mikrofonCeka = zahtjev;
        // The answer arrives in onRequestPermissionsResult under code 2.
        requestPermissions(nedostaju.toArray(new String[0]), 2);
    }

    private boolean otvoriBirac(ValueCallback<Uri[]> gdje, WebChromeClient.FileChooserParams ulaz) {
        // Prethodni odabir koji jos ceka zavrsava prazan.
        if (odabirCeka != null) odabirCeka.onReceiveValue(null);
        odabirCeka = gdje;
        Intent i;
        try {
            i = ulaz.createIntent();
        } catch (Exception e) {
            // Ako stranicin birac ne uspije, otvori obican birac bilo koje datoteke.
            i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
        }
        try {
            startActivityForResult(i, ODABIR_DATOTEKE);
            return true;
        } catch (Exception e) {
            // If no picker can be started, the callback is answered and cleared here, so
            // onActivityResult finds nothing waiting.
            odabirCeka = null;
            gdje.onReceiveValue(null);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int koja, int kako, Intent podaci) {
        super.onActivityResult(koja, kako, podaci);
        // Other request codes and results with no waiting callback are ignored.
        if (koja != ODABIR_DATOTEKE || odabirCeka == null) return;
        ValueCallback<Uri[]> gdje = odabirCeka;
        // The callback is cleared before it is called, so a new picker started from the page
        // begins clean.
        odabirCeka = null;
        // Odustajanje ili prazan rezultat javlja se stranici kao null.
        gdje.onReceiveValue(kako == RESULT_OK && podaci != null
            ? WebChromeClient.FileChooserParams.parseResult(kako, podaci)
            : null);
    }

    // --- Obavijesti ---

    private void zatrazi() {
        // Od Androida 13 obavijesti traze dozvolu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int koji, String[] koje, int[] rezultati) {
        super.onRequestPermissionsResult(koji, koje, rezultati);
        if (koji == 2) {
            PermissionRequest zahtjev = mikrofonCeka;
            mikrofonCeka = null;
            if (zahtjev == null) return;
            // An empty result array, as when the request is interrupted, counts as a refusal.
            boolean sve = rezultati.length > 0;
            for (int r : rezultati) if (r != PackageManager.PERMISSION_GRANTED) sve = false;
            if (sve) {
                zahtjev.grant(zahtjev.getResources());
                ZvonoServis.pokreni(this);
            } else {
                zahtjev.deny();
            }
            return;
        }
        // Servis se pali bez obzira na odgovor.
        ZvonoServis.pokreni(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle van) {
        super.onSaveInstanceState(van);
        // Pairs with restoreState in onCreate.
        web.saveState(van);
    }

    @Override
    public boolean onKeyDown(int kod, KeyEvent p) {
        // Back walks the page history first and only leaves the activity when there is none.
        if (kod == KeyEvent.KEYCODE_BACK && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(kod, p);
    }

    /* Most prema JavaScriptu stranice. */
    public class Most {

        @JavascriptInterface
        public void spremiToken(String t) {
            // A null or empty token is ignored, so it never overwrites a stored one.
            if (t == null || t.isEmpty()) return;
            Postavke.token(GlavnaAktivnost.this, t);
            ZvonoServis.pokreni(GlavnaAktivnost.this);  // s tokenom servis moze otvoriti vezu
        }

        @JavascriptInterface
        public void zaboraviToken() {
            // Storing null removes the key, so token() returns null and onResume stops offering
            // permissions.
            Postavke.token(GlavnaAktivnost.this, null);
        }

        @JavascriptInterface
        public String verzija() {
            return BuildConfig.VERSION_NAME;
        }

        @JavascriptInterface
        public void otvoriPostavke() {
            startActivity(Dozvole.naZaslonAplikacije(GlavnaAktivnost.this));
        }

        @JavascriptInterface
        public String dozvole() {
            return Dozvole.kaoJson(GlavnaAktivnost.this);
        }

        @JavascriptInterface
        public void trazidozvolu(String koja) {
            // "stednja" vodi na stednju baterije, sve ostalo na obavijesti preko cijelog zaslona.
            final Intent k = "stednja".equals(koja)
                ? Dozvole.naZaslonStednja(GlavnaAktivnost.this)
                : Dozvole.naZaslonCijeliZaslon(GlavnaAktivnost.this);
            // Most se zove s posebne niti, a aktivnost se pokrece na glavnoj.
            runOnUiThread(() -> {
                // A missing settings screen is swallowed.
                try { startActivity(k); } catch (Exception ignored) {}
            });
        }
    }
}
