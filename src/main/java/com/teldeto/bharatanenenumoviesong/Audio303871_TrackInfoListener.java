/*
 * Receives the metadata read for one track and copies it, together with the track's own title and
 * description, into the activity's shared fields. It then refreshes the list and opens dialog 2.
 */
package com.teldeto.bharatanenenumoviesong;

final class Audio303871_TrackInfoListener implements TrackInfoListener
{
	Audio303871_TrackInfoListener(Audio303871 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
  public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the gathered fields are shown in dialog 2.
		activity.removeDialog(3);
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = track.title;
		// A null trackInfo yields empty artist, album and year, so values from a previously shown
		// track never linger.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.refreshTrackList();
		activity.showingTrackInfo = true;
		// Here the view update follows every field assignment; Audio303871_ShowBasicTrackInfo
		// calls it before them.
		activity.updateTrackInfoView();
		activity.showDialog(2);
	}

	final Audio303871 activity;
	final AudioItem track;
}
