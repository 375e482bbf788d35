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
		// Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio303871 activity;
}
