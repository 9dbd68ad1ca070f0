package com.ixtavia.android.ads;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Runnable for switching two AdBannerViews inside an AdView.
 *
 */
final class SwapRunnable implements Runnable {
	final AdView adView;
	AdBannerView previousBanner;
	AdBannerView newBanner;

	public SwapRunnable(AdView adView, AdBannerView banner) {
		this.adView = adView;
		newBanner = banner;
	}
	
	@Override
	public final void run() {
		// Hide the previous content banner and show the new one.
		previousBanner = adView.contentView;
		if (previousBanner != null) {
			previousBanner.setVisibility(View.GONE);
		}
		newBanner.setVisibility(View.VISIBLE);
		
		float pivotX = adView.getWidth()/2.0f;
		float pivotY = adView.getHeight()/2.0f;
		
		// Rotate the AdView in from 90 degrees
		float depthZ = -0.4f * adView.getWidth();
		FlipAnimation animate = new FlipAnimation(90f, 0f, pivotX, pivotY, 
				depthZ, false);
		animate.setDuration(700);
		// Keeps the final 0-degree state after the 700 ms flip ends.
		animate.setFillAfter(true);
		animate.setInterpolator(new DecelerateInterpolator());
		animate.setAnimationListener(new FlipAnimationListener(this));

		adView.startAnimation(animate);
	}
	
}
