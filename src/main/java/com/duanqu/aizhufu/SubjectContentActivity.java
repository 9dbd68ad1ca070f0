/*
 * Shows the blessing texts of one subject in a list, backed by a local BlessDao cache and a
 * network loader. On creation it either clears the subject's cache and fetches the first page
 * through PageFetchTask, or shows the cached rows by id descending. After each page the in-memory
 * list is cut back to 100 rows. A downward drag released at the top prepends newer cached rows. An
 * upward drag at the bottom appends older cached rows, falling back to a network fetch of rows
 * older than the last id when the cache has none left. Row icons arrive through SourceLoader into
 * BlessImageCallback, which shrinks and stores them, and the click, touch, scroll and icon
 * handlers wrap their BlessDao work in the static dbLock.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.BlessDao;
import com.duanqu.aizhufu.dao.SubjectDao;
import com.duanqu.aizhufu.dao.SubjectUpdateTimeDao;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SubjectContentActivity extends Activity{

	private LinearLayout rootLayout;
	RelativeLayout loadingProgress;
	private Button leftButton;
	private TextView titleView;
	
	int subjectId;
	private String subjectName;
	private int originFlag;
	private ListView blessList;
	/**
	 * Y of the last touch-down on the list; an up event compares its own Y with it to tell a
	 * downward drag from an upward one.
	 */
	private float touchDownY = 0;

	/**
	 * Selected position seen by the previous onScroll call, compared with the current one to tell
	 * whether the selection moved down or up; starts at 0.
	 */
	private int lastSelectedPosition;
	/**
	 * Cancelled, when set, at the end of every PageFetchTask.
	 */
	ProgressDialog progressDialog;

	SourceLoader iconLoader;
	/**
	 * Static, so every instance of this activity shares it; it serialises the BlessDao work done
	 * by the back button, the touch, scroll and image-click handlers and the icon callback.
	 */
	private static Object dbLock = new Object();
	/**
	 * Held while the item list is trimmed and while getView reads an item and builds its row.
	 */
	private Object listLock = new Object();
	/**
	 * Id of the first item in the list, read again before each load of newer rows.
	 */
	private int topId;

	/**
	 * Id of the last item in the list; older rows are those with a smaller id, and it is also the
	 * minId passed to a network fetch.
	 */
	private int currentMinId;

	private View loadingView;
	/**
	 * Footer row wrapping the loading layout; shown only while older rows are being loaded.
	 */
	LinearLayout footerLayout;
	private ViewGroup.LayoutParams footerLayoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * Cleared when a mode-1 network fetch starts and set again in its onPostExecute, so the touch
	 * and scroll handlers start no second older-page fetch while one is pending.
	 */
	boolean canLoadMore = true;

	private static SubjectContentActivity instance;

	BlessAdapter adapter;

	// Drops everything after the first 100 entries.
	private static void removeTail(List<BlessInfo> list) {
		// Walking from the end keeps lower indices stable during removal; with 110 entries, i runs
		// from 109 down to 100 and removes 10.
		for (int i = list.size() - 1; i >= 100; i--) {
			list.remove(i);
		}
	}

	// Drops entries from the front until only the last 100 remain.
	private static void removeFront(List<BlessInfo> list) {
		// With 110 entries i starts at 9 and removes indices 9 to 0, leaving the last 100; with
		// 100 or fewer the start is negative and nothing is removed.
		for (int i = list.size() - 100 - 1; i >= 0; i--) {
			Log.e("removeFront_blesssList[" + i + "].content", "" + list.get(i).getContent());
			Log.e("removeFront_blesssList[" + i + "].id", "" + list.get(i).getId());
			list.remove(i);
		}
	}

	/**
	 * Opens the search screen and returns true to report the request as handled.
	 */
	@Override
	public boolean onSearchRequested() {
        new SearchHelper();
		SearchHelper.openSearch(SubjectContentActivity.this);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		iconLoader.cancel();
		instance = null;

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
	
	/**
	 * Builds the title bar, the list and its footer, then loads content. requestWindowFeature has
	 * to run before setContentView. The extras must be read before BlessAdapter is built, because
	 * its constructor reads subjectId to get the subject's total count. With no extras, subjectId
	 * and originFlag stay 0 and the title is null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bless_view);
        
        
        // The loading layout found in the inflated view is wrapped in a centred LinearLayout that
        // serves as the list footer.
        loadingView = getLayoutInflater().inflate(R.layout.loadinglayout, null,
				false);
		LinearLayout ll = (LinearLayout) loadingView
				.findViewById(R.id.loadingLayout);
		footerLayout = new LinearLayout(this);
		footerLayout.addView(ll, footerLayoutParams);
		footerLayout.setGravity(Gravity.CENTER);

		instance = this;
		iconLoader = new SourceLoader(this, new BlessImageCallback());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			subjectId = extras.getInt("subjectId");
			subjectName = extras.getString("subjectName");
			originFlag = extras.getInt("originFlag");
		}
		
         leftButton = (Button) findViewById(R.id.leftBtn);
         leftButton.setText(getString(R.string.back));
         leftButton.setOnClickListener(backClickListener);
        
         Button rightBtn = (Button)findViewById(R.id.rightBtn);
         rightBtn.setVisibility(View.GONE);
         
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(subjectName);
        
        rootLayout = (LinearLayout) findViewById(R.id.subject_root_layout);
        loadingProgress = (RelativeLayout) findViewById(R.id.loading_progress);
        
        adapter = new BlessAdapter(this);
		blessList = (ListView) findViewById(R.id.bless_list);
		blessList.setCacheColorHint(0);
		// Added before setAdapter, which older platform versions require, and as not selectable;
		// it stays hidden until a load of older rows begins.
		blessList.addFooterView(footerLayout, null, false);
		footerLayout.setVisibility(View.GONE);
		blessList.setAdapter(adapter);
		// The touch and scroll paging listeners are attached only if the network was flagged
		// available at this point; the long-click menu is always attached.
		if (Configuration.isNetworkAvailable) {
			blessList.setOnTouchListener(new TouchListener());
			blessList.setOnScrollListener(new ScrollListener());
		}
		blessList.setOnItemLongClickListener(new ItemLongClickListener(this));
		loadContent();
        
	}
    

	private void loadContent() {

		// originFlag 0 discards this subject's cached rows and icon files, then loads the first
		// page from the network. Any other value, or no network, shows the cached rows, newest
		// first, without a network request.
		if (originFlag == 0 && NetworkUtil.isNetworkConnected(this)) {

			int currentSubjectId = subjectId;
			BlessDao dao = new BlessDao(this);
			// Icon files are removed before their rows, because the file paths are read from those
			// rows.
			List<String> uris = dao.getIconFileUris(currentSubjectId);
			if (uris.size() > 0) {
				for (int i = 0; i < uris.size(); i++) {
					File f = new File(uris.get(i));
					if (f.exists()) {
						f.delete();
					}
				}
			}
			dao.deleteByParentId(currentSubjectId);
			dao.close();
			loadingProgress.setVisibility(View.VISIBLE);
			// Mode 0 with minId 0 asks for the first page; its onPostExecute also records the
			// subject as updated.
			fetchPage(subjectId, 0, 0);
		} else {
			int currentSubjectId = subjectId;
			BlessDao dao = new BlessDao(this);
			List<BlessInfo> cachedList = dao.findBlesses(
					"parent_id=? order by id desc",
					new String[] { String.valueOf(currentSubjectId) });
			dao.close();
			// Icons for the cached rows are queued before the rows are copied into the adapter's
			// own list.
			BlessLoader.preloadIcons(cachedList, iconLoader);
			adapter.setItems2(cachedList);
		}

	}
	
	/**
	 * Title-bar back button. It stops icon loading, and when the subject has more than 30 cached
	 * rows it deletes the icon files and rows whose ids lie below the 30th id returned by
	 * getIdsByParent, then finishes. For 45 rows, ids.get(29) is the cut-off.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			 iconLoader.cancel();
             synchronized (dbLock) {
                 BlessDao dao = new BlessDao(SubjectContentActivity.this);
                 int count = dao.countByParentDesc(subjectId);
                 if (count > 30) {
                     List<Integer> ids = dao.getIdsByParent(subjectId);
                     List<String> uris = dao.getIconFileUrisBelow(ids.get(29), subjectId);
                     if (uris.size() > 0) {
                         for (int i = 0; i < uris.size(); i++) {
                             File f = new File(uris.get(i));
                             if (f.exists()) {
                                 f.delete();
                             }
                         }
                     }
                     dao.deleteBelow(ids.get(29), subjectId);
                 }
                 dao.close();
             }
             finish();
		}
	};
	/**
	 * Finishes without the cache trimming done by the title-bar back button.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Long-press menu for one row. The item is read through the list's adapter, which accounts for
	 * the footer. The menu array depends on whether the item is already collected, and entries 0
	 * to 4 map to Weibo share, SMS, collect toggle, share and forward. Dialog errors are printed
	 * and ignored, and false reports the long click as not consumed.
	 */
	boolean showItemMenu(final int position, final BlessAdapter.ViewHolder holder) {
		Log.e("position", position+"");
		final BlessInfo tag = (BlessInfo) blessList.getAdapter()
				.getItem(position);
		boolean in = BlessActions.isCollected(this, tag.getId(), tag.getContent());
		try {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.danqootip)
					.setTitle(R.string.operation_title)
					.setItems(
							in ? R.array.subject_content_list_move_collect : R.array.subject_content_list,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										BlessActions.shareToWeibo(
												SubjectContentActivity.this,
												tag, "bless/");
										break;
									case 1:
										BlessActions.sendSms(
												SubjectContentActivity.this, tag);
										break;
									case 2:
										// When collect returns false the row shows the loved icon;
										// when it returns true the icon reverts and the item is
										// removed from the collection.
										if (!BlessActions.collect(
												SubjectContentActivity.this, tag,
												"bless/")) {
											holder.collectView
													.setImageResource(R.drawable.loved);
										} else {
											holder.collectView
													.setImageResource(R.drawable.collect);
											BlessActions.removeCollect(
													SubjectContentActivity.this,
													tag.getId(), tag.getContent());
										}
										break;
									case 3:
										ShareUtil.shareText(SubjectContentActivity.this,
												tag.getContent());
										break;
									case 4:
										ShareUtil.forwardText(SubjectContentActivity.this,
												tag.getContent());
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Network load of one page of rows older than minId. Mode 0 is the initial page. Mode 1 is an
	 * older page, and it clears canLoadMore until the task's onPostExecute sets it again. Icon
	 * loading is cancelled before the task starts, and the task queues the new page's icons when
	 * it finishes.
	 */
	private void fetchPage(int subjectId, int minId, final int mode) {

		if (NetworkUtil.isNetworkConnected(this)) {
			Configuration.isNetworkAvailable = true;
			iconLoader.cancel();
			if (mode == 1) {
				canLoadMore = false;
			}
			new PageFetchTask(this, subjectId, minId, mode).execute();
		} else {
			Configuration.isNetworkAvailable = false;
			// nothing is loading, so the footer goes
			footerLayout.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.networkNotAvailable),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * List adapter over an in-memory item list that is trimmed to 100 after each page. totalCount
	 * is the subject's total from SubjectDao, read once at construction and used by hasMoreItems.
	 */
	public final class BlessAdapter extends BaseAdapter {
		private List<BlessInfo> items;
		private LayoutInflater inflater;
		private Context context;
		private int totalCount;

		public BlessAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = new ArrayList<BlessInfo>();
			SubjectDao sdao = new SubjectDao(SubjectContentActivity.this);
			totalCount = sdao.getTotalCount(SubjectContentActivity.this.subjectId);
			sdao.close();
		}

		public List<BlessInfo> getItems() {
			return items;
		}

		/**
		 * Replaces the contents in place rather than the list reference, so anything holding
		 * getItems() sees the new rows.
		 */
		public void setItems2(List<BlessInfo> items) {
			this.items.clear();
			this.items.addAll(items);
		}

		/**
		 * Reads up to 10 rows from the local cache and merges them in. Mode 1 takes rows newer
		 * than the first item, prepends them and trims the tail. Any other mode takes rows older
		 * than the last item, appends them and trims the front. An end id of 0 or less drops the
		 * id filter. Both branches first read an end item, so the list must not be empty.
		 */
		public void loadPage(final int temp_mode) {

			synchronized (dbLock) {
				BlessDao dao = new BlessDao(SubjectContentActivity.this);
				if (temp_mode == 1) {
				    topId = adapter.items.get(0).getId();
					int parentId = SubjectContentActivity.this.subjectId;
					// newer rows arrive in ascending order; reverse them so the list stays newest first
					List<BlessInfo> newer = new ArrayList<BlessInfo>();
					List<BlessInfo> found = dao.findBlesses(
							topId <= 0 ? "parent_id=? order by id asc limit 10"
									: "parent_id=? and id>? order by id asc limit 10",
							topId <= 0 ? new String[] { String.valueOf(parentId) }
									: new String[] { String.valueOf(parentId), String.valueOf(topId) });
					for (int i = found.size() - 1; i >= 0; i--) {
						newer.add(found.get(i));
					}
					this.items.addAll(0, newer);
					// Example: 95 items plus 10 newer gives 105, and removeTail drops the 5 at the
					// end.
					if (this.items.size() > 100) {
						synchronized (listLock) {
							removeTail(this.items);
						}
					}
				} else {
					currentMinId = adapter.items.get(adapter.items.size() - 1).getId();
					int parentId = SubjectContentActivity.this.subjectId;
					new ArrayList<BlessInfo>();
					this.items.addAll(dao.findBlesses(
							currentMinId <= 0 ? "parent_id=? order by id desc limit 10"
									: "parent_id=? and id<? order by id desc limit 10",
							currentMinId <= 0 ? new String[] { String.valueOf(parentId) }
									: new String[] { String.valueOf(parentId), String.valueOf(currentMinId) }));
					// Appending past 100 drops entries at the front instead, so the window slides
					// toward older rows.
					if (this.items.size() > 100) {
						synchronized (listLock) {
							removeFront(this.items);
						}
					}
				}
				dao.close();
			}

		}

		/**
		 * Appends a fetched network page and, past 100 items, drops entries from the front as an
		 * older cache page does.
		 */
		public void addItems(List<BlessInfo> items) {
			this.items.addAll(items);
			if (this.items.size() > 100) {
				synchronized (listLock) {
					removeFront(this.items);
				}
			}
		}

		/**
		 * True while the local cache holds fewer rows for the subject than totalCount: 40 cached
		 * of 50 gives true, 50 of 50 gives false. Each call queries the database under dbLock.
		 */
		public boolean hasMoreItems() {
			Log.e("totalcount", totalCount+"");
			synchronized (dbLock) {
				BlessDao dao = new BlessDao(SubjectContentActivity.this);
				int count0 = dao.countByParentDesc(subjectId);
				dao.close();
				if (count0 < totalCount) {
					return true;
				} else {
					return false;
				}
			}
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
			// The position doubles as the id.
			return position;
		}

		/**
		 * Row views, kept as the row's tag; the long-click listener reads it back to update the
		 * collect icon.
		 */
		public final class ViewHolder {
			ImageView collectView;
			ImageView smsView;
			ImageView moreView;
			ImageView weiboView;
			TextView contentView;
			ImageView imageView;
		}

		/**
		 * Inflates a fresh row on each call instead of reusing convertView and wires its click
		 * handlers. It tags the action views with the position, which each handler uses to look
		 * the item up in items. The whole body holds listLock, so it does not overlap with list
		 * trimming, which takes the same lock.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			synchronized (listLock) {
				final BlessInfo info = items.get(position);
				ViewHolder viewHolder;
				convertView = (View) inflater.inflate(R.layout.bless_item_view,
						null);

				viewHolder = new ViewHolder();
				viewHolder.contentView = (TextView) convertView
						.findViewById(R.id.content);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				viewHolder.weiboView = (ImageView) convertView
						.findViewById(R.id.weibo);
				viewHolder.smsView = (ImageView) convertView
						.findViewById(R.id.sms);
				viewHolder.collectView = (ImageView) convertView
						.findViewById(R.id.collect);
				final ImageView collectIcon = viewHolder.collectView;
				viewHolder.moreView = (ImageView) convertView
						.findViewById(R.id.more);

				// Shows the full image from the saved file when the item has one. Otherwise it
				// downloads the image, stores the resulting path on the item and in the database,
				// then shows it or toasts a failure. The view's tag is set only when an icon is
				// shown. Icon preloading is cancelled first and restarted at the end unless
				// exhausted; the no-network branch returns before the restart.
				viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						iconLoader.cancel();
						if (v.getTag() != null) {
							final int tag = (Integer) v.getTag();
							final BlessInfo tempInfo = (BlessInfo) items
									.get(tag);
							if (tempInfo.getIconFileUri() != null) {
								BlessActions.showImage(context,
										tempInfo.getIconFileUri());
							} else {
                                if (NetworkUtil.isNetworkConnected(context)) {
									StringCallback callback = new StringCallback() {
										public void onResult(String result) {
											tempInfo.setIconFileUri(result);
											if (result != null) {
												synchronized (dbLock) {
													BlessDao dao = new BlessDao(
															context);
													dao.updateIconFileUri(
															result,
															tempInfo.getId());
													dao.close();
												}
											}
											if (result != null) {
												BlessActions.showImage(context,
														result);
											} else {
												Toast.makeText(
														context,
														context.getString(R.string.get_big_image_fail),
														Toast.LENGTH_SHORT)
														.show();
											}

										}
									};
									BlessActions.loadImage(context, tempInfo
											.getIconUri(), "aizhufu/bless",
											callback);
								} else {
									Configuration.isNetworkAvailable = false;
									Toast.makeText(
											context,
											context.getString(R.string.networkNotAvailable),
											Toast.LENGTH_SHORT).show();
									return;
								}
							}

						}
						if (!iconLoader.isExhausted()) {
							iconLoader.startLoading();
						}

					}
				});

				viewHolder.weiboView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final int tag = (Integer) v.getTag();
						final BlessInfo info = items.get(tag);
						BlessActions.shareToWeibo(context, info, "bless/");
					}
				});
				viewHolder.smsView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final int tag = (Integer) v.getTag();
						final BlessInfo info = items.get(tag);
						BlessActions.sendSms(context, info);
					}
				});
				// Same collect toggle as the long-press menu, updating this row's icon through the
				// captured collectIcon.
				viewHolder.collectView
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								final int tag = (Integer) v.getTag();
								final BlessInfo info = items.get(tag);
								if (!BlessActions
										.collect(context, info, "bless/")) {
									collectIcon
											.setImageResource(R.drawable.loved);
								} else {
									collectIcon
											.setImageResource(R.drawable.collect);
									BlessActions.removeCollect(context,
											info.getId(), info.getContent());
								}
							}
						});
				// Two-entry menu: 0 shares the text, 1 forwards it.
				viewHolder.moreView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								final int tag = (Integer) v.getTag();
								final BlessInfo info = items.get(tag);
								new AlertDialog.Builder(
										SubjectContentActivity.this)
										.setIcon(R.drawable.danqootip)
										.setTitle(R.string.operation_title)
										.setItems(
												R.array.operation_list,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														switch (which) {
														case 0:
															ShareUtil
																	.shareText(
																			SubjectContentActivity.this,
																			info.getContent());
															break;
														case 1:
															ShareUtil
																	.forwardText(
																			SubjectContentActivity.this,
																			info.getContent());
															break;
														default:
															break;
														}
													}
												}).show();
							}
						});
				// The long-click listener reads this tag; reading it straight back yields the same
				// holder.
				convertView.setTag(viewHolder);

				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.collectView.setTag(position);
				viewHolder.smsView.setTag(position);
				viewHolder.moreView.setTag(position);
				viewHolder.weiboView.setTag(position);

				if (BlessActions.isCollected(context, info.getId(),
						info.getContent())) {
					viewHolder.collectView.setImageResource(R.drawable.loved);
				} else {
					viewHolder.collectView.setImageResource(R.drawable.collect);
				}

				// Three icon states: decoded stored bytes, a placeholder drawable while only the
				// remote uri is known, or hidden when there is no uri. Bytes that fail to decode
				// leave the layout's default image.
				if (info.getIconUri() != null && info.getIcon() != null) {
					Log.e("+++++id", info.getId()+"");
					
					
					Bitmap bitmap = BitmapFactory.decodeByteArray(info.getIcon(),
							0, info.getIcon().length);
					if (bitmap != null)
						viewHolder.imageView.setImageBitmap(bitmap);

					viewHolder.imageView.setTag(position);
					viewHolder.imageView.setVisibility(View.VISIBLE);

				} else if (info.getIconUri() != null && info.getIcon() == null) {
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image);
					viewHolder.imageView.setImageBitmap(bitmap);
					viewHolder.imageView.setTag(position);
					viewHolder.imageView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.imageView.setVisibility(View.GONE);
				}
				if (info.getContent() != null) {
					// Carriage returns are stripped, so CRLF text shows with plain line breaks.
					viewHolder.contentView.setText(info.getContent().replaceAll(
							"\r", ""));
				}
			}
			return convertView;
		}

	}

	/**
	 * Turns a vertical drag on the list into paging. A down event stores Y and runs on into the up
	 * case, where Y equals the stored value, so nothing loads. On release, a downward drag at the
	 * top loads newer cached rows, and an upward drag with the last position visible loads older
	 * ones. Returning false leaves the touch to the list's own scrolling.
	 */
	final class TouchListener implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
				     touchDownY = event.getY();
			    case MotionEvent.ACTION_UP:
				     if(event.getY() > touchDownY ){
				         if(blessList.getFirstVisiblePosition() == 0 && adapter.getCount() > 0){
					         topId = adapter.getItems().get(0).getId();
					         synchronized (dbLock) {
						          BlessDao dao = new BlessDao(SubjectContentActivity.this);
						          int count = dao.countAfter(subjectId, topId);
						          dao.close();
						          if (count > 0) {
							           adapter.loadPage(1);
						               adapter.notifyDataSetChanged();
					                }
				             }
				         }
				    }else if(event.getY() < touchDownY ){
				        // The list's adapter wraps the footer, so its count includes it and the
				        // last position is the footer row.
				        if(blessList.getLastVisiblePosition() == blessList.getAdapter().getCount() - 1){
					         if (adapter.hasMoreItems() && canLoadMore) {
						         if (adapter.getItems() != null && adapter.getCount() > 0) {
							          footerLayout.setVisibility(View.VISIBLE);

							          synchronized (dbLock) {
							        	  BlessDao dao = new BlessDao(SubjectContentActivity.this);
							        	  currentMinId = adapter.getItems().get(adapter.getItems().size() - 1).getId();
								          Log.e("mCurrentPageMinId", currentMinId+"");
								          // Older rows still in the cache are paged in from there.
								          // Only when none remain and the total says more exist
								          // does a network fetch start, leaving the footer visible
								          // until its onPostExecute hides it.
								          int count = dao.countBefore(subjectId, currentMinId);
								          dao.close();
								          if (count > 0) {
									           adapter.loadPage(0);
									           adapter.notifyDataSetChanged();
									           footerLayout.setVisibility(View.GONE);
								        	}else {
								        		if(adapter.hasMoreItems()){
							        				fetchPage(subjectId, currentMinId, 1);
							        			}
								        	}

								      }
							     }
						    }
				      }
				   }
				   break;
			    default:
				   break;
			   } 
			  return false;
		}
	}
	
	/**
	 * Same paging as TouchListener, driven by the selected item position, which moves with keys or
	 * trackball rather than touch. Moving the selection down to the last item loads older rows,
	 * and moving it up to position 0 loads newer cached rows.
	 */
	final class ScrollListener implements AbsListView.OnScrollListener {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (visibleItemCount == 0 || totalItemCount == 0) {
				return;
			}
			if (visibleItemCount == 0 || totalItemCount == 0) {
				return;
			}
			if (lastSelectedPosition < view.getSelectedItemPosition()) {
				if (view.getSelectedItemPosition() == totalItemCount - 1) {
					if (adapter.hasMoreItems()) {
						if (canLoadMore && adapter.getItems() != null) {
							footerLayout.setVisibility(View.VISIBLE);
							synchronized (dbLock) {
								BlessDao dao = new BlessDao(SubjectContentActivity.this);
								currentMinId = adapter.getItems().get(adapter.getItems().size() - 1).getId();
								Log.e("mCurrentPageMinId", currentMinId+"");
								int count = dao.countBefore(subjectId, currentMinId);
								dao.close();
								if (count > 0) {
									adapter.loadPage(0);
									adapter.notifyDataSetChanged();
									footerLayout.setVisibility(View.GONE);
								}else {
									if(adapter.hasMoreItems()){
				        				fetchPage(subjectId, currentMinId, 1);
				        			}
								}

							}

						}

					}
				}

			} else if (lastSelectedPosition > view.getSelectedItemPosition()) {
				if (view.getSelectedItemPosition() == 0) {
					topId = adapter.getItems().get(0).getId();
					synchronized (dbLock) {
						BlessDao dao = new BlessDao(SubjectContentActivity.this);
						int count = dao.countAfter(subjectId, topId);
						dao.close();
						if (count > 0) {
							adapter.loadPage(1);
							adapter.notifyDataSetChanged();
						}
					}
					
				}

			}
			// Stored after each call so the next one can tell which way the selection moved.
			lastSelectedPosition = view.getSelectedItemPosition();

		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

	}
	
	/**
	 * Receives downloaded icon bytes for the item with the given id and scales them to 70 by 70.
	 * On success it stores them in the database and on the first matching in-memory item, then
	 * refreshes the list. If scaling returns null nothing changes and the row keeps its
	 * placeholder.
	 */
	final class BlessImageCallback implements ImageCallback {
		public void onImageReady(int id, int type, Object loadedItem) {
			byte[] image = (byte[]) loadedItem;
			ImageDownloader downloader = new ImageDownloader(
					SubjectContentActivity.this);
			byte[] imageBytes = ImageDownloader.scaleImage(image, 70, 70);
			if (imageBytes != null) {
				synchronized (dbLock) {
					BlessDao dao = new BlessDao(SubjectContentActivity.this);
					dao.updateIcon(imageBytes, id);
					dao.close();
				}

				for (int i = 0; i < adapter.getItems().size(); i++) {
					if (adapter.getItems().get(i).getId() == id) {
						adapter.getItems().get(i).setIcon(imageBytes);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	

	/**
	 * Passes the row's ViewHolder tag to showItemMenu and returns its result.
	 */
	static final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		final SubjectContentActivity activity;

		ItemLongClickListener(SubjectContentActivity activity) {
			this.activity = activity;
		}

		public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
			BlessAdapter.ViewHolder holder = (BlessAdapter.ViewHolder) view.getTag();
			return activity.showItemMenu(position, holder);
		}
	}

	/**
	 * Fetches one page of rows older than minId off the UI thread and saves each row to the cache,
	 * then merges the page into the adapter on the UI thread.
	 */
	static final class PageFetchTask extends AsyncTask {

		final SubjectContentActivity activity;
		final int subjectId;
		final int minId;
		final int mode;

		PageFetchTask(SubjectContentActivity activity, int subjectId, int minId, int mode) {
			this.activity = activity;
			this.subjectId = subjectId;
			this.minId = minId;
			this.mode = mode;
		}

		protected Object doInBackground(Object[] params) {
			List list = BlessLoader.fetchBlesses(activity, subjectId, minId);
			// Rows are saved before the list is returned, so later cache counts and hasMoreItems
			// include them.
			if (list != null && list.size() > 0) {
				BlessDao blessDao = new BlessDao(activity);
				for (int i = 0; i < list.size(); i++)
					blessDao.save((BlessInfo) list.get(i));
				blessDao.close();
			}
			return list;
		}

		protected void onPostExecute(Object obj) {
			List<BlessInfo> list = (List<BlessInfo>) obj;
			if (list != null) {
				// Only the initial page records the subject as up to date. It resets the update
				// flag, stores BlessLoader.systemTime when positive, and tells MainActivity; a
				// failure in that call is printed and ignored.
				if (mode == 0) {
					SubjectDao subjectDao = new SubjectDao(activity);
					subjectDao.resetBlessUpdateFlag(activity.subjectId);
					subjectDao.close();
					SubjectUpdateTimeDao updateTimeDao = new SubjectUpdateTimeDao(activity);
					long updateTime = BlessLoader.systemTime;
					if (updateTime > 0L)
						updateTimeDao.saveUpdateTime(activity.subjectId, updateTime);
					updateTimeDao.close();
					try {
						MainActivity.getInstance().markSubjectUpdated(activity.subjectId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				activity.adapter.addItems(list);
				if (activity.loadingProgress.getVisibility() == View.VISIBLE)
					activity.loadingProgress.setVisibility(View.GONE);
				activity.adapter.notifyDataSetChanged();
				BlessLoader.preloadIcons(list, activity.iconLoader);
			}
			// Hiding the footer, cancelling the dialog and re-enabling canLoadMore happen even
			// when the fetch returned null, so a failed older-page fetch does not block later
			// ones.
			activity.footerLayout.setVisibility(View.GONE);
			try {
				if (activity.progressDialog != null)
					activity.progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mode == 1)
				activity.canLoadMore = true;
		}
	}
}
