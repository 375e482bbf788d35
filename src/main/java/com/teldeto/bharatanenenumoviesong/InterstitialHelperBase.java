package com.teldeto.bharatanenenumoviesong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for showing interstitial ads before running a pending action, such as a transition to another page.
 */
abstract public class InterstitialHelperBase
{
	boolean adsEnabled;

	static Context appContext;
	
	static boolean reset;
	static AudioItem currentItem;
	/**
	 * Set true to make the next Paused broadcast store the playing item in currentItem; cleared
	 * after that one capture.
	 */
	static boolean awaitingCurrentItem;


	public InterstitialHelperBase()
	{
		adsEnabled = true;
	}
	
	private static AudioServiceReceiver audioReceiver;

	static void registerReceiver(Context context)
	{
		// The static field keeps registration to one receiver per process, whatever the caller.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context)
	{
		if(audioReceiver != null)
		{
			// Unregistering throws IllegalArgumentException if the receiver is not registered with
			// this context; the field is cleared anyway so a later register works.
			try
			{
				context.unregisterReceiver(audioReceiver);
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null || !"com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED".equals(intent.getAction()))
				return;

			String extraState = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.STATE");

			// The STATE extra must name a PlaybackState constant; valueOf throws on null or
			// unknown names.
			switch(AudioService.PlaybackState.valueOf(extraState))
			{
				case Paused:
				{
					// Remember the item that was playing when playback paused, if requested
					if(awaitingCurrentItem)
					{
						currentItem = intent.getParcelableExtra("com.teldeto.bharatanenenumoviesong.extra.CURRENT_ITEM");
						awaitingCurrentItem = false;
					}
					break;
				}
				default:
					break;
			}
		}
	}
   
	// Tries to show an ad. The runnable does the transition to the next page; depending on the ad state
	// it is run right away or once the ad is hidden or has failed.
	public final boolean showAd(final Activity activity, Runnable r)
	{
		// Replaces any earlier action that never ran.
		pendingAction = r;

		if(getAdState() == InterstitialState.RUN_IMMEDIATELY)
		{
			runPendingAction();
			AdManager.onAdFlowFinished();
			return false;
		}
		
		boolean canShow = tryLoadAd(activity);

		// When no ad can be shown, the action runs now so the transition never stalls.
		if(!canShow || getAdState() == InterstitialState.RUN_AFTER_SHOW)
		{
			runPendingAction();
			AdManager.onAdFlowFinished();
		}

		return canShow;
	}

    protected void onAdDismissed()
    {
    }

    private Runnable pendingAction;
    
    private void runPendingAction()
    {
    	// Cleared after running, so each action runs at most once across all callbacks.
    	if(pendingAction != null)
    	{
    		pendingAction.run();
    		pendingAction = null;
    	}
    }

    protected abstract int getAdState();
    
    protected abstract boolean canShowAd(Activity activity);
	protected abstract boolean hasPendingAd();

	protected final void onAdHidden()
	{
		if(getAdState() == InterstitialState.RUN_ON_HIDDEN || getAdState() == InterstitialState.RUN_ON_HIDDEN_OR_FAILED)
		{//ad will not be shown, run pending action if it exists
			runPendingAction();
		}
		AdManager.onAdFlowFinished();
	}

	protected abstract boolean tryLoadAd(Activity activity);
	
	protected abstract void resetAd();
	
    protected final void onAdFailed()
    {
		//ad failed to load; run pending action
		if(getAdState() == InterstitialState.RUN_ON_HIDDEN_OR_FAILED)
			runPendingAction();
        AdManager.onAdFlowFinished();
    }
}
