/*
 * Copies preset resource bundles from the app's assets into their directories on disk, and records
 * in SharedPreferences which copy version each bundle last received. Each checkRes method compares
 * a compiled-in version constant with the stored value. If the constant is higher, it clears the
 * target directory and copies the bundle again; otherwise it copies only when the directory is
 * missing. Most of them then unzip any .zip files that were copied in and delete the archives.
 * Every call that passes the null check writes the current constant back, and the boolean variants
 * report whether content was copied. The font check only advances its version.
 */
package com.dw.bcamera.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.dw.bcamera.engine.Config;
import com.dw.bcamera.util.Utils;
import com.dw.common.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * 
 * 资源文件管理类
 */
public class PresetResourceManager {

	private static final String TAG = PresetResourceManager.class.getSimpleName();

	/**
	 * SharedPreferences keys that store the last copied version of each bundle; each key pairs
	 * with one of the *_COPY_VERSION constants below.
	 */
	public static final String KEY_WATERMARK_COPY_VERSION = "key_watermark_copy_version";
	public static final String KEY_PUZZLE_COPY_VERSION = "key_puzzle_copy_version";
    public static final String KEY_COMMON_COPY_VERSION = "key_common_copy_version";
	public static final String KEY_MH_COPY_VERSION = "key_mh_copy_version";
	public static final String KEY_FILTER_COPY_VERSION = "key_filter_copy_version";
	public static final String KEY_MV_COPY_VERSION = "key_mv_copy_version";
	public static final String KEY_MUSIC_COPY_VERSION = "key_music_copy_version";
	public static final String KEY_FONT_COPY_VERSION = "key_font_copy_version";

	/**
	 * WATERMARK_ID is used both as the asset folder name passed to copyAssetsContent and as the
	 * watermark's subdirectory under TEMPLATE_DIR.
	 */
	public static final String WATERMARK_ID = "000001";
    /**
     * Names an earlier watermark directory that is deleted whenever the watermark bundle is
     * upgraded.
     */
    public static final String WATERMARK_ID_OLD = "0500000000000000";
	public static final String WATERMARK_PATH = Config.TEMPLATE_DIR + "/" + WATERMARK_ID
			+ "/";

	/**
	 * Raising one of these above the stored value makes the matching check clear and recopy that
	 * bundle on its next call. For example, a stored mh version of 7 against MH_COPY_VERSION 8
	 * triggers a recopy, while a stored 8 does not.
	 */
	public static int WATERMARK_COPY_VERSION = 7;
	public static int COMMON_COPY_VERSION = 7;
	public static int MH_COPY_VERSION = 8;
	public static int FILTER_COPY_VERSION = 5;
	public static int MV_COPY_VERSION = 8;
	public static int MUSIC_COPY_VERSION = 8;
	public static int FONT_COPY_VERSION = 3;
	public static int PUZZLE_COPY_VERSION = 2;

    /**
     * Refreshes the watermark bundle. On an upgrade it also removes the old-ID directory;
     * otherwise it copies only if the watermark directory is absent.
     */
    public static void checkResWaterMark(SharedPreferences sp, Context context) {
        if (sp == null || context == null)
            return;
        // When the per-bundle key was never written, getInt returns 0 and the shared
        // "key_assets_copied_version" value is used instead. For example, if the key is missing
        // and the shared value is 7, the result is 7, which is not below WATERMARK_COPY_VERSION 7,
        // so no recopy happens.
        int assets_copy_version = sp.getInt("key_assets_copied_version", 0);
        int watermark_copy_version = sp.getInt(KEY_WATERMARK_COPY_VERSION, 0);
        if (watermark_copy_version == 0)
            watermark_copy_version = assets_copy_version;
        if (WATERMARK_COPY_VERSION > watermark_copy_version) {
            String watermark_old_id = Config.TEMPLATE_DIR + "/"
                    + WATERMARK_ID_OLD + "/";
            File oldPath = new File(watermark_old_id);
            if (oldPath.exists()) {
                Utils.deleteFolder(oldPath);
            }
            File file = new File(WATERMARK_PATH);
            if (file.exists()) {
                CommonUtils.clearDirectory(file.getAbsolutePath());
            }
            TemplateManager.copyAssetsContent(context,
                    PresetResourceManager.WATERMARK_ID);
        } else {
            File file = new File(WATERMARK_PATH);
            if (!file.exists()) {
                file.mkdirs();
                TemplateManager.copyAssetsContent(context,
                        PresetResourceManager.WATERMARK_ID);
            }
        }
        // The version is written whether or not a copy took place. While the constant stays
        // unchanged, later calls copy again only if the directory has been removed.
        SharedPreferences.Editor edt = sp.edit();
        edt.putInt(KEY_WATERMARK_COPY_VERSION, WATERMARK_COPY_VERSION);
        // commit() writes synchronously, so the new version is stored on disk before the method
        // returns.
        edt.commit();
    }

