/*
 * Runnable that closes dialog 3, stops the refresh spinner and opens dialog 2 for the bound track.
 * It fills the activity's shared track-info fields from the item alone.
 */
package com.teldeto.bharatanenenumoviesong;

/**
 * Shows track info using only the track's title and description.
 */
final class Audio303871_ShowBasicTrackInfo implements Runnable
{
	Audio303871_ShowBasicTrackInfo(Audio303871 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
  public final void run()
	{
		activity.removeDialog(3);
		activity.stopRefreshSpinner();
		// Here updateTrackInfoView runs before the fields below are assigned;
		// Audio303871_TrackInfoListener calls it after them.
		activity.updateTrackInfoView();
		activity.trackInfoTitle = track.title;
		// The remaining fields are blanked so values from the previously shown track do not
		// appear.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.refreshTrackList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio303871 activity;
	final AudioItem track;
}
