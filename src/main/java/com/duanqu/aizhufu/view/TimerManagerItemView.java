/*
 * Row for one scheduled message, which is either a TimerSmsInfo or a TimerWeiboInfo. bind stores
 * the object in data and sets the labels for its type; the delete icon and the picture both read
 * data at click time, so they act on whatever was last bound. Confirming a delete removes the
 * record through the matching DAO, shows a toast and posts the object to the hosting
 * TimerManagerTabActivity's messageHandler. Tapping the picture shows a saved image at once;
 * otherwise it loads the image, stores its location in the record and then shows it.
 */
package com.duanqu.aizhufu.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.TimerManagerTabActivity;
import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.TimerBlogDao;
import com.duanqu.aizhufu.dao.TimerSmsDao;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;
import com.duanqu.aizhufu.util.BlessActions;
import com.duanqu.aizhufu.util.DateFormatter;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.StringCallback;

public class TimerManagerItemView extends LinearLayout {
    private TextView nameListView;
    private TextView contentView;
    private TextView sendTimeView;
    private ImageView delView;
    private ImageView blogImageView;

    /**
     * Must be a TimerManagerTabActivity: the delete confirmation casts it to reach messageHandler,
     * and that cast runs outside the try below.
     */
    private Context context;
    /**
     * Last object given to bind; only TimerSmsInfo and TimerWeiboInfo change the views, and any
     * other type leaves them as they were.
     */
    private Object data;

    public TimerManagerItemView(Context context) {
        super(context);

        this.context = context;
        initView();
    }

