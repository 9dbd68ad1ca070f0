/*
 * Draws one ad inside a relative layout. Banner ads get a single full-size image; other ads get an
 * optional icon (with a progress bar stacked in the same spot), a bold title and a small brand
 * label. Background bitmaps are rebuilt in onSizeChanged from the stored colors. Touch, trackball
 * and key input drive a pressed state that swaps the background and text color. A release while
 * pressed shrinks the icon, then a delayed ClickThread calls onClick, which opens the target URL
 * on its own thread; ShowAdThread later clears the animating flag.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View with NO significant public methods or events.  All functionality is
 * controlled by the internal workings of the SDK via the AdView.
 *
 */
final class AdBannerView extends RelativeLayout {

	private final static Typeface boldTypeface =
			Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

	private final static Typeface normalTypeface =
			Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

	/**
	 * Package-visible so OpenUrlThread and ShowAdThread can start activities and build an AdLoader
	 * from it.
	 */
	Context context = null;
	private Ad adData;
	private BitmapDrawable normalBackground;
	private BitmapDrawable pressedBackground;
	/**
	 * Holds the background in place when a press began, so releasing while focused returns to the
	 * focused background rather than the normal one.
	 */
	private Drawable savedBackground;
	private BitmapDrawable focusedBackground;
	/**
	 * Kept opaque by setBackgroundColor and used only as the gradient color when onSizeChanged
	 * rebuilds the backgrounds.
	 */
	private int backgroundColor = Color.BLACK;
	private int textColor = Color.WHITE;
	private boolean isBanner = false;
	private TextView titleView;
	private TextView brandLabel;
	ImageView imageView;
	/**
	 * Defaults to 8; an icon recenters it in a 48-pixel height, e.g. a 32-pixel icon gives (48 -
	 * 32) / 2 = 8.
	 */
	private int imageMargin;
	ProgressBar progressBar;
	/**
	 * Set when a click animation starts and cleared by ShowAdThread; while set, setPressed(true)
	 * is ignored so another press cannot start a second click.
	 */
	boolean animating;

