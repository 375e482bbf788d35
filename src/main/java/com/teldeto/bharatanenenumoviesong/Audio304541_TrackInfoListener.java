/*
 * Fills the activity's track-info fields from the metadata that was read, or blanks artist, album
 * and year when info is null. It then rebinds the playlist adapter and opens SHOW_TRACK_INFO.
 */
package com.teldeto.bharatanenenumoviesong;

final class Audio304541_TrackInfoListener implements TrackInfoListener {
	final AudioItem		item;
	final Audio304541		activity;
	
	Audio304541_TrackInfoListener(Audio304541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Opens the track dialog for this item even when info is null.
		activity.removeDialog(Audio304541.GET_TRACK_INFO);
		activity.hideRefreshProgress();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is cleared on every call, whatever info holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindPlaylistAdapter();
		activity.showingTrackInfo = true;
		// Here updateTrackInfoView follows all field assignments; Audio304541_ShowBasicTrackInfo
		// calls it before them.
		activity.updateTrackInfoView();
		activity.showDialog(Audio304541.SHOW_TRACK_INFO);
	}
}
