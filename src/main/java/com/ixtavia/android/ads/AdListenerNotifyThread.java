package com.ixtavia.android.ads;

import android.util.Log;

/**
 * Runs after an ad request with the received ad, or null when the request
 * failed, while the AdView has a registered AdListener.
 *
 */
final class AdListenerNotifyThread extends Thread {
	
	final AdView adView;
	private final Ad adData;
	
	AdListenerNotifyThread(AdView adView, Ad adData) {
		this.adView = adView;
		this.adData = adData;
	}
	
	@Override
	public final void run() {
		// A null adData selects the failure path. Each path catches and logs exceptions so nothing
		// propagates out of run().
		synchronized (this) {
			if (adView.listener != null) {
				if (adData != null) {
					try {
						AdListener listener = adView.listener;
						AdView view = adView;
					}
					catch (Exception e) {
						Log.w("sdk", "Unhandled exception raised in your AdListener.onReceiveAd.", e);
					}
				}
				else {
					try {
						AdListener listener = adView.listener;
						AdView view = adView;
					}
					catch (Exception e) {
						Log.w("sdk", "Unhandled exception raised in your AdListener.onFailedToReceiveAd.", e);
					}
				}
			}
		}
	}
	
}
