/*
 * Synchronises the subject list between the server and the local database. loadSubjects requests
 * changes since the last stored list time, marks each received subject for saving, removal or
 * blessing refresh, and keeps the server's time in a static field. saveSubjects must run after it,
 * because it stores that time and applies the marks to the subject table. It then deletes the
 * blessings and icon files of removed subjects. loadSavedSubjects reads the stored list back, and
 * preloadIcons queues missing subject icons.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.duanqu.aizhufu.dao.BlessDao;
import com.duanqu.aizhufu.dao.SubjectDao;
import com.duanqu.aizhufu.dao.SubjectListTimeDao;
import com.duanqu.aizhufu.dao.SubjectUpdateTimeDao;
import com.duanqu.aizhufu.data.SubjectInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class SubjectSync {
    /**
     * Set by loadSubjects from the parsed reply and written to SubjectListTimeDao by saveSubjects.
     * It is 0 until the first load.
     */
    private static long lastUpdateTime = 0;

    public static List<SubjectInfo> loadSubjects(Context context) {
        // 从网站获得专题列表
        List<SubjectInfo> subList = null;

        // get lastUpdateTime
        SubjectListTimeDao dao = new SubjectListTimeDao(context);
        // This local variable hides the static field of the same name. It holds the stored time
        // used in the request, not the time that is saved later.
        long lastUpdateTime = dao.getLastUpdateTime();
        dao.close();
        Log.e("----------lastUpdateTime", lastUpdateTime + "");

        // 从服务器获取数据
        SubjectXmlHandler handler = new SubjectXmlHandler();
        HttpClient httpClient = new HttpClientFactory().createHttpClient(context);
        String getUrl = ApiUrls.getInstance().subjectListUrl(lastUpdateTime);
        HttpGet getRequest = new HttpGet(getUrl);

        try {
            HttpResponse getResponse = httpClient.execute(getRequest);
            int statusCode = getResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                InputStream inputStream = getResponse.getEntity().getContent();
                XmlParserHelper.getInstance().parse(inputStream, handler);
                subList = handler.getSubjects();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // Read from the handler whether or not the request succeeded.
        SubjectSync.lastUpdateTime = handler.getSysDateTime();

        // Preload data is cleared on every call, including failed ones, before the list is
        // processed.
        BlessActions.clearPreloadData(context);
        if (subList != null) {
            processSubjects(context, subList);
        }

        // The list is null when the request failed, and saveSubjects then does nothing with it.
        return subList;
    }

    /**
     * Follows the same pattern as BlessLoader.preloadIcons, except that the third argument to
     * addSource is 2 for subjects with flag 0 and 1 for all others.
     */
    public static void preloadIcons(final List<SubjectInfo> subList, final SourceLoader loader) {
        loader.cancel();

        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                for (int i = 0; i < subList.size(); i++) {
                    SubjectInfo subject = subList.get(i);
                    if (subject.getIconUri() != null && subject.getIcon() == null) {
                        loader.addSource(subject.getIconUri(), subject.getId(),
                                (subject.getFlag() == 0 ? 2 : 1));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                loader.startLoading();
            }

        }.execute();
    }

    /**
     * Changes subList in place in two passes, both running from the end, so removing an entry
     * never shifts an entry not yet visited.
     */
    private static void processSubjects(Context context, List<SubjectInfo> subList) {
        // 去除未保存的列表中本地不存在的专题
        SubjectDao subjectDao = new SubjectDao(context);
        for (int i = subList.size() - 1; i >= 0; i--) {
            // A subject not stored locally is dropped if its update flag is 1. Otherwise its flag
            // is reset to 0, so applyUpdates treats it as new.
            if (!subjectDao.hasSubject(subList.get(i).getId())) {
                if (subList.get(i).getUpdateFlag() == 1) {
                    subList.remove(i);
                } else {
                    subList.get(i).setUpdateFlag(0);
                }
            }
        }
        subjectDao.close();

        // 获得未保存的列表中本地比获得提交时间晚的专题
        SubjectUpdateTimeDao updateTimeDao = new SubjectUpdateTimeDao(context);
        ImageDownloader imageDownloader = new ImageDownloader(context);
        for (int i = subList.size() - 1; i >= 0; i--) {
            long updateTime = updateTimeDao.getUpdateTime(subList.get(i).getId());

            // 验证logoUri
            if (subList.get(i).getIconUri() != null) {
                String fileName = subList.get(i).getIconUri();
                // The extension is taken after the last dot. "a/logo.JPG" gives "jpg" and passes.
                // "a/logo" has no dot, so lastIndexOf gives -1, the whole string is compared and
                // rejected, and the icon URI is cleared.
                String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                boolean fileExtValidate = false;
                if (fileExt != null) {
                    fileExt = fileExt.toLowerCase();
                    if (fileExt.equals("png") || fileExt.equals("gif") || fileExt.equals("jpg") ||
                            fileExt.equals("jpeg")) {
                        fileExtValidate = true;
                    }
                }

                if (!fileExtValidate) {
                    subList.get(i).setIconUri(null);
                }
            }

            // With no stored update time (0), the subject's blessings are always marked for
            // update. Otherwise they are marked only when the content's last update time is later
            // than the stored one: 2000 against 1500 gives 1, and 1500 against 1500 gives 0.
            if (updateTime == 0) {
                subList.get(i).setBlessUpdateFlag(1);
            } else {
                boolean blessNeedUpdate = subList.get(i).getContentLastUpdateTime() > updateTime;
                subList.get(i).setBlessUpdateFlag(blessNeedUpdate ? 1 : 0);
            }
        }
        updateTimeDao.close();
    }

    /**
     * For each removed subject, deletes any icon files its blessings point to that exist, then
     * deletes the blessing rows. An empty list opens no DAO.
     */
    private static void deleteCachedFiles(Context context, List<Integer> subjectIdList) {
        if (subjectIdList.size() > 0) {
            BlessDao blessDao = new BlessDao(context);
            for (int i = 0; i < subjectIdList.size(); i++) {
                List<String> fileList = blessDao.getIconFileUris(subjectIdList.get(i));
                if (fileList.size() > 0) {
                    for (int j = 0; j < fileList.size(); j++) {
                        File f = new File(fileList.get(j));
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
                blessDao.deleteByParentId(subjectIdList.get(i));
            }
            blessDao.close();
        }
    }

    /**
     * Update flag 0 saves a shown subject, flag 2 updates it, and flag 3 updates or inserts it.
     * Flags 1 and 4 remove the subject, and so does an isShow other than 1 under flags 0, 2 or 3.
     * Other flag values are skipped. Ids of subjects actually deleted are collected in
     * subjectIdList.
     */
    private static void applyUpdates(Context context, List<SubjectInfo> subList,
                                     List<Integer> subjectIdList) {
        SubjectDao subjectDao = new SubjectDao(context);

        for (int i = subList.size() - 1; i >= 0; i--) {
            if (subList.get(i).getUpdateFlag() == 0) {
                if (subList.get(i).getIsShow() == 1) {
                    subjectDao.saveSubject(subList.get(i));
                } else {
                    removeSubject(subjectDao, subList.get(i).getId(), subjectIdList);
                }
            } else if (subList.get(i).getUpdateFlag() == 1) {
                removeSubject(subjectDao, subList.get(i).getId(), subjectIdList);
            } else if (subList.get(i).getUpdateFlag() == 2) {
                SubjectInfo subject = subList.get(i);
                if (subject.getIsShow() == 1) {
                    updateSubject(subjectDao, subject);
                } else {
                    removeSubject(subjectDao, subject.getId(), subjectIdList);
                }
            } else if (subList.get(i).getUpdateFlag() == 3) {
                SubjectInfo subject = subList.get(i);
                if (subject.getIsShow() == 1) {
                    if (subjectDao.hasSubject(subject.getId())) {
                        updateSubject(subjectDao, subject);
                    } else {
                        subjectDao.saveSubject(subject);
                    }
                } else {
                    removeSubject(subjectDao, subject.getId(), subjectIdList);
                }
            } else if (subList.get(i).getUpdateFlag() == 4) {
                removeSubject(subjectDao, subList.get(i).getId(), subjectIdList);
            }
        }
        subjectDao.close();
    }

    /**
     * When the stored and the new icon URI are both present and differ, the row is deleted and
     * saved again instead of being updated in place. In all other cases updateSubject is used.
     */
    private static void updateSubject(SubjectDao subjectDao, SubjectInfo subject) {
        // 查出本地logo uri
        // 如果本地uri不为空，并且和服务器传过来的不同，删除本地记录，并重新保存
        String localLogoUri = subjectDao.getIconUri(subject.getId());
        if (localLogoUri != null && subject.getIconUri() != null &&
                !localLogoUri.equals(subject.getIconUri())) {
            subjectDao.deleteSubject(subject.getId());
            subjectDao.saveSubject(subject);
        } else {
            subjectDao.updateSubject(subject);
        }
    }

    private static void removeSubject(SubjectDao subjectDao, int subjectId,
                                      List<Integer> subjectIdList) {
        // Only a subject that exists locally is deleted and recorded, so deleteCachedFiles never
        // works on ids that had no row.
        if (subjectDao.hasSubject(subjectId)) {
            subjectDao.deleteSubject(subjectId);
            subjectIdList.add(subjectId);
        }
    }

    public static void saveSubjects(Context context, List<SubjectInfo> subList) {
        if (subList != null) {
            SubjectDao subjectDao = new SubjectDao(context);
            int subCount = subjectDao.getSubjectCount();
            subjectDao.close();

            // Skipped only when the table is empty and the server sent no subjects. In that case
            // the list time is not stored either.
            if (!(subCount == 0 && subList.size() == 0)) {
                // 保存lastUpdateTime
                SubjectListTimeDao dao = new SubjectListTimeDao(context);
                dao.save(lastUpdateTime);
                dao.close();

                // 和已有列表相比较，对已有列表根据更新标志进行增、删、改
                List<Integer> removeSubjectIdList = new ArrayList<Integer>();
                applyUpdates(context, subList, removeSubjectIdList);
                deleteCachedFiles(context, removeSubjectIdList);
            }
        }
    }

    public static List<SubjectInfo> loadSavedSubjects(Context context) {
        SubjectDao subjectDao = new SubjectDao(context);
        List<SubjectInfo> flaggedSubjects = subjectDao.listFlaggedSubjects();
        List<SubjectInfo> normalSubjects = subjectDao.listNormalSubjects();
        // Returns one list with flagged subjects first, followed by normal ones.
        flaggedSubjects.addAll(normalSubjects);
        subjectDao.close();
        return flaggedSubjects;
    }
}
