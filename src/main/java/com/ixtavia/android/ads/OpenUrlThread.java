package com.ixtavia.android.ads;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the URL associated with an ad.  Shows and hides the progress bar
 * during the process.
 *
 */
final class OpenUrlThread extends Thread {
	
	final AdBannerView banner;
	private final String url;
	
	OpenUrlThread(AdBannerView banner, String url) {
		this.banner = banner;
		this.url = url;
	}
	
	@Override
	public final void run() {
		// showAd still runs when startActivity fails, so the icon is restored and animating is
		// cleared either way.
		banner.showProgress();
		if (url != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				banner.context.startActivity(i);
			}
			catch (Exception e) {
				Log.e("sdk", "Could not open browser on ad click to " + url, e);
			}
		}
		banner.showAd();
	}
}
