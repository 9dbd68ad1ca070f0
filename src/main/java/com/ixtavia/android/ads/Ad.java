/*
 * Holds one ad as fetchAd fills it and the view reads it: whether it is a banner or text ad, the
 * bitmap or text to show, the URL for a click and the bid id that reportClick sends back. Only the
 * type, banner, text, target URL and bid id have setters, so the colors and icon stay null here.
 */
package com.ixtavia.android.ads;

import android.graphics.Bitmap;

/*
 * This class represents the metadata needed to display an Ad.  It is only used internally and should not be used
 * by consumers.
 */
final class Ad {
	
	/** The type of the Ad to display.  Could be a banner, text or nothing were returned from the ad server */
	private AdType type;
	
	/** The URL where the click on an Ad should navigate */
	private String targetUrl;
	
	/** The Ad text to display */
	private String text;
	
	/** The text color of the Ad */
	private Integer textColor;
	
	/** The background color of the ad */
	private String backgroundColor;
	
	/** The Ad banner to display (used in conjunction with type == Banner) */
	private Bitmap banner;
	
	/** The Icon for the Ad to display (reserved) */
	private Bitmap icon;
	
	/** The Bid ID of the Ad displayed (sent back to the ad server when reporting) */
	private Long bidId;

	public final AdType getType() {
		return type;
	}

	public final void setBanner(Bitmap banner) {
		this.banner = banner;
	}

	public final void setType(AdType type) {
		this.type = type;
	}

	public final void setBidId(Long bidId) {
		this.bidId = bidId;
	}

	public final void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * Boxed, so this is null when the server reply had no bidId; reportClick unboxes it into a
	 * long field.
	 */
	public final Long getBidId() {
		return bidId;
	}

	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * Null when the server reply carried no targetUrl.
	 */
	public final String getTargetUrl() {
		return targetUrl;
	}

	public final String getText() {
		return text;
	}

	public final Bitmap getBanner() {
		// Null for text ads, and also for banner ads whose image download or decode failed.
		return banner;
	}

	public final Bitmap getIcon() {
		return icon;
	}
	
	@Override
	public final String toString() {
		return "Ad "
             + "[backgroudColor=" + backgroundColor
             + ", banner=" + banner
             + ", bidId=" + bidId
             + ", icon=" + icon
             + ", targetUrl=" + targetUrl
             + ", text=" + text
             + ", textColor=" + textColor
             + ", type=" + type
             + "]";
	}
	
}
