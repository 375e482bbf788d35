package com.teldeto.bharatanenenumoviesong;

/**
 * Shows track info using only the track's title and description.
 */
final class Audio303871$18 implements Runnable
{
	Audio303871$18(Audio303871 audio, AudioItem track) {
		this.this$0 = audio;
		this.val$trackToShow = track;
	}

	@Override
  public final void run()
	{
		this.this$0.removeDialog(3);
		Audio303871.access$5100(this.this$0);
		Audio303871.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$trackToShow.title;
		// The remaining fields are blanked so values from the previously shown track do not
		// appear.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$trackToShow.description;
		Audio303871.access$4900(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio303871 this$0;
	final AudioItem val$trackToShow;
}
