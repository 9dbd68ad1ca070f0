/*
 * Lists saved favorite blessings. onCreate reads every FavoriteInfo through FavoriteDao, shows how
 * many there are, and binds them to the nested FavoriteAdapter. The per-row buttons and the
 * long-press menu from showOperationDialog all work on that same in-memory list. Each action looks
 * up its item by a position stored as a view tag or passed in. The actions are: show or download
 * the large image, hand the item to the weibo flow (login first when WeiboDao holds no account) or
 * to the SMS screen, share or forward the text, or delete it after a confirmation. A static
 * instance is set in onCreate and cleared in onDestroy so other code can reach the adapter and
 * count label. The back key asks for confirmation before calling Configuration.exit.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.FavoriteDao;
import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.data.FavoriteInfo;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;
import com.duanqu.aizhufu.util.BlessActions;
import com.duanqu.aizhufu.util.FileUtils;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.ShareUtil;
import com.duanqu.aizhufu.util.StringCallback;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 收藏祝福列表
 */
public class CollectActivity extends Activity {

	/**
	 * Null before the first onCreate and after onDestroy, so callers of getInstance must check for
	 * null.
	 */
	private static CollectActivity instance;

	private TextView countView;
	private FavoriteAdapter adapter;
	private ListView listView;

	@Override
	public boolean onSearchRequested() {
		SearchHelper sh = new SearchHelper();
		sh.openSearch(this);
		return true;
	}

	/**
	 * Together with getCountView, this lets code holding the instance from getInstance() change
	 * the list and its count label from outside.
	 */
	public final FavoriteAdapter getAdapter() {
		return adapter;
	}

	public final TextView getCountView() {
		return countView;
	}

	public static CollectActivity getInstance() {
		return instance;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static field stops getInstance from returning a destroyed activity.
		instance = null;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_main);

		instance = this;
		countView = (TextView) findViewById(R.id.number);

		listView = (ListView) findViewById(R.id.collect_list);
		// A cache color hint of 0 is transparent, so the list background stays visible while
		// scrolling.
		listView.setCacheColorHint(0);

		FavoriteDao favoriteDao = new FavoriteDao(this);
		List<FavoriteInfo> favorites = favoriteDao.findAll();
		// The DAO is closed at once; from here on the favorites list is the only copy the screen
		// uses, and deletions edit it directly.
		favoriteDao.close();

		// The count label is the number between two escaped characters; the delete handlers
		// rebuild it in exactly this form after removing an item.
		countView.setText("(\u5171" + favorites.size() + "\u6761)");

