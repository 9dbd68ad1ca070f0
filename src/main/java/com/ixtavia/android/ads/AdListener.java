package com.ixtavia.android.ads;

/**
 * Listener for AdView events. 
 */
public interface AdListener {
	
}
