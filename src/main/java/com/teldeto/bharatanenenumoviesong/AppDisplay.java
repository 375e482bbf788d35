/*
 * Static helpers that give the theme's primary colour and the application's label for display; the
 * private constructor prevents instances.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;

public final class AppDisplay {

  private AppDisplay() {
  }

  // The theme's primary colour, or -1.
  public static int getFallbackColor(Context context) {
    return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
  }

  // The app label; the colour is not used.
  public static String getName(Context context, int color) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