		adapter = new FavoriteAdapter(this);
		adapter.setFavorites(favorites);
		listView.setAdapter(adapter);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// showOperationDialog always returns false, so the long press is reported as not
				// consumed.
				return showOperationDialog(position);
			}
		});
	}

	/**
	 * Adapter over the favorites list. Each row shows the text, an optional thumbnail, and weibo,
	 * SMS, delete and more buttons whose handlers read the row position from their tag.
	 */
	public final class FavoriteAdapter extends BaseAdapter {

		private List<FavoriteInfo> favorites;
		private LayoutInflater inflater;
		private Context context;
		/**
		 * Holds the most recently decoded thumbnail and is overwritten by every getView call that
		 * has image bytes.
		 */
		private Bitmap image;

		public final List<FavoriteInfo> getFavorites() {
			return favorites;
		}

		public FavoriteAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Unlike setFavorites in the about adapter, this does not call notifyDataSetChanged. It
		 * must be called before the adapter is attached, because getCount and getView need both
		 * fields.
		 */
		public final void setFavorites(List<FavoriteInfo> favorites) {
			this.favorites = favorites;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final int getCount() {
			return favorites.size();
		}

		@Override
		public final Object getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {

			FavoriteInfo favoriteInfo = favorites.get(position);
			view = inflater.inflate(R.layout.collect, null);

			FavoriteItemHolder holder = new FavoriteItemHolder();
			holder.contentView = (TextView) view.findViewById(R.id.content);
			holder.imageView = (ImageView) view.findViewById(R.id.image);
			holder.weiboButton = (ImageView) view.findViewById(R.id.weibo);
			holder.smsButton = (ImageView) view.findViewById(R.id.sms);
			holder.deleteButton = (ImageView) view.findViewById(R.id.delete);
			holder.moreButton = (ImageView) view.findViewById(R.id.more);

			// Thumbnail tap. A tag is set only when the row has image bytes, so rows without a
			// thumbnail do nothing. A stored local file URI is shown directly. Otherwise, given a
			// network connection, imageUri is downloaded into aizhufu/collect and the result is
			// handled in the callback.
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						int pos = (Integer) v.getTag();
						final FavoriteInfo favoriteInfo = favorites.get(pos);
						if (favoriteInfo.getImageFileUri() != null) {
							BlessActions.showImage(context,
									favoriteInfo.getImageFileUri());

						} else {
							if (!NetworkUtil.isNetworkConnected(context)) {
								// Also clears the global Configuration.isNetworkAvailable flag
								// before warning the user and giving up.
								Configuration.isNetworkAvailable = false;
								Toast.makeText(
										context,
										context.getString(R.string.networkNotAvailable),
										Toast.LENGTH_SHORT).show();
								return;
							}
							StringCallback cb = new StringCallback() {

								@Override
								public void onResult(String uri) {
									// The in-memory item takes the result even when it is null. It
									// is saved through updateFavorite only when a URI came back,
									// so a failed download shows the get_big_image_fail toast and
									// leaves storage unchanged.
									favoriteInfo.setImageFileUri(uri);
									if (uri != null) {
										BlessActions.updateFavorite(context,
												uri, favoriteInfo.getId(),
												favoriteInfo.getContent());
									}

									if (uri != null) {
										BlessActions.showImage(context, uri);
									} else {
										Toast.makeText(
												context,
												context.getString(R.string.get_big_image_fail),
												Toast.LENGTH_SHORT).show();
									}
								}
							};
							BlessActions.loadImage(context,
									favoriteInfo.getImageUri(),
									"aizhufu/collect", cb);
						}
					}
				}
			});

			// Weibo button. Copies the text, the thumbnail bytes and the image paths into a
			// TimerWeiboInfo, and opens the login screen or the send screen depending on whether
			// an account is stored.
			holder.weiboButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag() == null) {
						return;
					}
					int pos = (Integer) v.getTag();
					final FavoriteInfo favoriteInfo = favorites.get(pos);
					TimerWeiboInfo timerWeiboInfo = new TimerWeiboInfo();
					if (favoriteInfo.getImage() != null) {
						timerWeiboInfo.setImage(favoriteInfo.getImage());
					}

					if (favoriteInfo.getContent() != null) {
						timerWeiboInfo.setMessage(favoriteInfo.getContent());
					}
					if (favoriteInfo.getImageFileUri() != null) {
						String srcIconFileUri = favoriteInfo.getImageFileUri();
						// The local file is copied into a parallel weibo directory, for example
						// ".../aizhufu/collect/a.jpg" becomes ".../aizhufu/weibo/a.jpg". The copy
						// is skipped when that file already exists. replace changes every
						// "collect/" in the path.
						String destIconFileUri = srcIconFileUri.replace(
								"collect/", "weibo/");
						Log.e("srcIconFileUri", "" + srcIconFileUri);
						Log.e("destIconFileUri", "" + destIconFileUri);
						boolean iconFileExists = new File(destIconFileUri)
								.exists();
						if (!iconFileExists) {

							FileUtils.copyFileOrDir(srcIconFileUri,
									destIconFileUri);
						}
						timerWeiboInfo.setImageFileUri(destIconFileUri);
					}
					if (favoriteInfo.getImageUri() != null) {
						String imageUri = favoriteInfo.getImageUri();
						// Dropping the "small/" segment points at the large image, for example
						// "img/small/x.jpg" becomes "img/x.jpg".
						String dirBigName = imageUri.replace("small/", "");
						timerWeiboInfo.setImageUri(dirBigName);
					}
					WeiboDao weiboDao = new WeiboDao(CollectActivity.this);
					int weiboCount = weiboDao.count();
					// A count of 0 means no stored account, so LoginWeiboActivity is opened first.
					// Both branches pass the same extras, with type 2.
					if (weiboCount == 0) {
						Intent intent = new Intent(CollectActivity.this,
								LoginWeiboActivity.class);
						intent.putExtra("timerBlogInfo", timerWeiboInfo);
						intent.putExtra("type", 2);
						startActivity(intent);
					} else {
						Intent intent = new Intent(CollectActivity.this,
								WeiboSendActivity.class);
						intent.putExtra("timerBlogInfo", timerWeiboInfo);
						intent.putExtra("type", 2);
						startActivity(intent);
					}
					weiboDao.close();
				}
			});
			holder.smsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the text goes to SendSMSActivity; the image fields are not passed.
					int pos = (Integer) v.getTag();
					final FavoriteInfo favoriteInfo = favorites.get(pos);

					TimerSmsInfo timerSmsInfo = new TimerSmsInfo();
					timerSmsInfo.setMessage(favoriteInfo.getContent());
					Intent intent = new Intent(CollectActivity.this,
							SendSMSActivity.class);
					intent.putExtra("timerSmsInfo", timerSmsInfo);
					startActivity(intent);
				}
			});

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position is read when the button is clicked; the confirm handler looks
					// up the item at that position only when the user agrees.
					final int pos = (Integer) v.getTag();
					try {
						new AlertDialog.Builder(CollectActivity.this)
								.setTitle(
										CollectActivity.this
												.getString(R.string.diandian_tip))
								.setIcon(R.drawable.danqootip)
								.setMessage(
										CollectActivity.this
												.getString(R.string.delete_content))
								.setNegativeButton(
										CollectActivity.this
												.getString(R.string.cancel),
										null)
								.setPositiveButton(
										CollectActivity.this
												.getString(R.string.sure),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												final FavoriteInfo favoriteInfo = (FavoriteInfo) favorites
														.get(pos);

												// Order matters: remove from the shared list,
												// rebuild the count from the new size, refresh the
												// adapter, and only then delete the stored record by
												// id and content through BlessActions.removeCollect.
												favorites
														.remove(favoriteInfo);
												countView.setText("(\u5171"
														+ favorites.size()
														+ "\u6761)");
												adapter
														.notifyDataSetChanged();

												BlessActions
														.removeCollect(
																context,
																favoriteInfo
																		.getId(),
																favoriteInfo
																		.getContent());
											}
										}).show();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});
			// The more menu offers two actions: index 0 of operation_list shares the text and
			// index 1 forwards it. Any other index does nothing.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final int pos = (Integer) v.getTag();
					final FavoriteInfo favoriteInfo = favorites.get(pos);
					try {
						new AlertDialog.Builder(CollectActivity.this)
								.setIcon(R.drawable.danqootip)
								.setTitle(R.string.operation_title)
								.setItems(R.array.operation_list,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													String blessContent = favoriteInfo
															.getContent();
													ShareUtil.shareText(
															CollectActivity.this,
															blessContent);
													break;
												case 1:
													String blessContent1 = favoriteInfo
															.getContent();
													ShareUtil.forwardText(
															CollectActivity.this,
															blessContent1);
													break;
												default:
													break;
												}
											}
										}).show();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});
			// Tags are set after the listeners are attached. The listeners read them only at click
			// time, so every tag holds this row's position by then.
			view.setTag(holder);
			holder.deleteButton.setTag(position);
			holder.moreButton.setTag(position);
			holder.smsButton.setTag(position);
			holder.weiboButton.setTag(position);
			// decodeByteArray returns null for bytes it cannot decode. The view then keeps the
			// layout's default image but is still shown and tagged, so taps still work.
			if (favoriteInfo.getImage() != null) {
				image = BitmapFactory.decodeByteArray(favoriteInfo.getImage(),
						0, favoriteInfo.getImage().length);
				if (image != null) {
					holder.imageView.setImageBitmap(image);
				}
				holder.imageView.setTag(position);
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}
			holder.contentView.setText(favoriteInfo.getContent());

			return view;
		}

		private final class FavoriteItemHolder {

			TextView contentView;
			ImageView imageView;
			ImageView weiboButton;
			ImageView moreButton;
			ImageView smsButton;
			ImageView deleteButton;
		}
	}

	/**
	 * Long-press menu with the same actions as the row buttons. The items of collect_content_list
	 * map to 0 weibo, 1 SMS, 2 delete, 3 share and 4 forward. The item comes from the list view's
	 * adapter, which is the same favorites list.
	 */
	private boolean showOperationDialog(final int pos) {
		final FavoriteInfo favoriteInfo = (FavoriteInfo) listView.getAdapter()
				.getItem(pos);

		try {
			new AlertDialog.Builder(CollectActivity.this)
					.setIcon(R.drawable.danqootip)
					.setTitle(R.string.operation_title)
					.setItems(R.array.collect_content_list,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										TimerWeiboInfo timerWeiboInfo = new TimerWeiboInfo();
										if (favoriteInfo.getImage() != null) {
											timerWeiboInfo.setImage(favoriteInfo
													.getImage());
										}

										if (favoriteInfo.getContent() != null) {
											timerWeiboInfo
													.setMessage(favoriteInfo
															.getContent());
										}
										if (favoriteInfo.getImageFileUri() != null) {
											String srcIconFileUri = favoriteInfo
													.getImageFileUri();
											// Same collect/ to weibo/ path swap and
											// copy-if-missing as the row's weibo button.
											String destIconFileUri = srcIconFileUri
													.replace("collect/",
															"weibo/");
											Log
													.e("srcIconFileUri", ""
															+ srcIconFileUri);
											Log
													.e("destIconFileUri", ""
															+ destIconFileUri);
											boolean iconFileExists = new File(
													destIconFileUri).exists();
											if (!iconFileExists) {
												FileUtils
														.copyFileOrDir(
																srcIconFileUri,
																destIconFileUri);

											}

											timerWeiboInfo
													.setImageFileUri(destIconFileUri);
										}
										if (favoriteInfo.getImageUri() != null) {
											String imageUri = favoriteInfo
													.getImageUri();
											String dirBigName = imageUri
													.replace("small/", "");
											timerWeiboInfo
													.setImageUri(dirBigName);
										}
										WeiboDao weiboDao = new WeiboDao(
												CollectActivity.this);
										int weiboCount = weiboDao.count();
										if (weiboCount == 0) {
											Intent intent = new Intent(
													CollectActivity.this,
													LoginWeiboActivity.class);
											intent.putExtra("timerBlogInfo",
													timerWeiboInfo);
											intent.putExtra("type", 2);
											startActivity(intent);
										} else {
											Intent intent = new Intent(
													CollectActivity.this,
													WeiboSendActivity.class);
											intent.putExtra("timerBlogInfo",
													timerWeiboInfo);
											intent.putExtra("type", 2);
											startActivity(intent);
										}
										weiboDao.close();
										break;
									case 1:
										TimerSmsInfo timerSmsInfo = new TimerSmsInfo();
										timerSmsInfo.setMessage(favoriteInfo
												.getContent());
										Intent intent = new Intent(
												CollectActivity.this,
												SendSMSActivity.class);
										intent.putExtra("timerSmsInfo",
												timerSmsInfo);
										startActivity(intent);
										break;
									case 2:
										try {
											new AlertDialog.Builder(
													CollectActivity.this)
													.setTitle(
															CollectActivity.this
																	.getString(R.string.diandian_tip))
													.setIcon(
															R.drawable.danqootip)
													.setMessage(
															CollectActivity.this
																	.getString(R.string.delete_content))
													.setNegativeButton(
															CollectActivity.this
																	.getString(R.string.cancel),
															null)
													.setPositiveButton(
															CollectActivity.this
																	.getString(R.string.sure),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {

																	// The item is removed by object rather than by
																	// position, so the right entry goes even if earlier
																	// rows were deleted while the dialog was open.
																	List<FavoriteInfo> favorites = adapter
																			.getFavorites();

																	favorites
																			.remove(favoriteInfo);
																	countView
																			.setText("(\u5171"
																					+ favorites
																							.size()
																					+ "\u6761)");
																	adapter
																			.notifyDataSetChanged();

																	BlessActions
																			.removeCollect(
																					CollectActivity.this,
																					favoriteInfo
																							.getId(),
																					favoriteInfo
																							.getContent());
																}
															}).show();
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case 3:
										String blessContent = favoriteInfo
												.getContent();
										ShareUtil.shareText(CollectActivity.this,
												blessContent);
										break;
									case 4:
										String blessContent1 = favoriteInfo
												.getContent();
										ShareUtil.forwardText(CollectActivity.this,
												blessContent1);
										break;
									default:
										break;
									}
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reports the long press as not consumed.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyErrorCodeHandled = false;
		switch (keyCode) {
		// The back key is always consumed here and shows an exit prompt. Confirming calls
		// Configuration.exit; cancelling only closes the dialog.
		case android.view.KeyEvent.KEYCODE_BACK:
			isKeyErrorCodeHandled = true;
			try {
				new AlertDialog.Builder(CollectActivity.this)
						.setTitle(getString(R.string.exit_title))
						.setIcon(R.drawable.danqootip)
						.setMessage(getString(R.string.exit_message))
						.setPositiveButton(getString(R.string.sure),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Configuration
												.exit(CollectActivity.this);
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			// All other keys get the default Activity handling.
			isKeyErrorCodeHandled = super.onKeyDown(keyCode, event);
		}
		return isKeyErrorCodeHandled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// As in onPause, MobclickAgent failures are printed and swallowed.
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
