package com.teldeto.bharatanenenumoviesong;

import android.widget.Toast;

final class Audio303871_TrackInfoUnavailable implements Runnable
{
	Audio303871_TrackInfoUnavailable(Audio303871 audio) {
		this.this$0 = audio;
	}

	@Override
  public final void run()
	{
		// Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio303871 this$0;
}