    /**
     * Applies the same version-or-missing-directory rule to the "common" asset folder and
     * Config.COMMON_DIR, with the same legacy-key fallback.
     */
    public static void checkResCommon(SharedPreferences sp, Context context) {
        if (sp == null || context == null)
            return;
        int assets_copy_version = sp.getInt("key_assets_copied_version", 0);
        int common_copy_version = sp.getInt(KEY_COMMON_COPY_VERSION, 0);
        if (common_copy_version == 0)
            common_copy_version = assets_copy_version;
        File file = new File(Config.COMMON_DIR);
        if (COMMON_COPY_VERSION > common_copy_version) {
            if (file.exists()) {
                CommonUtils.clearDirectory(file.getAbsolutePath());
            }
            TemplateManager.copyAssetsContent(context,
                    "common");
        } else if (!file.exists()){
            file.mkdirs();
            TemplateManager.copyAssetsContent(context,
                    "common");
        }
        SharedPreferences.Editor edt = sp.edit();
        edt.putInt(KEY_COMMON_COPY_VERSION, COMMON_COPY_VERSION);
        edt.commit();
    }
	
	/**
	 * Same copy rule for the "music" bundle; returns true only when the music directory was
	 * cleared-and-copied or created-and-copied.
	 */
	public static boolean checkResMusic(SharedPreferences sp, Context context) {
		if (sp == null || context == null)
			return false;
		boolean needUpdate = false;
		int assets_copy_version = sp.getInt("key_assets_copied_version", 0);
		int music_copy_version= sp.getInt(KEY_MUSIC_COPY_VERSION, 0);
		if (music_copy_version == 0)
			music_copy_version = assets_copy_version;
		File file = new File(Config.MUSIC_DIR);
		if (MUSIC_COPY_VERSION > music_copy_version) {
			if(file.exists()){
				CommonUtils.clearDirectory(file.getAbsolutePath());
			}
			TemplateManager.copyAssetsContent(context,
					"music");
			needUpdate = true;
		}else if(!file.exists()){
			file.mkdirs();
			TemplateManager.copyAssetsContent(context,
					"music");
			needUpdate = true;
		}
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt(KEY_MUSIC_COPY_VERSION, MUSIC_COPY_VERSION);
		edt.commit();
		return needUpdate;
	}

