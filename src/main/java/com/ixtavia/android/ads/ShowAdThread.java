/*
 * Posted by AdBannerView.showAd to run on the UI thread. It hides the progress bar, restores the
 * icon with an identity matrix, clears animating so presses work again, and reports the click
 * through AdLoader.
 */
package com.ixtavia.android.ads;

import android.graphics.Matrix;
import android.view.View;

/**
 * Shows the ad after the progress animation stops.
 *
 */
final class ShowAdThread extends Thread {
	
	final AdBannerView banner;
	
	ShowAdThread(AdBannerView banner) {
		this.banner = banner;
	}
	
	@Override
	public final void run() {
		if (banner.progressBar != null) {
			banner.progressBar.setVisibility(View.INVISIBLE);
		}
		if (banner.imageView != null) {
			banner.imageView.setImageMatrix(new Matrix());
			banner.imageView.setVisibility(View.VISIBLE);
		}
		banner.animating = false;
		
		AdLoader loader = new AdLoader(banner.context);
		loader.reportClick(banner.getAdData());
	}
	
}
