/*
 * Runnable that fills the activity's track-info fields from one playlist item alone, blanking
 * artist, album, year and Shoutcast. It then refreshes the list and opens dialog 2.
 */
package com.teldeto.bharatanenenumoviesong;

final class Audio304521_ShowBasicTrackInfo implements Runnable {
	/**
	 * The activity whose shared track-info fields and dialogs this runnable drives.
	 */
	final Audio304521		activity;
	final AudioItem		item;
	
	Audio304521_ShowBasicTrackInfo(Audio304521 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Opens the track dialog with only title and description filled; the view update runs
		// before the fields are reset.
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.updateTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
