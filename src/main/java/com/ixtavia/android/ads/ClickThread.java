package com.ixtavia.android.ads;

/**
 * Waits until after the banner view animation completes prior to firing the
 * click event.
 *
 */
final class ClickThread extends Thread {
	
	final AdBannerView banner;
	
	ClickThread(AdBannerView banner) {
		this.banner = banner;
	}
	
	/**
	 * Posted with postDelayed, so run() executes on the UI thread; no separate thread is started.
	 */
	@Override
	public final void run() {
		banner.onClick();
	}
}
