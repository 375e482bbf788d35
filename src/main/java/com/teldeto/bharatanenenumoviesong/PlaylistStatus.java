/*
 * Steps a playlist manager moves through while loading, expanding and saving, each with
 * in-progress, finished, error and cancelled values; prefs store the constant's name, so renaming
 * one changes what is stored.
 */
package com.teldeto.bharatanenenumoviesong;

/**
 * Status of the playlist managers, stored by name() under "STATUS" in their prefs.
 */
enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
