package com.ixtavia.android.ads;

import android.view.animation.Animation;

/**
 * Listener for AdView swapping animations.
 * 
 *
 */
final class SwapAnimationListener implements Animation.AnimationListener {

	final AdView adView;
	private final AdBannerView banner;
	
	SwapAnimationListener(AdView adView, AdBannerView banner) {
		this.adView = adView;
		this.banner = banner;
	}
	
	/**
	 * Posts the swap to the new banner once the animation ends.
	 */
	@Override
	public final void onAnimationEnd(Animation arg0) {
		// The swap is posted instead of run inside the callback, so it executes after the current
		// animation callback returns.
		adView.post(new SwapRunnable(adView, banner));
	}

	@Override
	public final void onAnimationRepeat(Animation arg0) {}

	@Override
	public final void onAnimationStart(Animation arg0) {}

}
