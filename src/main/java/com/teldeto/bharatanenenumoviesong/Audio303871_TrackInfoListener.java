package com.teldeto.bharatanenenumoviesong;

final class Audio303871_TrackInfoListener implements TrackInfoListener
{
	Audio303871_TrackInfoListener(Audio303871 audio, AudioItem track) {
		this.this$0 = audio;
		this.val$trackToShow = track;
	}

	@Override
  public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the gathered fields are shown in dialog 2.
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshSpinner();
		this.this$0.trackInfoTitle = this.val$trackToShow.title;
		// A null trackInfo yields empty artist, album and year, so values from a previously shown
		// track never linger.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Shoutcast is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$trackToShow.description;
		this.this$0.refreshTrackList();
		this.this$0.showingTrackInfo = true;
		this.this$0.updateTrackInfoView();
		this.this$0.showDialog(2);
	}

	final Audio303871 this$0;
	final AudioItem val$trackToShow;
}
