/*
 * Zamjena za dio sustava koji Robolectric nema: WebChromeClient.FileChooserParams.parseResult,
 * koji pita sustavni WebView. Kao on, iz rezultata biraca vraca odabrane datoteke, ili null.
 */
package zamjene;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class SjenaBiraca {

    @Implementation
    protected static Uri[] parseResult(int kako, Intent podaci) {
        if (kako != Activity.RESULT_OK || podaci == null) return null;
        ClipData vise = podaci.getClipData();
        if (vise != null) {
            Uri[] sve = new Uri[vise.getItemCount()];
            for (int i = 0; i < sve.length; i++) sve[i] = vise.getItemAt(i).getUri();
            return sve;
        }
        return podaci.getData() == null ? null : new Uri[]{podaci.getData()};
    }
}