    public TimerManagerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.time_send_manager_item, null);
        nameListView = (TextView) view.findViewById(R.id.nameListView);
        contentView = (TextView) view.findViewById(R.id.contentView);
        sendTimeView = (TextView) view.findViewById(R.id.sendTimeView);
        delView = (ImageView) view.findViewById(R.id.delView);
        delView.setOnClickListener(deleteListener);
        blogImageView = (ImageView) view.findViewById(R.id.blogImageView);
        blogImageView.setOnClickListener(imageListener);

        addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rebinding replaces data, so if the row is rebound while the delete dialog is open,
     * confirming acts on the new object.
     */
    public final void bind(Object obj) {
        this.data = obj;
        if (data instanceof TimerSmsInfo) {
            TimerSmsInfo timerSms = (TimerSmsInfo) data;
            // 显示名单
            nameListView.setVisibility(View.VISIBLE);
            // Visibility is set in both branches because a row can be bound to either type in
            // turn.
            nameListView.setText(timerSms.getNameList());
            contentView.setText(timerSms.getMessage());
            sendTimeView.setText(formatSendTime(timerSms.getSendtime()));
            // 隐藏微博内容图片
            blogImageView.setVisibility(View.GONE);
        } else if (data instanceof TimerWeiboInfo) {
            TimerWeiboInfo timerWeibo = (TimerWeiboInfo) data;
            // 隐藏名单
            nameListView.setVisibility(View.GONE);
            contentView.setText(timerWeibo.getMessage());
            sendTimeView.setText(formatSendTime(timerWeibo.getSendtime()));
            // 显示微博内容图片
            if (timerWeibo.getImage() == null) {
                // No image bytes means there is nothing to show or tap.
                blogImageView.setVisibility(View.GONE);
            } else {
                blogImageView.setVisibility(View.VISIBLE);
                blogImageView.setBackgroundDrawable(null);
                byte[] iconByte = timerWeibo.getImage();
                // If the bytes do not decode, setImageBitmap receives null and the view is left
                // empty; the background was cleared just above so only the bitmap shows.
                Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconByte, 0,
                        iconByte.length);
                blogImageView.setImageBitmap(iconBitmap);
            }
        }
    }

    /**
     * 删除定时消息
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // Only errors while building or showing the dialog are caught and printed; the confirm
            // handler runs later, outside this try.
            try {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.delete_tip))
                        .setIcon(R.drawable.danqootip)
                        .setMessage(context.getString(R.string.delete_sure))
                        .setNegativeButton(context.getString(R.string.cancel),
                                null)
                        .setPositiveButton(context.getString(R.string.sure),
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        // Deletes by id through the DAO that matches the row's
                                        // type and closes it straight away; each confirm opens a
                                        // fresh DAO.
                                        if (data instanceof TimerSmsInfo) {
                                            TimerSmsDao timerSmsDao = new TimerSmsDao(
                                                    getContext());
                                            timerSmsDao
                                                    .deleteTimerSms(((TimerSmsInfo) data)
                                                            .getId());
                                            timerSmsDao.close();
                                        } else if (data instanceof TimerWeiboInfo) {
                                            TimerBlogDao timerBlogDao = new TimerBlogDao(
                                                    getContext());
                                            timerBlogDao
                                                    .deleteTimerBlog(((TimerWeiboInfo) data)
                                                            .getId());
                                            timerBlogDao.close();
                                        }
                                        Toast
                                                .makeText(
                                                        getContext(),
                                                        context
                                                                .getString(R.string.delete_sucess),
                                                        Toast.LENGTH_SHORT).show();
                                        // 通知列表移除已删除的数据
                                        Message msg = ((TimerManagerTabActivity) context).messageHandler
                                                .obtainMessage();
                                        // The handler receives the very object that was bound,
                                        // after its record is already gone from the database.
                                        msg.obj = data;
                                        ((TimerManagerTabActivity) context).messageHandler
                                                .sendMessage(msg);
                                    }
                                }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 控制微博图片显示
     */
    private View.OnClickListener imageListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // Taps do nothing unless the row holds a TimerWeiboInfo.
            if (data instanceof TimerWeiboInfo) {
                final TimerWeiboInfo timerWeibo = (TimerWeiboInfo) data;
                // A saved file location is shown directly, with no network use.
                if (timerWeibo.getImageFileUri() != null) {
                    BlessActions.showImage(context,
                            timerWeibo.getImageFileUri());
                } else {
                    if (!NetworkUtil.isNetworkConnected(context)) {
                        // Offline: records the state in the shared Configuration flag and stops
                        // with a toast, without trying to load.
                        Configuration.isNetworkAvailable = false;
                        Toast.makeText(context,
                                context.getString(R.string.networkNotAvailable),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Runs when loading finishes; result is treated as the image's location,
                        // with null meaning failure.
                        StringCallback callback = new StringCallback() {
                            public final void onResult(String result) {
                                // 回填图片信息
                                timerWeibo.setImageFileUri(result);
                                // Only a non-null location is written to the record by id, so
                                // later taps take the direct path; a null leaves the field null,
                                // and the next tap tries again.
                                if (result != null) {
                                    TimerBlogDao timerBlogDao = new TimerBlogDao(
                                            context);
                                    timerBlogDao.updateImageFileUri(result,
                                            timerWeibo.getId());
                                    timerBlogDao.close();
                                }
                                // 查看图片
                                if (result != null) {
                                    BlessActions.showImage(context, result);
                                } else {
                                    Toast.makeText(
                                            context,
                                            context
                                                    .getString(R.string.get_big_image_fail),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        // Loads from getImageUri, passing "aizhufu/weibo" and the callback; the
                        // result arrives through onResult above.
                        BlessActions
                                .loadImage(context, timerWeibo.getImageUri(),
                                        "aizhufu/weibo", callback);
                    }
                }
            }
        }
    };

    /**
     * 获取定时发送时间
     */
    private String formatSendTime(final long sendtime) {
        // Builds the send_time_msg string followed by sendtime formatted with a pattern that has
        // no seconds field.
        StringBuffer sendTimeStr = new StringBuffer();
        sendTimeStr.append(getContext().getString(R.string.send_time_msg));
        sendTimeStr.append(DateFormatter.formatDate("yyyy-MM-dd HH:mm",
                sendtime));
        return sendTimeStr.toString();
    }

    /**
     * 获取数据体
     */
    public final Object getData() {
        // Null until bind is first called.
        return data;
    }
}
