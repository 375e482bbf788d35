// Stand-in for the interstitial ad states that InterstitialHelperBase compares with getAdState().
package com.teldeto.bharatanenenumoviesong;

public final class InterstitialState {

  public static final int RUN_IMMEDIATELY = 0;
  public static final int RUN_AFTER_SHOW = 1;
  public static final int RUN_ON_HIDDEN = 2;
  public static final int RUN_ON_HIDDEN_OR_FAILED = 3;

  private InterstitialState() {
  }
}
