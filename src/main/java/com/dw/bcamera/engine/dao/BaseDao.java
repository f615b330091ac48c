/*
 * Base class for table access objects over the SQLite database that BTEngine's DatabaseHelper
 * opens. Subclasses supply objectToContentValues to turn an object into column values. The shared
 * readers decode a JSON string from a column named "data" with Gson. Each insert, delete, query
 * and update method is synchronized on the DAO instance, gets the database through getDB and
 * catches exceptions itself. Failures therefore show up as a zero count, an empty list or null
 * rather than a thrown error.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dw.bcamera.engine.BTEngine;
import com.dw.common.GsonUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao {
    
    private static final String TAG = "BaseDao";
    
    protected abstract void objectToContentValues(Object obj, ContentValues contentvalues);
    
    /**
     * Hook run only after insertObj gets a positive row id. insertList does not call it.
     */
    protected void afterInsertObj(Object obj, long rowId) {
        
    }
    
    /**
     * Hook run for each decoded object after it has been added to the result.
     */
    protected void afterDataFromCursor(Cursor cur, Object obj) {
        
    }
    
    protected void createTable(SQLiteDatabase db, String tableName, String schema) {
        // The schema is appended after a space, so it must begin with the bracketed column list,
        // for example "CREATE TABLE T (id INTEGER ...)".
        db.execSQL("CREATE TABLE " + tableName + " " + schema);
    }
    
    protected void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
    
    /**
     * Returns null when opening fails with SQLiteException. Callers then fail inside their own try
     * blocks and return their empty result.
     */
    public SQLiteDatabase getDB() {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = BTEngine.singleton().getDatabaseHelper();
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        
        return db;
    }
    
    protected <T> ArrayList<T> covertListResult(Cursor cur, Class<T> type) {
        ArrayList<T> datas = new ArrayList<T>();
        Gson gson = GsonUtil.createGson();
        String json;
        T data;
        // moveToFirst is false for an empty cursor, so no rows gives an empty list.
        if (cur != null && cur.moveToFirst()) {

            do {
                int columnIndex = cur.getColumnIndex("data");
                json = cur.getString(columnIndex);
                // continue in a do-while jumps to the moveToNext test, so a row with a null "data"
                // value is skipped.
                if (json == null) {
                    continue;
                }
                data = gson.fromJson(json, type);
                datas.add(data);
                
                afterDataFromCursor(cur, data);
            } while (cur.moveToNext());

        }

        return datas;
    }
    
    protected <T> T covertResult(Cursor cur, Class<T> type) {
        T data = null;
        String json;
        Gson gson = GsonUtil.createGson();
        
        // Only the first row is read. The result is null when there are no rows or that row's
        // "data" is null.
        if (cur != null && cur.moveToFirst()) {

            int columnIndex = cur.getColumnIndex("data");
            json = cur.getString(columnIndex);
            if (json != null) {
                data = gson.fromJson(json, type);
                afterDataFromCursor(cur, data);
            }
        }

        return data;
    }

    /**
     * Returns 1 when the insert gives a positive row id, and 0 on null input, insert failure or
     * exception.
     */
    protected synchronized int insertObj(String tableName, Object obj) {
        if (obj == null) {
            return 0;
        }
        ContentValues cv = new ContentValues();

        objectToContentValues(obj, cv);

        SQLiteDatabase db = getDB();
        int n = 0;
        try {
            long row_id = db.insert(tableName, null, cv);
            if (row_id > 0) {
                afterInsertObj(obj, row_id);
                n = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return n;
    }

    protected synchronized <T> int insertList(String tableName, List<T> list) {
        int n = 0;
        if (list == null) {
            return 0;
        }

        long nStart = System.currentTimeMillis();

        ContentValues values[] = new ContentValues[list.size()];
        for (int i = 0; i < values.length; i++) {
            ContentValues cv = new ContentValues();
            objectToContentValues(list.get(i), cv);
            values[i] = cv;
        }

        SQLiteDatabase db = getDB();

        try {
            // One transaction covers the whole list. If any insert returns a negative id, the
            // method returns 0 before setTransactionSuccessful, and endTransaction in the finally
            // block rolls back every row already inserted.
            db.beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return n;
        }
        try {
            for (ContentValues cv : values) {
                long row_id = db.insert(tableName, null, cv);
                if (row_id < 0) {
                    return 0;
                }
                ++n;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long nEnd = System.currentTimeMillis();
        return n;
    }

    /**
     * Collapses the row count to 1 if any rows matched and 0 otherwise. For example, deleting 3
     * rows returns 1.
     */
    protected synchronized int delete(String tableName, String where,
            String[] whereArgs) {
        int n = 0;

        SQLiteDatabase db = getDB();
        try {
            n = db.delete(tableName, where, whereArgs);
            if (n > 0) {
                n = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return n;
    }
    
    protected synchronized  void deleteAll(String tableName) {

        SQLiteDatabase db = getDB();
        try {
            db.delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * limit is passed as SQLite LIMIT text such as "20", and null means no limit. The cursor is
     * closed in the finally block whether or not decoding succeeds.
     */
    protected synchronized <T> ArrayList<T> queryList(String tableName, 
            String selection, String[] selectionArgs, String orderBy, String limit, 
            Class<T> type) {
        ArrayList<T> list = new ArrayList<T>();
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        try {
            cur = db.query(tableName, null, selection, selectionArgs, null, null, orderBy, limit);
            list = covertListResult(cur, type);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return list;
    }
    
    protected synchronized <T> T query(String tableName, 
            String selection, String[] selectionArgs, String orderBy,
            Class<T> type) {
        T data = null;
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        
        try {
            cur = db.query(tableName, null, selection, selectionArgs, null, null, orderBy);
            data = covertResult(cur, type);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        return data;
        
    }

    
    /**
     * Unlike delete, returns the actual number of rows changed, or 0 on null input or exception.
     */
    protected synchronized int update(String tableName, String whereClause, String[] whereArgs, Object obj) {
        int n = 0;
        if (obj == null) {
            return 0;
        }

        ContentValues cv = new ContentValues();
        objectToContentValues(obj, cv);

        SQLiteDatabase db = getDB();
        try {
            n = db.update(tableName, cv, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return n;
    }

}
