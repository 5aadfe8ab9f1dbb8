package eu.quarano.ktoss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Dvije dozvole koje korisnik mora sam ukljuciti u postavkama:
 *
 * <ul>
 *   <li>obavijesti preko cijelog zaslona, bez kojih hitan poziv ne iskoci preko
 *       zakljucanog zaslona
 *   <li>izuzece od stednje baterije, bez kojeg veza prema posluzitelju zna pucati
 * </ul>
 */
final class Dozvole {

    private Dozvole() {}

    /** Ime dozvole kako ga korisnik vidi u postavkama. */
    static final String IME_CIJELI_ZASLON = "Obavijesti preko cijelog zaslona";

    // --- Provjera ---

    /**
     * Smije li aplikacija otvoriti obavijest preko cijelog zaslona.
     */
    static boolean cijeliZaslon(Context c) {
        // canUseFullScreenIntent exists only from API 34, so this guard also keeps older releases
        // from calling it.
        // Prije Androida 14 dozvola se ne trazi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as not allowed, so the user is still asked.
        return nm != null && nm.canUseFullScreenIntent();
    }

    /**
     * Je li aplikacija izuzeta od stednje baterije.
     */
    static boolean bezStednje(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        // A missing PowerManager counts as exempt, the opposite of cijeliZaslon, so the user is
        // never asked about battery in that case.
        return pm == null || pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    // --- Poziv na to ---

    /**
     * Javi korisniku sto nedostaje i ponudi mu postavke. Pita samo ako
     * {@code vecPitan} nije postavljen, i to za najvise jednu dozvolu.
     */
    static void ponudi(Activity a, boolean vecPitan) {
        // The full-screen permission is asked about first. Battery saving is only raised once that
        // one is granted, so one call shows at most one dialog.
        if (vecPitan) return;
        if (!cijeliZaslon(a)) {
            pitaj(a,
                "Zvono preko zakljucanog zaslona",
                "Android 14 tu dozvolu vise ne daje sam. Bez nje hitan poziv nece iskociti preko brave, "
                    + "nego ce se samo tiho pojaviti medju obavijestima.\n\n"
                    + "U postavkama koje slijede ukljuci \u201e" + IME_CIJELI_ZASLON + "\u201d.",
                naZaslonCijeliZaslon(a));
            return;
        }
        if (!bezStednje(a)) {
            pitaj(a,
                "Bez stednje baterije",
                "Uz stednju sustav nakon nekoliko sati mirovanja prekida vezu prema posluzitelju, "
                    + "pa poziv zna stici s velikim zakasnjenjem.\n\nOdaberi \u201eDopusti\u201d.",
                naZaslonStednja(a));
        }
    }

    private static void pitaj(Activity a, String naslov, String tekst, final Intent kamo) {
        new AlertDialog.Builder(a)
            .setTitle(naslov)
            .setMessage(tekst)
            .setNegativeButton("Poslije", null)
            .setPositiveButton("Otvori postavke", (d, b) -> {
                // If no settings screen handles the intent, the failure is swallowed and the
                // dialog just closes.
                try { a.startActivity(kamo); } catch (Exception ignored) {}
            })
            .show();
    }

    // --- Gdje se to mijenja ---

    static Intent naZaslonCijeliZaslon(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            i.setData(Uri.parse("package:" + c.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return i;
        }
        // Before Android 14 there is no dedicated screen, so the app details page is shown
        // instead.
        return naZaslonAplikacije(c);
    }

    static Intent naZaslonStednja(Context c) {
        // This intent needs the "package:" data to name this app.
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + c.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    static Intent naZaslonAplikacije(Context c) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + c.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** Stanje dozvola za web stranicu, da zna sto pokazati. */
    static String kaoJson(Context c) {
        boolean zaslon = cijeliZaslon(c);
        boolean stednja = bezStednje(c);
        // Example output: {"cijeliZaslon":true,"bezStednje":false,"sve":false}; "sve" is true only
        // when both are granted.
        return "{\"cijeliZaslon\":" + zaslon + ",\"bezStednje\":" + stednja
            + ",\"sve\":" + (zaslon && stednja) + "}";
    }
}
