/*
 * Shared static record of the largest bitmap width and height allowed.
 */
package com.teldeto.bharatanenenumoviesong;

// The GPU texture limits, recorded by MaxTextureSizeLinearLayout; 0 until known.
public final class MaxTextureSize {

  public static int maxBitmapWidth;
  public static int maxBitmapHeight;

  private MaxTextureSize() {
  }
}
