package com.ixtavia.android.ads;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * Runnable for loading new content for the delay ad.  It does this loading in
 * the refresh AdView off screen.  It then verifies if the new ad should be
 * swapped with the existing content or not.  The update run is posted on the
 * main UI handler on the parent AdView class.
 *
 */
final class AdRefreshThread extends Thread {
	final AdView adView;
	
	AdRefreshThread(AdView adView) {
		this.adView = adView;
	}

	@Override
	public final void run() {
		try {
			Context context = adView.getContext();
			Ad ad = adView.currentAd;
			
			// A null current ad means the request failed. Only the next refresh is scheduled.
			if (ad == null) {
				if (adView.listener != null) {
					try {
						AdListener listener = adView.listener;
						AdView view = adView;
					}
					catch (Exception e) {
						Log.w("sdk", "Unhandled exception raised in your AdListener.onFailedToReceiveRefreshAd.", e);
					}
				}
				AdView.finishFetching(adView);
			}
			else {
				synchronized (this) {
					// Is the ad a duplicate of what's showing currently?
					AdBannerView existing = adView.contentView;
					// If the ad equals the one already shown, no new view is built and only the
					// next refresh is scheduled.
					if (existing != null && ad.equals(existing.getAdData())) {
						AdView.finishFetching(adView);
					}
					else {
						// Read before any swap; this value is passed on to AdPlacementRunnable as
						// replaceExisting.
						boolean isFirstAd = (adView.contentView == null);
						int visibility = adView.getVisibility();
						
						// Prep the refresh content view for swapping
						AdBannerView newContent = new AdBannerView(ad, context);
						// Colors are set before the view is sized, because setBackgroundColor only
						// stores the value that onSizeChanged uses to build the backgrounds.
						newContent.setBackgroundColor(adView.getBackgroundColor());
						newContent.setAdTextColor(adView.getTextColor());
										
						newContent.setVisibility(visibility);

						// Fixed 320x48 size, matching the 48-pixel height the icon margin is
						// computed for.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(320, 48);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						newContent.setLayoutParams(lp);
						
						if (adView.listener != null) {
							try {
								AdListener listener = adView.listener;
								AdView view = adView;
							}
							catch (Exception e) {
								Log.w("sdk", "Unhandled exception raised in your AdListener.onReceiveRefreshAd.", e);
							}
						}

						// Move the work to the UI thread
						Runnable r = new AdPlacementRunnable(this, newContent, visibility, isFirstAd);
						AdView.handler.post(r);
					}
				}
			}
		}
		catch (Exception e) {
			// Failures still schedule the next refresh, so the refresh cycle keeps going.
			Log.e("sdk", "Unhandled exception requesting a fresh ad.", e);
			AdView.finishFetching(adView);
		}
	}
}
