/*
 * A LinearLayout with no behaviour of its own beyond constructors usable from code and XML.
 */
package com.duanqu.aizhufu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MoveDot extends LinearLayout{

	public MoveDot(Context context) {
		super(context);
	}
	
	public MoveDot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
