/*
 * Stand-in for the shipped build's short name of the support library's styleable table, holding the
 * StateListDrawable entries that android.support.v7.c.a.d reads.
 */
package android.support.v7.a.a;

public final class j {

    /** StateListDrawable: dither, visible, variablePadding, constantSize, enterFadeDuration, exitFadeDuration */
    public static final int[] cg = {
            android.R.attr.dither, android.R.attr.visible, android.R.attr.variablePadding,
            android.R.attr.constantSize, android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration};
    public static final int ch = 0;
    public static final int ci = 1;
    public static final int cj = 2;
    public static final int ck = 3;
    public static final int cl = 4;
    public static final int cm = 5;

    /** StateListDrawableItem: drawable */
    public static final int[] cn = {android.R.attr.drawable};
    public static final int co = 0;
}
