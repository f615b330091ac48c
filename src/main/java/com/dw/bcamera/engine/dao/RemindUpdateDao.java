/*
 * Keeps update-reminder records, addressed by their name column, in a SQLite table through a
 * lazily created single instance. insert writes rows via objectToContentValues. The update methods
 * either change needUpdate or reset updateTime to 0, for one name or for all rows. Queries rebuild
 * RemindModUpdateData objects ordered by modId ascending.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.btime.baopai.resource.model.RemindModUpdateData;

import java.util.ArrayList;
import java.util.Date;

public class RemindUpdateDao extends BaseDao {

	public static final String TABLE_NAME = "TbRemind";
	
	public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, " +
			" modId INTEGER, status INTEGER, name TEXT, updateTime LONG, needUpdate INTEGER "
			+ ")";
	
	private RemindUpdateDao(){}
	
	private static RemindUpdateDao mInstance = null;
	public static RemindUpdateDao Instance(){
		if(mInstance == null)
			mInstance = new RemindUpdateDao();
		return mInstance;
	}
	
	
	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	/**
	 * An old version of 7 keeps the rows, and any other old version drops the table and recreates
	 * it empty.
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
	
	public synchronized void deleteAll(){
		deleteAll(TABLE_NAME);
	}


	/**
	 * Targets every row whose name equals data.getName(). name has no unique constraint, so
	 * several rows can change at once.
	 */
	public synchronized int update(RemindModUpdateData data) {
		String whereClause = "name=?";
		String[] whereArgs = { data.getName() };
		return update(TABLE_NAME, whereClause, whereArgs, data);
	}
	
	/**
	 * With no where clause this zeroes updateTime on every row. A zero reads back in
	 * queryRemindList as new Date(0), the epoch.
	 */
	public synchronized int resetAllUpdateTime(){
		SQLiteDatabase db = getDB();
		int res = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("updateTime", 0);
			res = db.update(TABLE_NAME, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	private synchronized int resetUpdateTime(String args){
		String whereClause = "name=?";
		String[] whereArgs = {args};
		int res = 0;
		SQLiteDatabase db = getDB();
		ContentValues cv = new ContentValues();
		cv.put("updateTime", 0);
		try {
			res = db.update(TABLE_NAME, cv, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Each of these three methods resets one fixed name by way of resetUpdateTime. They return the
	 * number of rows changed, which is 0 when the name is absent or the update throws.
	 */
	public int resetMvUpdateTime(){
		return resetUpdateTime("template.mv");
	}
	
	public int resetMHUpdateTime(){
		return resetUpdateTime("template.mh");
	}

	public int resetPuzzleUpdateTime(){
		return resetUpdateTime("tpl.pintu");
	}
	
	public synchronized int updateNeedUpdate(String name, int needUpdate){
		String whereClause = "name=?";
		String[] whereArgs = { name };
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
	
	public synchronized int insert(RemindModUpdateData updateData){
		return insertUpdateData(TABLE_NAME, updateData);
	}
	
	/**
	 * Returns 0 for null data without touching the database, 1 when the insert yields a positive
	 * row id, and 0 when the insert fails or throws.
	 */
	private synchronized int insertUpdateData(String tableName, RemindModUpdateData data){
		int res = 0;
		if (data != null) {
			ContentValues values = new ContentValues();
			objectToContentValues(data, values);

			SQLiteDatabase db = getDB();
			try {
				long rowId = db.insert(tableName, null, values);
				
				if (rowId > 0) {
					afterInsertObj(data, rowId);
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
			RemindModUpdateData data = (RemindModUpdateData) obj;
			values.put("modId", data.getModId());
			values.put("name", data.getName());
			values.put("status", data.getStatus());
			if(data.getUpdateTime() != null){
				values.put("updateTime", data.getUpdateTime().getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void afterInsertObj(Object obj, long rowId) {
		super.afterInsertObj(obj, rowId);
	}
	
	public synchronized ArrayList<RemindModUpdateData> queryAllRemindList(){
		ArrayList<RemindModUpdateData> list = queryRemindList(TABLE_NAME, null, null, "modId asc", null);
		return list;
	}

	public synchronized ArrayList<RemindModUpdateData> queryNeedUpdateList() {
		String whereClause = "needUpdate=?";
		// Bound as the text 1. SQLite applies the column's INTEGER affinity to it, so it matches
		// rows that store the integer 1.
		String[] whereArgs = { "1" };
		ArrayList<RemindModUpdateData> list = queryRemindList(TABLE_NAME, whereClause, whereArgs, "modId asc", null);
		return list;
	}
	
	// Returns null when no rows match
	private synchronized ArrayList<RemindModUpdateData> queryRemindList(String tableName, String whereClause, String[] whereArgs, String orderBy, String limit){
		// The list is created only when the first row is read, so it is also null if the query
		// throws before then. Callers of both public queries must handle a null result.
		ArrayList<RemindModUpdateData> list = null;
		Cursor cur = null;
		SQLiteDatabase db = getDB();
		try {
			cur = db.query(tableName, null, whereClause, whereArgs,
					null, null, orderBy, limit);
			if (cur != null && cur.moveToFirst()) {
				do {
					RemindModUpdateData data = new RemindModUpdateData();
					int colIndex;
					colIndex = cur.getColumnIndex("modId");
					data.setModId(cur.getInt(colIndex));
					
					colIndex = cur.getColumnIndex("status");
					// The integer is narrowed to a byte, so stored values outside -128..127 wrap;
					// for example, 200 reads back as -56.
					data.setStatus((byte)cur.getInt(colIndex));
					
					colIndex = cur.getColumnIndex("name");
					data.setName(cur.getString(colIndex));
					
					colIndex = cur.getColumnIndex("updateTime");
					data.setUpdateTime(new Date(cur.getLong(colIndex)));
					
					if(list == null)
						list = new ArrayList<RemindModUpdateData>();
					
					list.add(data);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return list;
	}
}
