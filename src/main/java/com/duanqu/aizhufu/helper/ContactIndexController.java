/*
 * Maps a touch on the Ruler's letter strip to a list section. The listener picks the letter, shows
 * it in a centred popup and scrolls the ListView to the adapter's matching header item. The popup
 * and its TextView are built on the first selection and reused after that, and onRelease hides the
 * popup.
 */
package com.duanqu.aizhufu.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.duanqu.aizhufu.ChooseContactActivity;
import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.widget.Ruler;

public final class ContactIndexController {
	/**
	 * Must line up with the Ruler's positions: 0 is 'A' and 26 is '#'. Any other index makes
	 * charAt throw.
	 */
	private final String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	private Context context;
	private ListView listView;
	private TextView indicatorView;
	private IndicatorPopup indicatorPopup;
	private ChooseContactActivity.ContactAdapter adapter;

	public final Ruler.OnLetterSelectListener rulerListener = new Ruler.OnLetterSelectListener() {

		@Override
		public final void onIndexSelected(int index) {
			final char indexLetter = letters.charAt(index);
			if (indicatorPopup == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				indicatorView = (TextView) inflater.inflate(R.layout.alphabet_indicator, null);
				// 启动字母索引popup
				indicatorPopup = new IndicatorPopup(context);
			}
			IndicatorPopup popup = indicatorPopup;
			String text = Character.valueOf(indexLetter).toString();
			// Centring example: a 480-pixel screen and an 80-pixel view give x = (480 - 80) / 2 =
			// 200.
			int x = (ChooseContactActivity.getScreenWidth() - indicatorView.getWidth()) / 2;
			int y = (ChooseContactActivity.getScreenHeight() - indicatorView.getHeight()) / 2;
			if (!popup.popupWindow.isShowing()) {
				popup.popupWindow.setContentView(indicatorView);
				indicatorView.measure(0, 0);
				popup.popupWindow.showAtLocation(listView, 0, x, y);
			}
			((TextView) popup.popupWindow.getContentView()).setText(text);
			popup.popupWindow.update(x, y, -1, -1, true);
			if (popup.autoDismiss) {
				// Removing the pending message first restarts the 300 ms dismiss timer on each new
				// letter.
				popup.dismissHandler.removeMessages(1);
				popup.dismissHandler.sendEmptyMessageDelayed(1, 300L);
			}
			int selectedIndex = -1;
			// Header items are the adapter's String entries. The first one equal to the letter
			// wins, and no match leaves the list where it is.
			for (int i = 0; i < adapter.getCount(); i++) {
				Object object = adapter.getItem(i);
				if (object instanceof String) {
					if (String.valueOf(indexLetter).equals(object.toString())) {
						selectedIndex = i;
						break;
					}
				}
			}
			if (selectedIndex != -1) {
				int position = selectedIndex;
				// Adapter positions do not count list headers, so any header shifts the target by
				// one.
				if (listView.getHeaderViewsCount() > 0) {
					position += 1;
				}
				listView.setSelection(position);
			}

		}

		@Override
		public final void onRelease() {
			if (indicatorPopup != null) {
				indicatorPopup.popupWindow.dismiss();
			}
		}
	};

	public ContactIndexController(ChooseContactActivity.ContactAdapter adapter, ListView listView, Context context) {
		this.adapter = adapter;
		this.listView = listView;
		this.context = context;
	}
}
