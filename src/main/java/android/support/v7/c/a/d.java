/*
 * A drawable whose displayed child is picked by matching the view's current state against a state
 * set stored per child. Inflation through b(...) reads the root attributes, then walks each
 * <item>, pairing its state set with a drawable from an attribute or a child tag and storing both
 * at the same index in the nested state a. onStateChange searches those sets in order, falls back
 * to a wildcard search, and passes the index to the inherited a(int). Drawables made from one a
 * share its L array until mutate gives one its own copies.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.a.g;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class d
  extends b
{
  /**
   * Kept equal to the current constant state whenever it is an instance of a; every parse, lookup
   * and mutation goes through it.
   */
  private a stateListState;
  /**
   * Makes mutate copy the state sets at most once per drawable.
   */
  private boolean mutated;
  
  d()
  {
    this(null, null);
  }
  
  /**
   * The given state is used as is, not wrapped; with null, stateListState stays unset.
   */
  d(a state)
  {
    if (state != null) {
      a(state);
    }
  }
  
  /**
   * Wraps the source state in a new a that shares its L array, then selects a child for the
   * current state right away.
   */
  d(a state, Resources resources)
  {
    a(new a(state, this, resources));
    onStateChange(getState());
  }
  
  private void a(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    a state = stateListState;
    // Direct children of the root sit one level deeper than the parser is now; deeper tags are
    // skipped or consumed by createFromXmlInner.
    int innerDepth = parser.getDepth() + 1;
    for (;;)
    {
      int type = parser.next();
      if (type == XmlPullParser.END_DOCUMENT) {
        break;
      }
      int depth = parser.getDepth();
      // An end tag above child depth is the root's own close, which ends the item list.
      if ((depth < innerDepth) && (type == XmlPullParser.END_TAG)) {
        break;
      }
      if ((type == XmlPullParser.START_TAG) && (depth <= innerDepth) && (parser.getName().equals("item")))
      {
        TypedArray itemAttributes = g.a(resources, theme, attrs, android.support.v7.a.a.j.cn);
        Drawable drawable = null;
        // A missing attribute yields -1 and only positive ids load, so both lead to the child-tag
        // path below.
        int drawableId = itemAttributes.getResourceId(android.support.v7.a.a.j.co, -1);
        if (drawableId > 0) {
          drawable = android.support.v7.b.a.a.b(context, drawableId);
        }
        itemAttributes.recycle();
        int[] stateSet = a(attrs);
        // TEXT events are skipped, and the next event must be a START_TAG. Anything else means
        // the item has no drawable and parsing fails.
        if (drawable == null)
        {
          int childType;
          do
          {
            childType = parser.next();
          } while (childType == XmlPullParser.TEXT);
          if (childType != XmlPullParser.START_TAG) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
          }
          // The theme-aware overload is used only from API 21 on.
          if (Build.VERSION.SDK_INT >= 21) {
            drawable = Drawable.createFromXmlInner(resources, parser, attrs, theme);
          } else {
            drawable = Drawable.createFromXmlInner(resources, parser, attrs);
          }
        }
        state.a(stateSet, drawable);
      }
    }
  }
  
  /**
   * Each value falls back to what the state already holds, so an attribute absent from the XML
   * leaves that setting unchanged.
   */
  private void a(TypedArray attributes)
  {
    a state = stateListState;
    if (Build.VERSION.SDK_INT >= 21) {
      state.f |= attributes.getChangingConfigurations();
    }
    state.k = attributes.getBoolean(android.support.v7.a.a.j.cj, state.k);
    state.n = attributes.getBoolean(android.support.v7.a.a.j.ck, state.n);
    state.C = attributes.getInt(android.support.v7.a.a.j.cl, state.C);
    state.D = attributes.getInt(android.support.v7.a.a.j.cm, state.D);
    state.z = attributes.getBoolean(android.support.v7.a.a.j.ch, state.z);
  }
  
  /**
   * A constant state that is not an a leaves the previous stateListState in place.
   */
  protected void a(b.b_2 constantState)
  {
    super.a(constantState);
    if ((constantState instanceof a)) {
      stateListState = ((a)constantState);
    }
  }
  
  /**
   * Builds a state set from the item's attributes: a true value adds +id and a false value adds
   * -id, which must then be absent. Ids of 0, android:id and android:drawable are skipped, and
   * the array is trimmed to the count kept. Example: 3 attributes with one skipped give length 2.
   */
  int[] a(AttributeSet attrs)
  {
    int count = attrs.getAttributeCount();
    int[] stateSet = new int[count];
    int kept = 0;
    for (int i = 0; i < count; i++)
    {
      int stateId = attrs.getAttributeNameResource(i);
      if ((stateId != 0) && (stateId != android.R.attr.id) && (stateId != android.R.attr.drawable)) {
        stateSet[(kept++)] = (attrs.getAttributeBooleanValue(i, false) ? stateId : -stateId);
      }
    }
    return StateSet.trimStateSet(stateSet, kept);
  }
  
  /**
   * Selection is rerun after the theme is applied.
   */
  public void applyTheme(Resources.Theme theme)
  {
    super.applyTheme(theme);
    onStateChange(getState());
  }
  
  /**
   * The copy shares this drawable's L array until one of them mutates.
   */
  a b()
  {
    return new a(stateListState, this, null);
  }
  
  /**
   * Root attributes and a(resources) are applied and the array recycled before any item is parsed;
   * the child is chosen only once all items are stored.
   */
  public void b(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    TypedArray attributes = g.a(resources, theme, attrs, android.support.v7.a.a.j.cg);
    setVisible(attributes.getBoolean(android.support.v7.a.a.j.ci, true), true);
    a(attributes);
    a(resources);
    attributes.recycle();
    a(context, resources, parser, attrs, theme);
    onStateChange(getState());
  }
  
  b.b_2 c()
  {
    return b();
  }
  
  public boolean isStateful()
  {
    return true;
  }
  
  public Drawable mutate()
  {
    // Copying happens only when the inherited mutate returns this drawable.
    if ((!mutated) && (super.mutate() == this))
    {
      stateListState.a();
      mutated = true;
    }
    return this;
  }
  
  /**
   * Earlier items win because the search stops at the first match. For example, with items
   * [pressed] and [] and the state {focused}, index 1 is chosen, since an empty set matches any
   * state. If even the wildcard search finds nothing, -1 is passed on.
   */
  protected boolean onStateChange(int[] stateSet)
  {
    boolean changed = super.onStateChange(stateSet);
    int index = stateListState.b(stateSet);
    if (index < 0) {
      index = stateListState.b(StateSet.WILD_CARD);
    }
    return (a(index)) || (changed);
  }
  
  static class a
    extends b.b_2
  {
    /**
     * L[i] is the state set of child i, filled as items are added; unused slots stay null.
     */
    int[][] L;
    
    a(a state, d owner, Resources resources)
    {
      super(state, owner, resources);
      if (state != null) {
        L = state.L;
      } else {
        L = new int[c()][];
      }
    }
    
    int a(int[] stateSet, Drawable drawable)
    {
      int i = a(drawable);
      L[i] = stateSet;
      return i;
    }
    
    /**
     * Copies each inner array so this state stops sharing with others; null slots stay null.
     */
    void a()
    {
      int[][] stateSets = L;
      int[][] copiedStateSets = new int[stateSets.length][];
      for (int i = stateSets.length - 1; i >= 0; i--) {
        copiedStateSets[i] = (L[i] != null ? (int[])L[i].clone() : null);
      }
      L = copiedStateSets;
    }
    
    /**
     * Only the first d() entries are searched; -1 means no match.
     */
    int b(int[] stateSet)
    {
      int[][] stateSets = L;
      int i = d();
      for (int j = 0; j < i; j++) {
        if (StateSet.stateSetMatches(stateSets[j], stateSet)) {
          return j;
        }
      }
      return -1;
    }
    
    /**
     * On growth, the first oldSize state sets are kept and the rest start as null.
     */
    public void e(int oldSize, int newSize)
    {
      super.e(oldSize, newSize);
      int[][] grown = new int[newSize][];
      System.arraycopy(L, 0, grown, 0, oldSize);
      L = grown;
    }
    
    /**
     * Both overloads go through the two-argument constructor, so each new drawable wraps this
     * state in its own a.
     */
    public Drawable newDrawable()
    {
      return new d(this, null);
    }
    
    public Drawable newDrawable(Resources resources)
    {
      return new d(this, resources);
    }
  }
}
