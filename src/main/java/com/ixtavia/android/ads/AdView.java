/*
 * A layout of fixed 48-pixel height that shows rotating ads. The first AdView constructed fetches
 * the server config on the constructing thread into static defaults, and all instances share one
 * static loader, ad cache, index and handler. XML attributes override those defaults for each
 * view. The refresh interval is clamped to 15–600 seconds and drives a Timer running
 * AdRefreshTask. Attaching, detaching, window focus changes and visibility changes all start or
 * cancel that timer through updateRefreshTimer. requestFreshAd fetches an ad, rotates the cache
 * and, when allowed, starts an AdRefreshThread.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class AdView extends RelativeLayout {
	/**
	 * Becomes true only when a config reply arrives; until then, each new AdView retries
	 * fetchConfig.
	 */
	static boolean initialized = false;
	private static boolean initializing = false;
	static boolean adAvailable = false;
	static boolean fetchThreadStarted = false;
	AdBannerView contentView;
	Ad currentAd;
	private int textColor;
	private int backgroundColor;
	private int refreshInterval = 0;
	private Timer refreshTimer;
	AdListener listener;
	static AdLoader loader;
	static boolean requested = false;
	boolean attached = false;
	boolean fetchingAd;
	
	private static int defaultTextColor = 0xFFFFFFFF;
	private static int defaultBackgroundColor = 0xFF000000;
	private static int defaultRefreshInterval = 15;
	
	private boolean hideWithoutAd;
	private int refreshMillis;
	
	/**
	 * Shared ad cache holding at most three ads, filled by requestFreshAd and replaced by every
	 * updateRefreshTimer call.
	 */
	static List<Ad> ads = new ArrayList<Ad>();
	static int adIndex = 0;
	
	/**
	 * Bound to the looper of the thread that first loads the AdView class.
	 */
	static Handler handler = new Handler();
	
	/**
	 * Every call drops the current ad and empties the shared cache. If attached with a positive
	 * refreshMillis, it creates a timer only when none exists; the timer fires at once and then
	 * every refreshMillis. If attached with a negative value, it returns and leaves any timer
	 * running. Otherwise, when detached or at 0, it cancels the timer.
	 */
	private void updateRefreshTimer(boolean attached) {
		synchronized(this) {
			currentAd = null;
			ads = new ArrayList<Ad>();
			if (!attached || refreshMillis <= 0) {
				if (attached && refreshMillis != 0) return;
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			} else {
				if (refreshTimer == null) {
					refreshTimer = new Timer();
					refreshTimer.schedule(new AdRefreshTask(this), 0, refreshMillis);
				}
			}
		}
	}
	
	public final int getTextColor() {
		return textColor;
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	public AdView(Context context) {
		this(context, null, 0);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		//set properties to allow ourselves to be focused
		setFocusable(true);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setClickable(true);
		
		if (loader == null) {
			loader = new AdLoader(context);
		}
		
		if (!initialized && !initializing) {
			JSONObject config = loader.fetchConfig();
			initializing = true;
			boolean initSuccess = false;
			if(config != null) {
				try{
					if(!config.isNull("textColor")){
						// Server colors are hex digits without '#'; for example, "FF0000" parses
						// to 0xFFFF0000. Each key has its own try block, so a bad value leaves
						// only that default unchanged.
						defaultTextColor = Color.parseColor("#"+config.getString("textColor"));
					}
				} catch(Exception e) {
				}
				try{
					if(!config.isNull("backgroundColor")){
						defaultBackgroundColor = Color.parseColor("#"+config.getString("backgroundColor"));
					}
				} catch(Exception e) {
				}
				try{
					if(!config.isNull("refresh")){
						defaultRefreshInterval = config.getInt("refresh");
					}
				} catch(Exception e) {
				}
				initSuccess = true;
			}
			initializing = false;
			initialized = initSuccess;
		}
		
		textColor = defaultTextColor;
		backgroundColor = defaultBackgroundColor;
		refreshInterval = defaultRefreshInterval;
		
		// Read the custom XML attributes from the application's namespace.
		if(attrs != null){
			// Attributes are looked up in the app's own resource namespace, and each falls back to
			// the current default.
			String app = "http://schemas.android.com/apk/res/"+context.getPackageName();
			textColor = attrs.getAttributeUnsignedIntValue(app, "textColor", defaultTextColor);
			backgroundColor = attrs.getAttributeUnsignedIntValue(app, "backgroundColor", defaultBackgroundColor);
			refreshInterval = attrs.getAttributeIntValue(app, "refreshInterval", defaultRefreshInterval);
			hideWithoutAd = attrs.getAttributeBooleanValue(app, "isGoneWithoutAd", hideWithoutAd);
		}
		
		int intextColor = textColor;
		// The stored color is forced opaque, so 0x00112233 becomes 0xFF112233, while contentView
		// would receive the raw value.
		textColor = 0xff000000 | intextColor;   // To make the textColor's alpha to be full 
		if(contentView != null){
			contentView.setAdTextColor(intextColor); 
		}
		invalidate();
		setBackgroundColor(backgroundColor);
		
		// Without a config, the interval is never applied and refreshMillis stays 0, so attaching
		// later cancels the timer instead of starting one.
		if(initialized){
			// Clamping examples: 0 or a negative value gives 0 (no refresh), 10 gives 15, 30 stays
			// 30 and 900 gives 600; then 30 seconds becomes 30000 ms.
			int refreshValue = refreshInterval <= 0 ? 0 : refreshInterval < 15 ? 15 : refreshInterval > 600 ? 600 : refreshInterval ;
			if(refreshInterval != refreshValue){
				if(refreshInterval > 0 && refreshInterval < 15)
					Log.d("sdk", "refreshInterval must be set more than 15s.");
				if(refreshInterval > 600)
					Log.d("sdk", "refreshInterval must be set less than 600s.");					   
				refreshInterval = refreshValue; 
			}
			refreshMillis = refreshInterval * 1000;
			if(refreshInterval == 0){
				updateRefreshTimer(false);
			}else{
				updateRefreshTimer(true);
			}
		}
	}
	
	@Override
	public int getVisibility() {
		// Reports GONE while isGoneWithoutAd is set and no content is shown, without changing the
		// real visibility.
		return (hideWithoutAd && contentView == null) ? GONE : super.getVisibility();
	}

	@Override
	protected void onAttachedToWindow() {
		attached = true;
		updateRefreshTimer(true);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		// same thing for the refresh timer
		updateRefreshTimer(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// fix the width as stretchable, but the height as 48 pixels
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the width chosen by the parent measure but always reports a height of 48 pixels.
		setMeasuredDimension(getMeasuredWidth(), 48);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// the same refresh timer thing for focus changes
		updateRefreshTimer(hasWindowFocus);
	}
	
	@Override
	public void setBackgroundColor(int rgba) {
		// Forces the alpha to full as in the constructor; contentView receives the unmodified
		// value.
		backgroundColor = 0xff000000 | rgba;  // To make the backgroundColor's alpha to be full
		if(contentView != null){
			contentView.setBackgroundColor(rgba); 
		}
		invalidate();
	}

	@Override
	public void setVisibility(int visibility) {
		// if visibility changes, we need to detach our children
		if (super.getVisibility() != visibility) {
			synchronized (this) {
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					getChildAt(i).setVisibility(visibility);
				}
				super.setVisibility(visibility);
				if (visibility != View.VISIBLE) {
					removeView(contentView);
					contentView = null;
					invalidate();
				}
			}
		}
		updateRefreshTimer(visibility == View.VISIBLE);
	}

	/**
	 * The fade-in runs only while attached, from transparent to opaque over 233 ms, and stays at
	 * its end state.
	 */
	static void showContent(AdView view, AdBannerView content) {
		view.contentView = content;
		// fade the new content in while the view is attached
		if (view.attached) {
			AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
			animation.setDuration(233L);
			animation.startNow();
			animation.setFillAfter(true);
			animation.setInterpolator(new AccelerateInterpolator());
			view.startAnimation(animation);
		}
	}

	static void finishFetching(AdView view) {
		view.fetchingAd = false;
	}

	static void flipOut(AdView view, AdBannerView content) {
		content.setVisibility(GONE);
		// For a 320×48 view, this gives a center of 160 and 24 and a depth of -128, passed with a
		// 0 to -90 range to the 700 ms FlipAnimation.
		float centerX = view.getWidth() / 2.0F;
		float centerY = view.getHeight() / 2.0F;
		float depth = -0.4F * view.getWidth();
		FlipAnimation animation = new FlipAnimation(0.0F, -90.0F, centerX, centerY, depth, true);
		animation.setDuration(700L);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new SwapAnimationListener(view, content));
		view.startAnimation(animation);
	}

	/**
	 * Goes around the getVisibility override, so hideWithoutAd does not turn this into GONE.
	 */
	static int superVisibility(AdView view) {
		return view.superGetVisibility();
	}

	static void requestFreshAd(AdView view) {
		// The network fetch runs on the calling thread, before any of the init, visibility or busy
		// checks below.
		Ad ad = loader.fetchAd();
		if (ad != null) {
			adAvailable = true;
			// keep at most three ads, the newest one replacing the last
			if (ads.size() == 3) {
				ads.set(ads.size() - 1, ad);
			} else if (ads.size() < 3) {
				ads.add(ad);
			}
		} else {
			adAvailable = false;
		}
		// The notify thread starts once per process, with the first result even if that result is
		// null.
		if (!fetchThreadStarted) {
			new AdListenerNotifyThread(view, ad).start();
			fetchThreadStarted = true;
		}
		// rotate through the cached ads, preferring a freshly fetched one
		if (ads != null && ads.size() > 0) {
			if (adIndex > ads.size() - 1) {
				adIndex = 0;
			}
			if (adAvailable) {
				adIndex = ads.size() - 1;
			}
			view.currentAd = ads.get(adIndex);
			adIndex++;
		}
		if (!requested) {
			requested = true;
		}
		// A refresh thread starts only when the config loaded, the underlying visibility is
		// VISIBLE and no fetch is already in progress; finishFetching clears the flag.
		if (!initialized) {
			Log.w("sdk", "Cannot requestFreshAd() when the AdView is not init.");
		} else if (view.superGetVisibility() != VISIBLE) {
			Log.w("sdk",
					"Cannot requestFreshAd() when the AdView is not visible.  Call AdView.setVisibility(View.VISIBLE) first.");
		} else if (view.fetchingAd) {
			Log.d("sdk", "Ignoring requestFreshAd() because we are already getting a fresh ad.");
		} else {
			view.fetchingAd = true;
			// With no handler, the flag is cleared again so a later call can retry.
			if (handler == null) {
				view.fetchingAd = false;
			} else {
				new AdRefreshThread(view).start();
			}
		}
	}

	private int superGetVisibility() {
		return super.getVisibility();
	}
}
