/*
 * Calls either weiboMethod.a(message, file) or weiboMethod.a(message) for a TimerWeiboInfo,
 * depending on whether an image file is available. The outcome is mapped to 1 or 0.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.util.Log;

import com.duanqu.aizhufu.data.TimerWeiboInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class WeiboSender {

    /**
     * A local image file is used when it exists, and only the text is sent otherwise. A remote
     * image is first downloaded under "aizhufu/weibo", falling back to text if the download fails
     * or the saved file is missing. With a remote image but no network connection, nothing is
     * called and 0 is returned.
     */
    public static int sendTimerWeibo(Context context, TimerWeiboInfo timerWeibo, c.e weiboMethod) {
        int i_result = 0;

        if (timerWeibo.getImageFileUri() != null) {// 有本地图片
            File file = new File(timerWeibo.getImageFileUri());
            if (file.exists()) {
                i_result = sendWithImage(weiboMethod, file, timerWeibo.getMessage());
            } else {
                i_result = sendText(weiboMethod, timerWeibo.getMessage());
            }
        } else if (timerWeibo.getImageUri() != null) {// 有网络图片
            if (NetworkUtil.isNetworkConnected(context)) {
                ImageDownloader imageDownloader = new ImageDownloader(context);
                boolean success = imageDownloader.downloadImage(timerWeibo.getImageUri(),
                        "aizhufu/weibo");
                if (success) {
                    File file = new File(imageDownloader.getSavedFileName());
                    if (file.exists()) {
                        i_result = sendWithImage(weiboMethod, file, timerWeibo.getMessage());
                    } else {
                        i_result = sendText(weiboMethod, timerWeibo.getMessage());
                    }
                } else {
                    i_result = sendText(weiboMethod, timerWeibo.getMessage());
                }
            }
        } else {// 无图片
            i_result = sendText(weiboMethod, timerWeibo.getMessage());
        }

        return i_result;
    }

    private static int sendWithImage(c.e weiboMethod, File file, String sStatus) {
        String message = null;
        try {
            // The text is percent-encoded as UTF-8 before being passed with the file, whereas
            // sendText passes it unchanged.
            message = URLEncoder.encode(sStatus, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            c.c_2 status;
            status = weiboMethod.a(message, file);
            Log.e("status_id", status.a() + "");
            Log.e("status_getSource", status.b() + "");
            // Returns 1 when the call returns without throwing c.f. A thrown c.f is printed and 0
            // is returned.
            return 1;
        } catch (c.f e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    private static int sendText(c.e weiboMethod, String message) {
        // 发送微博
        try {
            c.c_2 status = weiboMethod.a(message);
            Log.e("status_id", status.a() + "");
            Log.e("status_getSource", status.b() + "");
            return 1;
        } catch (c.f e1) {
            e1.printStackTrace();
        }
        return 0;
    }

}
