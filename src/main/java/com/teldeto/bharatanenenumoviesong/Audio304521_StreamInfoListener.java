/*
 * Resolution callback for one item: a resolved StreamInfo goes, together with the item, to the
 * activity's info dialog.
 */
package com.teldeto.bharatanenenumoviesong;

final class Audio304521_StreamInfoListener implements MetadataTask.ResultListener {
	final AudioItem			item;
	final Audio304521			activity;
	
	Audio304521_StreamInfoListener(Audio304521 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo info) {
		activity.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String url, int err) {
		// Only error codes -3 and -1 keep the url on the activity; any other code is
		// ignored.
		switch (err) {
		case -3:
		case -1:
			// Only the latest such failure is kept, because each one overwrites lastBadHtml.
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
