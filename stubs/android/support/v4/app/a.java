/*
 * Stand-in for the shipped build's short name of the support library's ActivityCompat; each member
 * hands on to the real android.support.v4.app.ActivityCompat.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class a {

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
