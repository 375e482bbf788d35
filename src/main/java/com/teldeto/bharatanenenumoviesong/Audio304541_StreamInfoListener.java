/*
 * Callback for one item's stream resolution: a StreamInfo is passed with the item to
 * showTrackInfo, and some failures keep their text in lastErrorHtml.
 */
package com.teldeto.bharatanenenumoviesong;

final class Audio304541_StreamInfoListener implements MetadataTask.ResultListener {
	final AudioItem			item;
	final Audio304541			activity;
	
	Audio304541_StreamInfoListener(Audio304541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int err) {
		// Only error codes -3 and -1 store the URL in lastErrorHtml; any other code is dropped.
		switch (err) {
		case -3:
		case -1:
			activity.lastErrorHtml = url;
			break;
		default:
			break;
		}
	}
}
