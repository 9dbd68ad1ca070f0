/*
 * Draws the characters of the alphabet string resource as a vertical column and turns touches into
 * letter indexes. onMeasure sets the content bounds and the step between letters, which is the
 * usable height minus 10, divided by 27. It also sets a text size capped at 18. onDraw and
 * onTouchEvent both use that step and the same 5-pixel top offset, so each touch band lines up
 * with the letter drawn in it. Selections go to an OnLetterSelectListener, and lifting the finger
 * calls onRelease.
 */
package com.duanqu.aizhufu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.duanqu.aizhufu.R;

/**
 * 竖向字母表 字母列表View
 * 在字母表右侧字母筛选控件
 */

public class Ruler extends View {

    /**
     * Kept after applyBackground sets it as the view background.
     */
    private Drawable background;
    private RectF contentBounds = new RectF();
    private CharSequence letters;
    private int defaultWidth;
    private float letterSpacing;
    private Paint paint;
    private OnLetterSelectListener listener;
    private int selectedIndex;
    /**
     * One-character buffer reused for every letter drawn.
     */
    private char[] charBuffer = new char[1];

    public Ruler(Context context) {
        // This constructor skips attribute reading, so defaultWidth stays 0 and a non-exact width
        // measures to the padding alone.
        super(context);
        initPaint(context);
    }

    public Ruler(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public Ruler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public final void applyBackground() {
        background = getResources().getDrawable(R.drawable.abc_right_bg);
        setBackgroundDrawable(background);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Reads android:width; without it the default width is 12 pixels.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.width
        });
        defaultWidth = ta.getDimensionPixelOffset(0, 12);
        ta.recycle();
        
        initPaint(context);
    }
    
    private void initPaint(Context context){
    	paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFC54374);
        paint.setTextAlign(Paint.Align.CENTER);
        // letters decides what is drawn and which indexes onTouchEvent reports.
        letters = context.getText(R.string.alphabet);
    }

    public final void setOnSelectListener(OnLetterSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Width is the exact spec size, or else padding plus defaultWidth; height is the spec size
     * whatever its mode. With a height of 550 and no padding, the step is (550 − 10) / 27 = 20, so
     * the text size is capped at 18; a height of 280 gives a step of 10 and a text size of 10.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mw = MeasureSpec.getMode(widthMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        if (mw != MeasureSpec.EXACTLY) {
            w = getPaddingLeft() + defaultWidth + getPaddingRight();
        }

        int mh = MeasureSpec.getMode(heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        int workingWidth = w - getPaddingLeft() - getPaddingRight();
        int workingHeight = h - getPaddingTop() - getPaddingBottom();
        contentBounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + workingWidth, getPaddingTop() + workingHeight);

        letterSpacing = ((float) workingHeight - 10) / (float) 27;
        if(letterSpacing > 18){
        	paint.setTextSize(18f);	
        } else {
        	paint.setTextSize((float)letterSpacing);
        }
    }

    /**
     * Letters are centred horizontally, and the first baseline sits one ascent below a point 5
     * pixels under the top padding, with each later letter one step lower.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 计算第一个字母的基线y
        float y = contentBounds.top + (-paint.ascent()) + 5;
        for (int i = 0; i < letters.length(); i++) {
            char letter = letters.charAt(i);
            float x = contentBounds.centerX();
            charBuffer[0] = letter;
            canvas.drawText(charBuffer, 0, 1, x, y, paint);
            y += letterSpacing;
        }
    }

    /**
     * Maps y to the band below the 5-pixel offset: with no padding and a step of 20, y = 65 gives
     * floor(60 / 20) = 3. Indexes outside the letters are dropped, UP reports onRelease, and every
     * event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        selectedIndex = 0;
        int y = (int) event.getY();        
        
        if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN){
        	// java.lang.Math中为我们提供了Math.ceil（向上取整）和Math.floor（向下取整）方法.
        	selectedIndex = (int)Math.floor((y - getPaddingTop() - 5)/letterSpacing);
        	if(listener != null){
        		if(selectedIndex >= 0 && selectedIndex < letters.length()){
        			listener.onIndexSelected(selectedIndex);
            	}	
        	}
        } else if (event.getAction() == MotionEvent.ACTION_UP){
        	if(listener != null){
        		listener.onRelease();
        	}
        }

        return true;
    }
    
    /**
     * Implemented by the owner of the ruler to react to a chosen index and to the finger being
     * lifted.
     */
    public static interface OnLetterSelectListener {
        public void onIndexSelected(int index);

        public void onRelease();
    }
}
