/*
 * Runnable for a failed track-info request: it closes GET_TRACK_INFO and shows a toast, leaving
 * the refresh progress and the info fields unchanged.
 */
package com.teldeto.bharatanenenumoviesong;

import android.widget.Toast;

final class Audio304541_TrackInfoUnavailable implements Runnable {
	final Audio304541		activity;
	
	Audio304541_TrackInfoUnavailable(Audio304541 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Removes the same dialog the success paths remove, then reports the failure with a long
		// toast.
		activity.removeDialog(Audio304541.GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
