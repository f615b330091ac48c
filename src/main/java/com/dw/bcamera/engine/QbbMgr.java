/*
 * Process-wide holder of mutable launch and media-selection state, reached through getInstance.
 * All fields are public and are read or written directly by callers. Nothing here keeps the lists
 * the same length or in step with each other.
 */
package com.dw.bcamera.engine;

import com.dw.bcamera.template.ThemeDataNew;

import java.util.ArrayList;

public class QbbMgr {
    public static final int LAUNCH_TYPE_DEFAULT = -1;
    public static final int LAUNCH_TYPE_CAMERA = 0;
    public static final int LAUNCH_TYPE_PHOTO = 1;
    public static final int LAUNCH_TYPE_VIDEO = 2;
    private static QbbMgr mgr = null;
    public String extraInfo;
    public int mCurPhotoIdx;
    public ArrayList<String> mUrlList;
    public ArrayList<Boolean> mPhotosSelected = new ArrayList<Boolean>();
    public ArrayList<ThemeDataNew> themeDataList = new ArrayList<ThemeDataNew>();
    public ArrayList<Integer> effectTypeList = new ArrayList<Integer>();
    /**
     * Defaults to video mode until a caller stores one of the LAUNCH_TYPE values.
     */
    public int mCameraType = LAUNCH_TYPE_VIDEO;
    /**
     * Defaults to 9 until a caller changes it.
     */
    public int mPhotoNum = 9;
    public int mCamera2Edit = 0;
    public int mPhotoDeletable = 1;
    public ArrayList<String> mLocalPathList = new ArrayList<String>();
    public ArrayList<String> mSavedPathList = new ArrayList<String>();
    public ArrayList<Integer> mWidthList = new ArrayList<Integer>();
    public ArrayList<Integer> mHeightList = new ArrayList<Integer>();
    public ArrayList<Integer> mDurationList = new ArrayList<Integer>();
    public ArrayList<Long> mCreateTimeList = new ArrayList<Long>();

    private QbbMgr() {

    }

    /**
     * Created on the first call. Later calls return the same object, so every caller shares its
     * fields.
     */
    public static QbbMgr getInstance() {
        if (null == mgr) {
            mgr = new QbbMgr();
        }
        return mgr;
    }
}
