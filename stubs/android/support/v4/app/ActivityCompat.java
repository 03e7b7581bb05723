// Stand-in for the support library's ActivityCompat (served support-v4 r7 lacks requestPermissions):
// only requestPermissions, handed on to the framework.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * This calls the framework directly with no API-level check, unlike the support library, which
     * handles older releases itself.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
