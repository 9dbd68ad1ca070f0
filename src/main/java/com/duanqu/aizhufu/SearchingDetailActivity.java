/*
 * Shows a paged list of blessing search results for a keyword taken from the launching intent or
 * typed into the search box. Each request goes through SearchHelper.loadBlessings with an anchor
 * id and a direction: 0 appends after the bottom item and 1 prepends before the top item.
 * onBlessingsLoaded and onLoadComplete end a request by hiding the spinners and reopening that
 * direction's gate, canLoadBack or canLoadFirst. The list is held to a 100-row window.
 * fetchTotalCount, compared with the adapter's total and the list size, decides whether either
 * edge may load more. A SourceLoader callback writes scaled icon bytes into the matching BlessInfo
 * and redraws the rows.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.data.BlessInfo;
import com.duanqu.aizhufu.util.BlessActions;
import com.duanqu.aizhufu.util.BlessLoader;
import com.duanqu.aizhufu.util.ImageCallback;
import com.duanqu.aizhufu.util.ImageDownloader;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.ShareUtil;
import com.duanqu.aizhufu.util.SourceLoader;
import com.duanqu.aizhufu.util.StringCallback;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchingDetailActivity extends Activity {
	String searchKeyword;
	TextView title;
	EditText searchEditText;
	Button searchButton;
	TextView searchNotes;
	RelativeLayout loadingProgress;
	private ListView searchListView;
	BlessAdapter adapter;
	/**
	 * Y of the most recent ACTION_DOWN on the list. The following ACTION_UP compares against it to
	 * tell a pull down from a push up.
	 */
	private float touchDownY = 0;
	/**
	 * Rows fetched toward the back since the last search. Only direction-0 loads add to it, and
	 * trimBack subtracts rows it drops. canLoadMoreFromBack compares it with the total, and
	 * canLoadMoreFromFirst compares it with the list size.
	 */
	private int fetchTotalCount;
	/**
	 * Selected position seen by the previous onScroll. Comparing it with the current one gives the
	 * keyboard or trackball direction.
	 */
	private int lastSelectedPosition;
	/**
	 * Id of the last item when a back load starts. It is sent as the anchor for the rows that
	 * follow it.
	 */
	private int bottomId;
	/**
	 * Id of the first item when a front load starts. It is sent as the anchor for the rows that
	 * precede it.
	 */
	private int topId;
	int loadDirection;
	private Object listLock = new Object();
	/**
	 * Cleared before a back request is sent and set again when it finishes, so repeated gestures
	 * cannot stack requests for the same edge.
	 */
	boolean canLoadBack = true;
	private boolean canLoadFirst = true;
	private SourceLoader iconLoader;
	private LinearLayout loadingLayout;
	private View loadingView;
	/**
	 * Layout for the spinner inside loadingLayout, which is used as both the list header and the
	 * list footer.
	 */
	private ViewGroup.LayoutParams llpHander = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	Button leftButton;
	Button rightButton;
	private int firstPage = 2;
	private int lastPage = 1;

	/**
	 * Writes the result total into the adapter. That total caps back loads and appears in the
	 * result count text.
	 */
	public void setTotalCount(int totalCount) {

		adapter.setTotalCount(totalCount);
	}

	/**
	 * Turns a finished drag on the list into a page request for the edge the user pulled toward.
	 */
	class TouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float nowY;

			nowY = event.getY();
			// Only DOWN and UP are handled, and MOVE events are ignored. DOWN falls through with
			// nowY equal to touchDownY, so neither branch runs and it only records the start
			// point.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownY = event.getY();
				// falls through
			case MotionEvent.ACTION_UP:
				// Finger moved down while the first row is showing: the user is pulling past the
				// top, so older trimmed rows may be reloaded in front.
				if (nowY > touchDownY) {
					if (searchListView.getFirstVisiblePosition() == 0) {
						Log.e("isLastPageUpFinish", "" + canLoadFirst);
						if (adapter.canLoadMoreFromFirst() && canLoadFirst) {
							Log.e("scrollToFirst", "scrollToFirst");
							boolean isNetworkAvailable = NetworkUtil
									.isNetworkConnected(SearchingDetailActivity.this);
							if (!isNetworkAvailable) {
								// Configuration.isNetworkAvailable is a shared flag. Every network
								// check in this class updates it before deciding.
								Configuration.isNetworkAvailable = false;
								Toast.makeText(
										SearchingDetailActivity.this,
										getString(R.string.networkNotAvailable),
										Toast.LENGTH_SHORT).show();
							} else {
								Configuration.isNetworkAvailable = true;
								if (adapter.canLoadMoreFromFirst()) {
									loadingLayout.setVisibility(View.VISIBLE);
									firstPage--;
									loadDirection = 1;
									topId = adapter.getBlessings().get(0)
											.getId();
									// The gate is closed before the request goes out.
									// onBlessingsLoaded or onLoadComplete reopens it with
									// direction 1.
									canLoadFirst = false;
									new SearchHelper().loadBlessings(
											SearchingDetailActivity.this,
											searchKeyword, topId, loadDirection);
								}
							}
						}
					}
				} else if (nowY < touchDownY) {

					// getAdapter() returns the header-wrapped adapter, so its count includes the
					// header and footer. The last visible position equals count - 1 only when the
					// footer row is on screen.
					if (searchListView.getLastVisiblePosition() == searchListView
							.getAdapter().getCount() - 1) {
						if (adapter.canLoadMoreFromBack() && canLoadBack) {

							boolean isNetworkAvailable = NetworkUtil
									.isNetworkConnected(SearchingDetailActivity.this);
							if (!isNetworkAvailable) {
								Configuration.isNetworkAvailable = false;
								Toast.makeText(
										SearchingDetailActivity.this,
										getString(R.string.networkNotAvailable),
										Toast.LENGTH_SHORT).show();
							} else {
								Configuration.isNetworkAvailable = true;
								if (adapter.canLoadMoreFromBack()) {
									loadingLayout.setVisibility(View.VISIBLE);
									lastPage++;
									loadDirection = 0;
									// The last item's id anchors the next page. The list is not
									// empty here, because canLoadMoreFromBack needs rows fetched
									// below the total.
									bottomId = adapter.getBlessings()
											.get(adapter.getBlessings().size() - 1)
											.getId();
									canLoadBack = false;
									new SearchHelper().loadBlessings(
											SearchingDetailActivity.this,
											searchKeyword, bottomId,
											loadDirection);
								}
							}
						}
					}
				}
			}
			// Returning false leaves the event to the ListView, so normal scrolling and clicks
			// still work.
			return false;
		}
	}

	/**
	 * Requests pages the same way as TouchListener, but from selection moves by keyboard or
	 * trackball instead of drags.
	 */
	class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Skips callbacks fired while the list has no rows laid out.
			if (!(visibleItemCount == 0 || totalItemCount == 0
					|| visibleItemCount == 0 || totalItemCount == 0)) {
				// getSelectedItemPosition is -1 when nothing is selected, as in touch mode. A move
				// to -1 takes the second branch, but that branch fails its == 0 test.
				if (lastSelectedPosition < view.getSelectedItemPosition()) {
					if (view.getSelectedItemPosition() == totalItemCount - 1) {
						if (adapter.canLoadMoreFromBack() && canLoadBack) {

							boolean isNetworkAvailable = NetworkUtil
									.isNetworkConnected(SearchingDetailActivity.this);
							if (!isNetworkAvailable) {
								Configuration.isNetworkAvailable = false;
								Toast.makeText(
										SearchingDetailActivity.this,
										getString(R.string.networkNotAvailable),
										Toast.LENGTH_SHORT).show();
							} else {
								Configuration.isNetworkAvailable = true;
								if (adapter.canLoadMoreFromBack()) {
									loadingLayout.setVisibility(View.VISIBLE);

									lastPage++;
									loadDirection = 0;
									bottomId = adapter.getBlessings()
											.get(adapter.getBlessings().size() - 1)
											.getId();
									canLoadBack = false;
									new SearchHelper().loadBlessings(
											SearchingDetailActivity.this,
											searchKeyword, bottomId,
											loadDirection);
								}
							}
						}
					}
				} else if (lastSelectedPosition > view
						.getSelectedItemPosition()) {
					if (view.getSelectedItemPosition() == 0) {
						Log.e("isLastPageUpFinish", "" + canLoadFirst);
						if (adapter.canLoadMoreFromFirst() && canLoadFirst) {
							Log.e("scrollToFirst", "scrollToFirst");
							boolean isNetworkAvailable = NetworkUtil
									.isNetworkConnected(SearchingDetailActivity.this);
							if (!isNetworkAvailable) {
								Configuration.isNetworkAvailable = false;
								Toast.makeText(
										SearchingDetailActivity.this,
										getString(R.string.networkNotAvailable),
										Toast.LENGTH_SHORT).show();
							} else {
								Configuration.isNetworkAvailable = true;
								if (adapter.canLoadMoreFromFirst()) {
									loadingLayout.setVisibility(View.VISIBLE);
									firstPage--;
									loadDirection = 1;
									topId = adapter.getBlessings().get(0)
											.getId();
									canLoadFirst = false;
									new SearchHelper().loadBlessings(
											SearchingDetailActivity.this,
											searchKeyword, topId, loadDirection);
								}
							}
						}
					}
				}
				// Updated on every non-empty callback, so the next call compares against the
				// latest selection.
				lastSelectedPosition = view.getSelectedItemPosition();
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView adds content, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searching_detail_view);

		// The keyword may be absent from the intent. The initial load below still sends whatever
		// value was read.
		searchKeyword = getIntent().getStringExtra("searchMsg");

		LayoutInflater inflater = getLayoutInflater();
		loadingView = inflater.inflate(R.layout.loadinglayout, null, false);
		LinearLayout ll_ProLoad = (LinearLayout) loadingView
				.findViewById(R.id.loadingLayout);
		// The spinner is wrapped in its own centered LinearLayout and starts hidden. Its
		// visibility then controls the header and footer rows without removing them.
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(ll_ProLoad, llpHander);
		loadingLayout.setGravity(Gravity.CENTER);
		loadingLayout.setVisibility(View.GONE);

		loadingProgress = (RelativeLayout) findViewById(R.id.loading_progress);
		searchEditText = (EditText) findViewById(R.id.search_editer);
		searchEditText.setHint(getString(R.string.please_enter_the_key_word));
		searchEditText.setText(searchKeyword);

		searchButton = (Button) findViewById(R.id.search_btn);

		rightButton = (Button) findViewById(R.id.rightBtn);
		rightButton.setVisibility(View.GONE);
		leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setText(getString(R.string.back));
		leftButton.setOnClickListener(backClickListener);
		title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.search_btn));
		searchNotes = (TextView) findViewById(R.id.search_notes);
		searchListView = (ListView) findViewById(R.id.searched_list);
		// Both additions are made non-selectable, so long clicks and selection skip the spinner
		// rows.
		searchListView.addFooterView(loadingLayout, null, false);
		searchListView.addHeaderView(loadingLayout, null, false);
		adapter = new BlessAdapter(this);
		searchListView.setAdapter(adapter);
		searchListView.setOnTouchListener(new TouchListener());

		searchListView.setOnScrollListener(new ScrollListener());
		searchListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						Log.e("hodler+++++++++++++++++++++", "" + view.getTag());
						BlessAdapter.ViewHolder holder = (BlessAdapter.ViewHolder) view
								.getTag();
						// position counts the header row. showItemMenu fetches the item through the
						// ListView's own adapter, which accounts for that offset.
						return showItemMenu(position, holder);
					}
				});
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the list and totals before the request means canLoadMoreFromBack is
				// false (0 < 0) until new results and a new total arrive.
				adapter.getBlessings().clear();
				// A new search counts its fetched rows and its total from zero.
				fetchTotalCount = 0;
				setTotalCount(0);
				adapter.notifyDataSetChanged();
				searchKeyword = searchEditText.getText().toString();
				Log.e("searchMsg", "" + searchKeyword);
				if (searchKeyword.equals("")) {

					Toast.makeText(SearchingDetailActivity.this,
							getString(R.string.please_enter_the_key_word),
							Toast.LENGTH_SHORT).show();
				} else {
					// A fresh search always loads toward the back from anchor 0.
					loadDirection = 0;
					boolean isNetworkAvailable = NetworkUtil
							.isNetworkConnected(SearchingDetailActivity.this);

					if (isNetworkAvailable) {
						Configuration.isNetworkAvailable = true;
						loadingProgress.setVisibility(View.VISIBLE);
						// Closing the back gate blocks scroll-triggered back loads until the first
						// page arrives.
						canLoadBack = false;
						new SearchHelper().loadBlessings(
								SearchingDetailActivity.this, searchKeyword,
								0, loadDirection);

					} else {
						Configuration.isNetworkAvailable = false;
						Toast.makeText(SearchingDetailActivity.this,
								getString(R.string.networkNotAvailable),
								Toast.LENGTH_SHORT).show();

					}

				}

			}
		});
		iconLoader = new SourceLoader(SearchingDetailActivity.this,
				new IconDecodeCallback());
		// The initial load uses anchor 0 and direction 0, like a fresh search, but leaves the
		// full-screen progress hidden.
		loadDirection = 0;
		boolean isNetworkAvailable = NetworkUtil
				.isNetworkConnected(SearchingDetailActivity.this);

		if (isNetworkAvailable) {
			Configuration.isNetworkAvailable = true;
			loadingProgress.setVisibility(View.GONE);
			canLoadBack = false;
			new SearchHelper().loadBlessings(SearchingDetailActivity.this,
					searchKeyword, 0, loadDirection);

		} else {
			Configuration.isNetworkAvailable = false;
			Toast.makeText(SearchingDetailActivity.this,
					getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT)
					.show();

		}

	}

	/**
	 * Receives decoded icon bytes, with the item's id as index. It scales them to the size limits
	 * from Configuration and stores them on the first list item whose id matches.
	 */
	class IconDecodeCallback implements ImageCallback {

		@Override
		public void onImageReady(int index, int realWidth, Object userData) {
			byte[] iconUri = (byte[]) userData;
			int[] max_wh = Configuration
					.getDestMaxWAndMaxH(SearchingDetailActivity.this);
			int width = max_wh[0];
			int height = max_wh[1];

			byte[] decodedIcon = iconUri;
			new ImageDownloader(SearchingDetailActivity.this);
			byte[] scaleCinemeIamge = ImageDownloader.scaleImage(
					decodedIcon, width, height);
			if (scaleCinemeIamge != null) {
				// The item may have been trimmed out of the window by the time its icon arrives.
				// In that case no row matches and the bytes are dropped.
				for (int i = 0; i < adapter.getBlessings().size(); i++) {
					if (adapter.getBlessings().get(i).getId() == index) {
						adapter.getBlessings().get(i)
								.setIcon(scaleCinemeIamge);
						adapter.notifyDataSetChanged();
						break;
					}

				}
			}
		}

	}

	/**
	 * Merges one page into the window. Direction 1 inserts at index 0 and anything else appends.
	 * Only back pages raise fetchTotalCount, because front pages re-fetch rows already counted
	 * before trimFront dropped them.
	 */
	public void onBlessingsLoaded(int loadDirection, List<BlessInfo> blesss) {
		if (loadDirection == 0) {
			fetchTotalCount += blesss.size();
			Log.e("---------fetchTotalCount", "" + fetchTotalCount);
		}

		loadingProgress.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		searchNotes.setText("搜索到" + adapter.getTotalCount() + "条相关的信息！");

		if (loadDirection == 1) {
			adapter.getBlessings().addAll(0, blesss);
		} else {

			adapter.getBlessings().addAll(blesss);
		}

		// The side opposite the new rows is trimmed, so the window stays next to where the user is
		// reading. Example: after back loads totalling 120 rows, trimFront leaves 100, and 100 <
		// 120 allows front loads. A 20-row front load then gives 120 rows, and trimBack cuts them
		// to 100 and lowers fetchTotalCount to 100.
		if (adapter.getBlessings().size() > 100) {
			synchronized (listLock) {
				if (loadDirection == 1) {
					trimBack(adapter.getBlessings());
				} else {
					trimFront(adapter.getBlessings());
				}
			}
		}
		adapter.notifyDataSetChanged();
		// Preloading runs over the whole window after trimming, so dropped items never get icon
		// requests from this call.
		BlessLoader.preloadIcons(adapter.getBlessings(), iconLoader);

		// Reopens only the gate for the direction that was loaded. The other edge's request, if
		// any, stays pending.
		if (loadDirection == 0) {
			canLoadBack = true;
		} else {
			canLoadFirst = true;
		}
	}

	/**
	 * Ends a request without changing the list. It hides both spinners and reopens the gate for
	 * that direction, so the same edge can be requested again.
	 */
	public void onLoadComplete(int direction) {

		loadingProgress.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		if (direction == 0) {
			canLoadBack = true;
		} else {
			canLoadFirst = true;
		}
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The icon loader is cancelled before the activity finishes.
			iconLoader.cancel();
			finish();
		}
	};

	/**
	 * Backs the list with the current window of blessings. It holds the result total and the two
	 * edge tests that decide whether more rows may be requested.
	 */
	public final class BlessAdapter extends BaseAdapter {
		private List<BlessInfo> blessings;
		private LayoutInflater inflater;
		private Context context;
		private Bitmap mbitmap;
		private int totalCount;

		public int getTotalCount() {
			return totalCount;
		}

		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		public List<BlessInfo> getBlessings() {
			return blessings;
		}

		public boolean canLoadMoreFromBack() {
			Log.e("canLoadMoreToBackFromWeb_fetchTotalCount",
					"" + fetchTotalCount);
			Log.e("canLoadMoreToBackFromWeb_totalcount", "" + totalCount);
			// Back loads stay allowed while fewer rows have been fetched than the reported total.
			// With a total of 0 this is always false.
			return fetchTotalCount < totalCount;
		}

		public boolean canLoadMoreFromFirst() {
			Log.e("canLoadMoreToFirstFromWeb_mBlesssList.size", ""
					+ blessings.size());
			Log.e("canLoadMoreToFirstFromWeb_fetchTotalCount", ""
					+ fetchTotalCount);
			// True only when trimFront has dropped fetched rows from the front, so the window is
			// smaller than what was fetched.
			return (blessings.size() < (fetchTotalCount));
		}

		public BlessAdapter(Context context) {
			this.context = context;
			this.blessings = new ArrayList<BlessInfo>();
		}

		public int getCount() {

			return blessings.size();
		}

		public Object getItem(int position) {

			return blessings.get(position);
		}

		/**
		 * Returns the position, not the blessing id. Ids stay reachable through getItem.
		 */
		public long getItemId(int position) {

			return position;
		}

		public final class ViewHolder {
			TextView contentView;
			ImageView imageView;
			ImageView weiboButton;
			ImageView smsButton;
			ImageView collectButton;
			ImageView moreButton;

		}

		/**
		 * Inflates a new row on every call and ignores convertView. Each row's listeners are
		 * therefore bound only to that row's views and position tags. This runs under listLock,
		 * the same lock held while the window is trimmed.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (listLock) {
				if (inflater == null) {
					inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				convertView = inflater.inflate(R.layout.searching_detail_view_item, null);

				ViewHolder holder = new ViewHolder();
				holder.contentView = (TextView) convertView
						.findViewById(R.id.content);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				holder.weiboButton = (ImageView) convertView
						.findViewById(R.id.weibo);
				holder.smsButton = (ImageView) convertView.findViewById(R.id.sms);

				holder.collectButton = (ImageView) convertView
						.findViewById(R.id.collect);
				holder.moreButton = (ImageView) convertView
						.findViewById(R.id.more);

				// Copied to a final local so the collect listener can change this row's icon.
				final ImageView collectIcon = holder.collectButton;

				holder.imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The image view gets a position tag only when it is shown with an icon
						// URI. The null check covers a view that was never tagged.
						final Object tag = v.getTag();

						if (tag != null) {
							int position = (Integer) tag;
							final BlessInfo info = blessings.get(position);
							// A cached full-size image path is shown straight away. Otherwise the
							// image is downloaded under "aizhufu/search" and its path is saved on
							// the BlessInfo, so later taps skip the download.
							if (info.getIconFileUri() != null) {
								BlessActions.showImage(context,
										info.getIconFileUri());
							} else {

								boolean isNetworkAvailable = NetworkUtil
										.isNetworkConnected(context);
								if (!isNetworkAvailable) {
									Configuration.isNetworkAvailable = false;
									Toast.makeText(
											context,
											context.getString(R.string.networkNotAvailable),
											Toast.LENGTH_SHORT).show();
								} else {
									StringCallback cb = new StringCallback() {

										@Override
										public void onResult(final String s) {
											// The result is stored even when it is null. A failed
											// download leaves the path null, so the next tap tries
											// again.
											info.setIconFileUri(s);
											if (s != null) {
												BlessActions.showImage(context,
														s);
											} else {
												Toast.makeText(
														context,
														context.getString(R.string.get_big_image_fail),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									};
									BlessActions.loadImage(context,
											info.getIconUri(),
											"aizhufu/search", cb);
								}
							}
						}

					}
				});
				holder.weiboButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Buttons find their blessing through the position tag set below, which is
						// an index into the adapter list without the header offset.
						int position = (Integer) v.getTag();
						BlessInfo info = blessings.get(position);
						BlessActions.shareToWeibo(context, info, "search/");
					}
				});
				holder.smsButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						BlessInfo info = blessings.get(position);
						BlessActions.sendSms(context, info);
					}
				});
				holder.collectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						BlessInfo info = blessings.get(position);
						// When collect returns false the filled heart is shown. Otherwise the row
						// goes back to the plain icon and the entry is removed from the
						// collection.
						if (!BlessActions.collect(context, info, "bless/"))
							collectIcon.setImageResource(R.drawable.loved);
						else {
							collectIcon.setImageResource(R.drawable.collect);
							BlessActions.removeCollect(context, info.getId(),
									info.getContent());
						}
					}
				});
				holder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						final BlessInfo info = blessings.get(position);

						try {
							new AlertDialog.Builder(SearchingDetailActivity.this)
									.setIcon(R.drawable.danqootip)
									.setTitle(R.string.operation_title)

									.setItems(R.array.operation_list,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialogInterface,
														int i) {
													// Item 0 copies the text and item 1 shares it. Any
													// other index does nothing.
													switch (i) {
													case 0:
														ShareUtil.copyText(
																SearchingDetailActivity.this,
																info.getContent());
														break;
													case 1:
														ShareUtil
																.shareText(
																		SearchingDetailActivity.this,
																		info.getContent());
														break;

													default:
														break;
													}
												}
											}).show();

						} catch (Exception e) {
							// Any exception from building or showing the dialog is printed and not
							// rethrown.
							e.printStackTrace();
						}
					}
				});
				convertView.setTag(holder);
				holder = (ViewHolder) convertView.getTag();

				BlessInfo info = blessings.get(position);

				// The tags must be set before the row is returned, because the click handlers
				// above read them to find the item.
				holder.collectButton.setTag(Integer.valueOf(position));
				holder.moreButton.setTag(Integer.valueOf(position));
				holder.smsButton.setTag(Integer.valueOf(position));
				holder.collectButton.setTag(Integer.valueOf(position));
				holder.weiboButton.setTag(Integer.valueOf(position));

				// The collect icon reflects the stored collection state each time the row is
				// built.
				if (BlessActions.isCollected(context, info.getId(),
						info.getContent())) {
					holder.collectButton.setImageResource(R.drawable.loved);
				} else {
					holder.collectButton.setImageResource(R.drawable.collect);

				}

				// Three cases: downloaded icon bytes are decoded and shown, a known URI without
				// bytes shows the placeholder drawable, and no URI hides the image. If decoding
				// fails the image view is still shown, keeping whatever the layout gave it.
				if (info.getIconUri() != null && info.getIcon() != null) {
					mbitmap = null;

					byte[] icon = info.getIcon();
					mbitmap = BitmapFactory.decodeByteArray(icon, 0,
							icon.length);
					if (mbitmap != null) {
						holder.imageView.setImageBitmap(mbitmap);

					}
					holder.imageView.setTag(Integer.valueOf(position));
					holder.imageView.setVisibility(View.VISIBLE);
				} else if (info.getIconUri() != null && info.getIcon() == null) {
					mbitmap = null;
					mbitmap = BitmapFactory.decodeResource(context
							.getResources(), R.drawable.image);
					holder.imageView.setImageBitmap(mbitmap);
					holder.imageView.setTag(Integer.valueOf(position));
					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					holder.imageView.setVisibility(View.GONE);
				}

				holder.contentView.setText(info.getContent());

			}
			return convertView;
		}

	}

	/**
	 * Opens the long-press menu. The collected state picks between the two item arrays, and the
	 * handler maps indexes 0 to 4 to weibo, SMS, collect toggle, copy and share. Returns false, so
	 * the long press is not marked as consumed.
	 */
	private boolean showItemMenu(final int position, final BlessAdapter.ViewHolder holder) {
		final BlessInfo info = (BlessInfo) searchListView.getAdapter()
				.getItem(position);
		boolean collected = BlessActions.isCollected(
				SearchingDetailActivity.this, info.getId(), info.getContent());

		try {
			new AlertDialog.Builder(SearchingDetailActivity.this)
					.setIcon(R.drawable.danqootip)
					.setTitle(R.string.operation_title)
					.setItems(collected ? R.array.subject_content_list_move_collect
							: R.array.subject_content_list,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										BlessActions.shareToWeibo(
												SearchingDetailActivity.this,
												info, "bless/");
										break;
									case 1:
										BlessActions.sendSms(
												SearchingDetailActivity.this,
												info);
										break;
									case 2:

										// Same toggle as the row's collect button. It updates the
										// pressed row's collect icon through its holder.
										if (!BlessActions.collect(
												SearchingDetailActivity.this,
												info, "bless/"))
											holder.collectButton
													.setImageResource(R.drawable.loved);
										else {
											holder.collectButton
													.setImageResource(R.drawable.collect);
											BlessActions
													.removeCollect(
															SearchingDetailActivity.this,
															info.getId(),
															info.getContent());
										}
										break;
									case 3:
										ShareUtil
												.copyText(
														SearchingDetailActivity.this,
														info.getContent());
										break;
									case 4:
										ShareUtil
												.shareText(
														SearchingDetailActivity.this,
														info.getContent());
										break;

									default:
										break;
									}
								}
							}).show();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Drops items from the front so that at most 100 remain.
	private static void trimFront(List<BlessInfo> blessList) {

		// Only called when the list holds more than 100 items. Removing from the highest index
		// down keeps the lower indexes valid. Example: with 130 items, i runs from 29 to 0 and
		// removes 30, leaving 100.
		Log.e("+++removeFront", "removeFront");
		for (int i = blessList.size() - 100 - 1; i >= 0; i--)
			blessList.remove(i);
		Log.e("+++removeFront_SIZE", "" + blessList.size());

	}

	// Drops items past the first 100 and lowers the fetched count to match.
	private void trimBack(List<BlessInfo> blessList) {

		// fetchTotalCount drops by the number of rows cut, so a later front load counts them as
		// missing again. Example: 120 rows gives 120 - 20 = 100.
		Log.e("removeBack_fetchTotalCount_before", "" + fetchTotalCount);
		fetchTotalCount = fetchTotalCount
				- (blessList.size() - 100);
		Log.e("removeBack_fetchTotalCount_after", "" + fetchTotalCount);

		for (int i = blessList.size() - 1; i >= 100; i--)
			blessList.remove(i);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also cancels the icon loader before finishing, like the left button. The
		// key is then passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			iconLoader.cancel();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The resume call to MobclickAgent is wrapped so any exception is printed and not
			// thrown out of onResume.
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Matches onResume. Any exception from MobclickAgent is printed and not thrown out of
			// onPause.
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
