package com.teldeto.bharatanenenumoviesong;

/**
 * Shows track info using only the track's title and description.
 */
final class Audio303871_ShowBasicTrackInfo implements Runnable
{
	Audio303871_ShowBasicTrackInfo(Audio303871 audio, AudioItem track) {
		this.this$0 = audio;
		this.val$trackToShow = track;
	}

	@Override
  public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshSpinner();
		this.this$0.updateTrackInfoView();
		this.this$0.trackInfoTitle = this.val$trackToShow.title;
		// The remaining fields are blanked so values from the previously shown track do not
		// appear.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$trackToShow.description;
		this.this$0.refreshTrackList();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio303871 this$0;
	final AudioItem val$trackToShow;
}
