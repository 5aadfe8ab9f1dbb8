/*
 * Keeps the login token and the server address in one private preferences file, and builds the
 * WebSocket address from them. An address that was never set falls back to ZADANA_ADRESA, and a
 * token that was never set reads as null. Writes go through apply, so the new value is in memory
 * at once and reaches the disk later.
 */
package eu.quarano.ktoss;

import android.content.Context;
import android.content.SharedPreferences;

/** Zapamcene stvari izmedu dvije pokretanja. */
public final class Postavke {

    private Postavke() {}

    private static final String DATOTEKA = "ktoss";
    private static final String K_TOKEN  = "token";
    private static final String K_ADRESA = "adresa";

    /** Zadana adresa posluzitelja. */
    public static final String ZADANA_ADRESA = "https://posluzitelj.example/most/";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(DATOTEKA, Context.MODE_PRIVATE);
    }

    public static String token(Context c) {
        return sp(c).getString(K_TOKEN, null);
    }

    public static void token(Context c, String t) {
        sp(c).edit().putString(K_TOKEN, t).apply();
    }

    public static String adresa(Context c) {
        return sp(c).getString(K_ADRESA, ZADANA_ADRESA);
    }

    public static void adresa(Context c, String a) {
        sp(c).edit().putString(K_ADRESA, a).apply();
    }

    /** Adresa WebSocket veze: https postaje wss, sve ostalo ws, uz token. */
    public static String vezaUrl(Context c) {
        String a = adresa(c);
        if (!a.endsWith("/")) a = a + "/";
        String osnova = a.startsWith("https://") ? "wss://" + a.substring(8)
                                                : "ws://" + a.substring(7);
        return osnova + "ws?token=" + token(c);
    }
}
