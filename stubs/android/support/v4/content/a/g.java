/*
 * Stand-in for the shipped build's short name of the support library's TypedArrayUtils; hands on to
 * the real android.support.v4.content.res.TypedArrayUtils.
 */
package android.support.v4.content.a;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.util.AttributeSet;

public class g {

    /** obtainAttributes */
    public static TypedArray a(Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        return TypedArrayUtils.obtainAttributes(res, theme, set, attrs);
    }
}
