/*
 * Zamjena za posluzitelj (Jeeves) u testovima: nije pravi posluzitelj, nego mali stvarni
 * WebSocket most na 127.0.0.1 preko mockwebserver. Na putanji "ws" pod adresom zna jedan token:
 * drugi dobiva 401, pravi se prebacuje na WebSocket. Dojave salje otvorenim vezama.
 */
package zamjene;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class Posluzitelj {

    private static final String PUTANJA = "/most/";

    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> otvorene = new CopyOnWriteArrayList<>();

    public Posluzitelj(String token) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest zahtjev) {
                HttpUrl url = zahtjev.getRequestUrl();
                if (url == null || !url.encodedPath().equals(PUTANJA + "ws")) {
                    return new MockResponse().setResponseCode(404);
                }
                if (!token.equals(url.queryParameter("token"))) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().withWebSocketUpgrade(new Veza());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Adresa za Postavke.adresa. */
    public String adresa() {
        return "http://127.0.0.1:" + server.getPort() + PUTANJA;
    }

    /** Putanja sljedeceg zahtjeva, ili null ako ga nema za 10 s. */
    public String zahtjev() throws InterruptedException {
        RecordedRequest z = server.takeRequest(10, TimeUnit.SECONDS);
        return z == null ? null : z.getPath();
    }

    public int brojZahtjeva() {
        return server.getRequestCount();
    }

    public int otvorene() {
        return otvorene.size();
    }

    /** Dojava otvorenim vezama; null polje se ne salje. */
    public void dojavi(String tip, String naslov, String tekst, Boolean hitno, String hitnost)
            throws JSONException {
        posalji(new JSONObject().put("tip", tip).put("naslov", naslov).put("tekst", tekst)
            .put("hitno", hitno).put("hitnost", hitnost).toString());
    }

    public void posalji(String poruka) {
        for (WebSocket ws : otvorene) ws.send(poruka);
    }

    /** Gasi posluzitelj; otvorene veze odmah padaju. */
    public void prekini() throws IOException {
        otvorene.clear();
        server.shutdown();
    }

    private final class Veza extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response odgovor) { otvorene.add(ws); }
        @Override public void onClosing(WebSocket ws, int kod, String razlog) { otvorene.remove(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response odgovor) { otvorene.remove(ws); }
    }
}
