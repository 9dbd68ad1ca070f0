/*
 * Mutable holder for paging figures of two lists, friends and followers: for each it keeps a
 * highest page number and a total count as ints, and a page count as a String. No value here is
 * derived from another or checked; the ints start at 0 and the Strings at null until a setter
 * runs.
 */
package com.duanqu.aizhufu.data;

public class PageInfo {
    private int friendsMaxPageNo;
    private int followerMaxPageNo;
    private int friendsTotalCount;
    private int followerTotalCount;
    /**
     * Page counts are Strings, unlike the other four figures, so callers must parse them; no
     * conversion happens in this class.
     */
    private String friendsPageCount;
    private String followerPageCount;

    public PageInfo() {
    }

    public int getFriendsMaxPageNo() {
        return friendsMaxPageNo;
    }

    public void setFriendsMaxPageNo(int friendsMaxPageNo) {
        this.friendsMaxPageNo = friendsMaxPageNo;
    }

    public int getFollowerMaxPageNo() {
        return followerMaxPageNo;
    }

    public void setFollowerMaxPageNo(int followerMaxPageNo) {
        this.followerMaxPageNo = followerMaxPageNo;
    }

    public int getFriendsTotalCount() {
        return friendsTotalCount;
    }

    public void setFriendsTotalCount(int friendsTotalCount) {
        this.friendsTotalCount = friendsTotalCount;
    }

    public int getFollowerTotalCount() {
        return followerTotalCount;
    }

    public void setFollowerTotalCount(int followerTotalCount) {
        this.followerTotalCount = followerTotalCount;
    }

    public String getFriendsPageCount() {
        return friendsPageCount;
    }

    public void setFriendsPageCount(String friendsPageCount) {
        this.friendsPageCount = friendsPageCount;
    }

    public String getFollowerPageCount() {
        return followerPageCount;
    }

    public void setFollowerPageCount(String followerPageCount) {
        this.followerPageCount = followerPageCount;
    }
}
