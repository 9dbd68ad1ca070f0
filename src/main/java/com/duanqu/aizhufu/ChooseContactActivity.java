/*
 * Loads the phone's contacts on a worker thread, shows them in a list split into letter sections,
 * filters them as the user types, and returns the contacts whose numbers were ticked. onCreate
 * sets up the views and starts ContactLoader. That task's loadContacts merges phone rows by
 * contact id, and showContacts stores the result in contacts, in SendSMSActivity.allContacts and
 * in the adapter. Each SearchTask filters contacts into a new list for the adapter, while contacts
 * itself stays whole. Ticking writes straight into each ContactInfo's numberMap, either by
 * flipping its only number or through a dialog backed by CheckedItemAdapter, and checkedContacts
 * reads those maps back when the sure button is pressed.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.data.ContactInfo;
import com.duanqu.aizhufu.helper.ContactIndexController;
import com.duanqu.aizhufu.helper.SurnamePinyin;
import com.duanqu.aizhufu.util.ContactComparator;
import com.duanqu.aizhufu.view.AlphabetView;
import com.duanqu.aizhufu.view.ContactListItemView;
import com.duanqu.aizhufu.view.NumberItemView;
import com.duanqu.aizhufu.widget.Ruler;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick phone contacts, and for a contact with several numbers the numbers to use.
 * The chosen contacts go back to SendSMSActivity as "checkedContactList"; in each numberMap a
 * true value marks a chosen number.
 */
