/*
 * Keeps the app's local tables of downloadable resources (MV, MH, music, SP, image and video
 * filters, text, fonts, heart and puzzle) in step with the server, and also sends feedback, user
 * content and crash logs and checks for app updates. Each load method sends a GET to /v2resource
 * with one RES_TYPE code, and its listener walks the returned directory tree. Resources are merged
 * through mergeResDB or a type-specific merge, and directories through mergeAllResDB. Every
 * resource merge first collapses duplicate resIds, then compares server items with cached rows by
 * update time: newer items are replaced or patched in place, rows the server no longer lists are
 * dropped, and the rest are inserted. remindUpdate records per-module server update times and
 * raises a needUpdate flag; all load methods except loadFontRes clear their module's flag after a
 * successful response.
 */
package com.dw.bcamera.engine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.btime.baopai.common.model.AppVersionRes;
import com.btime.baopai.common.model.FeedbackData;
import com.btime.baopai.common.model.UserContentData;
import com.btime.baopai.resource.model.RemindModUpdateData;
import com.btime.baopai.resource.model.RemindRes;
import com.btime.baopai.resource.model.StaticPasterNewData;
import com.btime.baopai.resource.model.V2DirectoryData;
import com.btime.baopai.resource.model.V2DirectoryDataRes;
import com.btime.baopai.resource.model.V2ResourceData;
import com.btime.webser.commons.api.CommonRes;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.engine.dao.FontResDao;
import com.dw.bcamera.engine.dao.HeartResDao;
import com.dw.bcamera.engine.dao.MHResDao;
import com.dw.bcamera.engine.dao.MVResDao;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.engine.dao.PuzzleResDao;
import com.dw.bcamera.engine.dao.RemindUpdateDao;
import com.dw.bcamera.engine.dao.ResDirDao;
import com.dw.bcamera.engine.dao.SpResDao;
import com.dw.bcamera.engine.dao.TextResDao;
import com.dw.bcamera.template.ResDirData;
import com.dw.bcamera.template.StickerData;
import com.dw.bcamera.template.TFontData;
import com.dw.bcamera.template.TMusicData;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.GsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instances are built and started only from within this package, because the constructor, init and
 * uninit are package-private. Every request goes through the inherited mRPCClient, and every table
 * is reached through a DAO's static Instance() accessor. The merge work runs inside each
 * listener's onResponse, so all database writes and file deletions happen on the thread that
 * delivers that callback.
 */
public class CommonMgr extends BaseMgr {

    /**
     * Log tag; remindUpdate and loadFilterImageRes each write one line under it right after
     * queueing their request.
     */
    private static final String TAG = "CommonMgr";

    public static final int FEEDBACK_REQUEST_COUNT = 20;

    /**
     * Resource type codes. Each is sent as the "type" query parameter of /v2resource, stored as
     * the type column of directory rows by creatV2DirData, and switched on in mergeResDB to pick a
     * table. The values are not contiguous, so they cannot be used as array indexes.
     */
    public static final int RES_TYPE_MV = 0;
    public static final int RES_TYPE_MH = 1;
    public static final int RES_TYPE_MUSIC = 4;
    public static final int RES_TYPE_FILTER_IMAGE = 5;
    public static final int RES_TYPE_SP = 6;
    public static final int RES_TYPE_TEXT = 8;
    public static final int RES_TYPE_FONT = 13;
    public static final int RES_TYPE_FILTER_VIDEO = 14;
    public static final int RES_TYPE_HEART = 15;
    public static final int RES_TYPE_PUZZLE = 16;

    /**
     * Never sent to the server. It marks a filter row that is both an image and a video filter:
     * creatThemeDataNewFromFilter sets both isImageFilter and isVideoFilter for it, and
     * insertFilterInDb and the two filter merges switch to it when one resId shows up in both
     * lists.
     */
    public static final int RES_TYPE_FILTER_ALL = 19;

    // mod name
    public static final String MOD_MV = "template.mv";
    /**
     * Module names are the keys of RemindUpdateDao rows. mergeRemindList sets a module's
     * needUpdate flag to 1 when the server reports a newer update time, and the matching load
     * method writes 0 once /v2resource answers with result 0. MOD_MV above works the same way.
     */
    public static final String MOD_MH = "template.mh";
    public static final String MOD_MUSIC = "template.music";
    public static final String MOD_SP = "template.sp";  // 贴纸
    /**
     * Image and video filters have separate keys, so loadFilterImageRes and loadFilterVideoRes
     * each clear only their own flag.
     */
    public static final String MOD_FILTER_IMAGE = "tpl.filter.image";
    public static final String MOD_FILTER_VIDEO = "tpl.filter.video";
    public static final String MOD_PUZZLE = "tpl.pintu";
    /**
     * Cleared by loadHeartRes.
     */
    public static final String MOD_HEART = "tpl.mh.xy";
    public static final String MOD_TEXT = "tpl.text";

    //分享到亲宝宝
    public static final String QBB_SHARE = "qbb.share";

    /**
     * Passes BaseMgr a name made from this class's simple name, "RPC-CommonMgr".
     */
    CommonMgr() {
        super("RPC-" + CommonMgr.class.getSimpleName());
    }

    @Override
    void init(Context context) {
        super.init(context);
    }

    @Override
    void uninit() {
        super.uninit();
    }

    public void deleteAll(){

    }

    /**
     * 发送反馈数据
     *
     * @param data 反馈数据
     */
    public void addFeedback(FeedbackData data) {
        // Both callbacks are empty, so the feedback is sent and any result, success or failure, is
        // dropped. The caller gets no request id to track.
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        // Posted with no query parameters. The FeedbackData object is the request body and the
        // reply is parsed as the generic CommonRes.
        mRPCClient.runPost("/feedback", null, data, CommonRes.class, l);
    }

    /**
     * 发送用户作品数据
     *
     * @param data 文字
     */
    public void reportTextContent(UserContentData data) {
        // Same send-and-ignore listener as addFeedback. Nothing is stored or reported back.
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        // The UserContentData object is posted as the body of /user/content/create, with no query
        // parameters.
        mRPCClient.runPost("/user/content/create", null, data, CommonRes.class, l);
    }

    /**
     * 发送错误日志到服务器
     *
     * @param info 日志内容
     */
    public void sendErrorLog2Server(String info) {
        // Unlike the two posts above, the crash log carries a query parameter: a fixed numeric
        // type code.
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", 20002);
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        // The raw info string is the body, and the CommonRes reply is ignored by the empty
        // listener.
        mRPCClient.runPost("/crash-log", params, info, CommonRes.class, l);
    }

    /**
     * 验证当前APP 版本是否是最新版本
     *
     * @param appName     应用名称
     * @param versionCode 当前版本
     * @return 请求id
     */
    public int checkAppVersion(final String appName, int versionCode) {
        // appName and versionCode go out as query parameters. The listener below reads appName
        // through the final parameter captured by the anonymous class.
        HashMap<String, Object> params = new HashMap<>();
        params.put("appName", appName);
        params.put("versionCode", versionCode);
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                // Only result code 0 is acted on. Any other code leaves the stored
                // UpdateVersionItem untouched.
                if (result == 0) {
                    Config config = BTEngine.singleton().getConfig();
                    AppVersionRes res = (AppVersionRes) retBody;
                    // The Config is updated only when the body parsed and appName is
                    // "baopai.android". A check for any other app name still makes the request,
                    // but nothing is stored.
                    if (null != res && "baopai.android".equals(appName)) {
                        UpdateVersionItem updateVersionItem = config.getUpdateVersionItem();
                        // The stored item is reused so its lastVersionCode survives between
                        // checks. A new item is created only when Config has none yet.
                        if (null == updateVersionItem) {
                            updateVersionItem = new UpdateVersionItem();
                        }
                        // The check time is stamped on every successful response for this app,
                        // even when no newer version is offered.
                        updateVersionItem.setUpdateTime(System.currentTimeMillis());

                        // The item is marked as having a new version only when the server says
                        // newVersion is true and its versionCode differs from the last one
                        // recorded. Example: stored last code 120, server reports 121, so the item
                        // is flagged and lastVersionCode becomes 121. A later answer of 121 again
                        // skips this block and leaves the flag and texts as they were.
                        // hasNewVersion is only ever set to true here.
                        if (null != res.getNewVersion() && res.getNewVersion() &&
                                null != res.getVersionCode() && res.getVersionCode().intValue() != updateVersionItem.getLastVersionCode()) {
                            updateVersionItem.setHasNewVersion(true);
                            updateVersionItem.setDes(res.getDes());
                            updateVersionItem.setDownloadUrl(res.getDownloadUrl());
                            updateVersionItem.setLastVersionCode(res.getVersionCode());
                            updateVersionItem.setTitle(res.getTitle());
                        }
                        // Written back every time, so the fresh update time is kept even when the
                        // block above was skipped.
                        config.setUpdateVersionItem(updateVersionItem);
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        // Returns the request id from runGet. The version data arrives later, through the
        // listener, into Config.
        return mRPCClient.runGet("/version-update", params, AppVersionRes.class, l, null);
    }

    public void reportFileNotFind(long resId, String requestUrl){

    }

    /**
     * Linear search of the server list for the entry whose resId equals the cached row's resId,
     * returning the first match or null. Server entries with a null resId can never match. The
     * merges call it once per cached row, so a sync costs cached rows times server items
     * comparisons.
     */
    private V2ResourceData findResDataInServer(ThemeDataNew dbData, List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            if (null == serverData.getResId()) {
                continue;
            }
            if (serverData.getResId().longValue() == dbData.resId) {
                return serverData;
            }
        }
        return null;
    }

    /**
     * Same resId search for text rows, which are stored as V2ResData rather than ThemeDataNew.
     */
    private V2ResourceData findResDataInServer(V2ResData dbData, List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            if (null == serverData.getResId()) {
                continue;
            }
            if (serverData.getResId().longValue() == dbData.resId) {
                return serverData;
            }
        }
        return null;
    }

