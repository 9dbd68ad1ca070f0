package com.ixtavia.android.ads;

import java.util.TimerTask;

/**
 * Timer task for refreshing the AdView.
 *
 */
final class AdRefreshTask extends TimerTask {

	final AdView adView;
	
	AdRefreshTask(AdView adView) {
		this.adView = adView;
	}
	
	@Override
	public final void run() {
		// Called on the Timer's own thread, not the UI thread.
		AdView.requestFreshAd(adView);
	}
}