	/**
	 * Copies the "mh" bundle by the same rule, then extracts any archives it contains; returns
	 * true when a copy took place.
	 */
	public static boolean checkResMH(SharedPreferences sp, Context context) {
		if (sp == null || context == null)
			return false;
		boolean needUpdate = false;
		int assets_copy_version = sp.getInt("key_assets_copied_version", 0);
		int mh_copy_version = sp.getInt(KEY_MH_COPY_VERSION, 0);
		if (mh_copy_version == 0)
			mh_copy_version = assets_copy_version;
		File file = new File(Config.MH_DIR);
		if (MH_COPY_VERSION > mh_copy_version) {
			if(file.exists()){
				CommonUtils.clearDirectory(file.getAbsolutePath());
			}
			TemplateManager.copyAssetsContent(context,
					"mh");
			needUpdate = true;
		}else if(!file.exists()){
			file.mkdirs();
			TemplateManager.copyAssetsContent(context,
					"mh");
			needUpdate = true;
		}
		// Extraction runs only right after a copy, so archives are never unpacked on calls that
		// changed nothing.
		if(needUpdate && file.exists()){
			// File.listFiles returns null if the path is not a directory or cannot be read; the
			// null check skips extraction in that case.
			File[] files = file.listFiles();
			if(files != null){
				for(int i = 0; i < files.length; i++){
					File fileTemp = files[i];
					// Only top-level entries ending in .zip are handled; subdirectories are not
					// searched.
					if(fileTemp.getName().endsWith(".zip")){
						try {
							// Each archive is unpacked into the bundle directory and deleted only
							// if unzipping did not throw. On a ZipException or IOException the
							// archive stays, the stack trace is printed, and the loop moves to the
							// next file. The version is still recorded afterwards.
							Utils.unZipFile(fileTemp, Config.MH_DIR + "/");
							fileTemp.delete();
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt(KEY_MH_COPY_VERSION, MH_COPY_VERSION);
		edt.commit();
		return needUpdate;
	}

	/**
	 * Unlike the watermark, common, music, mh and mv checks, this has no fallback to
	 * "key_assets_copied_version". A missing filter key reads as 0, so any FILTER_COPY_VERSION
	 * above 0 forces a copy on first run.
	 */
	public static boolean checkResFilter(SharedPreferences sp, Context context) {
		if (sp == null || context == null)
			return false;
		boolean needUpdate = false;
		int filter_copy_version = sp.getInt(KEY_FILTER_COPY_VERSION, 0);
		File file = new File(Config.FILTER_DIR);
		if (FILTER_COPY_VERSION > filter_copy_version) {
			if(file.exists()){
				CommonUtils.clearDirectory(file.getAbsolutePath());
			}
			TemplateManager.copyAssetsContent(context,
					"filter");
			needUpdate = true;
		}else if(!file.exists()){
			file.mkdirs();
			TemplateManager.copyAssetsContent(context,
					"filter");
			needUpdate = true;
		}
		if(needUpdate && file.exists()){
			File[] files = file.listFiles();
			if(files != null){
				for(int i = 0; i < files.length; i++){
					File fileTemp = files[i];
					if(fileTemp.getName().endsWith(".zip")){
						try {
							Utils.unZipFile(fileTemp, Config.FILTER_DIR + "/");
							fileTemp.delete();
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt(KEY_FILTER_COPY_VERSION, FILTER_COPY_VERSION);
		edt.commit();
		return needUpdate;
	}

	/**
	 * Same copy-then-extract sequence as the mh check, applied to the "mv" bundle and
	 * Config.MV_DIR, including the legacy-key fallback.
	 */
	public static boolean checkResMV(SharedPreferences sp, Context context) {
		if (sp == null || context == null)
			return false;
		boolean needUpdate = false;
		int assets_copy_version = sp.getInt("key_assets_copied_version", 0);
		int mvCopyVersion = sp.getInt(KEY_MV_COPY_VERSION, 0);
		if (mvCopyVersion == 0)
			mvCopyVersion = assets_copy_version;
		File file = new File(Config.MV_DIR);
		if (MV_COPY_VERSION > mvCopyVersion) {
			if(file.exists()){
				CommonUtils.clearDirectory(file.getAbsolutePath());
			}
			TemplateManager.copyAssetsContent(context,
					"mv");
			needUpdate = true;
		}else if(!file.exists()){
			file.mkdirs();
			TemplateManager.copyAssetsContent(context,
					"mv");
			needUpdate = true;
		}
		if(needUpdate && file.exists()){
			File[] files = file.listFiles();
			if(files != null){
				for(int i = 0; i < files.length; i++){
					File fileTemp = files[i];
					if(fileTemp.getName().endsWith(".zip")){
						try {
							Utils.unZipFile(fileTemp, Config.MV_DIR + "/");
							fileTemp.delete();
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt(KEY_MV_COPY_VERSION, MV_COPY_VERSION);
		edt.commit();
		return needUpdate;
	}

	/**
	 * Touches no files; it returns true when FONT_COPY_VERSION exceeds the stored value and then
	 * stores the constant. A second call therefore returns false until the constant is raised
	 * again.
	 */
	public static boolean checkResFont(SharedPreferences sp, Context context) {
		if (sp == null || context == null)
			return false;
		boolean needUpdate = false;
		int fontCopyVersion = sp.getInt(KEY_FONT_COPY_VERSION, 0);
		if(FONT_COPY_VERSION > fontCopyVersion){
			//字体资源不从assets拷贝，只更新版本
			needUpdate = true;
		}
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt(KEY_FONT_COPY_VERSION, FONT_COPY_VERSION);
		edt.commit();
		return needUpdate;
	}
	
	/**
	 * Copy-then-extract for the "puzzle" bundle. Like the filter check, it reads only its own key,
	 * so a missing key counts as version 0.
	 */
	public static boolean checkResPuzzle(SharedPreferences sp, Context context) {
		if (sp == null || context == null)
			return false;
		boolean needUpdate = false;
		int puzzle_copy_version = sp.getInt(KEY_PUZZLE_COPY_VERSION, 0);
		File file = new File(Config.PUZZLE_DIR);
		if (PUZZLE_COPY_VERSION > puzzle_copy_version) {
			if(file.exists()){
				CommonUtils.clearDirectory(file.getAbsolutePath());
			}
			TemplateManager.copyAssetsContent(context,
					"puzzle");
			needUpdate = true;
		}else if(!file.exists()){
			file.mkdirs();
			TemplateManager.copyAssetsContent(context,
					"puzzle");
			needUpdate = true;
		}
		if(needUpdate && file.exists()){
			File[] files = file.listFiles();
			if(files != null){
				for(int i = 0; i < files.length; i++){
					File fileTemp = files[i];
					if(fileTemp.getName().endsWith(".zip")){
						try {
							Utils.unZipFile(fileTemp, Config.PUZZLE_DIR + "/");
							fileTemp.delete();
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt(KEY_PUZZLE_COPY_VERSION, PUZZLE_COPY_VERSION);
		edt.commit();
		return needUpdate;
	}

}
