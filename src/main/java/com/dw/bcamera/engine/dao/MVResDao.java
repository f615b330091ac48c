/*
 * Stores theme records in the SQLite table TbMv through the BaseDao helpers, using one shared
 * instance obtained from Instance(). Writes go through objectToContentValues, which flattens a
 * ThemeDataNew into columns and stores its theme field as Gson JSON in the data column. Reads run
 * the other way in the private queryMVResList, which parses that JSON back into a TTheme. Rows are
 * found by resId or by thumbPath, and small single-column updates and lookups set or read the
 * isLocal, isPreset, needUpdate and type flags. Writers and list queries are synchronized on the
 * instance; checkLocal, checkFilter and getLocalPath are not.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.GsonUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MVResDao extends BaseDao {
    /**
     * Created on the first call to Instance() and reused after that; the constructor is private,
     * so this is the only way to get a MVResDao.
     */
    private static MVResDao mInstance = null;

    public static MVResDao Instance() {
        if (mInstance == null)
            mInstance = new MVResDao();
        return mInstance;
    }

    public static final String TABLE_NAME = "TbMv";
    /**
     * Column list appended to the table name when the table is created. Each column here has a
     * matching key in objectToContentValues and a matching read in queryMVResList, so a new column
     * needs all three places changed.
     */
    public static final String TABLE_SCHEMA =
            "(id INTEGER primary key autoincrement, "
                    + "parentDirId LONG, "
                    + "resId LONG, "
                    + "orderId INTEGER, "
                    + "type INTEGER, "
                    + "name TEXT, "
                    + "title TEXT, "
                    + "desc TEXT, "
                    + "secret TEXT, "
                    + "createTime LONG, "
                    + "updateTime LONG, "
                    + "url TEXT, "
                    + "avatar TEXT, "
                    + "userDataText TEXT, "
                    + "alignment INTEGER, "
                    + "isLocal INTEGER, "
                    + "isPreset INTEGER, "
                    + "needUpdate INTEGER, "
                    + "thumbPath TEXT, "
                    + "data TEXT, "
                    + "identification TEXT,"
                    + "musicId LONG )";

    private MVResDao() {
        super();
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    /**
     * Keeps the table and its rows only when upgrading from version 7. From any other old version
     * the table is dropped and rebuilt empty, so every stored theme row is lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != 7) {
            dropTable(db, TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Removes every row whose resId matches. resId is not declared unique in the schema, so more
     * than one row can go.
     */
    public synchronized void delete(long resId) {
        String whereClause = "resId=?";
        String[] whereArgs = new String[]{String.valueOf(resId)};
        delete(TABLE_NAME, whereClause, whereArgs);
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    /**
     * Finds rows by the record's own resId. The returned count comes from the base update helper,
     * and a record with no stored row leaves the table unchanged.
     */
    public synchronized int update(ThemeDataNew data) {
        String whereClause = "resId=?";
        String[] whereArgs = new String[]{String.valueOf(data.resId)};
        return update(TABLE_NAME, whereClause, whereArgs, data);
    }

    /**
     * Same as the resId form, but the rows are matched on thumbPath. This lets a caller change a
     * record whose resId may differ from the stored one.
     */
    public synchronized int update(String thumbPath, ThemeDataNew data) {
        String whereClause = "thumbPath=?";
        String[] whereArgs = new String[]{thumbPath};
        return update(TABLE_NAME, whereClause, whereArgs, data);
    }

    /**
     * Changes only the needUpdate flag of rows with this thumbPath and leaves the other columns as
     * they are. Returns the number of rows changed, or 0 if the update throws.
     */
    public synchronized int updateNeedUpdateThumb(String thumbPath, int needUpdate) {
        String whereClause = "thumbPath=?";
        String[] whereArgs = new String[]{thumbPath};

        int ret = 0;
        ContentValues values = new ContentValues();
        values.put("needUpdate", needUpdate);
        SQLiteDatabase db = getDB();
        try {
            ret = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public synchronized int updateAllPreset(int preset) {
        int ret = 0;
        ContentValues values = new ContentValues();
        values.put("isPreset", preset);
        SQLiteDatabase db = getDB();
        try {
            // With null where arguments the update applies to every row, so all themes get the
            // same isPreset value.
            ret = db.update(TABLE_NAME, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets isLocal for every row with this resId; checkLocal later treats only the value 1 as
     * local.
     */
    public synchronized int updateLocalState(long resId, int local) {
        String whereClause = "resId=?";
        String[] whereArgs = new String[]{String.valueOf(resId)};

        int ret = 0;
        ContentValues values = new ContentValues();
        values.put("isLocal", local);
        SQLiteDatabase db = getDB();
        try {
            ret = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public synchronized int insert(ThemeDataNew resData) {
        return insertResData(TABLE_NAME, resData);
    }

    /**
     * Returns 1 only when SQLiteDatabase.insert gives a positive row id; -1 from a failed insert,
     * a thrown exception or a null record all give 0. The new id is passed to afterInsertObj only
     * on success.
     */
    private synchronized int insertResData(String tableName, ThemeDataNew resData) {
        int ret = 0;
        if (resData != null) {
            ContentValues values = new ContentValues();
            objectToContentValues(resData, values);
            SQLiteDatabase db = getDB();
            try {
                long id = db.insert(tableName, null, values);
                if (id > 0) {
                    afterInsertObj(resData, id);
                    ret = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Empty or null text fields are left out of the ContentValues. For an insert those columns
     * stay NULL; when the values drive an update, those columns keep the text already stored. If
     * the cast or JSON step throws, the exception is caught and values keeps whatever was put
     * before the failure, and the caller goes on to use it.
     */
    @Override
    protected void objectToContentValues(Object obj, ContentValues values) {
        try {
            ThemeDataNew data = (ThemeDataNew)obj;

            String dataJson = GsonUtil.createGson().toJson(data.theme);
            values.put("data", dataJson);
            values.put("parentDirId", data.parentDirId);
            values.put("resId", data.resId);
            values.put("orderId", data.orderId);
            values.put("type", data.type);
            values.put("name", data.name);
            if (!TextUtils.isEmpty(data.title))
                values.put("title", data.title);
            values.put("musicId", data.musicId);
            if (!TextUtils.isEmpty(data.desc))
                values.put("desc", data.desc);
            if (!TextUtils.isEmpty(data.secret))
                values.put("secret", data.secret);
            values.put("createTime", data.createTime);
            values.put("updateTime", data.updateTime);
            if (!TextUtils.isEmpty(data.url))
                values.put("url", data.url);
            if (!TextUtils.isEmpty(data.avatar))
                values.put("avatar", data.avatar);
            if (!TextUtils.isEmpty(data.userDataText))
                values.put("userDataText", data.userDataText);
            values.put("alignment", data.userDataAlign);
            values.put("identification", data.identification);
            // Booleans are stored as 1 or 0 because the readers compare each flag with 1. For
            // example, isPreset true becomes 1 and is read back as true.
            values.put("isLocal", data.isLocal ? 1 : 0);
            values.put("isPreset", data.isPreset ? 1 : 0);
            values.put("needUpdate", data.needUpdateThumb ? 1 : 0);
            if (!TextUtils.isEmpty(data.thumbPath))
                values.put("thumbPath", data.thumbPath);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only forwards to the base class, so any id handling on insert is whatever BaseDao does.
     */
    @Override
    protected void afterInsertObj(Object obj, long id) {
        super.afterInsertObj(obj, id);
    }

    /**
     * Looks at the first matching row in ascending orderId order and returns true only if its
     * isLocal is 1. No matching row, or a query error, gives false.
     */
    public boolean checkLocal(long resId) {
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        String whereClause = "resId=?";
        String[] whereArgs = new String[]{String.valueOf(resId)};
        String orderBy = "orderId asc";
        boolean isLocal = false;

        try {
            cur = db.query(TABLE_NAME, new String[]{
                    "isLocal"
            }, whereClause, whereArgs, null, null, orderBy, null);
            if (cur.moveToFirst()) {
                int columnIndex = cur.getColumnIndex("isLocal");
                if (cur.getInt(columnIndex) == 1) {
                    isLocal = true;
                } else {
                    isLocal = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        return isLocal;

    }

    /**
     * Matches on thumbPath and reports true when the first row's type is 0. Any other type, no
     * row, or an error gives false.
     */
    public boolean checkFilter(String localPic) {
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        String whereClause = "thumbPath=?";
        String[] whereArgs = new String[]{localPic};
        String orderBy = "orderId asc";
        boolean isFilter = false;

        try {
            cur = db.query(TABLE_NAME, new String[]{
                    "type"
            }, whereClause, whereArgs, null, null, orderBy, null);
            if (cur.moveToFirst()) {
                int columnIndex = cur.getColumnIndex("type");
                int filter = cur.getInt(columnIndex);
                if (filter == 0) {
                    isFilter = true;
                } else {
                    isFilter = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        return isFilter;
    }

    /**
     * Returns the thumbPath of the lowest-orderId row with this resId, or null if there is no row
     * or the query fails. A row whose thumbPath column is NULL also gives null.
     */
    public String getLocalPath(long resId) {
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        String whereClause = "resId=?";
        String[] whereArgs = new String[]{String.valueOf(resId)};
        String orderBy = "orderId asc";

        String localPath = null;
        try {
            cur = db.query(TABLE_NAME, new String[]{
                    "thumbPath"
            }, whereClause, whereArgs, null, null, orderBy, null);
            if (cur.moveToFirst()) {
                int columnIndex = cur.getColumnIndex("thumbPath");
                localPath = cur.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        return localPath;

    }

    public synchronized ArrayList<ThemeDataNew> queryMVResList(String column, String name) {
        // Only name is bound as an argument. column is pasted into the SQL text, so it must be a
        // real column name from the schema.
        String whereClause = column + " = ?";
        String[] whereArgs = new String[]{name};
        // Sorts presets first, then higher orderId first. For example, rows (isPreset 1, orderId
        // 2), (0, 9) and (1, 5) come back as (1, 5), (1, 2), (0, 9).
        return queryMVResList(TABLE_NAME, whereClause, whereArgs, "isPreset desc, orderId desc", null);
    }

    public synchronized ArrayList<ThemeDataNew> queryMVResList() {
        return queryMVResList(TABLE_NAME, null, null, "isPreset DESC, orderId DESC", null);
    }

    /**
     * Reads every column of each matching row into a new ThemeDataNew. An error partway through is
     * caught, and the rows read so far are returned. An empty result gives an empty list, never
     * null.
     */
    private synchronized ArrayList<ThemeDataNew> queryMVResList(String tableName, String whereClause, String[] whereArgs, String orderBy, String limit) {
        ArrayList<ThemeDataNew> list = new ArrayList<>();

        Cursor cur = null;
        SQLiteDatabase db = getDB();
        Gson gson = GsonUtil.createGson();
        try {
            cur = db.query(tableName, null, whereClause, whereArgs, null, null, orderBy, limit);
            if (cur != null && cur.moveToFirst()) {
                do {
                    ThemeDataNew data = new ThemeDataNew();
                    int columnIndex;
                    columnIndex = cur.getColumnIndex("data");
                    // Only empty text skips parsing. Stored JSON such as the text written for a
                    // null theme is still handed to Gson.
                    String jason = cur.getString(columnIndex);
                    if (!TextUtils.isEmpty(jason))
                        data.theme = gson.fromJson(jason, TTheme.class);
                    columnIndex = cur.getColumnIndex("parentDirId");
                    data.parentDirId = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("resId");
                    data.resId = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("orderId");
                    data.orderId = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("musicId");
                    // Cursor.getLong and getInt return 0 for NULL cells, so a row saved without a
                    // value reads back as 0 here.
                    data.musicId = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("type");
                    data.type = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("name");
                    data.name = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("title");
                    data.title = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("desc");
                    data.desc = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("createTime");
                    data.createTime = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("updateTime");
                    data.updateTime = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("url");
                    data.url = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("secret");
                    data.secret = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("avatar");
                    data.avatar = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("userDataText");
                    data.userDataText = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("alignment");
                    data.userDataAlign = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("isLocal");
                    int localType = cur.getInt(columnIndex);
                    // Any value other than 1, including NULL read as 0, becomes false.
                    data.isLocal = localType == 1;
                    columnIndex = cur.getColumnIndex("isPreset");
                    int preset = cur.getInt(columnIndex);
                    data.isPreset = preset == 1;
                    columnIndex = cur.getColumnIndex("needUpdate");
                    int needUpdate = cur.getInt(columnIndex);
                    data.needUpdateThumb = needUpdate == 1;
                    columnIndex = cur.getColumnIndex("identification");
                    data.identification = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("thumbPath");
                    data.thumbPath = cur.getString(columnIndex);
                    list.add(data);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null)
                cur.close();
        }
        return list;
    }

    /**
     * Returns one map per row whose needUpdate is 1, in ascending orderId order, with the picture
     * key holding thumbPath and the url key holding avatar. Both of those columns are read on
     * every row, so columns must include them; a null array selects all columns.
     */
    public synchronized ArrayList<Map> queryColumns(String[] columns) {
        ArrayList<Map> pathList = null;
        Cursor cursor = null;
        String whereClause = "needUpdate = 1";
        SQLiteDatabase db = getDB();
        try {
            cursor = db.query(TABLE_NAME, columns, whereClause, null, null, null, "orderId asc");
            if (cursor != null) {
                pathList = new ArrayList<Map>();
                // moveToNext on a fresh cursor moves to the first row, so this loop visits every
                // row, and it does not run when the result is empty.
                while (cursor.moveToNext()) {
                    Map<String, String> picPath = new HashMap<>();
                    picPath.put("picture", cursor.getString(cursor.getColumnIndex("thumbPath")));
                    picPath.put("url", cursor.getString(cursor.getColumnIndex("avatar")));
                    pathList.add(picPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Null when the query itself throws before the list is created; otherwise a list that may
        // be empty.
        return pathList;
    }
}
