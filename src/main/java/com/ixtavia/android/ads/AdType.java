/*
 * The kinds of ad content; fetchAd sets Banner for an image and Text for text.
 */
package com.ixtavia.android.ads;

/**
 * The type of ad returned by the ad server
 */
enum AdType {
	None,
	Banner,
	Text
}
