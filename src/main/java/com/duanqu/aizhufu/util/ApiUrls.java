/*
 * Builds the server request URLs used elsewhere by appending a fixed path and query to the shared
 * baseUrl. Most builders are static and log the URL they return. adviceUrl is the one instance
 * method, and it needs the singleton's public context field to be assigned first, because it reads
 * the phone number through that context.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ApiUrls {
    /**
     * Created on the first getInstance call and reused after that. The private constructor leaves
     * context null until a caller assigns it.
     */
    private static ApiUrls instance = null;
    public Context context;

    /**
     * Every URL below starts with this scheme, host and port, so changing it changes the target of
     * all requests at once.
     */
    private static String baseUrl = "http://api.greetings.example:8087";

    public static ApiUrls getInstance() {
        if (instance == null) {
            instance = new ApiUrls();
        }
        return instance;
    }

    private ApiUrls() {
    }

    public static String findSinaTelUrl() {
        return baseUrl + "/t/findSinaTel.jhtml";
    }

    public static String loadingPictureUrl() {
        Log.e("getLoadingUrl", baseUrl + "/t/loadStartPicture.jhtml");
        return baseUrl + "/t/loadStartPicture.jhtml";
    }

    /**
     * lastUpdateTime goes into the query as a plain decimal number, without any encoding.
     */
    public static String subjectListUrl(long lastUpdateTime) {
        Log.e("SubjectUrl", baseUrl + "/t/findPushSubjectList/1.jhtml?lastUpdateTime=" + lastUpdateTime);
        return baseUrl + "/t/findPushSubjectList/1.jhtml?lastUpdateTime=" + lastUpdateTime;
    }

    /**
     * subjectId and minId are appended as decimals. BlessLoader passes the last bless id it holds
     * as minId, and 0 for the first page.
     */
    public static String subjectContentUrl(int subjectId, int minId) {
        Log.e("SubjectContentUrl", baseUrl + "/t/findSubjectContentList.jhtml?subjectId="
                + subjectId + "&minId=" + minId);
        return baseUrl + "/t/findSubjectContentList.jhtml?subjectId="
                + subjectId + "&minId=" + minId;
    }

    public static String versionUrl() {
        Log.e("getVersionUrl", baseUrl + "/t/findVersion.jhtml");
        return baseUrl + "/t/findVersion.jhtml";
    }

    public static String searchTagsUrl() {
        Log.e("SearchTagsUrl", baseUrl + "/t/findSearchTagsList.jhtml");
        return baseUrl + "/t/findSearchTagsList.jhtml";
    }

    /**
     * The key is percent-encoded as UTF-8, so a key such as "a b&c" becomes "a+b%26c" and cannot
     * split the query. If the encoding is reported as unsupported, the raw key is used instead.
     */
    public static String searchListUrl(String key, int minId, int flag) {
        String queryString = "";
        try {
            queryString = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            queryString = key;
        }
        Log.e("getSearchListUrl", baseUrl + "/t/findSearchList.jhtml?key=" + queryString + "&minId="
                + minId + "&flag=" + flag);
        return baseUrl + "/t/findSearchList.jhtml?key=" + queryString + "&minId="
                + minId + "&flag=" + flag;
    }

    /**
     * The logged URL carries only pageNo, while the returned URL also includes token and
     * tokenSecret exactly as passed.
     */
    public static String friendsListUrl(String token, String tokenSecret, int pageNo) {
        Log.e("getFriendsListUrl", baseUrl + "/t/weiboFriendList.jhtml?pageNo=" + pageNo);
        return baseUrl + "/t/weiboFriendList.jhtml?token=" + token + "&tokenSecret="
                + tokenSecret + "&pageNo=" + pageNo;
    }

    /**
     * Has the same shape as friendsListUrl, but uses the follow-list path.
     */
    public static String followerListUrl(String token, String tokenSecret, int pageNo) {
        Log.e("getFollowerListUrl", baseUrl + "/t/weiboFollowList.jhtml?pageNo=" + pageNo);
        return baseUrl + "/t/weiboFollowList.jhtml?token=" + token
                + "&tokenSecret=" + tokenSecret + "&pageNo=" + pageNo;
    }

    /**
     * context must be assigned before this is called. The number from getLine1Number is used when
     * present and sent as an empty value when null. Content and number are both UTF-8
     * percent-encoded, and null is returned if encoding throws.
     */
    public final String adviceUrl(String content) {
        String url = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.getDeviceId();
        String tel = telephonyManager.getLine1Number();

        try {
            url = baseUrl + "/t/adviceContent.jhtml?content="
                    + URLEncoder.encode(content, "UTF-8")
                    + "&tel=" + (tel == null ? "" : URLEncoder.encode(tel, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
}