    /**
     * Matches directories by dirId. mergeResDirData uses it to pair cached directory rows with
     * server directories under one parent.
     */
    private V2DirectoryData findDirInServer(ResDirData dbData, List<V2DirectoryData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < serverList.size(); i++) {
            V2DirectoryData serverData = serverList.get(i);
            if (null == serverData.getDirId()) {
                continue;
            }
            if (serverData.getDirId().longValue() == dbData.dirId) {
                return serverData;
            }
        }
        return null;
    }

    /**
     * Music rows keep the server resId in their musicId field, so that field is what gets compared
     * here.
     */
    private V2ResourceData findMusicInServer(TMusicData dbData, List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            if (null == serverData.getResId()) {
                continue;
            }
            if (serverData.getResId().longValue() == dbData.musicId) {
                return serverData;
            }
        }
        return null;
    }

    /**
     * resId search for font rows, used by mergeFontResDb.
     */
    private V2ResourceData findFontInServer(TFontData dbData, List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            if (null == serverData.getResId()) {
                continue;
            }
            if (serverData.getResId().longValue() == dbData.resId) {
                return serverData;
            }
        }
        return null;
    }

    private StaticPasterNewData findInServer(StickerData dbSet, List<StaticPasterNewData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < serverList.size(); i++) {
            StaticPasterNewData serverData = serverList.get(i);
            if (null == serverData.getSpId()) {
                continue;
            }
            if (serverData.getSpId().longValue() == dbSet.spId) {
                return serverData;
            }
        }
        return null;
    }

    /**
     * Null server entries are skipped. Every other entry becomes a fresh row through
     * creatThemeDataNewFromMh and is inserted without any existence check, so callers pass only
     * entries that are not cached yet: the whole list when the table is empty, or what is left
     * after matching.
     */
    private void insertMhInDb(List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        ThemeDataNew themeData;
        for (V2ResourceData serverData : serverList) {
            if (null == serverData) {
                continue;
            }
            themeData = creatThemeDataNewFromMh(serverData);
            MHResDao.Instance().insert(themeData);
        }
    }

    /**
     * Inserts each non-null server entry as a new MV row. Like insertMhInDb, it expects no cached
     * row to share a resId.
     */
    private void insertMvInDb(List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        ThemeDataNew themeData;
        for (V2ResourceData serverData : serverList) {
            if (null == serverData) {
                continue;
            }
            themeData = creatThemeDataNewFromMv(serverData);
            MVResDao.Instance().insert(themeData);
        }
    }

    /**
     * parentDirId is written onto every row, so queryTextResList(parentDirId) finds these rows on
     * the next sync of the same directory.
     */
    private void insertTextResInDb(List<V2ResourceData> serverList, long parentDirId) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        V2ResData resData;
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            resData = creatTextResData(serverData, parentDirId);
            TextResDao.Instance().insert(resData);
        }
    }

    /**
     * SP rows also carry parentDirId, which matches the per-directory query in mergeSpResDb.
     */
    private void insertSpResInDb(List<V2ResourceData> serverList, long parentDirId) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        ThemeDataNew themeData;
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            themeData = creatThemeDataNewFromSp(serverData, parentDirId);
            SpResDao.Instance().insert(themeData);
        }
    }

    /**
     * Inserts new filters, folding them into an existing row when the other filter kind already
     * cached the same resId. A filter that appears in both the image and the video lists is then
     * kept as a single row with both flags set.
     */
    private void insertFilterInDb(List<V2ResourceData> serverList, int type) {
        ThemeDataNew resData;
        ThemeDataNew findRes;
        int filterType;
        // Image sync: a resId with no row is inserted as an image-only filter.
        if (type == RES_TYPE_FILTER_IMAGE) {
            for (int i = 0; i < serverList.size(); i++) {
                V2ResourceData serverData = serverList.get(i);
                // Looks up any filter row with this resId, whichever kind it belongs to, so a
                // video-only row is found too.
                findRes = FilterResDao.Instance().queryFilterData(serverData.getResId());
                if (null == findRes) {
                    resData = creatThemeDataNewFromFilter(serverData, type);
                    FilterResDao.Instance().insert(resData);
                } else {
                    // Example: video filter 7 is cached and image sync now lists resId 7. The old
                    // row and its thumbnail folder are removed, and 7 is inserted again with both
                    // flags through RES_TYPE_FILTER_ALL.
                    FilterResDao.Instance().delete(findRes.resId);
                    deleteLocalFile(findRes.thumbPath);
                    filterType = RES_TYPE_FILTER_ALL;
                    resData = creatThemeDataNewFromFilter(serverData, filterType);
                    FilterResDao.Instance().insert(resData);
                }
            }
        } else if (type == RES_TYPE_FILTER_VIDEO) {
            // Mirror of the image branch for video sync. Any type value other than image or video
            // makes the whole method do nothing.
            for (int i = 0; i < serverList.size(); i++) {
                V2ResourceData serverData = serverList.get(i);
                findRes = FilterResDao.Instance().queryFilterData(serverData.getResId());
                if (null == findRes) {
                    resData = creatThemeDataNewFromFilter(serverData, type);
                    FilterResDao.Instance().insert(resData);
                } else {
                    FilterResDao.Instance().delete(findRes.resId);
                    deleteLocalFile(findRes.thumbPath);
                    filterType = RES_TYPE_FILTER_ALL;
                    resData = creatThemeDataNewFromFilter(serverData, filterType);
                    FilterResDao.Instance().insert(resData);
                }
            }
        }
    }

    /**
     * Inserts every server entry as a new heart row with parentDirId 0, since heart resources are
     * merged flat rather than per directory.
     */
    private void insertHeartInDb(List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        ThemeDataNew resData;
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            resData = creatThemeDataNewFromHeart(serverData);
            HeartResDao.Instance().insert(resData);
        }
    }

    /**
     * Each server entry becomes a TMusicData with itemType 0 through creatThemeFromMusicData and
     * is inserted as a new row.
     */
    private void insertMusicInDb(List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        TMusicData themeData;
        for (V2ResourceData serverData : serverList) {
            themeData = creatThemeFromMusicData(serverData);
            MusicTemplateDao.Instance().insert(themeData);
        }
    }

    /**
     * Inserts each server entry as a new font row. No files are involved.
     */
    private void insertFontInDb(List<V2ResourceData> serverList) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        TFontData resData;
        for (int i = 0; i < serverList.size(); i++) {
            V2ResourceData serverData = serverList.get(i);
            resData = creatThemeDataFromFont(serverData);
            FontResDao.Instance().insert(resData);
        }
    }

    /**
     * Null entries are skipped. Each puzzle row carries parentDirId, from which
     * creatThemeDataNewFromPuzzle also derives puzzleType.
     */
    private void insertPuzzleInDb(List<V2ResourceData> serverList, long parentDirId) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        ThemeDataNew themeData;
        for (V2ResourceData serverData : serverList) {
            if (null == serverData) {
                continue;
            }
            themeData = creatThemeDataNewFromPuzzle(serverData, parentDirId);
            PuzzleResDao.Instance().insert(themeData);
        }
    }

    /**
     * Removes the whole per-resource folder that holds a thumbnail, not just the image. Thumbnails
     * are stored as <type dir>/<identification>/<identification>.<ext>, so the parent of thumbPath
     * is that folder.
     */
    private void deleteLocalFile(String thumbPath) {
        // Example: a thumbPath of ".../filter/sunny/sunny.png" yields the folder
        // ".../filter/sunny".
        String dirPath = thumbPath.substring(0, thumbPath.lastIndexOf("/"));
        File file = new File(dirPath);
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // An empty folder is deleted directly. listFiles returns null if the path cannot be
            // listed, and that case takes the same branch.
            if (null == childFiles || childFiles.length == 0) {
                file.delete();
                return;
            }
            // Only direct children are deleted, with no recursion. File.delete reports failure by
            // returning false, which is ignored, so a nested non-empty folder and the folder
            // itself can remain.
            for (int i = 0; i < childFiles.length; i++) {
                childFiles[i].delete();
            }
            file.delete();
        }
    }

    /**
     * Music is stored as a single file rather than a folder, so only a regular file at localPath
     * is deleted, and a missing path is ignored.
     */
    private void deleteLocalMusicFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
        }
    }

    /**
     * Patches a cached row in place instead of replacing it. Only server fields that are non-null
     * or non-empty overwrite, so values the server omits keep their stored value. isImageFilter
     * and isVideoFilter are not touched, so a filter keeps its kinds. needUpdateThumb is forced to
     * true on every call.
     */
    private ThemeDataNew updateThemeFromFilterRes(ThemeDataNew themeData, V2ResourceData data) {
        themeData.needUpdateThumb = true;
        if (null != data.getUpdateTime()) {
            themeData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getCreateTime()) {
            themeData.createTime = data.getCreateTime().getTime();
        }
        if (null != data.getResId()) {
            themeData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            themeData.orderId = data.getOrderId();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            themeData.avatar = data.getAvatar();
            // identification is the avatar's file name without extension, taken from just after
            // the last '/' up to the last '.'. Example: "a/b/sunny.png" gives "sunny" and a
            // thumbPath of FILTER_DIR/sunny/sunny.png.
            themeData.identification = data.getAvatar().substring(data.getAvatar().lastIndexOf("/")+1, data.getAvatar().lastIndexOf("."));
            themeData.thumbPath = Config.FILTER_DIR + File.separator + themeData.identification
                    + File.separator + themeData.identification + ".png";
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            themeData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            themeData.name = data.getName();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            themeData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            themeData.desc = data.getDesc();
        }
        if (null != data.getType()) {
            themeData.type = data.getType();
        }
        return themeData;
    }

    /**
     * Heart version of the in-place patch. It differs from the filter one in that createTime is
     * not copied, and the thumbnail goes under HEART_DIR.
     */
    private ThemeDataNew updateThemeFromHeartRes(ThemeDataNew themeData, V2ResourceData data) {
        themeData.needUpdateThumb = true;
        if (null != data.getUpdateTime()) {
            themeData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getResId()) {
            themeData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            themeData.orderId = data.getOrderId();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            themeData.avatar = data.getAvatar();
            themeData.identification = data.getAvatar().substring(data.getAvatar().lastIndexOf("/")+1,data.getAvatar().lastIndexOf("."));
            themeData.thumbPath = Config.HEART_DIR + File.separator + themeData.identification
                    + File.separator + themeData.identification + ".png";
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            themeData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            themeData.name = data.getName();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            themeData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            themeData.desc = data.getDesc();
        }
        if (null != data.getType()) {
            themeData.type = data.getType();
        }
        return themeData;
    }

    /**
     * MH in-place patch, the same field rules as the heart patch, with thumbnails under MH_DIR.
     */
    private ThemeDataNew updateThemeFromMhRes(ThemeDataNew themeData, V2ResourceData data) {
        themeData.needUpdateThumb = true;
        if (null != data.getUpdateTime()) {
            themeData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getResId()) {
            themeData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            themeData.orderId = data.getOrderId();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            themeData.avatar = data.getAvatar();
            themeData.identification = data.getAvatar().substring(data.getAvatar().lastIndexOf("/")+1,data.getAvatar().lastIndexOf("."));
            themeData.thumbPath = Config.MH_DIR + File.separator + themeData.identification
                    + File.separator + themeData.identification + ".png";
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            themeData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            themeData.name = data.getName();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            themeData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            themeData.desc = data.getDesc();
        }
        if (null != data.getType()) {
            themeData.type = data.getType();
        }
        return themeData;
    }

    /**
     * MV in-place patch. Besides the common fields, it reads musicId from the userData JSON.
     */
    private ThemeDataNew updateThemeFromMvRes(ThemeDataNew themeData, V2ResourceData data) {
        themeData.needUpdateThumb = true;
        if (null != data.getUpdateTime()) {
            themeData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getResId()) {
            themeData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            themeData.orderId = data.getOrderId();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            themeData.avatar = data.getAvatar();
            themeData.identification = data.getAvatar().substring(data.getAvatar().lastIndexOf("/")+1,data.getAvatar().lastIndexOf("."));
            themeData.thumbPath = Config.MV_DIR + File.separator + themeData.identification
                    + File.separator + themeData.identification + ".png";
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            themeData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            themeData.name = data.getName();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            themeData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            themeData.desc = data.getDesc();
        }
        if (null != data.getType()) {
            themeData.type = data.getType();
        }
        // userData is parsed as a MusicInfo. If the JSON is absent, empty or fails to parse, the
        // exception is swallowed and the row's stored musicId stays.
        String json = data.getUserData();
        if (!TextUtils.isEmpty(json)) {
            try {
                V2ResData.MusicInfo musicInfo = GsonUtil.createGson().fromJson(json, V2ResData.MusicInfo.class);
                if (null != musicInfo) {
                    themeData.musicId = musicInfo.getMusicId();
                }
            } catch (Exception e) {
            }
        }
        return themeData;
    }

    /**
     * Puzzle in-place patch. Unlike creatThemeDataNewFromPuzzle it does not parse userData, so
     * window count, aspect, fontId and puzzleType keep their stored values.
     */
    private ThemeDataNew updateThemeFromPuzzleRes(ThemeDataNew themeData, V2ResourceData data) {
        themeData.needUpdateThumb = true;
        if (null != data.getUpdateTime()) {
            themeData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getResId()) {
            themeData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            themeData.orderId = data.getOrderId();
        }
        String avatar = data.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            themeData.avatar = avatar;
            themeData.identification = avatar.substring(avatar.lastIndexOf("/")+1,avatar.lastIndexOf("."));
            // Puzzle thumbnails keep the avatar's own extension instead of ".png". Example:
            // "p/grid.jpg" gives PUZZLE_DIR/grid/grid.jpg.
            String fileSuffix = avatar.substring(avatar.lastIndexOf("."));
            themeData.thumbPath = Config.PUZZLE_DIR + File.separator + themeData.identification
                    + File.separator + themeData.identification + fileSuffix;
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            themeData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            themeData.name = data.getName();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            themeData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            themeData.desc = data.getDesc();
        }
        if (null != data.getType()) {
            themeData.type = data.getType();
        }
        return themeData;
    }

    /**
     * SP in-place patch, with thumbnails under STICKER_DIR. parentDirId is left as stored.
     */
    private ThemeDataNew updateThemeFromSpRes(ThemeDataNew themeData, V2ResourceData data) {
        themeData.needUpdateThumb = true;
        if (null != data.getUpdateTime()) {
            themeData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getResId()) {
            themeData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            themeData.orderId = data.getOrderId();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            themeData.avatar = data.getAvatar();
            themeData.identification = data.getAvatar().substring(data.getAvatar().lastIndexOf("/")+1,data.getAvatar().lastIndexOf("."));
            themeData.thumbPath = Config.STICKER_DIR + File.separator + themeData.identification
                    + File.separator + themeData.identification + ".png";
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            themeData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            themeData.name = data.getName();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            themeData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            themeData.desc = data.getDesc();
        }
        if (null != data.getType()) {
            themeData.type = data.getType();
        }
        return themeData;
    }

    /**
     * Music patch, with the server fields mapped to music columns: resId becomes musicId, orderId
     * becomes sequence, avatar becomes thumbUrl and desc becomes des. name is not copied.
     */
    private TMusicData updateThemeFromMusicData(TMusicData musicData, V2ResourceData data) {
        musicData.needUpdateThumb = true;
        if (null != data.getUpdateTime()) {
            musicData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getResId()) {
            musicData.musicId = data.getResId();
        }
        if (null != data.getOrderId()) {
            musicData.sequence = data.getOrderId().longValue();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            musicData.thumbUrl = data.getAvatar();
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            musicData.url = data.getUrl();
            // The substring starts at the last '/', so the slash is kept. Example: url
            // ".../song.mp3" gives localPath MUSIC_DIR + "/song.mp3". Replacing the url therefore
            // also moves where the file is expected.
            String name = data.getUrl().substring(data.getUrl().lastIndexOf("/"));
            musicData.localPath = Config.MUSIC_DIR + name ;
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            musicData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            musicData.des = data.getDesc();
        }
        if (null != data.getType()) {
            // The server type is narrowed to a short, since the music row stores it in a short
            // field.
            musicData.type = data.getType().shortValue();
        }
        if (!TextUtils.isEmpty(data.getSecret())) {
            musicData.secret = data.getSecret();
        }
        return musicData;
    }

    /**
     * Font patch. Unlike the theme patches it sets no needUpdateThumb, but it does copy status and
     * createTime.
     */
    private TFontData updateThemeFromFontData(TFontData fontData, V2ResourceData data) {
        if (null != data.getUpdateTime()) {
            fontData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getCreateTime()) {
            fontData.createTime = data.getCreateTime().getTime();
        }
        if (null != data.getResId()) {
            fontData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            fontData.orderId = data.getOrderId();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            fontData.thumbUrl = data.getAvatar();
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            fontData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            fontData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            fontData.des = data.getDesc();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            fontData.name = data.getName();
        }
        if (null != data.getType()) {
            fontData.type = data.getType().shortValue();
        }
        if (!TextUtils.isEmpty(data.getSecret())) {
            fontData.secret = data.getSecret();
        }
        if (null != data.getStatus()) {
            fontData.status = data.getStatus();
        }
        return fontData;
    }

    /**
     * Builds a brand-new music row with the same mapping as updateThemeFromMusicData, including
     * localPath from the url's last segment. needUpdateThumb starts true.
     */
    private TMusicData creatThemeFromMusicData(V2ResourceData data) {

        TMusicData musicData = new TMusicData();
        musicData.needUpdateThumb = true;
        if (null != data.getResId()) {
            musicData.musicId = data.getResId();
        }
        if (null != data.getOrderId()) {
            musicData.sequence = data.getOrderId().longValue();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            musicData.thumbUrl = data.getAvatar();
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            musicData.url = data.getUrl();
            String name = data.getUrl().substring(data.getUrl().lastIndexOf("/"));
            musicData.localPath = Config.MUSIC_DIR + name ;
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            musicData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            musicData.des = data.getDesc();
        }
        if (null != data.getType()) {
            musicData.type = data.getType();
        }
        if (!TextUtils.isEmpty(data.getSecret())) {
            musicData.secret = data.getSecret();
        }
        if (null != data.getUpdateTime()) {
            musicData.updateTime = data.getUpdateTime().getTime();
        }
        // New rows from the server always get itemType 0.
        musicData.itemType = 0;
        return musicData;
    }

    /**
     * Builds a new font row. Fields the server leaves null or empty keep TFontData's defaults.
     */
    private TFontData creatThemeDataFromFont(V2ResourceData data) {
        TFontData fontData = new TFontData();
        if (null != data.getResId()) {
            fontData.resId = data.getResId();
        }
        if (null != data.getOrderId()) {
            fontData.orderId = data.getOrderId();
        }
        if (!TextUtils.isEmpty(data.getAvatar())) {
            fontData.thumbUrl = data.getAvatar();
        }
        if (!TextUtils.isEmpty(data.getUrl())) {
            fontData.url = data.getUrl();
        }
        if (!TextUtils.isEmpty(data.getTitle())) {
            fontData.title = data.getTitle();
        }
        if (!TextUtils.isEmpty(data.getName())) {
            fontData.name = data.getName();
        }
        if (!TextUtils.isEmpty(data.getDesc())) {
            fontData.des = data.getDesc();
        }
        if (null != data.getType()) {
            fontData.type = data.getType();
        }
        if (!TextUtils.isEmpty(data.getSecret())) {
            fontData.secret = data.getSecret();
        }
        if (null != data.getStatus()) {
            fontData.status = data.getStatus();
        }
        if (null != data.getUpdateTime()) {
            fontData.updateTime = data.getUpdateTime().getTime();
        }
        if (null != data.getCreateTime()) {
            fontData.createTime = data.getCreateTime().getTime();
        }
        return fontData;
    }

    /**
     * Directory rows take their type and parentDirId from the caller, not the server, so the same
     * server dirId can be stored once per resource type.
     */
    private ResDirData creatV2DirData(V2DirectoryData serverData, long parentDirId, int type) {
        ResDirData data = new ResDirData();
        data.type = type;
        data.parentDirId = parentDirId;
        // Each directory created or replaced by a sync starts with needUpdate set.
        data.needUpdate = true;
        if (null != serverData.getDirId()) {
            data.dirId = serverData.getDirId().longValue();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getStatus()) {
            data.status = serverData.getStatus();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }
        if (!TextUtils.isEmpty(serverData.getAvatar())) {
            data.avatar = serverData.getAvatar();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }
        return data;
    }

    /**
     * Builds a text row. The server's userData JSON may carry the preset text and its alignment.
     */
    private V2ResData creatTextResData(V2ResourceData serverData, long parentDirId) {
        V2ResData data = new V2ResData();

        String json = serverData.getUserData();
        if (!TextUtils.isEmpty(json)) {
            try {
                // Text and alignment are copied together, and only when the parsed text is
                // non-empty. Malformed JSON is swallowed and both fields keep their defaults.
                V2ResData.UserData userdata = GsonUtil.createGson().fromJson(json, V2ResData.UserData.class);
                if (null != userdata && !TextUtils.isEmpty(userdata.getText())) {

                    data.userDataText = userdata.getText();
                    data.userDataAlign = userdata.getAlignment();
                }
            } catch (Exception e) {
            }
        }
        data.parentDirId = parentDirId;

        if (null != serverData.getResId()) {
            data.resId = serverData.getResId();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getType()) {
            data.type = serverData.getType();
        }
        if (!TextUtils.isEmpty(serverData.getAvatar())) {
            data.avatar = serverData.getAvatar();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getTitle())) {
            data.title = serverData.getTitle();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }

        if (!TextUtils.isEmpty(serverData.getSecret())) {
            data.secret = serverData.getSecret();
        }

        if (!TextUtils.isEmpty(serverData.getUrl())) {
            data.url = serverData.getUrl();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }
        return data;
    }

    /**
     * isVideoOrImage picks the flags: RES_TYPE_FILTER_IMAGE sets isImageFilter,
     * RES_TYPE_FILTER_VIDEO sets isVideoFilter, and RES_TYPE_FILTER_ALL sets both. Any other value
     * sets neither.
     */
    private ThemeDataNew creatThemeDataNewFromFilter(V2ResourceData serverData, int isVideoOrImage) {
        ThemeDataNew data = new ThemeDataNew();
        data.needUpdateThumb = true;
        if (isVideoOrImage == RES_TYPE_FILTER_IMAGE) {
            data.isImageFilter = 1;
        } else if (isVideoOrImage == RES_TYPE_FILTER_VIDEO) {
            data.isVideoFilter = 1;
        } else if (isVideoOrImage == RES_TYPE_FILTER_ALL) {
            data.isImageFilter = 1;
            data.isVideoFilter = 1;
        }
        if (!TextUtils.isEmpty(serverData.getAvatar())) {
            data.avatar = serverData.getAvatar();
            data.identification = serverData.getAvatar().substring(serverData.getAvatar().lastIndexOf("/")+1,serverData.getAvatar().lastIndexOf("."));
            if (null != data.identification) {
                data.thumbPath = Config.FILTER_DIR + File.separator + data.identification
                        + File.separator + data.identification + ".png";
            }
        }
        // Filters are stored flat, so parentDirId is fixed at 0.
        data.parentDirId = 0l;
        if (null != serverData.getResId()) {
            data.resId = serverData.getResId();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getType()) {
            data.type = serverData.getType();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getTitle())) {
            data.title = serverData.getTitle();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }

        if (!TextUtils.isEmpty(serverData.getSecret())) {
            data.secret = serverData.getSecret();
        }

        if (!TextUtils.isEmpty(serverData.getUrl())) {
            data.url = serverData.getUrl();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }

        return data;
    }

    /**
     * Builds a new heart row. It returns null when the avatar's file name cannot be cut out, and
     * can read a fontId from userData.
     */
    private ThemeDataNew creatThemeDataNewFromHeart(V2ResourceData serverData) {
        ThemeDataNew data = new ThemeDataNew();
        data.needUpdateThumb = true;
        data.parentDirId = 0l;
        if (!TextUtils.isEmpty(serverData.getAvatar())) {
            data.avatar = serverData.getAvatar();
            // The cut runs from after the last '/' to the last '.'. An avatar with no '.', or
            // whose last '.' sits before its last '/' (as in "x.y/z"), makes substring throw, and
            // the method then returns null.
            try {
                data.identification = serverData.getAvatar().substring(serverData.getAvatar().lastIndexOf("/")+1,serverData.getAvatar().lastIndexOf("."));
            }catch(IndexOutOfBoundsException e){
                return null;
            }
            if (null != data.identification) {
                data.thumbPath = Config.HEART_DIR + File.separator + data.identification
                        + File.separator + data.identification + ".png";
            }
        }
        if (null != serverData.getResId()) {
            data.resId = serverData.getResId();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getType()) {
            data.type = serverData.getType();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getTitle())) {
            data.title = serverData.getTitle();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }

        if (!TextUtils.isEmpty(serverData.getSecret())) {
            data.secret = serverData.getSecret();
        }

        if (!TextUtils.isEmpty(serverData.getUrl())) {
            data.url = serverData.getUrl();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }
        // userData is parsed as a FontInfo to fill fontId. A missing or malformed value leaves
        // fontId at its default.
        String json = serverData.getUserData();
        if (!TextUtils.isEmpty(json)) {
            try {
                V2ResData.FontInfo fontInfo = GsonUtil.createGson().fromJson(json, V2ResData.FontInfo.class);
                if (null != fontInfo) {
                    data.fontId = fontInfo.getFontId();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * New MH row, built the same way as the heart one (null on an avatar that cannot be cut,
     * thumbnail under MH_DIR), but without userData parsing.
     */
    private ThemeDataNew creatThemeDataNewFromMh(V2ResourceData serverData) {
        ThemeDataNew data = new ThemeDataNew();
        data.needUpdateThumb = true;
        data.parentDirId = 0l;
        if (!TextUtils.isEmpty(serverData.getAvatar())) {
            data.avatar = serverData.getAvatar();
            try {
                data.identification = serverData.getAvatar().substring(serverData.getAvatar().lastIndexOf("/")+1,serverData.getAvatar().lastIndexOf("."));
            }catch(IndexOutOfBoundsException e){
                return null;
            }
            if (null != data.identification) {
                data.thumbPath = Config.MH_DIR + File.separator + data.identification
                        + File.separator + data.identification + ".png";
            }
        }
        if (null != serverData.getResId()) {
            data.resId = serverData.getResId();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getType()) {
            data.type = serverData.getType();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getTitle())) {
            data.title = serverData.getTitle();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }

        if (!TextUtils.isEmpty(serverData.getSecret())) {
            data.secret = serverData.getSecret();
        }

        if (!TextUtils.isEmpty(serverData.getUrl())) {
            data.url = serverData.getUrl();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }

        return data;
    }

    /**
     * New MV row, with thumbnails under MV_DIR. Like the MV patch, it reads musicId from userData.
     */
    private ThemeDataNew creatThemeDataNewFromMv(V2ResourceData serverData) {
        ThemeDataNew data = new ThemeDataNew();
        data.needUpdateThumb = true;
        data.parentDirId = 0l;
        if (!TextUtils.isEmpty(serverData.getAvatar())) {
            data.avatar = serverData.getAvatar();
            try {
                data.identification = serverData.getAvatar().substring(serverData.getAvatar().lastIndexOf("/")+1,serverData.getAvatar().lastIndexOf("."));
            }catch(IndexOutOfBoundsException e){
                return null;
            }
            if (null != data.identification) {
                data.thumbPath = Config.MV_DIR + File.separator + data.identification
                        + File.separator + data.identification + ".png";
            }
        }
        if (null != serverData.getResId()) {
            data.resId = serverData.getResId();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getType()) {
            data.type = serverData.getType();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getTitle())) {
            data.title = serverData.getTitle();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }

        if (!TextUtils.isEmpty(serverData.getSecret())) {
            data.secret = serverData.getSecret();
        }

        if (!TextUtils.isEmpty(serverData.getUrl())) {
            data.url = serverData.getUrl();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }
        // musicId comes from the MusicInfo JSON. Parse errors are swallowed and the default stays.
        String json = serverData.getUserData();
        if (!TextUtils.isEmpty(json)) {
            try {
                V2ResData.MusicInfo musicInfo = GsonUtil.createGson().fromJson(json, V2ResData.MusicInfo.class);
                if (null != musicInfo) {
                    data.musicId = musicInfo.getMusicId();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * New SP row. Unlike MH and MV it keeps the caller's parentDirId, because SP resources are
     * merged per directory.
     */
    private ThemeDataNew creatThemeDataNewFromSp(V2ResourceData serverData, long parentDirId) {
        ThemeDataNew data = new ThemeDataNew();
        data.needUpdateThumb = true;
        data.parentDirId = parentDirId;
        if (!TextUtils.isEmpty(serverData.getAvatar())) {
            data.avatar = serverData.getAvatar();
            try {
                data.identification = serverData.getAvatar().substring(serverData.getAvatar().lastIndexOf("/")+1,serverData.getAvatar().lastIndexOf("."));
            }catch(IndexOutOfBoundsException e){
                return null;
            }
            if (null != data.identification) {
                data.thumbPath = Config.STICKER_DIR + File.separator + data.identification
                        + File.separator + data.identification + ".png";
            }
        }
        if (null != serverData.getResId()) {
            data.resId = serverData.getResId();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getType()) {
            data.type = serverData.getType();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getTitle())) {
            data.title = serverData.getTitle();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }

        if (!TextUtils.isEmpty(serverData.getSecret())) {
            data.secret = serverData.getSecret();
        }

        if (!TextUtils.isEmpty(serverData.getUrl())) {
            data.url = serverData.getUrl();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }

        return data;
    }

    /**
     * New puzzle row. The thumbnail keeps the avatar's extension, userData supplies window count,
     * aspect and fontId, and the parent directory decides puzzleType.
     */
    private ThemeDataNew creatThemeDataNewFromPuzzle(V2ResourceData serverData, long parentDirId) {
        ThemeDataNew data = new ThemeDataNew();
        data.needUpdateThumb = true;
        data.parentDirId = parentDirId;
        String avatar = serverData.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            data.avatar = avatar;
            try {
                data.identification = avatar.substring(avatar.lastIndexOf("/")+1,avatar.lastIndexOf("."));
            }catch(IndexOutOfBoundsException e){
                return null;
            }
            if (null != data.identification) {
                // Example: avatar "p/grid.jpg" gives identification "grid" and thumbPath
                // PUZZLE_DIR/grid/grid.jpg.
                String fileSuffix = avatar.substring(avatar.lastIndexOf("."));
                data.thumbPath = Config.PUZZLE_DIR + File.separator + data.identification
                        + File.separator + data.identification + fileSuffix;
            }
        }
        if (null != serverData.getResId()) {
            data.resId = serverData.getResId();
        }
        if (null != serverData.getOrderId()) {
            data.orderId = serverData.getOrderId();
        }
        if (null != serverData.getType()) {
            data.type = serverData.getType();
        }
        if (!TextUtils.isEmpty(serverData.getName())) {
            data.name = serverData.getName();
        }
        if (!TextUtils.isEmpty(serverData.getTitle())) {
            data.title = serverData.getTitle();
        }
        if (!TextUtils.isEmpty(serverData.getDesc())) {
            data.desc = serverData.getDesc();
        }

        if (!TextUtils.isEmpty(serverData.getSecret())) {
            data.secret = serverData.getSecret();
        }

        if (!TextUtils.isEmpty(serverData.getUrl())) {
            data.url = serverData.getUrl();
        }
        if (null != serverData.getCreateTime()) {
            data.createTime = serverData.getCreateTime().getTime();
        }
        if (null != serverData.getUpdateTime()) {
            data.updateTime = serverData.getUpdateTime().getTime();
        }
        String json = serverData.getUserData();
        if (!TextUtils.isEmpty(json)) {
            // Both parses share one try, so if the PuzzleInfo parse throws, fontId is not read
            // either.
            try {
                V2ResData.PuzzleInfo puzzleInfo = GsonUtil.createGson().fromJson(json, V2ResData.PuzzleInfo.class);
                if (null != puzzleInfo) {

                    data.puzzleWinCount = puzzleInfo.getWindowCount();
                    // Only an aspect value of exactly 75 maps to puzzleAspect 1. Every other
                    // value, including a missing one read as 0, maps to 2.
                    if (puzzleInfo.getAspect() == 75) {
                        data.puzzleAspect = 1;
                    } else {
                        data.puzzleAspect = 2;
                    }
                }
                // The same JSON is parsed a second time as a FontInfo, so one userData object can
                // carry both puzzle layout fields and a fontId.
                V2ResData.FontInfo fontInfo = GsonUtil.createGson().fromJson(json, V2ResData.FontInfo.class);
                if (null != fontInfo) {
                    data.fontId = fontInfo.getFontId();
                }
            } catch (Exception e) {
            }
        }

        // puzzle type is derived from the parent directory id
        if (parentDirId == 38) {
            // Example: a puzzle filed under directory 39 gets puzzleType 2. Any directory other
            // than 38, 39 or 40 leaves puzzleType at its default.
            data.puzzleType = 1;
        } else if (parentDirId == 39) {
            data.puzzleType = 2;
        } else if (parentDirId == 40) {
            data.puzzleType = 3;
        }
        return data;
    }

    /**
     * Modules are matched by name, not by any id. The first cached entry with the same name counts
     * as present.
     */
    private boolean existInDb(RemindModUpdateData data, List<RemindModUpdateData> dbList) {
        if (null == dbList || dbList.isEmpty()) {
            return false;
        }
        for (RemindModUpdateData dbData : dbList) {
            if (dbData.getName().equals(data.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some cached entry with the same module name has an older update time than the
     * server entry. Equal or newer cached times give false.
     */
    private boolean needUpdate(RemindModUpdateData data, List<RemindModUpdateData> dbList) {
        if (null == dbList || dbList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < dbList.size(); i++) {
            if (data.getName().equals(dbList.get(i).getName())) {
                // Example: server time 2000 and cached time 1000 give true, so the row is updated
                // and flagged. Server time 1000 and cached time 1000 give false, and the flag
                // keeps whatever value it had.
                long serverTime = data.getUpdateTime().getTime();
                long dbTime = dbList.get(i).getUpdateTime().getTime();
                if (serverTime > dbTime) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges the server's module list into RemindUpdateDao, setting needUpdate to 1 on every
     * module that is new or newer. Modules that are unchanged, or absent from the server list, are
     * left alone, so a flag stays set until its load method clears it.
     */
    private void mergeRemindList(List<RemindModUpdateData> list) {
        List<RemindModUpdateData> dbList = RemindUpdateDao.Instance().queryAllRemindList();
        // With an empty table, every server module is inserted and flagged. The caller has already
        // made sure the list is non-empty.
        if (null == dbList || dbList.isEmpty()) {
            for (RemindModUpdateData data : list) {
                RemindUpdateDao.Instance().insert(data);
                RemindUpdateDao.Instance().updateNeedUpdate(data.getName(), 1);
            }
            return;
        }
        // Reached only when the table has rows. An empty server list then changes nothing and
        // removes nothing.
        if (null == list || list.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            RemindModUpdateData serverData = list.get(i);
            // New module names are inserted and flagged. Known names are updated and flagged only
            // when the server time is newer.
            if (!existInDb(serverData, dbList)) {
                RemindUpdateDao.Instance().insert(serverData);
                RemindUpdateDao.Instance().updateNeedUpdate(serverData.getName(), 1);
            } else if (needUpdate(serverData, dbList)) {
                RemindUpdateDao.Instance().update(serverData);
                RemindUpdateDao.Instance().updateNeedUpdate(serverData.getName(), 1);
            }
        }
    }

    /**
     * Asks /remind-update for the module list and a feature switch map. The listener stores
     * per-module update times through mergeRemindList, and sets Config's share-to-Qbb switch from
     * the "qbb.share" entry.
     */
    public void remindUpdate() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindRes res = (RemindRes) retBody;
                    if (null != res) {
                        // modUpdate is itself a JSON string inside the response: an array of
                        // module entries with names and update times.
                        String json = res.getModUpdate();
                        Type type = new TypeToken<ArrayList<RemindModUpdateData>>() {
                        }.getType();
                        List<RemindModUpdateData> list;
                        try {
                            // A parse failure is swallowed inside this try only, so a bad
                            // modUpdate still lets modSwitch be processed below.
                            list = GsonUtil.createGson().fromJson(json, type);
                            //update db data
                            if (null != list && !list.isEmpty()) {
                                mergeRemindList(list);
                            }
                        } catch (Exception e) {
                        }
                        //分享到亲宝宝
                        json = res.getModSwitch();
                        // modSwitch is a JSON object of name-to-integer switches. Only the
                        // QBB_SHARE entry is read.
                        if (!TextUtils.isEmpty(json)) {
                            type = new TypeToken<HashMap<String, Integer>>() {
                            }.getType();
                            try {
                                HashMap<String, Integer> map = GsonUtil.createGson().fromJson(json, type);
                                if (null != map && !map.isEmpty()) {
                                    // A value of 1 turns sharing on, and any other value turns it
                                    // off.
                                    int openCode = map.get(QBB_SHARE);
                                    BTEngine.singleton().getConfig().setShare2QbbOpened(openCode == 1);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        // No query parameters. The flags and switches are written only later, when the listener
        // runs.
        mRPCClient.runGet("/remind-update", null, RemindRes.class, l, null);
        BTLog.e(TAG, "cloudcommand remindupdate");
    }

    /**
     * Heart resources are stored flat. All resources in the whole returned tree are merged into
     * the heart table at once, and mergeAllResDB then records only the directory rows, because it
     * merges per-directory resources just for TEXT, SP and PUZZLE.
     */
    public void loadHeartRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    // The module flag is cleared as soon as the result code is 0, before the body
                    // is checked, so an empty or null body still counts as synced.
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_HEART, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            // allChildrenResource gathers resources from the root and every
                            // subdirectory, so one merge sees the full set. A resource missing
                            // from it is treated as deleted from the server.
                            List<V2ResourceData> resList = allChildrenResource(data);
                            if (null != resList && !resList.isEmpty()) {
                                mergeResDB(resList, data.getDirId(), RES_TYPE_HEART);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                // The root's dirId is the parent of the top-level directories
                                // stored by mergeAllResDB.
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_HEART);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_HEART);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * 加载文字模板
     */
    public void loadTextTemplate() {
        // Text resources are kept per directory. Only the root's direct resources are merged here,
        // under the root's dirId, and each subdirectory's own resources are merged by
        // mergeAllResDB under that subdirectory's dirId.
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_TEXT, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            // These are the direct children only, not a flattened list. Flattening
                            // would file subdirectory texts under the root as well.
                            List<V2ResourceData> resList = data.getChildrenResource();
                            if (null != resList && !resList.isEmpty()) {
                                mergeTextResDb(resList, data.getDirId());
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_TEXT);
                            }
                        } else {
                            // A response with no data empties the text table. Directory rows of
                            // type TEXT are not touched here.
                            TextResDao.Instance().deleteAll();
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_TEXT);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Marks a directory row as having subdirectories. A false argument does nothing, and every
     * call in this class passes true.
     */
    private void updateHasSub(long dirId, int type, boolean hasSub){
        if(!hasSub){
            return;
        }
        ResDirDao.Instance().updateHasSub(dirId, type);

    }

    /**
     * Recursively syncs a level of directories under parentDirId: it merges the directory rows,
     * flags the parent as having subdirectories, merges each directory's own resources for types
     * stored per directory, and then descends.
     */
    private void mergeAllResDB(List<V2DirectoryData> serverList, long parentDirId, int type) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        // mergeResDirData removes matched entries from the list it is given, so it works on a
        // copy. Passing serverList itself would empty it before the loop below, and those
        // directories' resources and children would then be skipped.
        List<V2DirectoryData> listTemp = new ArrayList<>();
        listTemp.addAll(serverList);
        mergeResDirData(listTemp, parentDirId, type);
        // The parent is marked only after the directory rows are merged. The method returned early
        // above when there are no subdirectories, so the flag is never set for an empty level.
        updateHasSub(parentDirId, type, true);
        for (int i = 0; i < serverList.size(); i++) {
            V2DirectoryData serverData = serverList.get(i);
            List<V2ResourceData> resList = serverData.getChildrenResource();
            // Only TEXT, SP and PUZZLE keep resources per directory. The flat types were already
            // merged from the whole tree by their load methods. A null resList still reaches the
            // merge, becomes an empty list there, and so removes every cached row under that
            // directory.
            if (type == RES_TYPE_TEXT || type == RES_TYPE_SP || type == RES_TYPE_PUZZLE) {
                mergeResDB(resList, serverData.getDirId(), type);
            }
            List<V2DirectoryData> dirList = serverData.getChildrenDirectories();
            if (null != dirList && !dirList.isEmpty()) {
                // Each child level uses its own dirId as parent, so the directory rows mirror the
                // server tree.
                mergeAllResDB(dirList, serverData.getDirId(), type);
            }
        }
    }

    /** the resources of a directory and of all its subdirectories (merged at once where a type keeps no directory) */
    private List<V2ResourceData> allChildrenResource(V2DirectoryData dir) {
        // The root's own resources come first, then each subdirectory's, depth-first. Example:
        // root [r1] with child A [a1] whose child B holds [b1] gives [r1, a1, b1].
        List<V2ResourceData> list = new ArrayList<>();
        if (null != dir.getChildrenResource()) {
            list.addAll(dir.getChildrenResource());
        }
        if (null != dir.getChildrenDirectories()) {
            for (V2DirectoryData subDir : dir.getChildrenDirectories()) {
                list.addAll(allChildrenResource(subDir));
            }
        }
        return list;
    }

    /**
     * Syncs directory rows of one type under one parent. Cached directories the server still lists
     * are replaced when newer, cached directories it no longer lists are deleted, and server
     * directories never matched are inserted. It consumes serverList by removing each matched
     * entry.
     */
    private void mergeResDirData(List<V2DirectoryData> serverList, long parentDirId, int type) {
        List<ResDirData> dbDirList = ResDirDao.Instance().queryResDirList(parentDirId, type);
        if (null == dbDirList || dbDirList.isEmpty()) {
            // No cached directories here, so every server directory is inserted as new.
            insertDirInDb(serverList, parentDirId, type);
            return;
        }
        for (int i = 0; i < dbDirList.size(); i++) {
            ResDirData dbData = dbDirList.get(i);
            V2DirectoryData result = findDirInServer(dbData, serverList);
            if (null != result) {//服务器存在更新本地数据
                // A directory is replaced only when the server's update time is strictly greater
                // than the cached one. Equal times leave the row untouched.
                if (null != result.getUpdateTime() && result.getUpdateTime().getTime() > dbData.updateTime) {
                    ResDirDao.Instance().delete(dbData.dirId, type);
                    ResDirData dirData = creatV2DirData(result, parentDirId, type);
                    ResDirDao.Instance().insert(dirData);
                }
                // Matched directories are taken off the list, so only unmatched ones are left for
                // insertDirInDb at the end.
                serverList.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                // For SP and TEXT, the resources filed under the vanished directory are deleted
                // along with its row.
                if (type == RES_TYPE_SP) {
                    SpResDao.Instance().deleteByDirId(dbData.dirId);
                } else if (type == RES_TYPE_TEXT) {
                    TextResDao.Instance().deleteByDirId(dbData.dirId);
                }
                ResDirDao.Instance().delete(dbData.dirId, type);
            }
        }
        // Whatever is still in the list has no cached row under this parent and type, so it is
        // inserted as new.
        insertDirInDb(serverList, parentDirId, type);
    }

    /**
     * Creates a directory row for each non-null server entry, tagged with the caller's parent and
     * type.
     */
    private void insertDirInDb(List<V2DirectoryData> serverList, long parentDirId, int type) {
        if (null == serverList || serverList.isEmpty()) {
            return;
        }
        ResDirData dirData;
        for (V2DirectoryData serverData : serverList) {
            if (null == serverData) {
                continue;
            }
            dirData = creatV2DirData(serverData, parentDirId, type);
            ResDirDao.Instance().insert(dirData);
        }
    }

    /**
     * Routes a resource list to the merge for its table. Only SP, TEXT and PUZZLE use parentDirId.
     * RES_TYPE_FILTER_ALL and unknown codes fall through and do nothing.
     */
    private void mergeResDB(List<V2ResourceData> serverList, long parentDirId, int type) {
        switch (type) {
            case RES_TYPE_MV:
                mergeMvResDb(serverList);
                break;
            case RES_TYPE_MH:
                mergeMHResDb(serverList);
                break;
            case RES_TYPE_TEXT:
                mergeTextResDb(serverList, parentDirId);
                break;
            case RES_TYPE_MUSIC:
                mergeMusicResDb(serverList);
                break;
            case RES_TYPE_SP:
                mergeSpResDb(serverList, parentDirId);
                break;
            case RES_TYPE_FILTER_IMAGE:
                mergeFilterImageResDb(serverList);
                break;
            case RES_TYPE_FONT:
                mergeFontResDb(serverList);
                break;
            case RES_TYPE_FILTER_VIDEO:
                mergeFilterVideoResDb(serverList);
                break;
            case RES_TYPE_HEART:
                mergeHeartResDb(serverList);
                break;
            case RES_TYPE_PUZZLE:
                mergePuzzleResDb(serverList, parentDirId);
                break;
        }
    }

    /**
     * Reconciles one directory's text rows with the server. Example: server [A t5, B t3] and
     * cached [A t4, C t2] give A replaced, B inserted and C deleted. A cached row with time t5
     * would be kept as it is.
     */
    private void mergeTextResDb(List<V2ResourceData> serverList, long parentDirId) {

        // Duplicate resIds from the server are collapsed first, so each cached row matches at most
        // one entry, and the leftovers inserted at the end hold no duplicates. A null serverList
        // becomes an empty list here.
        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<V2ResData> dbV2ResList = TextResDao.Instance().queryTextResList(parentDirId);
        if (null == dbV2ResList || dbV2ResList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            insertTextResInDb(list, parentDirId);
            return;
        }

        V2ResData dbData;
        for (int i = 0; i < dbV2ResList.size(); i++) {
            dbData = dbV2ResList.get(i);
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    // Text rows are replaced by delete and insert instead of patched, since they
                    // have no local files to keep.
                    TextResDao.Instance().delete(dbData.resId);
                    V2ResData textData = creatTextResData(result, parentDirId);
                    TextResDao.Instance().insert(textData);
                }
                // Removing each match leaves only server items with no cached row, which are the
                // ones inserted at the end.
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                // The server no longer lists this text in this directory, so the cached row is
                // dropped.
                TextResDao.Instance().delete(dbData.resId);
            }
        }
        insertTextResInDb(list, parentDirId);
    }

    /**
     * SP version of the per-directory merge. It also deletes each replaced or removed row's
     * thumbnail folder.
     */
    private void mergeSpResDb(List<V2ResourceData> serverList, long parentDirId) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<ThemeDataNew> dbSpResList = SpResDao.Instance().querySpResList(parentDirId);
        if (null == dbSpResList || dbSpResList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            insertSpResInDb(list, parentDirId);
            return;
        }

        ThemeDataNew dbData;
        for (int i = 0; i < dbSpResList.size(); i++) {
            dbData = dbSpResList.get(i);
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    // A preset row (isPreset, updateTime 0) is patched in place rather than
                    // replaced. Its row and local folder survive, and only the server's non-empty
                    // fields change.
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromSpRes(dbData, result);
                        SpResDao.Instance().update(dbData);
                    } else {
                        // Any other outdated row is dropped along with its thumbnail folder and
                        // rebuilt from the server item, with needUpdateThumb set so the thumbnail
                        // is fetched again.
                        SpResDao.Instance().delete(dbData.resId);
                        deleteLocalFile(dbData.thumbPath);
                        ThemeDataNew themeData = creatThemeDataNewFromSp(result, parentDirId);
                        SpResDao.Instance().insert(themeData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                SpResDao.Instance().delete(dbData.resId);
                //delete local file
                deleteLocalFile(dbData.thumbPath);
            }
        }
        insertSpResInDb(list, parentDirId);
    }

    /**
     * Image filter merge over the rows flagged as image filters. A row that is also a video filter
     * keeps its video flag when replaced and loses only its image flag when the server drops it,
     * so the shared row and thumbnail stay for video use.
     */
    private void mergeFilterImageResDb(List<V2ResourceData> serverList) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<ThemeDataNew> dbFilterResList = FilterResDao.Instance().queryFilterImageResList();
        if (null == dbFilterResList || dbFilterResList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            if (null != list && !list.isEmpty()) {
                insertFilterInDb(list, RES_TYPE_FILTER_IMAGE);
            }
            return;
        }

        ThemeDataNew dbData;
        for (int i = 0; i < dbFilterResList.size(); i++) {
            dbData = dbFilterResList.get(i);
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromFilterRes(dbData, result);
                        FilterResDao.Instance().update(dbData);
                    } else {
                        // Example: cached filter 9 has isVideoFilter 1 and the server has a newer
                        // image version. It is rebuilt as RES_TYPE_FILTER_ALL, so both flags are
                        // set again.
                        int type = RES_TYPE_FILTER_IMAGE;
                        if (dbData.isVideoFilter == 1) {
                            type = RES_TYPE_FILTER_ALL;
                        }
                        FilterResDao.Instance().delete(dbData.resId);
                        deleteLocalFile(dbData.thumbPath);
                        ThemeDataNew themeData = creatThemeDataNewFromFilter(result, type);
                        FilterResDao.Instance().insert(themeData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                // Removed from the image list but still a video filter, so only the image flag is
                // cleared and no files are deleted.
                if (dbData.isVideoFilter == 1) {
                    FilterResDao.Instance().removeFromImage(dbData.resId);
                } else {
                    FilterResDao.Instance().delete(dbData.resId);
                    deleteLocalFile(dbData.thumbPath);
                }
            }
        }
        if (null != list && !list.isEmpty()) {
            // New image filters go through insertFilterInDb, which merges them with any video-only
            // row that has the same resId.
            insertFilterInDb(list, RES_TYPE_FILTER_IMAGE);
        }

    }

    /**
     * Video filter merge, the mirror of the image merge with the flags swapped.
     */
    private void mergeFilterVideoResDb(List<V2ResourceData> serverList) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<ThemeDataNew> dbFilterResList = FilterResDao.Instance().queryFilterVideoResList();
        if (null == dbFilterResList || dbFilterResList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            if (null != list && !list.isEmpty()) {
                insertFilterInDb(list, RES_TYPE_FILTER_VIDEO);
            }
            return;
        }
        ThemeDataNew dbData;
        for (int i = 0; i < dbFilterResList.size(); i++) {
            dbData = dbFilterResList.get(i);
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                // Video rows are replaced only when the server time is more than 1000 ms newer.
                // Example: cached 5000 with server 5800 keeps the row, while server 6001 replaces
                // it.
                if (null != result.getUpdateTime() && result.getUpdateTime().getTime() > dbData.updateTime + 1000) {

                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromFilterRes(dbData, result);
                        FilterResDao.Instance().update(dbData);
                    } else {
                        int type = RES_TYPE_FILTER_VIDEO;
                        // A row that is also an image filter is rebuilt as RES_TYPE_FILTER_ALL so
                        // its image flag is kept.
                        if (dbData.isImageFilter == 1) {
                            type = RES_TYPE_FILTER_ALL;
                        }
                        FilterResDao.Instance().delete(dbData.resId);
                        deleteLocalFile(dbData.thumbPath);
                        ThemeDataNew themeData = creatThemeDataNewFromFilter(result, type);
                        FilterResDao.Instance().insert(themeData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                // Still an image filter, so only the video flag is cleared through
                // removeFromVideo, and the row and thumbnail remain.
                if (dbData.isImageFilter == 1) {
                    FilterResDao.Instance().removeFromVideo(dbData.resId);
                } else {
                    FilterResDao.Instance().delete(dbData.resId);
                    deleteLocalFile(dbData.thumbPath);
                }
            }
        }
        if (null != list && !list.isEmpty()) {
            insertFilterInDb(list, RES_TYPE_FILTER_VIDEO);
        }
    }

    /**
     * Heart merge over the flat heart table, following the SP pattern but with no directory id.
     */
    private void mergeHeartResDb(List<V2ResourceData> serverList) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<ThemeDataNew> dbHeartResList = HeartResDao.Instance().queryHeartResList();
        if (null == dbHeartResList || dbHeartResList.isEmpty()) {
            // With no cached rows, everything in HEART_DIR is cleared before inserting, so files
            // left from earlier rows cannot linger alongside the fresh ones.
            CommonUtils.clearDirectory(Config.HEART_DIR);
            //本地无缓存数据，直接插入到数据库中
            insertHeartInDb(list);
            return;
        }

        ThemeDataNew dbData;
        for (int i = 0; i < dbHeartResList.size(); i++) {
            dbData = dbHeartResList.get(i);
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromHeartRes(dbData, result);
                        HeartResDao.Instance().update(dbData);
                    } else {
                        HeartResDao.Instance().delete(dbData.resId);
                        deleteLocalFile(dbData.thumbPath);
                        ThemeDataNew themeData = creatThemeDataNewFromHeart(result);
                        HeartResDao.Instance().insert(themeData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                HeartResDao.Instance().delete(dbData.resId);
                //delete local file
                deleteLocalFile(dbData.thumbPath);
            }
        }
        insertHeartInDb(list);
    }

    /**
     * MH merge over the flat MH table. Like the heart merge, it clears MH_DIR when the table is
     * empty.
     */
    private void mergeMHResDb(List<V2ResourceData> serverList) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<ThemeDataNew> dbMhResList = MHResDao.Instance().queryMHResList();
        if (null == dbMhResList || dbMhResList.isEmpty()) {
            CommonUtils.clearDirectory(Config.MH_DIR);
            //本地无缓存数据，直接插入到数据库中
            insertMhInDb(list);
            return;
        }

        ThemeDataNew dbData;
        for (int i = 0; i < dbMhResList.size(); i++) {
            dbData = dbMhResList.get(i);
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromMhRes(dbData, result);
                        MHResDao.Instance().update(dbData);
                    } else {
                        MHResDao.Instance().delete(dbData.resId);
                        deleteLocalFile(dbData.thumbPath);
                        ThemeDataNew themeData = creatThemeDataNewFromMh(result);
                        MHResDao.Instance().insert(themeData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                MHResDao.Instance().delete(dbData.resId);
                //delete local file
                deleteLocalFile(dbData.thumbPath);
            }
        }
        insertMhInDb(list);
    }

    /**
     * MV merge over the flat MV table. It does not clear MV_DIR when the table is empty; loadMvRes
     * does that only when the response has no data.
     */
    private void mergeMvResDb(List<V2ResourceData> serverList) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<ThemeDataNew> dbMvResList = MVResDao.Instance().queryMVResList();
        if (null == dbMvResList || dbMvResList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            insertMvInDb(list);
            return;
        }

        ThemeDataNew dbData;
        for (int i = 0; i < dbMvResList.size(); i++) {
            dbData = dbMvResList.get(i);
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromMvRes(dbData, result);
                        MVResDao.Instance().update(dbData);
                    } else {
                        MVResDao.Instance().delete(dbData.resId);
                        deleteLocalFile(dbData.thumbPath);
                        ThemeDataNew themeData = creatThemeDataNewFromMv(result);
                        MVResDao.Instance().insert(themeData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                MVResDao.Instance().delete(dbData.resId);
                //delete local file
                deleteLocalFile(dbData.thumbPath);
            }
        }
        insertMvInDb(list);
    }

    /**
     * Puzzle merge, restricted to rows under parentDirId, so each puzzle directory is reconciled
     * on its own.
     */
    private void mergePuzzleResDb(List<V2ResourceData> serverList, long parentDirId) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<ThemeDataNew> dbPuzzleResList = PuzzleResDao.Instance().queryPuzzleResList(parentDirId);
        if (null == dbPuzzleResList || dbPuzzleResList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            insertPuzzleInDb(list, parentDirId);
            return;
        }

        for (ThemeDataNew dbData : dbPuzzleResList) {
            V2ResourceData result = findResDataInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromPuzzleRes(dbData, result);
                        PuzzleResDao.Instance().update(dbData);
                    } else {
                        PuzzleResDao.Instance().delete(dbData.resId);
                        deleteLocalFile(dbData.thumbPath);
                        ThemeDataNew themeData = creatThemeDataNewFromPuzzle(result, parentDirId);
                        PuzzleResDao.Instance().insert(themeData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                PuzzleResDao.Instance().delete(dbData.resId);
                //delete local file
                deleteLocalFile(dbData.thumbPath);
            }
        }
        insertPuzzleInDb(list, parentDirId);
    }

    /**
     * Loads MH resources from /v2resource. The whole tree is merged flat into the MH table, then
     * the directory rows are recorded.
     */
    public void loadMHRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_MH, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            List<V2ResourceData> resList = allChildrenResource(data);
                            if (null != resList && !resList.isEmpty()) {
                                mergeResDB(resList, data.getDirId(), RES_TYPE_MH);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_MH);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_MH);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Loads image filters. The flattened resource list goes straight to mergeFilterImageResDb,
     * which is where mergeResDB would route it anyway.
     */
    public void loadFilterImageRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_FILTER_IMAGE, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            List<V2ResourceData> resList = allChildrenResource(data);
                            if (null != resList && !resList.isEmpty()) {
                                // Every resource in the tree counts, so a filter moved between
                                // subdirectories is neither deleted nor duplicated.
                                mergeFilterImageResDb(resList);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_FILTER_IMAGE);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_FILTER_IMAGE);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
        BTLog.i(TAG, "cloudcommand load image filter");
    }

    /**
     * Loads video filters the same way, through mergeFilterVideoResDb. There is no log line for
     * this one.
     */
    public void loadFilterVideoRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_FILTER_VIDEO, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            List<V2ResourceData> resList = allChildrenResource(data);
                            if (null != resList && !resList.isEmpty()) {
                                mergeFilterVideoResDb(resList);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_FILTER_VIDEO);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_FILTER_VIDEO);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Loads MV resources flat. A response with result 0 but no data wipes MV_DIR and the MV table.
     */
    public void loadMvRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_MV, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            List<V2ResourceData> resList = allChildrenResource(data);
                            if (null != resList && !resList.isEmpty()) {
                                mergeMvResDb(resList);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_MV);
                            }
                        } else {
                            // The folder is cleared before the table, so files are gone even if
                            // the table clear does not run.
                            CommonUtils.clearDirectory(Config.MV_DIR);
                            MVResDao.Instance().deleteAll();
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_MV);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Loads music flat. A response with no data wipes MUSIC_DIR and the music table.
     */
    public void loadMusicRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_MUSIC, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            List<V2ResourceData> resList = allChildrenResource(data);
                            if (null != resList && !resList.isEmpty()) {
                                mergeMusicResDb(resList);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_MUSIC);
                            }
                        } else {
                            // Removes all downloaded music files as well as the rows that point at
                            // them.
                            CommonUtils.clearDirectory(Config.MUSIC_DIR);
                            MusicTemplateDao.Instance().deleteAll();
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_MUSIC);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Music merge. Rows are matched by musicId, and outdated non-preset rows are deleted by
     * localPath, together with their file, before a fresh row is inserted.
     */
    private void mergeMusicResDb(List<V2ResourceData> serverList) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<TMusicData> dbMusicList = MusicTemplateDao.Instance().queryMusicList();
        if (null == dbMusicList || dbMusicList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            insertMusicInDb(list);
            return;
        }

        TMusicData dbData;
        for (int i = 0; i < dbMusicList.size(); i++) {
            dbData = dbMusicList.get(i);
            V2ResourceData result = findMusicInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromMusicData(dbData, result);
                        MusicTemplateDao.Instance().update(dbData);
                    } else {
                        // The outdated row is deleted by its stored localPath, because a new url
                        // can give the replacement a different path. The old file at that path is
                        // then removed.
                        MusicTemplateDao.Instance().deleteByPath(dbData.localPath);
                        deleteLocalMusicFile(dbData.localPath);
                        TMusicData musicData = creatThemeFromMusicData(result);
                        MusicTemplateDao.Instance().insert(musicData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                // A music track the server dropped is deleted by musicId, and its downloaded file
                // is removed.
                MusicTemplateDao.Instance().delete(dbData.musicId);
                //delete local file
                deleteLocalMusicFile(dbData.localPath);
            }
        }
        insertMusicInDb(list);
    }

    /**
     * Font merge. It follows the same pattern, but deletes no local files.
     */
    private void mergeFontResDb(List<V2ResourceData> serverList) {

        List<V2ResourceData> list = removeRepeatItem(serverList);

        ArrayList<TFontData> dbFontList = FontResDao.Instance().queryFontResList();
        if (null == dbFontList || dbFontList.isEmpty()) {
            //本地无缓存数据，直接插入到数据库中
            insertFontInDb(list);
            return;
        }

        TFontData dbData;
        for (int i = 0; i < dbFontList.size(); i++) {
            dbData = dbFontList.get(i);
            V2ResourceData result = findFontInServer(dbData, list);
            if (null != result) {// 服务器已存在
                if (null != result.getUpdateTime()
                        && result.getUpdateTime().getTime() > dbData.updateTime) {
                    if (dbData.updateTime == 0 && dbData.isPreset) {
                        dbData = updateThemeFromFontData(dbData, result);
                        FontResDao.Instance().update(dbData);
                    } else {
                        FontResDao.Instance().delete(dbData.resId);
                        TFontData fontData = creatThemeDataFromFont(result);
                        FontResDao.Instance().insert(fontData);
                    }
                }
                list.remove(result);
            } else {//服务器已删除，数据库缓存数据删除
                FontResDao.Instance().delete(dbData.resId);
            }
        }
        insertFontInDb(list);
    }

    private StickerData createStickData(StaticPasterNewData serverData, long parentDirId) {
        StickerData stickerData = new StickerData();

        return stickerData;
    }

    /**
     * Loads SP resources per directory. The root's direct resources are filed under the root's
     * dirId, and each subdirectory's resources under its own.
     */
    public void loadStickerRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_SP, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            // These are the direct children only, since SP rows are queried per
                            // directory.
                            List<V2ResourceData> resList = data.getChildrenResource();
                            if (null != resList && !resList.isEmpty()) {
                                mergeResDB(resList, data.getDirId(), RES_TYPE_SP);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_SP);
                            }
                        } else {
                            // With no data, the STICKER_DIR files, the SP directory rows and the
                            // SP table are all cleared.
                            CommonUtils.clearDirectory(Config.STICKER_DIR);
                            ResDirDao.Instance().deleteByType(RES_TYPE_SP);
                            SpResDao.Instance().deleteAll();
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_SP);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Loads fonts flat. Unlike the other loaders it clears no remind flag, since this class has no
     * module name for fonts. A response with no data empties the font table.
     */
    public void loadFontRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            List<V2ResourceData> resList = allChildrenResource(data);
                            if (null != resList && !resList.isEmpty()) {
                                mergeResDB(resList, data.getDirId(), RES_TYPE_FONT);
                            }
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            if (null != dirList && !dirList.isEmpty()) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_FONT);
                            }
                        } else {
                            FontResDao.Instance().deleteAll();
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_FONT);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Loads puzzles. Resources sitting directly on the root are ignored; only subdirectories and
     * their resources are synced, each puzzle filed under its own directory.
     */
    public void loadPuzzleRes() {
        CloudCommand.OnResponseListener l = new CloudCommand.OnResponseListener() {
            @Override
            public void onResponse(int requestId, int result, Object retBody) {
                if (result == 0) {
                    RemindUpdateDao.Instance().updateNeedUpdate(MOD_PUZZLE, 0);
                    V2DirectoryDataRes res = (V2DirectoryDataRes) retBody;
                    if (null != res) {
                        V2DirectoryData data = res.getData();
                        if (null != data) {
                            List<V2DirectoryData> dirList = data.getChildrenDirectories();
                            // An empty directory list is allowed through, and mergeAllResDB then
                            // returns at once.
                            if (null != dirList) {
                                mergeAllResDB(dirList, data.getDirId(), RES_TYPE_PUZZLE);//16
                            }
                        }
                    }
                }
            }

            @Override
            public void afterResponse(int requestId, int result, Object retBody, Bundle cmdContextInfo) {

            }
        };

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", RES_TYPE_PUZZLE);
        mRPCClient.runGet("/v2resource", params, V2DirectoryDataRes.class, l, null);
    }

    /**
     * Returns a new list holding one entry per resId, keeping the entry with the latest
     * updateTime. On a tie the earlier entry stays. Entries with a null resId never match
     * anything, so all of them are kept. Example: [A t1, B t2, A t3] gives [B t2, A t3], since the
     * replacement moves to the end.
     */
    private List<V2ResourceData> removeRepeatItem(List<V2ResourceData> list) {
        List<V2ResourceData> resultList = new ArrayList<>();
        if (null == list || list.isEmpty()) {
            return resultList;
        }
        V2ResourceData newData, result;
        for (int i = 0; i < list.size(); i++) {
            newData = list.get(i);
            result = findDataInList(newData, resultList);
            if (null == result) {
                resultList.add(newData);
            } else {
                // Only a strictly newer duplicate replaces the kept entry.
                if (newData.getUpdateTime().getTime() > result.getUpdateTime().getTime()) {
                    resultList.remove(result);
                    resultList.add(newData);
                }
            }
        }
        return resultList;
    }

    /**
     * Finds the first list entry with the same resId as data, or null. A null resId on either side
     * never matches.
     */
    private V2ResourceData findDataInList(V2ResourceData data, List<V2ResourceData> list) {
        if (null == list || list.isEmpty()) {
            return null;
        }
        for (V2ResourceData serverData : list) {
            if (null == serverData.getResId()) {
                continue;
            }
            if (null == data.getResId()) {
                continue;
            }
            if (serverData.getResId().longValue() == data.getResId().longValue()) {
                return serverData;
            }
        }
        return null;
    }
}
