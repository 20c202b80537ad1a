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

/**
 * State-list drawable: each child drawable is stored with a state set, and the first entry whose
 * set matches the current state is the one selected.
 */
class d
  extends b
{
  private a a_5;
  private boolean b;
  
  d()
  {
    this(null, null);
  }
  
  d(a paramStateListState)
  {
    if (paramStateListState != null) {
      a(paramStateListState);
    }
  }
  
  /**
   * Wraps a new state bound to this drawable, then selects a child at once so the drawable shows
   * the right one before any state change.
   */
  d(a paramStateListState, Resources paramResources)
  {
    a(new a(paramStateListState, this, paramResources));
    onStateChange(getState());
  }
  
  /**
   * Only START_TAG "item" elements one level below the root become entries. Parsing stops at
   * END_DOCUMENT or at the END_TAG that closes the root.
   */
  private void a(Context paramContext, Resources paramResources, XmlPullParser paramXmlPullParser, AttributeSet paramAttributeSet, Resources.Theme paramTheme)
    throws IOException, XmlPullParserException
  {
    a localStateListState = a_5;
    int i = paramXmlPullParser.getDepth() + 1;
    for (;;)
    {
      int j = paramXmlPullParser.next();
      if (j == 1) {
        break;
      }
      int k = paramXmlPullParser.getDepth();
      if ((k < i) && (j == 3)) {
        break;
      }
      if ((j == 2) && (k <= i) && (paramXmlPullParser.getName().equals("item")))
      {
        TypedArray localTypedArray = g.a(paramResources, paramTheme, paramAttributeSet, android.support.v7.a.a.j.cn);
        Drawable localDrawable = null;
        int m = localTypedArray.getResourceId(android.support.v7.a.a.j.co, -1);
        // A missing attribute gives -1 and a zero id is also skipped, so the drawable then has to
        // come from a child element.
        if (m > 0) {
          localDrawable = android.support.v7.b.a.a.b(paramContext, m);
        }
        localTypedArray.recycle();
        int[] arrayOfInt = a(paramAttributeSet);
        // TEXT events (4) are skipped, and the next event must be a START_TAG. Anything else means
        // the item has no drawable and parsing fails.
        if (localDrawable == null)
        {
          int n;
          do
          {
            n = paramXmlPullParser.next();
          } while (n == 4);
          if (n != 2) {
            throw new XmlPullParserException(paramXmlPullParser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
          }
          // The theme-aware overload is only used from API 21.
          if (Build.VERSION.SDK_INT >= 21) {
            localDrawable = Drawable.createFromXmlInner(paramResources, paramXmlPullParser, paramAttributeSet, paramTheme);
          } else {
            localDrawable = Drawable.createFromXmlInner(paramResources, paramXmlPullParser, paramAttributeSet);
          }
        }
        // Items are added in document order, which is also the order in which they are matched.
        localStateListState.a(arrayOfInt, localDrawable);
      }
    }
  }
  
  /**
   * An absent attribute keeps the current value, so the fields act as their own defaults.
   */
  private void a(TypedArray paramTypedArray)
  {
    a localStateListState = a_5;
    if (Build.VERSION.SDK_INT >= 21) {
      // Changing configurations are OR-ed in, never replaced.
      localStateListState.f |= paramTypedArray.getChangingConfigurations();
    }
    localStateListState.k = paramTypedArray.getBoolean(android.support.v7.a.a.j.cj, localStateListState.k);
    localStateListState.n = paramTypedArray.getBoolean(android.support.v7.a.a.j.ck, localStateListState.n);
    localStateListState.C = paramTypedArray.getInt(android.support.v7.a.a.j.cl, localStateListState.C);
    localStateListState.D = paramTypedArray.getInt(android.support.v7.a.a.j.cm, localStateListState.D);
    localStateListState.z = paramTypedArray.getBoolean(android.support.v7.a.a.j.ch, localStateListState.z);
  }
  
  protected void a(b.b_2 paramConstantState)
  {
    super.a(paramConstantState);
    if ((paramConstantState instanceof a)) {
      a_5 = ((a)paramConstantState);
    }
  }
  
  /**
   * Builds a state set from the item's attributes: a true value adds +id and a false value adds
   * -id, which must then be absent. Ids of 0 and two fixed ids are skipped, and the array is
   * trimmed to the count kept. Example: 3 attributes with one skipped give length 2.
   */
  int[] a(AttributeSet paramAttributeSet)
  {
    int i = paramAttributeSet.getAttributeCount();
    int[] arrayOfInt = new int[i];
    int j = 0;
    for (int k = 0; k < i; k++)
    {
      int m = paramAttributeSet.getAttributeNameResource(k);
      if ((m != 0) && (m != 16842960) && (m != 16843161)) {
        arrayOfInt[(j++)] = (paramAttributeSet.getAttributeBooleanValue(k, false) ? m : -m);
      }
    }
    return StateSet.trimStateSet(arrayOfInt, j);
  }
  
  public void applyTheme(Resources.Theme paramTheme)
  {
    super.applyTheme(paramTheme);
    onStateChange(getState());
  }
  
  a b()
  {
    return new a(a_5, this, null);
  }
  
  /**
   * Root attributes and resources are applied before the items are read. Selection runs last, once
   * every entry exists.
   */
  public void b(Context paramContext, Resources paramResources, XmlPullParser paramXmlPullParser, AttributeSet paramAttributeSet, Resources.Theme paramTheme)
    throws IOException, XmlPullParserException
  {
    TypedArray localTypedArray = g.a(paramResources, paramTheme, paramAttributeSet, android.support.v7.a.a.j.cg);
    setVisible(localTypedArray.getBoolean(android.support.v7.a.a.j.ci, true), true);
    a(localTypedArray);
    a(paramResources);
    localTypedArray.recycle();
    a(paramContext, paramResources, paramXmlPullParser, paramAttributeSet, paramTheme);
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
  
  /**
   * Mutates only once, and only if the base mutate returned this drawable. State-set rows are then
   * copied so that drawables sharing the old state are left untouched.
   */
  public Drawable mutate()
  {
    if ((!b) && (super.mutate() == this))
    {
      a_5.a();
      b = true;
    }
    return this;
  }
  
  /**
   * If no set matches, the wildcard entry is tried. The result is true if either the base or the
   * selection changed.
   */
  protected boolean onStateChange(int[] paramArrayOfInt)
  {
    boolean bool = super.onStateChange(paramArrayOfInt);
    int i = a_5.b(paramArrayOfInt);
    if (i < 0) {
      i = a_5.b(StateSet.WILD_CARD);
    }
    return (a(i)) || (bool);
  }
  
  static class a
    extends b.b_2
  {
    int[][] L;
    
    /**
     * The source's state-set array is shared, not copied, until a() runs on mutate.
     */
    a(a paramStateListState, d paramOwner, Resources paramResources)
    {
      super(paramStateListState, paramOwner, paramResources);
      if (paramStateListState != null) {
        L = paramStateListState.L;
      } else {
        L = new int[c()][];
      }
    }
    
    int a(int[] paramArrayOfInt, Drawable paramDrawable)
    {
      int i = a(paramDrawable);
      // The state set is stored at the same index the base returned for the drawable.
      L[i] = paramArrayOfInt;
      return i;
    }
    
    void a()
    {
      int[][] arrayOfInt = L;
      int[][] copiedStateSets = new int[arrayOfInt.length][];
      for (int i = arrayOfInt.length - 1; i >= 0; i--) {
        // Copies row by row, keeping null rows as null.
        copiedStateSets[i] = (L[i] != null ? (int[])L[i].clone() : null);
      }
      L = copiedStateSets;
    }
    
    /**
     * Returns the first matching index among the d() entries, or -1, so item order decides ties.
     */
    int b(int[] paramArrayOfInt)
    {
      int[][] arrayOfInt = L;
      int i = d();
      for (int j = 0; j < i; j++) {
        if (StateSet.stateSetMatches(arrayOfInt[j], paramArrayOfInt)) {
          return j;
        }
      }
      return -1;
    }
    
    /**
     * On growth, the first paramInt1 state sets are kept and the rest start as null.
     */
    public void e(int paramInt1, int paramInt2)
    {
      super.e(paramInt1, paramInt2);
      int[][] arrayOfInt = new int[paramInt2][];
      System.arraycopy(L, 0, arrayOfInt, 0, paramInt1);
      L = arrayOfInt;
    }
    
    public Drawable newDrawable()
    {
      return new d(this, null);
    }
    
    public Drawable newDrawable(Resources paramResources)
    {
      return new d(this, paramResources);
    }
  }
}
