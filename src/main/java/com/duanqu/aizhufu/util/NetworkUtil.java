/*
 * Answers connectivity questions for the app and supplies proxy settings for carrier WAP access
 * points. isNetworkConnected scans every network for a connected one, and isWapConnection checks
 * the active network's APN name. loadProxy combines that check with lookups in the telephony
 * preferred-APN table and hands a host and port to a ProxyReceiver.
 */
package com.duanqu.aizhufu.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

/** 
 * 网络工具类
 *
 */
public final class NetworkUtil
{
    /**
     * * 判断网络是否已连接
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null)
        {
            return false;
        }
        else
        {
            NetworkInfo[] nets = manager.getAllNetworkInfo();

            if (nets != null)
            {
                // Any single CONNECTED network of whatever type is enough; a null array or no
                // match yields false.
                for (int i = 0; i < nets.length; i++)
                {
                    if (nets[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * 判断当前是否为wap接入点
     */
    public static boolean isWapConnection(Context context)
    {

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // For mobile networks getExtraInfo holds the APN name; the comparison is case-insensitive,
        // so CMWAP matches, while any other name or no active network returns false.
        return (info != null && info.getExtraInfo() != null && (info
                .getExtraInfo().toLowerCase().equals("cmwap") || info
                .getExtraInfo().toLowerCase().equals("ctwap") || info
                .getExtraInfo().toLowerCase().equals("uniwap") || info
                .getExtraInfo().toLowerCase().equals("3gwap")));
    }

    private static int getProxyPort(Context context)
    {
        // Returned unchanged when the query yields no cursor or the preferred APN table has no
        // row.
        int proxyPort = 1;

        // 获取接入点代理端口
        final Uri PREFERRED_APN_URI = Uri
                .parse("content://telephony/carriers/preferapn");
        ContentResolver resolver = context.getContentResolver();
        Cursor portCursor = resolver.query(PREFERRED_APN_URI,
                new String[]
        { "port" }, null, null, null);

        if (portCursor != null && portCursor.moveToFirst())
        {
            proxyPort = portCursor.getInt(portCursor
                    .getColumnIndex("port"));
            Log.e("proxyPort", proxyPort + "");
        }
        // Closed whether or not a row was read, so the cursor is released on both paths.
        if (portCursor != null)
        {
            portCursor.close();
        }

        return proxyPort;
    }

    /**
     * On a WAP APN it gets the preferred APN's proxy host; otherwise the host is null. In both cases
     * the port is looked up.
     */
    public static void loadProxy(Context context,
            ProxyReceiver receiver)
    {
    	 // Only WAP connections look up a proxy host; proxyHost stays null when the preferred APN
    	 // has no row.
    	 if(isWapConnection(context)){
         	
             String proxyHost = null;

             // 获取接入点服务器
             final Uri PREFERRED_APN_URI = Uri
                     .parse("content://telephony/carriers/preferapn");
             ContentResolver resolver = context.getContentResolver();
             Cursor proxyCursor = resolver.query(PREFERRED_APN_URI,
                     new String[]
             { "proxy" }, null, null, null);

             if (proxyCursor != null && proxyCursor.moveToFirst())
             {
                 proxyHost = proxyCursor.getString(proxyCursor
                         .getColumnIndex("proxy"));
                 Log.e("proxyHost", proxyHost);
             }
             if (proxyCursor != null)
             {
                 proxyCursor.close();
             }
                       
             receiver.setProxy(proxyHost, getProxyPort(context));
    	 }else{
    	
    		 // Non-WAP connections still get the port from the preferred APN, paired with a null
    		 // host.
    		 receiver.setProxy(null, getProxyPort(context));
    	 }

    }
}
