/*
 * Stores text resource entries (V2ResData) in one SQLite table and reads them back, using the
 * helpers it inherits from BaseDao for table creation, deletion and database access. Writes go
 * through objectToContentValues, which maps entry fields to columns, and reads go through
 * queryV2ResList, which maps cursor rows back into new entries. The shared instance comes from
 * Instance(), and most public methods are synchronized on it. Any database exception is caught and
 * printed, and the method then returns its default result (0, false, null or an empty list).
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dw.bcamera.template.V2ResData;
import com.dw.common.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TextResDao extends BaseDao {
	private static TextResDao mInstance;
	public static final String TABLE_NAME = "TbTextRes";
	/**
	 * The autoincrement id is the row key; resId is not declared unique, so several rows can share
	 * a resId, and deletes by resId remove all of them.
	 */
	public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, parentDirId LONG, resId LONG, orderId INTEGER, type INTEGER, name TEXT, title TEXT, desc TEXT, secret TEXT, createTime LONG, updateTime LONG, url TEXT, avatar TEXT, userDataText TEXT, alignment INTEGER )";
	
	/**
	 * Creates the single instance on first call and returns the same one afterwards; the
	 * constructor is private, so this is the only way to get an instance.
	 */
	public static TextResDao Instance() {
		if (mInstance == null)
			mInstance = new TextResDao();
		return mInstance;
	}
	
	private TextResDao() {}
	
	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every old version except 7 drops the table and recreates it empty, so stored entries are
		// lost. For example, upgrading from 6 drops the table, while upgrading from 7 leaves rows
		// in place.
		if (oldVersion != 7) {
		    dropTable(db, TABLE_NAME);
		    onCreate(db);
		}
    }
    
	/**
	 * Removes every row whose resId matches; the id is passed as a bound string argument rather
	 * than concatenated into the SQL.
	 */
	public synchronized void delete(long resId) {
		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(resId) };
		delete(TABLE_NAME, whereClause, whereArgs);
	}
	
	/**
	 * Clears all entries filed under one parent directory, the same set that queryTextResList
	 * returns for that id.
	 */
	public synchronized void deleteByDirId(long dirId) {
		String whereClause = "parentDirId=?";
		String[] whereArgs = {String.valueOf(dirId)};
		delete(TABLE_NAME, whereClause, whereArgs);
	}
	
	public synchronized void deleteAll() {
		deleteAll(TABLE_NAME);
	}
	
	public synchronized int updateNeedUpdateThumb(String picLocal,int needUpdate) {
		String whereClause = "picLocal=?";
		String[] whereArgs = { picLocal };
		int res = 0;
		ContentValues values = new ContentValues();
		values.put("needUpdate", needUpdate);
		SQLiteDatabase db = getDB(); 
		try {
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return res;
	}
	
	public synchronized int updateAllPreset(int isPreset) 
	{	
		int res = 0;
		ContentValues values = new ContentValues();
		values.put("isPreset", isPreset);
		SQLiteDatabase db = getDB(); 
		try {
			res = db.update(TABLE_NAME, values, null, null);			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return res;
	}
	
	public synchronized int updateLocalState(long resId, int isLocal) {
		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(resId) };
		int res = 0;
		ContentValues values = new ContentValues();
		values.put("isLocal", isLocal);
		SQLiteDatabase db = getDB(); 
		try {
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return res;
	}

	/**
	 * Returns 1 when a row was written and 0 otherwise, so callers can sum results over a batch.
	 */
	public synchronized int insert(V2ResData resEntry) {
		return insertResData(TABLE_NAME, resEntry);
	}
	
	private synchronized int insertResData(String tbName, V2ResData obj) {
		int res = 0;
		// A null entry writes nothing and yields 0.
		if (obj != null) {
			ContentValues values = new ContentValues();
			objectToContentValues(obj, values);
			SQLiteDatabase db = getDB();
			try {
				// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
				// success and triggers afterInsertObj.
				long rowId = db.insert(tbName, null, values);
				if (rowId > 0) {
					// Hands the new row id to the BaseDao hook only after a successful insert.
					afterInsertObj(obj, rowId);
					res = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	@Override
	protected void objectToContentValues(Object obj, ContentValues values) {
		try {
			// A non-V2ResData argument fails this cast before any put, leaving values empty.
			V2ResData resEntry = (V2ResData) obj;
			values.put("parentDirId", resEntry.parentDirId);
			values.put("resId", resEntry.resId);
			values.put("orderId", resEntry.orderId);
			values.put("type", resEntry.type);
			values.put("name", resEntry.name);
			values.put("title", resEntry.title);
	        values.put("desc",resEntry.desc);
	        values.put("secret",resEntry.secret);
			values.put("createTime", resEntry.createTime);
			values.put("updateTime", resEntry.updateTime);
			values.put("url", resEntry.url);
			values.put("avatar", resEntry.avatar);
			values.put("userDataText", resEntry.userDataText);
			// The entry field userDataAlign is stored under the column name alignment;
			// queryV2ResList reads it back from the same column.
			values.put("alignment", resEntry.userDataAlign);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void afterInsertObj(Object obj, long rowId) {
		// Adds nothing of its own; it only passes the call to BaseDao.
		super.afterInsertObj(obj, rowId);
	}

	public boolean checkLocal(long resId) {
		Cursor cur = null;
		SQLiteDatabase db = getDB(); 
		String selection = "resId=?";
        String[] selectionArgs = { String.valueOf(resId) };
		try {
			cur = db.query(TABLE_NAME, new String[] {"isLocal"}, selection, selectionArgs, null, null, "sequence asc", null);
			// Only the first matching row is checked; true requires its value to be exactly 1, and
			// no row yields false.
			if (cur.moveToFirst()) {
				int istUseFlag = cur.getInt(cur.getColumnIndex("isLocal"));
				if (istUseFlag == 1) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) 
				cur.close();
		}
		return false;
	}
	
	public boolean checkFilter(String localPic) {
		Cursor cur = null;
		SQLiteDatabase db = getDB(); 
		String selection = "picLocal=?";
        String[] selectionArgs = { localPic };
		try {
			cur = db.query(TABLE_NAME, new String[] {"type"}, selection, selectionArgs, null, null, "sequence asc", null);
			if (cur.moveToFirst()) {
				int type = cur.getInt(cur.getColumnIndex("type"));
				// Only a type of exactly 0 gives true; other types, no match or an exception give
				// false.
				if (type == 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}
	public String getLocalPath(long resId) {
        Cursor cur = null;
        String path = null;
		SQLiteDatabase db = getDB();
        String selection = "resId=?";
        String[] selectionArgs = { String.valueOf(resId) };
		try {
			cur = db.query(TABLE_NAME, new String[] {"picLocal"}, selection, selectionArgs, null, null, "sequence asc", null);
			// Returns the first row's value, or null when nothing matches or the query throws.
			if (cur.moveToFirst()) {
				path = cur.getString(cur.getColumnIndex("picLocal"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            if (cur != null)
                cur.close();
		}
		return path;
	}
	public synchronized ArrayList<V2ResData> queryTextResList(long dirId) {
		String selection = "parentDirId = ?";
        String[] selectionArgs = { String.valueOf(dirId) };
        // orderId DESC puts the highest orderId first; rows with orderIds 1, 3, 2 come back as 3,
        // 2, 1.
        return queryV2ResList(TABLE_NAME, selection, selectionArgs, "orderId DESC", null);
	}

	/**
	 * The list is created before the query, so callers get an empty list, never null, when there
	 * are no rows or the query throws.
	 */
	private synchronized ArrayList<V2ResData> queryV2ResList(String tbName, String where, String[] selectionArgs, String orderBy, String limit) {
		ArrayList<V2ResData> list = new ArrayList<V2ResData>();
		Cursor cur = null;
		SQLiteDatabase db = getDB(); 
		GsonUtil.createGson();
		try {
			// A null projection selects every column, which the getColumnIndex lookups below
			// depend on.
			cur = db.query(tbName, null, where, selectionArgs, null, null, orderBy, limit);
			if (cur != null && cur.moveToFirst()) {
				// do/while is used because moveToFirst has already placed the cursor on the first
				// row; each pass builds a fresh entry so list items share no state.
				do {
					V2ResData resEntry = new V2ResData();
					int column = cur.getColumnIndex("parentDirId");
					resEntry.parentDirId = cur.getLong(column);
					column = cur.getColumnIndex("resId");
					resEntry.resId = cur.getLong(column);
					column = cur.getColumnIndex("orderId");
					resEntry.orderId = cur.getInt(column);
					column = cur.getColumnIndex("type");
					resEntry.type = cur.getInt(column);
					column = cur.getColumnIndex("name");
					resEntry.name = cur.getString(column);
					column = cur.getColumnIndex("title");
					resEntry.title = cur.getString(column);
			        column = cur.getColumnIndex("desc");
			        resEntry.desc = cur.getString(column);			
					column = cur.getColumnIndex("createTime");
					resEntry.createTime = cur.getLong(column);
					column = cur.getColumnIndex("updateTime");
					resEntry.updateTime = cur.getLong(column);
					column = cur.getColumnIndex("url");
					resEntry.url = cur.getString(column);
					column = cur.getColumnIndex("secret");
					resEntry.secret = cur.getString(column);
					column = cur.getColumnIndex("avatar");
					resEntry.avatar = cur.getString(column);
			        column = cur.getColumnIndex("userDataText");
			        resEntry.userDataText = cur.getString(column);
			        column = cur.getColumnIndex("alignment");
			        // Fills userDataAlign from the alignment column, matching
			        // objectToContentValues.
			        resEntry.userDataAlign = cur.getInt(column);
					
					list.add(resEntry);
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

    public synchronized ArrayList<Map> queryColumns(String[] colum) {
		// The result stays null if the query throws, which differs from queryV2ResList's empty
		// list.
		ArrayList<Map> pathList = null;
        Cursor cursor = null;
        String whereString = "needUpdate = 1";
        SQLiteDatabase db = getDB();
        try {
            cursor = db.query(TABLE_NAME, colum, whereString, null, null, null, "sequence asc");
            if (cursor != null) {
				pathList = new ArrayList<Map>();
				// Starting from before the first row, moveToNext visits each row once; each row
				// becomes a map with keys picture and url.
				while (cursor.moveToNext()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("picture",cursor.getString(cursor.getColumnIndex("picLocal")));
					map.put("url",cursor.getString(cursor.getColumnIndex("picUrl")));
					pathList.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return pathList;
	}
}
