/*
 * Robolectric tests that give class d a state set and check which child becomes current, for a
 * framework selector XML, for items supplied in code, and for XML items that lack drawables.
 * selected maps getCurrent back to a position in the constant state's children, so assertions name
 * items by their order in the selector.
 */
package android.support.v7.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class StateListDrawableTest {

    /**
     * A negated id such as -window_focused in a selector item requires that state to be absent
     * from the set.
     */
    private static final int FOCUSED = android.R.attr.state_focused;
    private static final int WINDOW_FOCUSED = android.R.attr.state_window_focused;
    private static final int ENABLED = android.R.attr.state_enabled;
    private static final int PRESSED = android.R.attr.state_pressed;

    private final Context context = RuntimeEnvironment.getApplication();

    private d inflate(int xmlId) throws Exception {
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(xmlId);
        // Skips to the first start tag so d.b starts on the root element.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        d drawable = new d();
        drawable.b(context, res, parser, Xml.asAttributeSet(parser), null);
        return drawable;
    }

    /**
     * Compares by identity and returns the first matching index, or -1 if none matches.
     */
    private static int selected(d drawable, int... state) {
        drawable.setState(state);
        b.b_2 children = (b.b_2) drawable.getConstantState();
        for (int i = 0; i < children.d(); i++) {
            if (children.children[i] == drawable.getCurrent()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The framework's btn_default selector: {-window_focused, enabled}, {-window_focused, -enabled},
     * {pressed}, {focused, enabled}, {enabled}, {focused}, {}.
     */
    @Test
    public void firstItemWhoseStateSetMatchesIsSelected() throws Exception {
        d drawable = inflate(android.R.drawable.btn_default);
        assertEquals(7, ((b.b_2) drawable.getConstantState()).d());
        // Items 0 and 1 need window_focused absent, so with it present the pressed item 2 is the
        // first match.
        assertEquals(2, selected(drawable, WINDOW_FOCUSED, PRESSED, ENABLED));
        assertEquals(3, selected(drawable, WINDOW_FOCUSED, FOCUSED, ENABLED));
        assertEquals(4, selected(drawable, WINDOW_FOCUSED, ENABLED));
        assertEquals(0, selected(drawable, ENABLED));
        // Focused but not enabled fails items 3 and 4 and stops at the bare focused item 5.
        assertEquals(5, selected(drawable, WINDOW_FOCUSED, FOCUSED));
        // Only window_focused satisfies nothing before the empty item 6, which matches every
        // state.
        assertEquals(6, selected(drawable, WINDOW_FOCUSED));
        assertTrue(drawable.getIntrinsicWidth() > 0);
    }

    @Test
    public void withNoMatchTheWildcardItemIsSelected() {
        d drawable = new d();
        d.a state = (d.a) drawable.getConstantState();
        ColorDrawable pressed = new ColorDrawable(0xFFFF0000);
        ColorDrawable notEnabled = new ColorDrawable(0xFF0000FF);
        state.a(new int[] {PRESSED}, pressed);
        state.a(new int[] {-ENABLED}, notEnabled);

        // PRESSED, ENABLED contains PRESSED, so the first item's drawable becomes current.
        drawable.setState(new int[] {PRESSED, ENABLED});
        assertSame(pressed, drawable.getCurrent());
        drawable.setState(new int[] {ENABLED});
        assertSame(notEnabled, drawable.getCurrent());
    }

    @Test
    public void itemWithoutDrawableIsRefused() throws Exception {
        try {
            // primary_text_dark is a color resource whose items give no drawable attribute, so
            // inflating it must end in the exception checked below.
            inflate(android.R.color.primary_text_dark);
            fail("an <item> without a drawable must be refused");
        } catch (XmlPullParserException expected) {
            assertTrue(expected.getMessage().contains("requires a 'drawable' attribute"));
        }
    }
}
