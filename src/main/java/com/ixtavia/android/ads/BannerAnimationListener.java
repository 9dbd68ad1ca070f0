package com.ixtavia.android.ads;

import android.view.animation.Animation;

/**
 * Listens for events tied to completion of the banner view animation.
 *
 */
final class BannerAnimationListener implements Animation.AnimationListener {
	
	final AdBannerView banner;
	
	BannerAnimationListener(AdBannerView banner) {
		this.banner = banner;
	}

	/**
	 * All callbacks are empty; the click after the shrink animation is fired by the delayed
	 * ClickThread instead.
	 */
	@Override
	public final void onAnimationEnd(Animation arg0) {}

	@Override
	public final void onAnimationRepeat(Animation arg0) {}

	@Override
	public final void onAnimationStart(Animation arg0) {}
}
