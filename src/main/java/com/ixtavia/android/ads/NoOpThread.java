package com.ixtavia.android.ads;

/**
 * Does nothing when run on the UI thread.
 *
 */
final class NoOpThread extends Thread{
	final FlipAnimationListener flipListener;
	
	NoOpThread (FlipAnimationListener flipListener) {
		this.flipListener = flipListener;
	}
	
	/**
	 * The body is empty, so posting this changes nothing; flipListener is only held.
	 */
	@Override
	public final void run() {}
}
