/*
 * Zamjena za dio sustava koji Robolectric nema: NotificationManager.canUseFullScreenIntent.
 * Kao sustav, odgovara prema tome ima li aplikacija dozvolu USE_FULL_SCREEN_INTENT; test je
 * daje s ShadowApplication.grantPermissions.
 */
package zamjene;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class SjenaObavijesti extends ShadowNotificationManager {

    @Implementation(minSdk = 34)
    protected boolean canUseFullScreenIntent() {
        return RuntimeEnvironment.getApplication().checkSelfPermission(
            Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED;
    }
}
