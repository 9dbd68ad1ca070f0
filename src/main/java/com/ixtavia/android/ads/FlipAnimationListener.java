package com.ixtavia.android.ads;

import android.view.animation.Animation;

/**
 * Listens for the Banner view flip animation ending and cleans up the layout
 * elements required for that view.
 *
 */
final class FlipAnimationListener implements Animation.AnimationListener {
	final SwapRunnable swapRunnable;

	FlipAnimationListener(SwapRunnable swapRunnable) {
		this.swapRunnable = swapRunnable;
	}
	
	@Override
	public final void onAnimationEnd(Animation arg0) {
		swapRunnable.adView.post(new NoOpThread(this));
		
		// The old banner is removed before its bitmaps are recycled, so they are no longer drawn.
		// contentView changes only now, so a refresh during the flip still compares against the
		// old banner.
		if (swapRunnable.previousBanner != null) {
			swapRunnable.adView.removeView(swapRunnable.previousBanner);
			swapRunnable.previousBanner.recycleBackgrounds();
		}
		
		swapRunnable.adView.contentView = swapRunnable.newBanner;
	}

	@Override
	public final void onAnimationRepeat(Animation arg0) {}

	@Override
	public final void onAnimationStart(Animation arg0) {}
}
