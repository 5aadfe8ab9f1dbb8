/*
 * Checks how vezaUrl builds the socket address from the stored address and token: https becomes
 * wss, http becomes ws, and "ws?token=" is added after the path.
 */
package eu.quarano.ktoss;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostavkeTest {

    @Test
    public void vezaUrlMijenjaShemuIDodajeToken() {
        Application app = RuntimeEnvironment.getApplication();
        Postavke.token(app, "t1");
        Postavke.adresa(app, "https://a.example/most");
        assertEquals("wss://a.example/most/ws?token=t1", Postavke.vezaUrl(app));
        // A path that already ends with a slash does not get a second one.
        Postavke.adresa(app, "http://127.0.0.1:8080/most/");
        assertEquals("ws://127.0.0.1:8080/most/ws?token=t1", Postavke.vezaUrl(app));
    }
}