public class ChooseContactActivity extends Activity {
	/**
	 * Display size in pixels, written on every onCreate and exposed through the static getters
	 * below.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * The latest text in the search box, written by SearchWatcher just before it starts the
	 * SearchTask that reads it.
	 */
	String searchText = "";
	/**
	 * All contacts with numbers, sorted; searches filter this list.
	 */
	List<ContactInfo> contacts = new ArrayList<ContactInfo>();
	/**
	 * Also handed to ContactIndexController together with listView when the ruler listener is
	 * built.
	 */
	ContactAdapter adapter;
	ListView listView;
	/**
	 * Covers the list until showContacts hides it once loading has finished.
	 */
	RelativeLayout loadingProgress;

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_view);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;

		Button leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setText(getString(R.string.back));
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button rightButton = (Button) findViewById(R.id.rightBtn);
		rightButton.setText(getString(R.string.sure));
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// checkedContacts walks the full contacts list, not the filtered rows, so ticks on
				// contacts hidden by the current search are returned too.
				intent.putExtra("checkedContactList", checkedContacts());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.contact_title);
		((TextView) findViewById(R.id.search_text)).setText(R.string.contact_list_searchtag);
		// There is no search button; every text change filters at once through SearchWatcher.
		findViewById(R.id.search_btn).setVisibility(View.GONE);
		EditText searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new SearchWatcher(this));

		loadingProgress = (RelativeLayout) findViewById(R.id.loading_progress);
		listView = (ListView) findViewById(R.id.choose_contact_list);
		adapter = new ContactAdapter();
		listView.setAdapter(adapter);
		Ruler ruler = (Ruler) findViewById(R.id.choose_ruler);
		ruler.setOnSelectListener(new ContactIndexController(adapter, listView, this).rulerListener);

		// Until showContacts runs, contacts is empty, so the sure button returns an empty list and
		// a search finds nothing.
		new ContactLoader(this).execute();
	}

	/**
	 * Reads the phone's contacts with their numbers, digits only, and sorts them by pinyin.
	 */
	List loadContacts() {
		// Keyed by contact id, so a contact's several phone rows merge into one ContactInfo, kept
		// in first-seen order until the sort.
		Map<String, ContactInfo> byId = new LinkedHashMap<String, ContactInfo>();
		// The projection order fixes the column indexes used below: 0 is the id, 1 the name and 2
		// the number.
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		// A null cursor leaves the map empty, so an empty list is returned.
		if (c != null) {
			while (c.moveToNext()) {
				// Keeps digits only: for example "(010) 123-45" becomes "01012345". A number with
				// no digits is skipped, so a contact without a usable number never appears.
				String number = c.getString(2) == null ? "" : c.getString(2).replaceAll("[^0-9]", "");
				if (number.length() == 0) {
					continue;
				}
				// Later rows of the same contact reuse the ContactInfo made for its first row.
				ContactInfo info = byId.get(c.getString(0));
				if (info == null) {
					info = new ContactInfo();
					// ';', '<', '>' and ',' separate the recipients in SendSMSActivity
					info.setName(c.getString(1) == null ? "" : c.getString(1).replaceAll("[;<>,]", ""));
					info.setNumberMap(new HashMap<String, Boolean>());
					byId.put(c.getString(0), info);
				}
				// Every number starts unticked, and two numbers that become the same after
				// stripping collapse into one key.
				info.getNumberMap().put(number, false);
			}
			c.close();
		}
		SurnamePinyin surnamePinyin = new SurnamePinyin(this);
		List<ContactInfo> result = new ArrayList<ContactInfo>(byId.values());
		for (ContactInfo info : result) {
			// The first element becomes namePy, which gives section letters and is searched; the
			// second becomes firstCharPy, which is searched as initials.
			String[] py = surnamePinyin.toPinyin(info.getName());
			info.setNamePy(py[0]);
			info.setFirstCharPy(py[1]);
		}
		// ContactAdapter.setContacts adds a header whenever the section letter changes, so
		// contacts sharing a letter must end up adjacent here or that letter's header repeats.
		Collections.sort(result, new ContactComparator());
		return result;
	}

	/**
	 * Shows the loaded contacts and hands them to SendSMSActivity for naming typed numbers.
	 */
	static void showContacts(ChooseContactActivity activity, List list) {
		// Runs from onPostExecute on the main thread, so touching the views here is allowed.
		activity.contacts = list;
		SendSMSActivity.allContacts = list;
		activity.adapter.setContacts(list);
		activity.loadingProgress.setVisibility(View.GONE);
	}

	/**
	 * Contacts with at least one chosen number.
	 */
	ArrayList<ContactInfo> checkedContacts() {
		ArrayList<ContactInfo> checked = new ArrayList<ContactInfo>();
		for (ContactInfo info : contacts) {
			// containsValue(true) matches any ticked number; a contact with nothing ticked is left
			// out.
			if (info.getNumberMap().containsValue(true)) {
				checked.add(info);
			}
		}
		return checked;
	}

	/**
	 * 异步加载联系人
	 */
	static final class ContactLoader extends UserTask {

		final ChooseContactActivity activity;

		ContactLoader(ChooseContactActivity activity) {
			this.activity = activity;
		}

		@Override
		public final Object doInBackground(Object[] params) {
			// Runs on a pooled worker thread; the list goes on to onPostExecute typed as Object.
			return activity.loadContacts();
		}

		@Override
		public final void onPostExecute(Object obj) {
			super.onPostExecute(obj);
			ChooseContactActivity.showContacts(activity, (List) obj);
		}
	}

	/**
	 * 输入内容变化时重新执行搜索
	 */
	static final class SearchWatcher implements TextWatcher {

		final ChooseContactActivity activity;

		SearchWatcher(ChooseContactActivity activity) {
			this.activity = activity;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		/**
		 * Every change, deletions included, stores the whole current text on the activity and starts a
		 * new SearchTask for it.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			activity.searchText = s.toString();
			// activity.new binds the inner SearchTask to this activity, and the same activity is
			// also passed as its only param.
			activity.new SearchTask().execute(new ChooseContactActivity[] { activity });
		}
	}

	/**
	 * Filters the contacts by searchText: name, pinyin, initials or number.
	 */
	class SearchTask extends UserTask<ChooseContactActivity, Object, List<ContactInfo>> {

		@Override
		public List<ContactInfo> doInBackground(ChooseContactActivity... params) {
			// Only the key and the name are lowercased; namePy, firstCharPy and the numbers are
			// compared as stored.
			String key = params[0].searchText.toLowerCase();
			List<ContactInfo> found = new ArrayList<ContactInfo>();
			for (ContactInfo info : params[0].contacts) {
				boolean match = info.getName().toLowerCase().contains(key)
						|| info.getNamePy().contains(key) || info.getFirstCharPy().contains(key);
				for (String number : info.getNumberMap().keySet()) {
					// Once match is true the short-circuit skips further contains calls, but the
					// loop still visits every number.
					match = match || number.contains(key);
				}
				if (match) {
					found.add(info);
				}
			}
			return found;
		}

		@Override
		public void onPostExecute(List<ContactInfo> result) {
			super.onPostExecute(result);
			// Each finished search replaces all of the adapter's rows with its own result.
			adapter.setContacts(result);
		}
	}

	/**
	 * Contacts under letter headers "A" to "Z" and "#".
	 */
	public class ContactAdapter extends BaseAdapter {
		/**
		 * A mixed list: String entries are section headers and ContactInfo entries are rows, and
		 * getView tells them apart by type.
		 */
		List<Object> items = new ArrayList<Object>();

		/**
		 * Every namePy must be non-empty, since charAt(0) reads it. Example: namePy values "li",
		 * "liu", "wang" and "1a" give the items L, li, liu, W, wang, #, 1a.
		 */
		void setContacts(List<ContactInfo> list) {
			// A new list replaces items instead of clearing the old one.
			items = new ArrayList<Object>();
			String letter = null;
			for (ContactInfo info : list) {
				char first = info.getNamePy().charAt(0);
				String section = first >= 'a' && first <= 'z'
						? String.valueOf(Character.toUpperCase(first)) : "#";
				if (!section.equals(letter)) {
					letter = section;
					items.add(letter);
				}
				items.add(info);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = items.get(position);
			if (item instanceof String) {
				// Every call builds a new view; convertView is not reused for either kind of item.
				return new AlphabetView(ChooseContactActivity.this, (String) item);
			}
			ContactInfo info = (ContactInfo) item;
			ContactListItemView itemView = new ContactListItemView(ChooseContactActivity.this);
			itemView.bind(info);
			CheckBox box = itemView.getCheckBox();
			// The row's box shows ticked when any of the contact's numbers is ticked.
			box.setChecked(info.getNumberMap().containsValue(true));
			box.setOnTouchListener(new TouchListener(this,
					info, box, position));
			// no divider above the next letter
			if (position + 1 == items.size() || items.get(position + 1) instanceof String) {
				itemView.getDivider().setVisibility(View.GONE);
			}
			return itemView;
		}

		/**
		 * A press on the box toggles a single number; for several numbers it asks which to use.
		 */
		boolean onItemTouch(MotionEvent event, final ContactInfo info, final CheckBox box,
				int position) {
			// Events other than a press are consumed without action, so a tap toggles once on
			// press and not again on release.
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				return true;
			}
			final HashMap<String, Boolean> numberMap = info.getNumberMap();
			if (numberMap.size() == 1) {
				String number = numberMap.keySet().iterator().next();
				// Reading the stored Boolean unboxes it; the flipped value is written back and
				// shown on the box.
				numberMap.put(number, !numberMap.get(number));
				box.setChecked(numberMap.get(number));
				return true;
			}
			// The dialog edits a copy of the ticks in numberAdapter.checkedItems. numberMap
			// changes only when sure is pressed, so cancel leaves every tick as it was.
			final CheckedItemAdapter numberAdapter = new CheckedItemAdapter(numberMap);
			try {
				new AlertDialog.Builder(ChooseContactActivity.this)
						.setIcon(R.drawable.danqootip)
						.setTitle(R.string.select_number_title)
						.setAdapter(numberAdapter, null)
						.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								for (String number : numberMap.keySet()) {
									// Every number is rewritten from checkedItems, so a number
									// unticked in the dialog becomes false as well.
									numberMap.put(number, numberAdapter.checkedItems.containsKey(number));
								}
								box.setChecked(numberMap.containsValue(true));
							}
						})
						.setNegativeButton(R.string.cancel,
								new NoOpListener(this)).show();
			} catch (Exception e) {
				// A failure to build or show the dialog is only printed; the touch is still
				// consumed.
				e.printStackTrace();
			}
			return true;
		}

		/**
		 * Binds one row's contact, checkbox and position, so the adapter's onItemTouch can handle that
		 * row. Its return value decides whether the touch is consumed.
		 */
		final class TouchListener implements View.OnTouchListener {

			final ContactAdapter owner;
			final ContactInfo info;
			final CheckBox checkBox;
			final int position;

			TouchListener(ContactAdapter adapter, ContactInfo info, CheckBox checkBox, int position) {
				owner = adapter;
				this.info = info;
				this.checkBox = checkBox;
				this.position = position;
			}

			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				Log.e("onTouch", "onTouch");
				// onItemTouch returns true on every path, so the checkbox never toggles itself.
				return owner.onItemTouch(event, info, checkBox, position);
			}
		}

		/**
		 * A dialog button listener that does nothing. Clicking the button only closes the dialog.
		 */
		final class NoOpListener implements DialogInterface.OnClickListener {

			final ContactAdapter owner;

			NoOpListener(ContactAdapter adapter) {
				owner = adapter;
			}

			@Override
			public final void onClick(DialogInterface dialog, int which) {
			}
		}
	}

	/**
	 * The numbers of one contact, each with a box; checkedItems holds the ticked ones.
	 */
	class CheckedItemAdapter extends BaseAdapter {
		/**
		 * The keySet order at construction fixes which row each number takes.
		 */
		final List<String> numbers;
		/**
		 * Only the keys are read, through containsKey.
		 */
		final Map<String, String> checkedItems = new HashMap<String, String>();

		CheckedItemAdapter(HashMap<String, Boolean> numberMap) {
			numbers = new ArrayList<String>(numberMap.keySet());
			for (String number : numbers) {
				// Numbers already ticked in numberMap start ticked in the dialog.
				if (numberMap.get(number)) {
					checkedItems.put(number, number);
				}
			}
		}

		@Override
		public int getCount() {
			return numbers.size();
		}

		@Override
		public Object getItem(int position) {
			return numbers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String number = numbers.get(position);
			NumberItemView itemView = new NumberItemView(ChooseContactActivity.this);
			itemView.setNumber(number);
			CheckBox box = itemView.getCheckBox();
			box.setChecked(checkedItems.containsKey(number));
			// Each number's box gets its own listener, which adds or removes that number in
			// checkedItems.
			box.setOnTouchListener(new TouchListener(this,
					box, number));
			return itemView;
		}

		/**
		 * checkbox item touch listener
		 */
		final class TouchListener implements View.OnTouchListener {

			final CheckedItemAdapter owner;
			final CheckBox checkBox;
			final String text;

			TouchListener(CheckedItemAdapter adapter, CheckBox checkBox, String text) {
				owner = adapter;
				this.checkBox = checkBox;
				this.text = text;
			}

			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				Log.e("onTouch", "onTouch");
				// Only ACTION_DOWN toggles the box, so a tap flips it once and not again on release.
				// The text is both key and value, so duplicates collapse.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					boolean checked = !checkBox.isChecked();
					checkBox.setChecked(checked);
					if (checked) {
						owner.checkedItems.put(text, text);
					} else {
						owner.checkedItems.remove(text);
					}
				}
				// Always consumes the event, so the checkbox never handles the touch itself.
				return true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
