/*
 * Stand-in for the shipped build's short name of the support library's resource helper; hands on to
 * the real android.support.v4.content.ContextCompat.
 */
package android.support.v7.b.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class a {

    /** The drawable of a resource id. */
    public static Drawable b(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
