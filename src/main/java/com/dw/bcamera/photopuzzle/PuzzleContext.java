/*
 * Holds the state of a photo collage editor: one layout record per puzzle type, a shared list of
 * image paths, and the currently selected type. Callers first pick a type with selectPuzzle and
 * then load a theme package with setPuzzlePath; until a known type is selected, window lookups
 * return null or false. Parsing reads the theme's frames into windows, decorations, an optional
 * cover and text, and fills the windows with the shared paths in order. Later edits such as
 * swapping, replacing images, beautify flags and effects act on windows of the current type.
 * Replacing an image also rewrites the shared list and the matching windows in every type.
 */
package com.dw.bcamera.photopuzzle;

import android.text.TextUtils;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.videoengine.TAspectInfo;
import com.dw.bcap.videoengine.TMediaImage;
import com.dw.bcap.videoengine.TMediaWindow;
import com.dw.bcap.videoengine.TTemplateFrame;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.BTLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class PuzzleContext {

    
    // Tag used for debugging/logging
    private static final String                   TAG = PuzzleContext.class.getSimpleName();
    
    // puzzle type
    public static final int                        PUZZLE_TYPE_UNKNOWN = 0;
    public static final int                        PUZZLE_TYPE_CLASSIC = 0x01;
    public static final int                        PUZZLE_TYPE_PITHILY = 0x02;
    public static final int                        PUZZLE_TYPE_POSTER = 0x04;
    
    //all images file path list
    private List<String>                       mDefaultFileList;
    
    //puzzle theme list
    private List<PuzzleInfo>                    mPuzzleList;
    
    //current puzzle type
    private int                                 mCurrentType;
    
    /**
     * Copies the given paths, so the caller's list and this one are separate lists; a null list
     * leaves it empty. Creates one PuzzleInfo for each of the three known types, which is why
     * looking up a selected known type always finds an entry. Starts with no type selected.
     */
    public PuzzleContext(List<String> flist) {
        mDefaultFileList = new ArrayList<String>();
        mPuzzleList = new ArrayList<PuzzleContext.PuzzleInfo>();
        
        //init puzzle info
        mPuzzleList.add(new PuzzleInfo(PUZZLE_TYPE_CLASSIC));
        mPuzzleList.add(new PuzzleInfo(PUZZLE_TYPE_PITHILY));
        mPuzzleList.add(new PuzzleInfo(PUZZLE_TYPE_POSTER));
        
        mCurrentType = PUZZLE_TYPE_UNKNOWN;
        
        if (flist != null) {
            for (String str : flist) {
                mDefaultFileList.add(str);
            }
        }
    }
    
    /**
     * get current puzzle type
     * @return
     */
    public int currPuzzleType() {
        return mCurrentType;
    }
    
    /**
     * get current puzzle info
     * @return
     */
    public PuzzleInfo currPuzzle() {
        return findPuzzleByType(mCurrentType);
    }
    
    /**
     * select current puzzle type
     * @param type
     */
    public void selectPuzzle(int type) {
        // Re-selecting the current type changes nothing, so its parsed layout and window state are
        // kept. Any value other than the three known types resets the selection to UNKNOWN, which
        // disables per-window operations until a valid type is chosen.
        if (type == mCurrentType) {
            BTLog.i(TAG, "current puzzle type equals!!!");
        } else {
            if (type == PUZZLE_TYPE_CLASSIC || type == PUZZLE_TYPE_PITHILY 
                    || type == PUZZLE_TYPE_POSTER) {
                mCurrentType = type;
            } else {
                mCurrentType = PUZZLE_TYPE_UNKNOWN;
                BTLog.e(TAG, "select puzzle type unknown!!!");
            }
        }    
    }
    
    /**
     * set puzzle path
     * @param ppath
     */
    public void setPuzzlePath(String ppath) {
        // Needs a selected type; with UNKNOWN the lookup returns null and only the error log in
        // findPuzzleByType happens.
        PuzzleInfo pinfo = findPuzzleByType(mCurrentType);
        
        if (pinfo != null) {
            if (TextUtils.isEmpty(ppath)) {
                BTLog.e(TAG, "puzzle path cannot null!!!");
            } else {
                String oldPppath = pinfo.path();
                
                // equalsIgnoreCase returns false when the old path is null, so the first path
                // given for a type is always parsed. A path that is equal ignoring case skips
                // reparsing and keeps the existing image, beautify and effect state.
                if (ppath.equalsIgnoreCase(oldPppath)) {
                    BTLog.i(TAG, "puzzle path same");
                } else {
                    //parse puzzle theme
                    pinfo.parse(ppath, mDefaultFileList);
                    
                    //clear beautify info
                    for (PuzzleInfo info : mPuzzleList) {
                        info.clearBeautyInfo();
                        info.clearEffectInfo();
                    }
                }
            }
        }
    }
    
    /**
     * get current puzzle path
     * @return
     */
    public String currPuzzlePath() {
        PuzzleInfo pinfo = findPuzzleByType(mCurrentType);
        return pinfo == null ? null : pinfo.path();
    }
    
    /**
     * exchange window info
     * @param src
     * @param dst
     */
    public void exchangeInfo(int src, int dst) {
        // src and dst are window index values from the theme, not list positions. If either window
        // is missing, nothing is swapped.
        PuzzleWindow srcWin = findCurrWindow(src);
        PuzzleWindow dstWin = findCurrWindow(dst);
        
        if (srcWin != null && dstWin != null) {
            srcWin.exchangeInfo(dstWin);
        }
    }
    
    /**
     * update window picture
     * @param index
     * @param newPath
     */
    public void updateImage(int index, String newPath) {
        // There are two cases. A window that got no image during parsing (more windows than
        // images) takes newPath directly, and the path is appended to the shared list so later
        // parses include it. Otherwise the old path is replaced everywhere through the private
        // overload. Either way the beautify and effect state is reset so the new picture starts
        // unedited.
        PuzzleWindow win = findCurrWindow(index);
        String oldPath = win == null ? null : win.mImageFile;
        if (win != null && oldPath == null) {
            win.mImageFile = newPath;
            win.mBeautified = false;
            win.mEffect = null;
            mDefaultFileList.add(newPath);
            return;
        }
        updateImage(oldPath, newPath);
    }
    
    /**
     * get image path by window index
     * @param index
     * @return
     */
    public String getImage(int index) {
        // Returns null when no type is selected, no window has this index, or the window received
        // no image.
        PuzzleWindow window = findCurrWindow(index);
        return window == null ? null : window.mImageFile;
    }
    
    /**
     * whether beautified
     * @param index
     * @return
     */
    public boolean beautified(int index) {
        PuzzleWindow window = findCurrWindow(index);
        return window != null ? window.mBeautified : false;
    }
    
    /**
     * update beautify state
     * @param index
     * @param val
     */
    public void updateBeautified(int index, boolean val) {
        // Ignored when no type is selected or the index is not found.
        PuzzleWindow window = findCurrWindow(index);
        
        if (window != null) {
            window.mBeautified = val;
        }
    }
    
    /**
     * keep image effect info
     * @param index
     * @param tdn
     */
    public void keepEffect(int index, ThemeDataNew tdn) {
        PuzzleWindow window = findCurrWindow(index);

        if (window != null) {
            window.mEffect = tdn;
        }
    }
    
    /**
     * get image effect info
     * @param index
     * @return
     */
    public ThemeDataNew getEffect(int index) {
        PuzzleWindow window = findCurrWindow(index);
        return window != null ? window.mEffect : null;
    }
    
    /**
     * update window by new image
     * @param oldPath
     * @param newPath
     */
    private void updateImage(String oldPath, String newPath) {
        //update file list
        for (String path : mDefaultFileList) {
            if (path == oldPath) {
                // Replaces the entry at the same position, so the order parse uses to hand images
                // to windows is kept. Breaking right after the change stops the for-each iterator
                // from going on over the modified list.
                int index = mDefaultFileList.indexOf(path);
                mDefaultFileList.remove(index);
                mDefaultFileList.add(index, newPath);
                break;
            }
        }
        
        //update puzzle info
        for (PuzzleInfo info : mPuzzleList) {
            updateWindowImage(info.mWindows, oldPath, newPath);
        }
        
    }
    
    /**
     * 更新窗口图片
     * @param winList
     * @param oldPath
     * @param newPath
     */
    private static void updateWindowImage(List<PuzzleWindow> winList, String oldPath, String newPath) {
        // A null list is skipped. Only the first window holding oldPath is changed, and its
        // beautify and effect state are reset.
        if (winList != null) {
            for (PuzzleWindow win : winList) {
                if (win.mImageFile == oldPath) {
                    win.mImageFile = newPath;
                    win.mBeautified = false;
                    win.mEffect = null;
                    break;
                }
            }
        }
    }
    
    /**
     * find theme by type
     * @param type
     * @return
     */
    private PuzzleInfo findPuzzleByType(int type) {
        PuzzleInfo pinfo = null;
        
        // Logs and returns null for UNKNOWN. For a known type the loop finds the entry added in
        // the constructor.
        if (type != PUZZLE_TYPE_UNKNOWN) {
            for (PuzzleInfo info : mPuzzleList) {
                if (info.mPuzzleType == type) {
                    pinfo = info;
                    break;
                }
            }
            
            if (pinfo == null)
                BTLog.e(TAG, "cannot find puzzle!!!");
        } else {
            BTLog.e(TAG, "puzzle type unknown!!!");
        }
        
        return pinfo;
    }
    
    /**
     * Combines the current type with a theme window index. Returns null when no type is selected
     * or no window has that index.
     */
    private PuzzleWindow findCurrWindow(int index) {
        PuzzleInfo pinfo = findPuzzleByType(mCurrentType);
        
        return pinfo == null ? null : pinfo.window(index);
    }
    
    //cover info
    static class PuzzleCover {
        //cover file path
        private String  mCoverFile;
        
        /**
         * Built only by parserBorderCover, and only when the aspect has a non-empty frame path.
         */
        private PuzzleCover(String cover) {
            mCoverFile = cover;
        }
        
        public String coverFile() {
            return mCoverFile;
        }
    }
    
    //decoration info
    static class PuzzleDecorator {
        //photo piece index
        private int     mIndex;
        //decoration location
        private TRectF  mRectF;
        //deocraiton image list
        private List<TMediaImage> mImageList;
        
        /**
         * The fields are filled directly by PuzzleInfo.parserDecor. The image list is the theme
         * window's own list, assigned rather than copied.
         */
        public int index() {
            return mIndex;
        }
        
        public TRectF rect() {
            return mRectF;
        }
        
        public List<TMediaImage> images() {
            return mImageList;
        }
    }
    
    //a photo piece info
    static class PuzzleWindow {
        //photo piece index
        private int                 mIndex;
        //photo piece location
        private TRectF              mRectF;
        //mask file
        private String              mMaskFile;
        //photo piece image path
        private String              mImageFile;
        //photo piece is beautified
        private boolean             mBeautified;
        
        //effect info
        private ThemeDataNew         mEffect;
        
        /**
         * Instances are built only by parserBorderCover, which sets index, rect and mask, and sets
         * the image only while images remain.
         */
        private PuzzleWindow() {
            //empty construct
        }
        
        /**
         * get photo piece index
         * @return
         */
        public int index() {
            return mIndex;
        }
        
        /**
         * get photo piece location
         * @return
         */
        public TRectF rect() {
            return mRectF;
        }
        
        /**
         * get mask path
         * @return
         */
        public String maskFile() {
            return mMaskFile;
        }
        
        /**
         * get image path
         * @return
         */
        public String imageFile() {
            return mImageFile;
        }
        
        /**
         * get beautified state
         * @return
         */
        public boolean beautified() {
            return mBeautified;
        }
        
        /**
         * get effect config info
         * @return
         */
        public ThemeDataNew effect() {
            return mEffect;
        }
        
        /**
         * exchange window info
         * @param dstWin
         */
        public void exchangeInfo(PuzzleWindow dstWin) {
            // Swaps only the picture and its editing state: path, beautify flag and effect. Index,
            // rectangle and mask stay, so the two pictures trade places within the fixed layout. A
            // null target is ignored.
            if (dstWin != null) {
                String newImage = mImageFile;
                boolean newBeautified = mBeautified;
                ThemeDataNew themeDataNew = mEffect;
                
                mImageFile = dstWin.mImageFile;
                mBeautified = dstWin.mBeautified;
                mEffect = dstWin.mEffect;
                
                dstWin.mImageFile = newImage;
                dstWin.mBeautified = newBeautified;
                dstWin.mEffect = themeDataNew;
            }
        }
    }
    
    //text info
    static class PuzzleText {
        /**
         * Assigned straight from the theme's window list by parserText. It is null until a text
         * frame with windows is parsed.
         */
        private List<TMediaWindow>  mWindows;
        
        public List<TMediaWindow> windows() {
            return mWindows;
        }
    }
    
    //puzzle info
    static class PuzzleInfo {
        //puzzle type
        private int                 mPuzzleType;
        //puzzle theme package path
        private String              mPuzzlePath;
        
        //theme aspect
        private int                 mAspectWidth;
        private int                 mAspectHeight;
        
        //cover
        private PuzzleCover         mCover;
        //photo piece
        private List<PuzzleWindow>  mWindows;
        //decoration
        private List<PuzzleDecorator>  mDecores;
        //text info
        private PuzzleText          mText;
        
        public int type() {
            return mPuzzleType;
        }
        
        public String path() {
            return mPuzzlePath;
        }
        
        /**
         * get puzzle aspect
         * @return
         */
        public int[] aspect() {
            // Returns a new {width, height} array on each call. Both values are 0 before a
            // successful parse, or when the theme fails to load.
            return new int[] {mAspectWidth, mAspectHeight};
        }
        
        /**
         * get puzzle cover info
         * @return
         */
        public PuzzleCover cover() {
            return mCover;
        }
        
        /**
         * get photo window's list
         * @return
         */
        public List<PuzzleWindow> windows() {
            return mWindows;
        }
        
        /**
         * get decorator list
         * @return
         */
        public List<PuzzleDecorator> decorators() {
            return mDecores;
        }
        
        /**
         * get text info
         * @return
         */
        public PuzzleText text() {
            return mText;
        }
        
        /**
         * get photo window info
         * @param index
         * @return
         */
        public PuzzleWindow window(int index) {
            // Matches on the theme index, not the list position. Windows are stored in descending
            // index order, so for indices 0, 1, 2 the list holds 2, 1, 0 and window(0) is the last
            // element. Returns null when there is no match.
            for (PuzzleWindow win : mWindows) {
                if (win.mIndex == index) {
                    return win;
                }
            }
            
            return null;
        }
        
        /**
         * The window and decoration lists are created once here and then cleared and refilled by
         * parse, so they are never null. Cover and text stay null until parsed.
         */
        private PuzzleInfo(int type) {
            mPuzzleType = type;
            mWindows = new ArrayList<PuzzleContext.PuzzleWindow>();
            mDecores = new ArrayList<PuzzleContext.PuzzleDecorator>();
        }
        
        /**
         * parse puzzle content
         */
        private void parse(String thmPath, List<String> imgList) {
            // All parsed state is reset first, so a failed parse leaves an empty layout rather
            // than the previous one. The path is stored before the theme is checked, so after a
            // failed load a later setPuzzlePath with the same path is treated as unchanged.
            mPuzzlePath = thmPath;
            mAspectWidth = 0;
            mAspectHeight = 0;
            mCover = null;
            mText = null;
            mWindows.clear();
            mDecores.clear();
            
            //parse theme aspect
            TTheme theme = TTheme.createTheme(mPuzzlePath);
            if (theme == null) {
                BTLog.e(TAG, "puzzle theme invalid!!!");
                return;
            }
            List<TTemplateFrame> frameList = theme.frameList;
            if (frameList == null || frameList.isEmpty()) {
                BTLog.e(TAG, "puzzle aspect is null!!!");
                return;
            }
            
            //get aspect params (frame types: 6 border, 5 decoration, 3 text)
            TTemplateFrame borderCoverFrame = null;
            TTemplateFrame decorFrame = null;
            TTemplateFrame textFrame = null;
            // If several frames share a type, the last one in list order is used.
            for (TTemplateFrame frame : frameList) {
                if (frame.type == 6) {
                    borderCoverFrame = frame;
                }
                
                if (frame.type == 5) {
                    decorFrame = frame;
                }
                
                if (frame.type == 3) {
                    textFrame = frame;
                }
            }
            
            // Without a border frame no windows are built, and decorations and text are skipped
            // too.
            if (borderCoverFrame == null) {
                BTLog.e(TAG, "puzzle aspect is null!!!");
                return;
            }
            
            //parser border and photo
            parserBorderCover(borderCoverFrame, imgList);
            //parser decoration
            parserDecor(decorFrame);
            //parser text
            parserText(textFrame);
        }
        
        private void parserBorderCover(TTemplateFrame frame, List<String> imgList) {
            List<TAspectInfo> infoList = frame.aspectList;
            //only need first aspect
            TAspectInfo info = infoList.get(0);
            // The aspect size is recorded even when this aspect has no windows.
            mAspectWidth = info.aspectWidth;
            mAspectHeight = info.aspectHeight;
            if (info.windowList == null || info.windowList.isEmpty()) {
                BTLog.w(TAG, "puzzle window is null!!!");
                return;
            }
            
            //sort windows
            Collections.sort(info.windowList, new Comparator<TMediaWindow>() {
                @Override
                public int compare(TMediaWindow lhs, TMediaWindow rhs) {
                    int l = lhs.index;
                    int r = rhs.index;
                    
                    return l > r ? -1 : (l == r ? 0 : 1);
                }
            });
            
            // Images are handed to windows in sorted order. With windows 0, 1, 2 and images a, b:
            // window 2 gets a, window 1 gets b, and window 0 gets no path. Images beyond the
            // window count are not used.
            int pos = 0;
            int len = imgList == null ? 0 : imgList.size();
            for (TMediaWindow win : info.windowList) {
                PuzzleWindow pwin = new PuzzleWindow();
                pwin.mIndex = win.index;
                pwin.mRectF = win.rect;
                pwin.mMaskFile = win.mask;
                
                // Same as pos < len; when the list is null or empty, len is 0 and no window gets
                // an image.
                if (pos <= len - 1) {
                    pwin.mImageFile = imgList.get(pos++);
                }
                
                mWindows.add(pwin);
            }
            
            // A cover is created only for a non-empty frame path; otherwise cover() returns null.
            if (!TextUtils.isEmpty(info.frame)) {
                mCover = new PuzzleCover(info.frame);
            }
        }
        
        /**
         * A missing frame, aspect list or window list leaves the decoration list empty.
         * Decorations are sorted by descending index, in the same way as the photo windows.
         */
        private void parserDecor(TTemplateFrame decorFrame) {
            if (decorFrame == null) {
                return;
            }
            
            List<TAspectInfo> infoList = decorFrame.aspectList;
            if (infoList == null || infoList.isEmpty()) {
                return;
            }
            
            //only use first one
            TAspectInfo firstInfo = infoList.get(0);
            if (firstInfo.windowList == null || firstInfo.windowList.isEmpty()) {
                return;
            }
            
            //sort decoration
            Collections.sort(firstInfo.windowList, new Comparator<TMediaWindow>() {
                @Override
                public int compare(TMediaWindow lhs, TMediaWindow rhs) {
                    int l = lhs.index;
                    int r = rhs.index;
                    
                    return l > r ? -1 : (l == r ? 0 : 1);
                }
            });
            
            for (TMediaWindow win : firstInfo.windowList) {
                PuzzleDecorator pd = new PuzzleDecorator();
                pd.mIndex = win.index;
                pd.mRectF = win.rect;
                pd.mImageList = win.imageList;
                mDecores.add(pd);
            }
        }
        
        /**
         * mText stays null unless the first text aspect has windows.
         */
        private void parserText(TTemplateFrame textFrame) {
            if (textFrame == null) {
                return;
            }
            
            List<TAspectInfo> infoList = textFrame.aspectList;
            if (infoList == null || infoList.isEmpty()) {
                return;
            }
            
            //only use first one
            TAspectInfo aspectInfo = infoList.get(0);
            if (aspectInfo.windowList == null || aspectInfo.windowList.isEmpty()) {
                return;
            }
            
            //get text windows
            mText = new PuzzleText();
            mText.mWindows = aspectInfo.windowList;
        }

        /**
         * Resets only per-window effect state; paths, theme and layout are kept.
         */
        private void clearEffectInfo() {
            for (PuzzleWindow pwin : mWindows) {
                pwin.mEffect = null;
            }
        }
        
        private void clearBeautyInfo() {
            for (PuzzleWindow pwin : mWindows) {
                pwin.mBeautified = false;
            }
        }
    }
}
