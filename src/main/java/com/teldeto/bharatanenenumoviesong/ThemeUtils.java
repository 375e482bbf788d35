/*
 * Static helpers that read resource ids and colours from a context's theme. getInactiveColor takes
 * the colour getActiveColor returned and blends it with the theme's colorPrimary. Both colour
 * readers recycle their TypedArray after reading one value.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

  private ThemeUtils() {
  }

  // The resource id the theme gives the attribute (e.g. a style), or 0.
  public static int getThemeResId(Context context, int attr) {
    final TypedValue value = new TypedValue();
    // resolveRefs true follows attribute references to the final value; the result is 0 when the
    // attribute is not in the theme.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  public static Context getThemedContext(Context context, int resId) {
    return new ContextThemeWrapper(context, resId);
  }

  // The themed text colour, used for active icons.
  public static int getActiveColor(Context themed) {
    final TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
    // Falls back to white at alpha 0xDF (about 87%) when the theme has no textColorPrimary.
    final int color = a.getColor(0, 0xDFFFFFFF);
    a.recycle();
    return color;
  }

  // The active colour halfway to the theme's primary colour.
  public static int getInactiveColor(Context themed, int active) {
    final int primary = getAttrColor(themed, R.attr.colorPrimary);
    // Channels are averaged with integer division and alpha is kept: active white (255,255,255)
    // with a black primary gives (127,127,127). A missing colorPrimary reads as -1, which is
    // opaque white.
    return Color.argb(Color.alpha(active),
      (Color.red(active) + Color.red(primary)) / 2,
      (Color.green(active) + Color.green(primary)) / 2,
      (Color.blue(active) + Color.blue(primary)) / 2);
  }

  // The colour the theme gives the attribute, or -1.
  public static int getAttrColor(Context context, int attr) {
    final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    final int color = a.getColor(0, -1);
    a.recycle();
    return color;
  }
}
