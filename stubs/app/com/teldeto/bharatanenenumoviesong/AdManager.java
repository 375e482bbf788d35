// Stand-in for the ad manager: ads are not rebuilt, so the ad area is hidden.
package com.teldeto.bharatanenenumoviesong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

  private AdManager() {
  }

  public static void setupAds(Activity activity, LinearLayout layout) {
    if (layout != null) {
      layout.setVisibility(View.GONE);
    }
  }

  public static void refreshAds() {
  }

  public static void onAdFlowFinished() {
  }
}
