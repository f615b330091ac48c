/*
 * Stores music entries (TMusicData) in the SQLite table TbMusic and reads them back, using helpers
 * inherited from BaseDao such as getDB, createTable, update and delete. Writes go through
 * objectToContentValues, which turns the object's fields into columns and stores booleans as 1 or
 * 0. Reads go through queryThemeList, which turns each row back into an object and treats only the
 * value 1 as true. Most public methods are synchronized on the single instance, so their calls run
 * one at a time. SQLite errors are caught and printed, and the method then returns a default such
 * as 0, null or an empty list.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dw.bcamera.template.TMusicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicTemplateDao extends BaseDao {

    /**
     * Created lazily by Instance(); because the constructor is private, Instance() is the only way
     * to get this object.
     */
    private static MusicTemplateDao mInstance = null;

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static MusicTemplateDao Instance() {
        if (mInstance == null) {
            mInstance = new MusicTemplateDao();
        }
        return mInstance;
    }

    public static final String TABLE_NAME = "TbMusic";
    /**
     * The auto-increment id is the row key, but musicId is the key that updates, deletes and title
     * lookups match on. The isLocal, needUpdate, isPreset and isNewDownload columns hold booleans
     * as the integers 0 and 1.
     */
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement,  musicId LONG, localPath TEXT, picUrl TEXT, type INTEGER," +
            " sequence LONG, title TEXT, des TEXT, mp3Url TEXT, updateTime LONG, isLocal INTEGER, needUpdate INTEGER, isPreset INTEGER," +
            " secret TEXT, isNewDownload INTEGER, itemType INTEGER )";

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    /**
     * An upgrade from old version 7 keeps the table and its rows. Any other old version drops and
     * recreates the table, so all stored entries are lost; for example, an upgrade from 6 ends
     * with an empty table.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 7:
                break;
            default:
                dropTable(db, TABLE_NAME);
                onCreate(db);
                break;
        }
    }

    private MusicTemplateDao() {
    }

    /**
     * Removes every row whose localPath equals the argument, so several rows can go at once.
     */
    public synchronized void deleteByPath(String localPath) {
        String whereClause = "localPath=?";
        String[] whereArgs = new String[] { localPath };
        delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * The id is bound as a string argument, and every row with that musicId is deleted.
     */
    public synchronized void delete(long templateId) {
        String whereClause = "musicId=?";
        String[] whereArgs = new String[] { String.valueOf(templateId) };
        delete(TABLE_NAME, whereClause, whereArgs);
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    /** 根据musicId更新数据对象 */
    public synchronized int update(TMusicData musicData) {
        // The musicId is read from musicData before anything else runs, so musicData must not be
        // null.
        String whereClause = "musicId=?";
        String[] whereArgs = new String[] { String.valueOf(musicData.musicId) };
        return update(TABLE_NAME, whereClause, whereArgs, musicData);
    }

    /** 更新本地状态 */
    public synchronized int updateLocalState(long musicId, int isLocal) {
        // Changes only the isLocal column. The return value is the number of rows changed, which
        // is 0 when no row matches or when the update throws.
        String whereClause = "musicId=?";
        String[] whereArgs = new String[] { String.valueOf(musicId) };
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("isLocal", isLocal);
        SQLiteDatabase db = getDB();
        try {
            result = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 更新新下载状态 */
    public synchronized int updateNewDownload(long musicId, int isNewDownload) {
        // Pass 1 or 0 here, because queryThemeList reads back only 1 as true.
        String whereClause = "musicId=?";
        String[] whereArgs = new String[] { String.valueOf(musicId) };
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("isNewDownload", isNewDownload);
        SQLiteDatabase db = getDB();
        try {
            result = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 更新缩略图的需要更新状态 */
    public synchronized int updateNeedUpdateThumb(String path, int value) {
        // Matches rows by localPath, not musicId. The value set here is the needUpdate flag that
        // queryColumns filters on, using needUpdate = 1.
        String whereClause = "localPath=?";
        String[] whereArgs = new String[] { path };
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("needUpdate", value);
        SQLiteDatabase db = getDB();
        try {
            result = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null where clause applies the new isPreset value to every row in the table, and the result
     * counts all rows changed.
     */
    public synchronized int updateAllPreset(int isPreset) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("isPreset", isPreset);
        SQLiteDatabase db = getDB();
        try {
            result = db.update(TABLE_NAME, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 1 when a row was added and 0 otherwise.
     */
    public synchronized int insert(TMusicData musicData) {
        return insertThemeData(TABLE_NAME, musicData);
    }

    /**
     * A null musicData returns 0 without touching the database. SQLiteDatabase.insert returns -1
     * on failure, so the rowId > 0 test limits the afterInsertObj call and the result of 1 to
     * successful inserts.
     */
    private synchronized int insertThemeData(String tableName, TMusicData musicData) {
        int result = 0;
        if (musicData != null) {
            ContentValues values = new ContentValues();
            objectToContentValues(musicData, values);
            SQLiteDatabase db = getDB();
            try {
                long rowId = db.insert(tableName, null, values);
                if (rowId > 0) {
                    afterInsertObj(musicData, rowId);
                    result = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Copies every field except the auto id, renaming three of them: needUpdateThumb goes to
     * needUpdate, thumbUrl to picUrl and url to mp3Url. If obj is not a TMusicData, the cast
     * throws; the exception is caught and printed, and values is left unfilled.
     */
    @Override
    protected void objectToContentValues(Object obj, ContentValues values) {
        try {
            TMusicData musicData = (TMusicData) obj;
            values.put("musicId", musicData.musicId);
            values.put("sequence", musicData.sequence);
            values.put("title", musicData.title);
            values.put("des", musicData.des);
            values.put("type", musicData.type);
            values.put("itemType", musicData.itemType);
            values.put("secret", musicData.secret);
            values.put("isLocal", musicData.isLocal ? 1 : 0);
            values.put("needUpdate", musicData.needUpdateThumb ? 1 : 0);
            values.put("picUrl", musicData.thumbUrl);
            values.put("mp3Url", musicData.url);
            values.put("localPath", musicData.localPath);
            values.put("updateTime", musicData.updateTime);
            values.put("isPreset", musicData.isPreset ? 1 : 0);
            values.put("isNewDownload", musicData.isNewDownload ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands straight on to BaseDao; insertThemeData calls it only after a successful insert.
     */
    @Override
    protected void afterInsertObj(Object obj, long rowId) {
        super.afterInsertObj(obj, rowId);
    }

    /**
     * When several rows share a musicId, the one with the lowest sequence wins because of the
     * ascending order. The result is null when there is no match or the query fails.
     */
    public String getLocalPath(long templateId) {
        Cursor cur = null;
        String result = null;
        SQLiteDatabase db = getDB();
        String whereClause = "musicId=?";
        String[] whereArgs = new String[] { String.valueOf(templateId) };
        try {
            cur = db.query(TABLE_NAME, new String[] { "localPath" }, whereClause, whereArgs, null, null, "sequence asc", null);
            if (cur.moveToFirst()) {
                result = cur.getString(cur.getColumnIndex("localPath"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * The result puts rows with isPreset 1 first, in whatever order SQLite returns them, and then
     * rows with isPreset 0 by sequence descending. For example, presets A and B plus downloads
     * with sequence 3 and 7 give [A, B, 7, 3]. columnName is pasted into the SQL text, so it must
     * be a real column name; only the value is bound.
     */
    public synchronized ArrayList<TMusicData> queryMusicTemplateList(String columnName, String musicId) {
        String whereClause = columnName + " = ? AND isPreset = ?";
        String[] whereArgs = new String[] { musicId, "1" };
        ArrayList<TMusicData> musicDataList = queryThemeList(TABLE_NAME, whereClause, whereArgs, null,
                null);
        whereArgs = new String[] { musicId, "0" };
        ArrayList<TMusicData> themeDataList = queryThemeList(TABLE_NAME, whereClause, whereArgs,
                "sequence desc", null);
        if (musicDataList == null) {
            musicDataList = new ArrayList<TMusicData>();
        }
        if (themeDataList != null && !themeDataList.isEmpty()) {
            musicDataList.addAll(themeDataList);
        }
        return musicDataList;
    }

    /**
     * Uses the same filter without the preset split, so every match comes back by sequence
     * descending.
     */
    public synchronized ArrayList<TMusicData> queryMusicList(String columnName, String musicId) {
        String whereClause = columnName + " = ?";
        String[] whereArgs = new String[] { musicId };
        ArrayList<TMusicData> themeDataList = queryThemeList(TABLE_NAME, whereClause, whereArgs,
                "sequence desc", null);
        return themeDataList;
    }

    /**
     * Returns the whole table, with the highest sequence first.
     */
    public synchronized ArrayList<TMusicData> queryMusicList() {
        ArrayList<TMusicData> themeDataList = queryThemeList(TABLE_NAME, null, null,
                "sequence desc", null);
        return themeDataList;
    }

    /**
     * A null column list selects every column, but the auto id is not copied into the objects. The
     * list is never null: it is empty when nothing matches, and if reading fails partway, the rows
     * already built stay in it.
     */
    private synchronized ArrayList<TMusicData> queryThemeList(String tableName, String whereClause,
            String[] whereArgs, String orderBy, String limit) {
        ArrayList<TMusicData> musicDataList = new ArrayList<TMusicData>();
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        try {
            cur = db.query(tableName, null, whereClause, whereArgs, null, null, orderBy, limit);
            if (cur != null && cur.moveToFirst()) {
                do {
                    TMusicData musicData = new TMusicData();
                    int columnIndex = cur.getColumnIndex("musicId");
                    musicData.musicId = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("localPath");
                    musicData.localPath = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("picUrl");
                    musicData.thumbUrl = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndex("type");
                    musicData.type = cur.getInt(columnIndex);

                    columnIndex = cur.getColumnIndex("itemType");
                    musicData.itemType = cur.getInt(columnIndex);

                    columnIndex = cur.getColumnIndex("sequence");
                    musicData.sequence = cur.getLong(columnIndex);

                    columnIndex = cur.getColumnIndex("title");
                    musicData.title = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndex("des");
                    musicData.des = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndex("mp3Url");
                    musicData.url = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndex("updateTime");
                    musicData.updateTime = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("isLocal");

                    int isLocal = cur.getInt(columnIndex);
                    // Only the stored value 1 counts as true; 0 or any other integer becomes
                    // false.
                    musicData.isLocal = (isLocal == 1) ? true : false;

                    columnIndex = cur.getColumnIndex("needUpdate");
                    int needUpdateThumb = cur.getInt(columnIndex);
                    musicData.needUpdateThumb = (needUpdateThumb == 1) ? true : false;

                    columnIndex = cur.getColumnIndex("secret");
                    musicData.secret = cur.getString(columnIndex);

                    columnIndex = cur.getColumnIndex("isPreset");
                    int isPreset = cur.getInt(columnIndex);
                    musicData.isPreset = (isPreset == 1) ? true : false;

                    columnIndex = cur.getColumnIndex("isNewDownload");
                    int isNewDownload = cur.getInt(columnIndex);
                    musicData.isNewDownload = (isNewDownload == 1) ? true : false;

                    musicDataList.add(musicData);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return musicDataList;
    }

    /** 查询需要更新的缩略图路径和图片地址 */
    public synchronized ArrayList<Map> queryColumns(String[] lables) {
        // Each row with needUpdate = 1 becomes a map whose picture and url entries come from the
        // columns picLocal and picUrl. Those names must therefore appear in lables. The result is
        // null if the query throws before the list is created; otherwise the list may be empty.
        String whereClause = "needUpdate = 1";
        ArrayList<Map> pathList = null;
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        try {
            cur = db.query(TABLE_NAME, lables, whereClause, null, null, null, "sequence asc");
            if (cur != null) {
                pathList = new ArrayList<Map>();
                // The cursor starts before the first row, so moveToNext visits every row, starting
                // with the first.
                while (cur.moveToNext()) {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("picture", cur.getString(cur.getColumnIndex("picLocal")));
                    data.put("url", cur.getString(cur.getColumnIndex("picUrl")));
                    pathList.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return pathList;
    }

    /** 根据musicId获取标题 */
    public synchronized String getTitle(long abId) {
        // With no ORDER BY, the first matching row's title is returned, or null when no row
        // matches.
        String localPath = null;
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        String whereClause = "musicId=?";
        String[] whereArgs = new String[] { String.valueOf(abId) };
        try {
            cur = db.query(TABLE_NAME, new String[] { "title" }, whereClause, whereArgs, null, null,
                    null, null);
            if (cur != null && cur.moveToFirst()) {
                // Index 0 is the title column, because the projection holds only that column.
                localPath = cur.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return localPath;
    }

    /**
     * A null or empty path returns null without running a query.
     */
    public synchronized String getTitle(String localPath) {
        String title = null;
        if (!TextUtils.isEmpty(localPath)) {
            Cursor cur = null;
            SQLiteDatabase db = getDB();
            String whereClause = "localPath=?";
            String[] whereArgs = new String[] { localPath };
            try {
                cur = db.query(TABLE_NAME, new String[] { "title" }, whereClause, whereArgs, null,
                        null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    title = cur.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return title;
    }

}
