/*
 * Stand-in for the shipped build's short name of the support library's drawable container, the
 * base of android.support.v7.c.a.d: its constant state b_2 holds the children and the state-list
 * fields, and the container draws, sizes and takes state as its selected child.
 */
package android.support.v7.c.a;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

abstract class b extends Drawable {

    private b_2 state;
    private Drawable current;
    private int currentIndex = -1;
    private int alpha = 255;
    private ColorFilter colorFilter;
    private boolean mutated;

    /** setConstantState: the selected index is taken over from the new state's children. */
    protected void a(b_2 newState) {
        state = newState;
        int index = currentIndex;
        currentIndex = -1;
        current = null;
        if (index >= 0) {
            a(index);
        }
    }

    /** updateDensity: later copies of the state build their children for these resources. */
    void a(Resources resources) {
        state.resources = resources;
    }

    /** selectDrawable: true when the selection changed; an index out of range selects nothing. */
    boolean a(int index) {
        if (index == currentIndex) {
            return false;
        }
        if (current != null) {
            current.setVisible(false, false);
        }
        // The new child shows at once. The fade durations C and D are stored but never applied,
        // whereas the library's DrawableContainer fades children in and out when they are set.
        if (index >= 0 && index < state.count) {
            current = state.children[index];
            currentIndex = index;
            current.setVisible(isVisible(), true);
            current.setDither(state.z);
            current.setAlpha(alpha);
            current.setColorFilter(colorFilter);
            current.setState(getState());
            current.setBounds(getBounds());
        } else {
            current = null;
            currentIndex = -1;
        }
        invalidateSelf();
        return true;
    }

    /** cloneConstantState */
    abstract b_2 c();

    @Override
    public void draw(Canvas canvas) {
        if (current != null) {
            current.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // This always gives the selected child's size, even when constantSize (n) is set; the
        // library's container gives the largest child's size in that case.
        return current != null ? current.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return current != null ? current.getIntrinsicHeight() : -1;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (current != null) {
            current.setBounds(bounds);
        }
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        return current != null && current.setState(stateSet);
    }

    @Override
    public Drawable getCurrent() {
        return current;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (current != null) {
            current.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (current != null) {
            current.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return current != null ? current.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.f;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public Drawable mutate() {
        if (!mutated && super.mutate() == this) {
            b_2 copy = c();
            for (int i = 0; i < copy.count; i++) {
                copy.children[i] = copy.children[i].mutate();
            }
            a(copy);
            mutated = true;
        }
        return this;
    }

    /** The container's constant state: its children and the fields a state list reads. */
    abstract static class b_2 extends ConstantState {
        Resources resources;
        Drawable[] children;
        int count;
        int f;          // changing configurations
        boolean k;      // variablePadding
        boolean n;      // constantSize
        boolean z;      // dither
        int C;          // enterFadeDuration
        int D;          // exitFadeDuration

        b_2(b_2 original, b owner, Resources resources) {
            this.resources = resources != null || original == null ? resources : original.resources;
            if (original == null) {
                children = new Drawable[10];
                return;
            }
            f = original.f;
            k = original.k;
            n = original.n;
            z = original.z;
            C = original.C;
            D = original.D;
            count = original.count;
            children = new Drawable[original.children.length];
            for (int i = 0; i < count; i++) {
                ConstantState childState = original.children[i].getConstantState();
                children[i] = childState == null ? original.children[i]
                        : this.resources != null ? childState.newDrawable(this.resources) : childState.newDrawable();
            }
        }

        /** Capacity of the children array. */
        int c() {
            return children.length;
        }

        /** Number of children. */
        int d() {
            return count;
        }

        /** Adds a child and returns its index. */
        int a(Drawable child) {
            if (count >= children.length) {
                e(count, count + 10);
            }
            // The library's container also makes itself the callback of an added child. Here the
            // owner passed to the constructor is dropped, so a child's invalidations never reach
            // the container.
            child.setVisible(false, true);
            children[count] = child;
            return count++;
        }

        /** Grows the children array, keeping the first oldSize. */
        public void e(int oldSize, int newSize) {
            Drawable[] grown = new Drawable[newSize];
            System.arraycopy(children, 0, grown, 0, oldSize);
            children = grown;
        }

        @Override
        public int getChangingConfigurations() {
            return f;
        }
    }
}
