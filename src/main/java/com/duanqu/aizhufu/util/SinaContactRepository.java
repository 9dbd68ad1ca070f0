/*
 * Reads locally stored friend or follower contacts in pages through FriendsDao and FollowerDao.
 * i_type 0 selects friends, and any other value selects followers. Each call first checks that the
 * chosen table has rows. Every DAO is opened and closed within a single call, so no handle stays
 * open between calls.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.util.Log;

import com.duanqu.aizhufu.dao.FollowerDao;
import com.duanqu.aizhufu.dao.FriendsDao;
import com.duanqu.aizhufu.data.SinaContactInfo;

import java.util.List;

public final class SinaContactRepository {
    public Context context;

    public SinaContactRepository(Context context) {
        this.context = context;
    }

    /**
     * Opens the chosen DAO only to count its rows, and returns true when the count is above zero.
     */
    private boolean hasContacts(int i_type) {
        if (i_type == 0) {
            FriendsDao friendsDao = new FriendsDao(context);
            int iCount = friendsDao.count();
            friendsDao.close();
            return iCount > 0;
        } else {
            FollowerDao followerDao = new FollowerDao(context);
            int iCount = followerDao.count();
            followerDao.close();
            return iCount > 0;
        }
    }

    /**
     * Returns null, not an empty list, when the chosen table has no rows. Otherwise it returns the
     * first iPageSize contacts as ordered by findFirst.
     */
    public List<SinaContactInfo> loadContacts(int i_type, int iPageSize) {
        if (!hasContacts(i_type)) {
            return null;
        } else {
            if (i_type == 0) {
                FriendsDao friendsDao = new FriendsDao(context);
                List<SinaContactInfo> pages = friendsDao.findFirst(iPageSize);
                friendsDao.close();
                return pages;
            } else {
                FollowerDao followerDao = new FollowerDao(context);
                List<SinaContactInfo> pages = followerDao.findFirst(iPageSize);
                followerDao.close();
                return pages;
            }
        }
    }

    /**
     * iSubjectId picks the paging direction: 1 reads the page after iMinId, and any other value
     * reads the page before it. Like loadContacts, it returns null when the chosen table is empty.
     */
    public List<SinaContactInfo> loadContactsPage(int iSubjectId, int i_type, int iMinId,
                                                  int iPageSize) {
        Log.e("maxPkid_2", iMinId + "");
        if (!hasContacts(i_type)) {
            return null;
        } else {
            if (iSubjectId == 1) {
                Log.e("maxPkid_0", iMinId + "");
                if (i_type == 0) {
                    FriendsDao friendsDao = new FriendsDao(context);
                    List<SinaContactInfo> pages = friendsDao.findPageAfter(iMinId, iPageSize);
                    friendsDao.close();
                    return pages;
                } else {
                    Log.e("maxPkid", iMinId + "");
                    FollowerDao followerDao = new FollowerDao(context);
                    List<SinaContactInfo> pages = followerDao.findPageAfter(iMinId, iPageSize);
                    followerDao.close();
                    return pages;
                }
            } else {
                if (i_type == 0) {
                    FriendsDao friendsDao = new FriendsDao(context);
                    List<SinaContactInfo> pages = friendsDao.findPageBefore(iMinId, iPageSize);
                    friendsDao.close();
                    return pages;
                } else {
                    FollowerDao followerDao = new FollowerDao(context);
                    List<SinaContactInfo> pages = followerDao.findPageBefore(iMinId, iPageSize);
                    followerDao.close();
                    return pages;
                }
            }
        }
    }
}
