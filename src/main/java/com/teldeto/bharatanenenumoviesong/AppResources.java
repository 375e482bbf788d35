package com.teldeto.bharatanenenumoviesong;

public final class AppResources {

  private AppResources() {
  }

  public static final class Styleable {
    // Indexes: 0 ariv_drivenBy, 1 ariv_heightPercent, 2 ariv_parentId, 3 ariv_widthPercent.
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
