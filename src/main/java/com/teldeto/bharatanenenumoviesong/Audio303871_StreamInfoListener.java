/*
 * Receives the outcome of stream metadata resolution for one track. Success opens the activity's
 * info dialog with the StreamInfo; some failures store the returned HTML.
 */
package com.teldeto.bharatanenenumoviesong;

/**
 * Stream resolution callback for one track.
 */
final class Audio303871_StreamInfoListener implements MetadataTask.ResultListener
{
	Audio303871_StreamInfoListener(Audio303871 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
  public final void onResult(StreamInfo streamInfo)
	{
		// The bound track is passed along with the result, so the dialog describes the item that
		// was requested.
		activity.showTrackInfoDialog(track, streamInfo);
	}

	@Override
  public final void onError(String html, int errorCode)
	{
		// Only error codes -1 and -3 keep the returned HTML in lastHtml. Any other failure is
		// ignored.
		switch (errorCode) {
		case -1:
		case -3:
			activity.lastHtml = html;
			break;
		}
	}

	final Audio303871 activity;
	final AudioItem track;
}
