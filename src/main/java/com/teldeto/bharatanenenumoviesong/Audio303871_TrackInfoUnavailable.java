/*
 * Runnable for when track info cannot be obtained; unlike the success paths, it leaves the refresh
 * spinner, the info fields and dialog 2 untouched.
 */
package com.teldeto.bharatanenenumoviesong;

import android.widget.Toast;

final class Audio303871_TrackInfoUnavailable implements Runnable
{
	Audio303871_TrackInfoUnavailable(Audio303871 activity) {
		this.activity = activity;
	}

	@Override
  public final void run()
	{
		// Dismisses dialog 3 and shows a long toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio303871 activity;
}
