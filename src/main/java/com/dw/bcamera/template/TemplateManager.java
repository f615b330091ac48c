/*
 * Copies a tree of bundled assets into Config.TEMPLATE_DIR and scans directories on disk to fill
 * static lists of theme, filter, puzzle and music entries. copyAssetsContent walks the asset tree
 * recursively and hands each leaf to copyFile, which writes only files not yet on disk. Each enum
 * method adds a trailing slash to its path, then clears and refills its own static list from that
 * directory's children, wrapped as ThemeDataNew or TMusicData. The getters return those same list
 * objects, so each one stays null until its enum method has run on a path that exists. The lists
 * are plain static ArrayLists with no locking.
 */
package com.dw.bcamera.template;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.BTLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TemplateManager {

    private static final String TAG = TemplateManager.class.getSimpleName();
    private static Context mContext;
    public static String[] stickerSetTitles = null;
    public static String[] stickerSetDes = null;

    /**
     * An inner non-static class holding the codes 0 and 1 as instance fields, so reading them
     * needs an enclosing TemplateManager instance; enumMVs and enumMHs compare ThemeDataNew.type
     * against the literals 0 and 1 directly, not against these fields.
     */
    public class Type {
        public int MH = 0;
        public int TT_P = 1;
    }

    /**
     * Recursive: a directory path makes its mirror directory and then visits each child, so deeper
     * levels are always reached after their parents.
     */
    public static void copyAssetsContent(Context ctx, String path) {
        BTLog.e(TAG, "copy path = " + path);
        AssetManager am = ctx.getAssets();
        String srcPath = path;// 源路径
        try {
            String[] files = am.list(srcPath);
            // An empty listing is taken as a file, so it is copied; for example, an asset
            // "mv/a/mvlist" is written to TEMPLATE_DIR + "/mv/a/mvlist".
            if (files.length == 0) {
                copyFile(ctx, srcPath);
            } else {
                String dirPath = Config.TEMPLATE_DIR + "/" + srcPath;
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    // mkdir creates only the last level; if it fails, copyFile's mkdirs still
                    // creates the parents of every file copied below it.
                    dir.mkdir();
                }
                for (int i = 0; i < files.length; i++) {
                    copyAssetsContent(ctx, srcPath + "/" + files[i]);
                }
            }
        } catch (IOException e) {
            BTLog.e(TAG, "I/O Exception");
        }
    }

    /**
     * Opens the asset and reads it in 1 KB chunks into a file at the same relative path under
     * TEMPLATE_DIR.
     */
    private static void copyFile(Context ctx, String filename) {
        AssetManager am = ctx.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = am.open(filename);
            String newFileName = Config.TEMPLATE_DIR + "/" + filename;
            File newFile = new File(newFileName);
            // The name always contains "/", so getParentFile is not null here.
            newFile.getParentFile().mkdirs();
            // A file already at the destination is kept as it is; only missing files are written.
            if (!newFile.exists()) {
                out = new FileOutputStream(newFileName);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            }
        } catch (Exception e) {
            BTLog.e("tag", e.getMessage());
        } finally {
            // release streams left open when the copy was skipped or failed
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    BTLog.e(TAG, "I/O Exception");
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    BTLog.e(TAG, "I/O Exception");
                }
            }
        }
    }

    private static List<TMusicData> musicList;
    private static List<ThemeDataNew> mvList;
    private static List<ThemeDataNew> mhList;
    private static List<ThemeDataNew> filterList;
    public final static String WATERMARK_ID = "000001";
    public final static String TTLIST = "ttlist";
    public final static String FILTER = "filter";
    /**
     * File name appended to a theme directory path by findTheme and findMv to locate its mvlist.
     */
    public final static String MVLIST = "mvlist";
    private static List<ThemeDataNew> puzzleList;

    public static List<ThemeDataNew> getFilterList() {
        return filterList;
    }

    public static List<ThemeDataNew> getMHList() {
        return mhList;
    }

    public static List<ThemeDataNew> getMVList() {
        return mvList;
    }

    public static List<TMusicData> getMusicList() {
        return musicList;
    }

    public static List<ThemeDataNew> getPuzzleList() {
        return puzzleList;
    }

    /**
     * Returns null for an empty path or a directory that does not exist; otherwise mvlist is set
     * to <path>/mvlist (for example "/sd/t/abc" becomes "/sd/t/abc/mvlist"). Only the directory's
     * existence is checked, and theme is left unset when createTheme returns null.
     */
    public static ThemeDataNew findTheme(String path) {
        ThemeDataNew theme = null;
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }

            File file = new File(path);
            if (file.exists()) {
                theme = new ThemeDataNew();
                theme.mvlist = path + MVLIST;
                TTheme _theme = TTheme.createTheme(path + MVLIST);
                if (_theme != null) {
                    theme.theme = _theme;
                }
            }
        }
        return theme;
    }

    /**
     * Takes the same steps as findTheme and gives the same result for the same path.
     */
    public static ThemeDataNew findMv(String path) {
        ThemeDataNew theme = null;
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }

            File file = new File(path);
            if (file.exists()) {
                theme = new ThemeDataNew();
                theme.mvlist = path + MVLIST;
                TTheme _theme = TTheme.createTheme(path + MVLIST);
                if (_theme != null) {
                    theme.theme = _theme;
                }
            }
        }
        return theme;
    }

    public static void enumMVs(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }

            File file = new File(path);
            // When the directory is missing, the list is not cleared, so whatever an earlier scan
            // produced stays in place.
            if (file.exists()) {
                if (mvList == null) {
                    mvList = new ArrayList<>();
                }
                mvList.clear();
                // listFiles returns null when the path is not a directory or cannot be read; the
                // list then stays empty.
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        ThemeDataNew data = new ThemeDataNew(files[i]);
                        if (!TextUtils.isEmpty(data.mvlist)) {
                            // Parsing runs for every child that has an mvlist, including those the
                            // type check below then drops.
                            TTheme theme = TTheme.createTheme(data.mvlist);
                            if (theme != null) {
                                data.theme = theme;
                            }

                        }
                        // Only entries with type 0 go into mvList.
                        if (data.type == 0) {
                            mvList.add(data);
                        }
                    }
                }
            }
        }
    }

    public static void enumMusic(String musicPath) {
        if (!TextUtils.isEmpty(musicPath)) {
            if (!musicPath.endsWith("/")) {
                musicPath += "/";
            }

            File file = new File(musicPath);
            if (file.exists()) {
                if (musicList == null) {
                    musicList = new ArrayList<>();
                }
                // The list is cleared before the directory check, so an existing plain file or an
                // empty directory leaves the list empty.
                musicList.clear();
                if (file.isDirectory()) {
                    File[] childFiles = file.listFiles();
                    if (childFiles == null || childFiles.length == 0) {
                        return;
                    }
                    for (int i = 0; i < childFiles.length; i++) {
                        File childFile = childFiles[i];
                        TMusicData data = new TMusicData();
                        data.localPath = childFile.getPath();
                        // -1 means no preset suffix matched; the entry is then added as a
                        // non-preset local track with no id.
                        if (getPresetMusicId(data.localPath) != -1) {
                            data.musicId = getPresetMusicId(data.localPath);
                            data.isPreset = true;
                            String title = getPresetMusicName(data.localPath);
                            // An empty preset name keeps the title that TMusicData already holds.
                            if (!TextUtils.isEmpty(title)) {
                                data.title = title;
                            }
                        }
                        data.isLocal = true;
                        musicList.add(data);
                    }

                }
            }
        }
    }

    /**
     * Uses the first index i whose musicPaths entry ends the path; for example, if musicPaths[2]
     * matches, the id is presetMusicIds[2], or presetMusicIdsTest[2] when the config points at the
     * test server. Returns -1 when no entry matches. The id tables are indexed by the same i, so
     * each needs at least as many entries as musicPaths.
     */
    private static long getPresetMusicId(String musicPath) {
        long musicId = -1;
        for (int i = 0; i < ThemeDataNew.musicPaths.length; i++) {
            if (musicPath.endsWith(ThemeDataNew.musicPaths[i])) {
                if (BTEngine.singleton().getConfig().isTestServer()) {
                    musicId = ThemeDataNew.presetMusicIdsTest[i];
                } else {
                    musicId = ThemeDataNew.presetMusicIds[i];
                }
                break;
            }
        }
        return musicId;
    }

    /**
     * Matches suffixes the same way as getPresetMusicId and returns presetMusicNames[i], or null
     * when nothing matches.
     */
    private static String getPresetMusicName(String musicPath) {
        String title = null;
        for (int i = 0; i < ThemeDataNew.musicPaths.length; i++) {
            if (musicPath.endsWith(ThemeDataNew.musicPaths[i])) {
                title = ThemeDataNew.presetMusicNames[i];
                break;
            }
        }
        return title;
    }

    /**
     * @param path Path to open a directory
     */
    public static void enumMHs(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }

            File file = new File(path);
            if (file.exists()) {
                if (mhList == null) {
                    mhList = new ArrayList<>();
                }
                mhList.clear();
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        ThemeDataNew data = new ThemeDataNew(files[i]);
                        // Only type 1 entries are kept, and unlike enumMVs no mvlist is parsed
                        // here, so theme keeps whatever ThemeDataNew set.
                        if (data.type == 1) {
                            mhList.add(data);
                        }
                    }
                }
            }
        }
    }

    public static void enumFilters(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }

            File file = new File(path);
            if (file.exists()) {
                if (filterList == null) {
                    filterList = new ArrayList<>();
                }
                filterList.clear();
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        ThemeDataNew data = new ThemeDataNew(files[i]);
                        // A child is kept when it is marked as an image filter or as a video
                        // filter, or both.
                        if (data.isImageFilter == 1 || data.isVideoFilter == 1) {
                            filterList.add(data);
                        }
                    }
                }
            }
        }
    }

    public static void enumPuzzles(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path += "/";
            }

            File file = new File(path);
            if (file.exists()) {
                if (puzzleList == null) {
                    puzzleList = new ArrayList<>();
                }

                puzzleList.clear();
                File[] puzzleFiles = file.listFiles();
                if (puzzleFiles != null) {
                    // Every child is added whatever its type, after its mvlist has been parsed
                    // when present.
                    for (File puzzle : puzzleFiles) {
                        ThemeDataNew data = new ThemeDataNew(puzzle);
                        if (!TextUtils.isEmpty(data.mvlist)) {
                            TTheme theme = TTheme.createTheme(data.mvlist);
                            if (theme != null) {
                                data.theme = theme;
                            }
                        }
                        puzzleList.add(data);
                    }
                }
            }
        }
    }

    /**
     * Linear scan of presetMHTemplateIds; returns true at the first equal id and false for an
     * empty table.
     */
    public static boolean isMHPreset(long id) {
        boolean ismh = false;
        for (int i = 0; i < ThemeDataNew.presetMHTemplateIds.length; i++) {
            if (id == ThemeDataNew.presetMHTemplateIds[i]) {
                ismh = true;
                break;
            }
        }
        return ismh;
    }

}
