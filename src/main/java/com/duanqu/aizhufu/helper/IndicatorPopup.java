/*
 * Wraps a PopupWindow that takes no focus and no touches, is sized to its content and has no
 * background, so touches pass through to the window below.
 */
package com.duanqu.aizhufu.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public final class IndicatorPopup {
	PopupWindow popupWindow;
	boolean autoDismiss = false; // 是否经过一段时间自动消失
	Handler dismissHandler; // 经过一段时间自动消失

	public IndicatorPopup(Context context) {

		popupWindow = new PopupWindow(context);
		popupWindow.setFocusable(false);
		popupWindow.setTouchable(false);
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(null);

		// dismissHandler is created only when autoDismiss is true at this point; its message
		// dismisses the popup.
		if (autoDismiss) {
			dismissHandler = new Handler() {

				@Override
				public final void handleMessage(Message msg) {
					popupWindow.dismiss();
				}
			};
		}
	}

}
