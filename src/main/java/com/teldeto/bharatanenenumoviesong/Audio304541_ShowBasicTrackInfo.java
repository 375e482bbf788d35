/*
 * Runnable that opens the SHOW_TRACK_INFO dialog for one item using only its title and
 * description. It first closes GET_TRACK_INFO and hides the refresh progress.
 */
package com.teldeto.bharatanenenumoviesong;

final class Audio304541_ShowBasicTrackInfo implements Runnable {
	final Audio304541		activity;
	final AudioItem		item;
	
	Audio304541_ShowBasicTrackInfo(Audio304541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Opens the track dialog with only title and description filled; the view update runs
		// before the fields are reset.
		activity.removeDialog(Audio304541.GET_TRACK_INFO);
		activity.hideRefreshProgress();
		activity.updateTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The playlist adapter is rebound before showingTrackInfo is set and the dialog opens.
		activity.bindPlaylistAdapter();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio304541.SHOW_TRACK_INFO);
	}
}
