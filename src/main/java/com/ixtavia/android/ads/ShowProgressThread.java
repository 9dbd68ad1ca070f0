package com.ixtavia.android.ads;

import android.view.View;

/**
 * Hides the ad image and shows the progress bar in its place.
 *
 */
final class ShowProgressThread extends Thread {
	
	final AdBannerView banner;
	
	ShowProgressThread(AdBannerView banner) {
		this.banner = banner;
	}
	
	/**
	 * Posted to the UI thread by showProgress. The progress bar takes the icon's place because
	 * both share layout params.
	 */
	@Override
	public final void run() {
		if (banner.imageView != null) {
			banner.imageView.setVisibility(View.INVISIBLE);
		}
		if (banner.progressBar != null) {
			banner.progressBar.setVisibility(View.VISIBLE);
		}
	}
	
}
