/*
 * Keeps resource directory records (ResDirData) in one SQLite table through a single shared
 * instance of this DAO. Writes turn an object into columns with objectToContentValues, and reads
 * rebuild objects row by row in queryV2DirList, so both must name the same columns. The booleans
 * hasSubDir and needUpdate are stored as 1 or 0 and read back as true only for 1. Errors are
 * caught and printed rather than thrown, so callers see 0, false, null or an empty list instead.
 * The delete, update, insert and list-query methods are synchronized on the shared instance.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dw.bcamera.template.ResDirData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResDirDao  extends BaseDao{

    public static final String TABLE_NAME = "TbV2Dir";
    /**
     * Column definitions in parentheses; the id column is filled by SQLite autoincrement and is
     * never written by objectToContentValues.
     */
    public static final String TABLE_SCHEMA =
            "(id INTEGER primary key autoincrement, " +
                    "parentDirId LONG, " +     //上级目录id
                    "dirId LONG, " +           //目录id
                    "orderId INTEGER, " +       //目录排序
                    "name TEXT, " +            //目录名
                    "desc TEXT, " +            //目录描述
                    "createTime LONG, " +     //创建时间
                    "updateTime LONG, " +      //更新时间
                    "status INTEGER, " +       //状态
                    "avatar TEXT, " +          //目录首图
                    "type INTEGER, " +          //类型
                    "hasSubDir INTEGER, " +     //是否有子目录
                    "needUpdate INTEGER " +
                    ")";

    /**
     * Creates the instance on the first call; every later call returns that same object held in
     * mInstance.
     */
    public static ResDirDao Instance(){
        if (mInstance == null){
            mInstance = new ResDirDao();
        }
        return mInstance;
    }

    /**
     * Private so that instances come only from Instance().
     */
    private ResDirDao(){}


    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }

    /**
     * An upgrade from version 7 keeps the table and its rows; from any other old version, for
     * example 6, the table is dropped and rebuilt empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion != 7){
            dropTable(db, TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Removes only rows matching both dirId and type, so a dirId shared by two types loses only
     * the row of the given type.
     */
    public synchronized void delete(long dirId, int type) {
        String whereClause = "dirId=? AND type=?";
        String[] whereArgs = new String[]{String.valueOf(dirId), String.valueOf(type)};
        delete(TABLE_NAME, whereClause, whereArgs);
    }

    public synchronized void deleteByType(int type) {
        String whereClause = "type=?";
        String[] whereArgs = new String[]{String.valueOf(type)};
        delete(TABLE_NAME, whereClause, whereArgs);
    }

    public synchronized void deleteAll() {
        deleteAll(TABLE_NAME);
    }

    /**
     * Sets needUpdate on the rows whose picLocal equals path and returns how many rows changed, or
     * 0 if the update throws.
     */
    public synchronized int updateNeedUpdateThumb(String path, int needUpdateThumb){
        int update = 0;
        String whereClause = "picLocal=?";
        String[] whereArgs = new String[]{path};
        ContentValues values = new ContentValues();
        values.put("needUpdate", needUpdateThumb);
        SQLiteDatabase db = getDB();
        try {
            update = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return update;
    }

    /**
     * The null where clause makes this update every row in the table.
     */
    public synchronized int updateAllPreset(int isPreset){
        int update = 0;
        ContentValues values = new ContentValues();
        values.put("isPreset", isPreset);
        SQLiteDatabase db = getDB();
        try {
            update = db.update(TABLE_NAME, values, null, null);
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return update;
    }

    /**
     * templateId is matched against the dirId column; hasSubDir is only ever set to 1 here, never
     * cleared.
     */
    public synchronized int updateHasSub(long templateId , int type){
        int update = 0;
        String whereClause = "dirId = ? AND type = ?";
        String[] whereArgs = new String[]{String.valueOf(templateId), String.valueOf(type)};
        ContentValues values = new ContentValues();
        values.put("hasSubDir", 1);
        SQLiteDatabase db = getDB();
        try {
            update = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return update;
    }

    public synchronized int insert(ResDirData resData) {
        return insertDirData(TABLE_NAME, resData);
    }

    /**
     * Returns 1 when SQLite gives a positive row id, else 0; null data returns 0 without opening
     * the database.
     */
    private synchronized int insertDirData(String tableName, ResDirData data) {
        final int RETURN_OK = 1;
        final int RETURN_ERROR = 0;
        int ret = RETURN_ERROR;
        if(data != null){
            ContentValues values = new ContentValues();
            objectToContentValues(data, values);
            SQLiteDatabase db = getDB();
            try {
                long rowId = db.insert(tableName, null, values);
                // SQLiteDatabase.insert returns -1 on failure, so afterInsertObj runs only for a
                // stored row.
                if(rowId > 0) {
                    afterInsertObj(data, rowId);
                    ret = RETURN_OK;
                }

            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    protected void objectToContentValues(Object obj, ContentValues values) {
        try{
            ResDirData data = (ResDirData) obj;
            values.put("parentDirId", data.parentDirId);
            values.put("type", data.type);
            values.put("dirId", data.dirId);
            values.put("orderId", data.orderId);
            values.put("name", data.name);
            values.put("desc", data.desc);
            values.put("createTime", data.createTime);
            values.put("updateTime", data.updateTime);
            values.put("avatar", data.avatar);
            values.put("status", data.status);
            // Booleans are written as 1 or 0 to match the == 1 test used when reading.
            values.put("hasSubDir", data.hasSubDir?1:0);
            values.put("needUpdate", data.needUpdate?1:0);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void afterInsertObj(Object obj, long rowId) {
        super.afterInsertObj(obj, rowId);
    }

    /**
     * Reads only the first row in sequence order; true only when its isLocal is 1, and false when
     * no row matches or the query throws.
     */
    public boolean checkLocal(long tempId){
        boolean isLocal = false;
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        String whereClause = "templateid=?";
        String[] whereArgs = new String[]{ String.valueOf(tempId) };
        try {
            cur = db.query(TABLE_NAME, new String[]{"isLocal"}, whereClause, whereArgs, null, null, "sequence asc", null);
            if(cur.moveToFirst()) {
                int local = cur.getInt(cur.getColumnIndex("isLocal"));
                if (local == 1){
                    isLocal = true;
                }
                else{
                    isLocal = false;
                }

             }
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            if(cur != null) cur.close();
        }
        return isLocal;
    }

    /**
     * Returns true only when the first matching row has type 0; no row or an exception gives
     * false.
     */
    public boolean checkFilter(String picLocal){
        boolean isFilter = false;
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        String whereClause = "picLocal=?";
        String[] whereArgs = new String[]{ picLocal };
        try {
            cur = db.query(TABLE_NAME, new String[]{"type"}, whereClause, whereArgs, null, null, "sequence asc", null);
            if(cur.moveToFirst()) {
                int flat = cur.getInt(cur.getColumnIndex("type"));
                if (flat == 0){
                    isFilter = true;
                }
                else{
                    isFilter = false;
                }

            }
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            if(cur != null) cur.close();
        }
        return isFilter;
    }



    /**
     * Returns the picLocal of the first matching row, or null when nothing matches or the query
     * throws.
     */
    public String getLocalPath(long tempId){
        String path = null;
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        String whereClause = "templateid=?";
        String[] whereArgs = new String[]{ String.valueOf(tempId) };
        try {
            cur = db.query(TABLE_NAME, new String[]{"picLocal"}, whereClause, whereArgs, null, null, "sequence asc", null);
            if(cur.moveToFirst()) {
                path = cur.getString(cur.getColumnIndex("picLocal"));
            }
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            if(cur != null) cur.close();
        }
        return path;
    }

    /**
     * Lists directories with no subdirectories and type 8, highest orderId first.
     */
    public synchronized ArrayList<ResDirData> queryTextDirList(){
        String whereClause = "hasSubDir = ? AND type = ?";
        String[] whereArgs = new String[]{String.valueOf(0), String.valueOf(8)};
        ArrayList<ResDirData> list = queryV2DirList(TABLE_NAME, whereClause, whereArgs, "orderId DESC", null);
        return list;
    }

    /**
     * Despite the parameter name, the value is matched against dirId, not parentDirId.
     */
    public synchronized ResDirData queryResDir(long parentDirId, int type){
        String whereClause = "dirId = ? AND type = ? ";
        String[] whereArgs = new String[]{String.valueOf(parentDirId), String.valueOf(type)};
        ArrayList<ResDirData> list = queryV2DirList(TABLE_NAME, whereClause, whereArgs, "orderId DESC", null);
        // When several rows match, the one with the highest orderId comes first and is returned.
        if(list != null && !list.isEmpty()){
            return list.get(0);
        }
        return null;
    }

    /**
     * Returns the children whose parentDirId equals the argument, highest orderId first; an empty
     * list when none match.
     */
    public synchronized List<ResDirData> queryResDirList(long parentDirId, int type){
        String whereClause = "parentDirId = ? AND type = ? ";
        String[] whereArgs = new String[]{String.valueOf(parentDirId), String.valueOf(type)};
        List<ResDirData> list = queryV2DirList(TABLE_NAME, whereClause, whereArgs, "orderId DESC", null);
        return list;
    }

    /**
     * Never returns null: the list is empty when no row matches, and if an exception hits mid-loop
     * it holds the rows built before it.
     */
    private synchronized ArrayList<ResDirData> queryV2DirList(
            String tableOrView, String selection, String[] selectionArgs, String sortOrder, String limit) {
        ArrayList<ResDirData> list = new ArrayList<>();
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        try {
            // A null projection selects every column, so each getColumnIndex below finds its
            // column.
            cur = db.query(tableOrView, null, selection, selectionArgs, null, null, sortOrder, limit);
            if (cur != null && cur.moveToFirst()) {
                do {
                    ResDirData data = new ResDirData();
                    int columnIndex = cur.getColumnIndex("parentDirId");
                    data.parentDirId = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("type");
                    data.type = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("dirId");
                    data.dirId = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("orderId");
                    data.orderId = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("name");
                    data.name = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("desc");
                    data.desc = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("avatar");
                    data.avatar = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("createTime");
                    data.createTime = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("updateTime");
                    data.updateTime = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("status");
                    data.status = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("hasSubDir");
                    // Any stored value other than 1 reads as false.
                    data.hasSubDir = cur.getInt(columnIndex) == 1;
                    columnIndex = cur.getColumnIndex("needUpdate");
                    data.needUpdate = cur.getInt(columnIndex) == 1;
                    list.add(data);
                } while (cur.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null) cur.close();
        }
        return list;
    }

    /**
     * args sets the projection, but each row is read through picLocal and picUrl, so args has to
     * include both columns.
     */
    public synchronized ArrayList<Map> queryColumns(String[] args){
        // Stays null when the query throws before the list is made, so callers get null rather
        // than an empty list.
        ArrayList<Map> pathList = null;
        Cursor cursor = null;
        String whereClause = "needUpdate = 1";
        SQLiteDatabase db = getDB();
        try {
            cursor = db.query(TABLE_NAME, args, whereClause, null, null, null, "sequence asc");
            if(cursor != null){
                pathList =new ArrayList<>();
                // A new cursor sits before its first row, so moveToNext alone walks every row.
                while(cursor.moveToNext()){
                    // Each row becomes a map whose key picture holds picLocal and whose key url
                    // holds picUrl.
                    Map<String, String> picPath = new HashMap<>();
                    picPath.put("picture", cursor.getString(cursor.getColumnIndex("picLocal")));
                    picPath.put("url", cursor.getString(cursor.getColumnIndex("picUrl")));
                    pathList.add(picPath);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
        }
        return pathList;
    }

    /**
     * Set once by Instance() and then shared by every caller.
     */
    private static ResDirDao mInstance;
}