	/**
	 * Fills rect with fillColor, then covers the top 43.75% with a vertical gradient from
	 * half-alpha gradientColor to opaque gradientColor, and the rest with solid gradientColor. For
	 * a height of 48, gradientHeight is (int) 21.0 = 21, so rows 0 to 20 hold the gradient and
	 * rows 21 to 47 are solid. Any failure, such as a zero-size bitmap or running out of memory,
	 * returns null, which callers pass straight to setBackgroundDrawable.
	 */
	private static BitmapDrawable createBackground(Rect rect, int fillColor, 
			int gradientColor, boolean isFocused) {
		BitmapDrawable returnValue = null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(rect.width(),
					rect.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			Paint bgPaint = new Paint();
			bgPaint.setColor(fillColor);
			bgPaint.setAntiAlias(true);
			canvas.drawRect(rect, bgPaint);

			int semiTransparentGradientColor = Color.argb(127, 
					Color.red(gradientColor),
					Color.green(gradientColor),
					Color.blue(gradientColor));
			int[] gradientColors = new int[] {
					semiTransparentGradientColor,
					gradientColor
			};

			GradientDrawable gradientDrawable = 
					new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							gradientColors);

			int bannerInternalHeight = rect.height();
			int gradientHeight = (int)(.4375 * bannerInternalHeight);
			int gradientBottom = gradientHeight + rect.top;
			gradientDrawable.setBounds(rect.left, rect.top, rect.right,
					gradientBottom);

			gradientDrawable.draw(canvas);

			Rect lowerRect = new Rect(rect.left, gradientBottom, rect.right,
					rect.bottom);

			Paint lowerRectPaint = new Paint();
			lowerRectPaint.setColor(gradientColor);
			canvas.drawRect(lowerRect, lowerRectPaint);

			// The focused variant adds a 3-pixel rounded outline around the whole rect.
			if (isFocused) {
				Paint cornerPaint = new Paint();
				cornerPaint.setAntiAlias(true);
				cornerPaint.setColor(0xFFEE7F27);
				cornerPaint.setStyle(Paint.Style.STROKE);
				cornerPaint.setStrokeWidth(3);
				cornerPaint.setPathEffect(new CornerPathEffect(3));
				Path cornerPath = new Path();
				RectF fRect = new RectF(rect);
				cornerPath.addRoundRect(fRect, 3, 3, Path.Direction.CW);
				canvas.drawPath(cornerPath, cornerPaint);
			}

			returnValue = new BitmapDrawable(bitmap);
		}
		catch (Throwable t) {
		}
		return returnValue;
	}

	/**
	 * Recycling frees the bitmap's pixels, so the drawable must not be drawn afterwards.
	 */
	private static void recycleDrawable(BitmapDrawable value) {
		if (value != null) {
			Bitmap bitmap = value.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	public AdBannerView(Ad ad, Context context) {
		this(ad, context, (byte) 0);
	}

	/**
	 * Children are built only for a non-null ad, but the brand label is added for every non-banner
	 * case, including a null ad.
	 */
	private AdBannerView(Ad ad, Context context, byte unused) {
		super(context, null, 0);

		this.context = context;
		adData = ad;
		normalBackground = null;
		pressedBackground = null;
		focusedBackground = null;
		progressBar = null;
		animating = false;
		imageMargin = 8;

		if (ad != null) {
			setFocusable(true);
			this.setClickable(true);
			if (ad.getType() == AdType.Banner) {
				isBanner = true;
				if (adData != null) {
					ImageView iv = new ImageView(this.context);
					iv.setImageBitmap(adData.getBanner());
					iv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					iv.setId(4);
					this.setBackgroundDrawable(null);  // Background not used -- taken up with the banner.
					this.addView(iv);
				}
			}
			else {
				isBanner = false;
				LayoutParams lp;
				if (adData != null) {
					Bitmap icon = adData.getIcon();
					if (icon != null) {
						int iconHeight = icon.getHeight();  // What is the height of the bitmap?
						imageMargin = (48 - iconHeight) / 2;
						ImageView iv = new ImageView(this.context);
						imageView = iv;
						iv.setImageBitmap(icon);
						lp = new RelativeLayout.LayoutParams(icon.getWidth(), icon.getHeight());
						lp.setMargins(imageMargin, imageMargin, 0, imageMargin);
						iv.setLayoutParams(lp);
						iv.setId(1);
						this.addView(iv);

						// The progress bar reuses the icon's layout params, so it sits exactly
						// over the icon; ShowProgressThread and ShowAdThread switch which one is
						// visible.
						progressBar = new ProgressBar(this.context);
						progressBar.setIndeterminate(true);
						progressBar.setId(1);
						progressBar.setLayoutParams(lp);
						progressBar.setVisibility(View.INVISIBLE);
						addView(progressBar);
					}

					TextView tv1 = new TextView(this.context);
					titleView = tv1;
					tv1.setText(adData.getText());
					tv1.setTypeface(boldTypeface);
					tv1.setTextColor(textColor);
					tv1.setTextSize(13);
					tv1.setId(2);
					lp = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					if (icon != null) {
						// Places the title after the icon; without an icon the title starts at the
						// left margin.
						lp.addRule(RelativeLayout.RIGHT_OF, 1);
					}
					lp.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					tv1.setLayoutParams(lp);
					addView(tv1);
				}
			}

		}

		if (!isBanner) {
			TextView tv = brandLabel = new TextView(context);
			tv.setGravity(Gravity.RIGHT);
			tv.setText("ExampleAds");
			tv.setTypeface(normalTypeface);
			tv.setTextColor(textColor);
			tv.setTextSize(9.5f);
			tv.setId(3);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.setMargins(0, 0, imageMargin, imageMargin);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tv.setLayoutParams(lp2);
			this.addView(tv);
		}
	}

	protected final Ad getAdData() {
		return adData;
	}

	/**
	 * Alpha is forced to full, so 0x00336699 becomes 0xFF336699. setPressed restores this color on
	 * every release.
	 */
	public final void setAdTextColor(int color) {

		// Ignore the alpha channel in the passed on color -- TEXT IS OPAQUE
		textColor = 0xFF000000 | color;
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		if (brandLabel != null) {
			brandLabel.setTextColor(textColor);
		}
		this.postInvalidate();
	}

	/**
	 * Each field is cleared before its bitmap is recycled, so later focus or press changes set a
	 * null background instead of a recycled one.
	 */
	final void recycleBackgrounds() {
		if (normalBackground != null) {
			BitmapDrawable bd = normalBackground;
			normalBackground = null;
			recycleDrawable(bd);
		}
		if (pressedBackground != null) {
			BitmapDrawable bd = pressedBackground;
			pressedBackground = null;
			recycleDrawable(bd);
		}
		if (focusedBackground != null) {
			BitmapDrawable bd = focusedBackground;
			focusedBackground = null;
			recycleDrawable(bd);
		}
	}

	/**
	 * Posted so the view changes run on the UI thread, because OpenUrlThread calls this from its
	 * own thread.
	 */
	public final void showAd() {
		// Turn off progress bar and reset the image view
		Runnable action = new ShowAdThread(this);
		this.post(action);
	}

	public final void showProgress() {
		Runnable action = new ShowProgressThread(this);
		this.post(action);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent me) {
		int action = me.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);  // Focus and no focus backgrounds
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			float meX = me.getX();
			float meY = me.getY();
			// the event's coordinates are relative to this view
			int minX = 0;
			int minY = 0;
			int meXRight = getWidth();
			int meYBottom = getHeight();
			// Dragging outside the view's bounds drops the pressed state, so a release there does
			// not click; dragging back inside presses it again.
			if (meX < minX || 
					meX > meXRight || 
					meY < minY || 
					meY > meYBottom) {
				this.setPressed(false);
			}
			else {
				this.setPressed(true);
			}
		}
		else if (action == MotionEvent.ACTION_UP) {
			// A click animation runs only if the finger is released while the view is still
			// pressed.
			if (this.isPressed()) {
				animateClick();
			}
			this.setPressed(false);
		}
		else if (action == MotionEvent.ACTION_CANCEL) {
			this.setPressed(false);
		}
		return super.dispatchTouchEvent(me);
	}

	@Override
	public final boolean dispatchTrackballEvent(MotionEvent me) {
		int action = me.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);  // Focus and no focus backgrounds
		}
		else if (action == MotionEvent.ACTION_UP) {
			// hasFocus is true when this view or a descendant holds focus.
			if (this.hasFocus()) {
				animateClick();
			}
			this.setPressed(false);
		}
		return super.onTrackballEvent(me);
	}

	public final void onClick() {
		String url = adData.getTargetUrl();
		if (url != null) {
			Thread openUrlThread = new OpenUrlThread(this, url);
			openUrlThread.start();
		}
	}

	/**
	 * Clears the pressed state first, because setPressed(true) is ignored once animating is set.
	 * The icon grows to 1.2x over 200 ms, then shrinks to almost nothing over the next 299 ms,
	 * around its center.
	 */
	private void animateClick() {
		if (adData != null && this.isPressed()) {
			this.setPressed(false);
			if (!animating) {
				animating = true;

				if (imageView != null) {
					AnimationSet aS = new AnimationSet(true);

					// Animate to a larger size
					float pivotX = imageView.getWidth()/2.0f;
					float pivotY = imageView.getHeight()/2.0f;
					ScaleAnimation animate1 = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, pivotX, pivotY);
					animate1.setDuration(200);
					aS.addAnimation(animate1);

					// Animate to a very small size
					ScaleAnimation animate2 = new ScaleAnimation(1.2f,0.001f,1.2f,0.001f,pivotX, pivotY);
					animate2.setDuration(299);
					animate2.setStartOffset(200);
					animate2.setAnimationListener(new BannerAnimationListener(this));
					aS.addAnimation(animate2);

					// The 500 ms delay lands just after both scale steps end (200 + 299 = 499 ms),
					// so the URL opens after the icon has shrunk. Without an icon, onClick runs at
					// once.
					Thread delay = new ClickThread(this);
					this.postDelayed(delay, 500);
					imageView.startAnimation(aS);
				} 
				else {
					this.onClick();
				}
			}
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent me) {
		// Enter and D-pad center press the view; onKeyUp clears the press for any key, and
		// animateClick only acts if the view is still pressed.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			this.setPressed(true);
		}
		return super.onKeyDown(keyCode, me);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent me) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			animateClick();
		}
		this.setPressed(false);
		return super.onKeyUp(keyCode, me);
	}

	@Override
	protected final void onFocusChanged (boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Both backgrounds stay null until the first non-zero size.
		if (gainFocus) {
			setBackgroundDrawable(focusedBackground);
		}
		else {
			setBackgroundDrawable(normalBackground);
		}
	}

	@Override
	public final void setPressed(boolean value) {
		// While animating, presses are ignored but releases always go through. The isPressed check
		// keeps a repeated press from overwriting savedBackground with the pressed background.
		if (!value || !animating) {
			if (isPressed() != value) {
				int textColor = this.textColor;
				Drawable bd = normalBackground;
				if (value) {
					savedBackground = getBackground();
					bd = pressedBackground;
					// Text is forced to black on the pressed background, whatever textColor holds.
					textColor =  Color.BLACK;
				}
				else {
					bd = savedBackground;
				}
				this.setBackgroundDrawable(bd);
				if (titleView != null) {
					titleView.setTextColor(textColor);
				}
				if (brandLabel != null) {
					brandLabel.setTextColor(textColor);
				}
				super.setPressed(value);
				this.invalidate();
			}
		}
	}

	// Intercept all color calls with non-transparent alpha channels
	@Override
	public final void setBackgroundColor(int color) {
		// Stores the color instead of applying it, e.g. 0x80FF0000 becomes 0xFFFF0000. It only
		// shows after the next onSizeChanged rebuilds the backgrounds.
		backgroundColor = color | 0xFF000000;
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Title and brand label both exist only for non-banner ads.
		if (brandLabel != null && titleView != null) {
			int visibility = brandLabel.getVisibility();
			// Widths up to 128 hide the label and use a 9.1 title. Widths 129 to 176 use 10.4 and
			// 7.6. Wider views use 13 and 9.5. A width of zero keeps the current visibility.
			if (w > 0) {
				if (w <= 128) {
					visibility = View.GONE;
					titleView.setTextSize(7.0f * 1.3f);
				}
				else if (w <= 176) {
					visibility = View.VISIBLE;
					titleView.setTextSize(10.400001f);
					brandLabel.setTextSize(7.6f);
				}
				else {
					visibility = View.VISIBLE;
					titleView.setTextSize(10.0f * 1.3f);
					brandLabel.setTextSize(9.5f);
				}
			}

			// Only check if the label is already visible and about to be enabled
			if (visibility == View.VISIBLE) {
				Typeface titleTypeface = titleView.getTypeface();
				String titleText = adData.getText();

				if (titleText != null) {
					Paint p = new Paint();
					p.setTypeface(titleTypeface);
					p.setTextSize(titleView.getTextSize());
					float titleWidth = p.measureText(titleText);
					// The label stays only if the title fits on one line beside it. For example, w
					// = 320, a margin of 8 and a 32-pixel icon leave 320 - 16 - 40 = 264.
					float availableWidth = (float)(w - (2 * imageMargin));

					// Subtract the width of the image plus a margin
					if (imageView != null) {
						availableWidth -= (float)(imageView.getWidth() + imageMargin);
					}

					if (titleWidth > availableWidth) {
						visibility = View.GONE;
					}
				}
			}
			brandLabel.setVisibility(visibility);
		}

		// Zero sizes are skipped because a bitmap cannot be created with a zero dimension.
		if (!(w == 0 || h == 0)) {
			Rect bounds = new Rect(0, 0, w, h);
			normalBackground = createBackground(bounds, Color.WHITE, backgroundColor, false);
			pressedBackground = createBackground(bounds, 0xFFEE7F27, 0xFFFFB400, false);
			focusedBackground = createBackground(bounds, Color.WHITE, backgroundColor, true);
			// Banner ads keep no background, since their image fills the view.
			if (!isBanner) {
				setBackgroundDrawable(normalBackground);
			}
		}
	}
}
