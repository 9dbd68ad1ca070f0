package com.ixtavia.android.ads;

import android.util.Log;
import android.view.View;

/**
 * Runnable for placing the new ad view into the existing parent's child views
 * as either the contentView or swapping it out for the existing content.
 *
 */
final class AdPlacementRunnable implements Runnable {
	
	final AdRefreshThread refreshTask;
	private final AdBannerView banner;
	private final int visibility;
	private final boolean replaceExisting;
	
	AdPlacementRunnable(AdRefreshThread refreshTask, AdBannerView banner,
			int visibility, boolean replaceExisting) {
		this.refreshTask = refreshTask;
		this.banner = banner;
		this.visibility = visibility;
		this.replaceExisting = replaceExisting;
	}
	
	@Override
	public final void run() {
		// Runs on the UI thread, and the banner becomes a child before any animation starts. A
		// hidden AdView takes the banner as contentView directly with no animation.
		try {
			refreshTask.adView.addView(banner);
			if (visibility == View.VISIBLE) {
				if (replaceExisting) {
					AdView.showContent(refreshTask.adView, banner);
				}
				else {
					AdView.flipOut(refreshTask.adView, banner);
				}
			}
			else {
				refreshTask.adView.contentView = banner;
			}
		}
		catch (Exception e) {
			Log.e("sdk", "Unhandled exception placing ads into AdView.", e);
		}
		finally {
			// Runs even after an exception, so every placement schedules the next refresh.
			AdView.finishFetching(refreshTask.adView);
		}
	}
}
