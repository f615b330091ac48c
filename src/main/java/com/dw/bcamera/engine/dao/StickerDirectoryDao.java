/*
 * Keeps directory rows in one SQLite table, found by spId and linked to a parent row through
 * parentId, where the value 0 is used to pick the rows reset by resetTopDirUpdateTime. Callers
 * update single flags and timestamps, such as updateTime and hasSubDir, and then read them back
 * through lookups keyed by spId. Each method here that calls SQLiteDatabase directly catches
 * exceptions and returns a default (0, -1, false or null). The shared object comes from
 * Instance(), and its public methods synchronize on it.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StickerDirectoryDao extends BaseDao {
	private static StickerDirectoryDao mInstance;

	private StickerDirectoryDao() {

	}

	public static final String TABLE_NAME = "TbStickerDirectory";
	public final static String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, avatar TEXT, createTime LONG, "
			+ "description TEXT, focused INTEGER, spId LONG, name TEXT, parentId INTEGER, sortBy INTEGER, status INTEGER, "
			+ "type INTEGER, updateTime LONG, needUpdate INTEGER, hasSubDir INTEGER )";

	public static StickerDirectoryDao Instance() {
		if (mInstance == null) {
			mInstance = new StickerDirectoryDao();
		}
		return mInstance;
	}

	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade from any version other than 7 drops the table; an upgrade from 7 keeps the
		// table and its rows.
		if (oldVersion != 7) {
			dropTable(db, TABLE_NAME);
		}
	}

	@Override
	protected void objectToContentValues(Object obj, ContentValues cv) {

	}

	@Override
	protected void afterInsertObj(Object obj, long rowId) {
		super.afterInsertObj(obj, rowId);
	}

	public synchronized void delete(String whereClause, String[] whereArgs) {
		this.delete(TABLE_NAME, whereClause, whereArgs);
	}

	public synchronized void deleteAll() {
		this.deleteAll(TABLE_NAME);
	}

	/**
	 * 将顶级文件夹的更新时间重置为0
	 * @return
	 */
	public synchronized int resetTopDirUpdateTime() {
		// Sets updateTime to 0 on every row whose parentId is 0 and returns the number of rows
		// changed. Unlike the other updates, it returns -1 when the update throws.
		String whereClause = "parentId=?";
		String[] whereArgs = new String[] {String.valueOf(0)};
		ContentValues cv = new ContentValues();
		cv.put("updateTime", 0);
		SQLiteDatabase db = getDB();
		int res = -1;
		try {
			res = db.update(TABLE_NAME, cv, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 修改所有文件夹贴纸预置状态
	 * @param preset
	 * @return
	 */
	public synchronized int updateAllPreset(int preset) {
		ContentValues cv = new ContentValues();
		cv.put("isPreset", preset);
		SQLiteDatabase db = this.getDB();
		int res = 0;
		try {
			res = db.update(TABLE_NAME, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 根据服务器Id查询父级id
	 * @param spId
	 * @return
	 */
	public synchronized long queryParentDirId(long spId) {
		// Returns the parentId of the first row with this spId. With no match, the read from the
		// unpositioned cursor throws and the catch leaves 0.
		long parentDirId = 0;
		String whereClause = "spId=?";
		String[] whereArgs = new String[] {String.valueOf(spId)};
		Cursor cur = null;
		SQLiteDatabase db = this.getDB();
		try {
			cur = db.query(TABLE_NAME, null, whereClause, whereArgs, null, null, null);
			if (cur != null) {
				cur.moveToFirst();
				int columnIndex = cur.getColumnIndex("parentId");
				parentDirId = cur.getLong(columnIndex);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return parentDirId;
	}

	/**
	 * 查询文件夹封面url与thumbPath
	 * @param columns
	 * @return
	 */
	public synchronized ArrayList<Map> queryNeedUpdateColumns(String[] columns) {
		ArrayList<Map> pathList = null;
		Cursor cursor = null;
		String selection = "needUpdate = 1";
		SQLiteDatabase db = this.getDB();
		try {
			cursor = db.query(TABLE_NAME, columns, selection, null, null, null, "sequence asc");
			if (cursor != null) {
				pathList = new ArrayList<Map>();
				while(cursor.moveToNext()) {
					Map<String, String> picPath = new HashMap<String, String>();
					picPath.put("thumbPath", cursor.getString(cursor.getColumnIndex("thumbPath")));
					picPath.put("picUrl", cursor.getString(cursor.getColumnIndex("picUrl")));
					pathList.add(picPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pathList;
	}

	/**
	 * 将文件夹是否有子文件夹插入到数据库
	 * @param spId
	 */
	public synchronized int updateHasSubDirectories(long spId, boolean hasSubDir) {
		int cnt = 0;
		ContentValues cv = new ContentValues();
		// hasSubDir is stored as 1 or 0, and hasSubDirectories reads only 1 as true. The method
		// returns the number of rows updated, and 0 when no row matches or the update throws.
		int hasSubDir2 = hasSubDir ? 1 : 0;
		cv.put("hasSubDir", hasSubDir2);
		String whereClause = "spId=?";
		String[] whereArgs = new String[] {spId + ""};
		SQLiteDatabase db = getDB();
		try {
			cnt = db.update(TABLE_NAME, cv, whereClause, whereArgs);
		} catch (Exception e) {
		}
		return cnt;
	}

	/**
	 * 根据文件夹服务器spId查询文件夹下面是否还有文件夹
	 * @param spId
	 * @return
	 */
	public synchronized boolean hasSubDirectories(long spId) {
		boolean hasSubDir = false;
		Cursor cursor = null;
		String[] columns = new String[] {"hasSubDir"};
		String whereClause = "spId=?";
		String[] whereArgs = new String[] {spId + ""};
		SQLiteDatabase db = getDB();
		try {
			cursor = db.query(TABLE_NAME, columns, whereClause, whereArgs, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The projection holds only hasSubDir, so index 0 is that column. Only the first
				// matching row is consulted.
				int result = cursor.getInt(0);
				hasSubDir = result == 1 ? true : false;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hasSubDir;
	}

	/**
	 * 判断该服务器Id的文件夹是否存在
	 * @param spId
	 * @return
	 */
	public synchronized boolean exists(long spId) {
		boolean exists = false;
		Cursor cursor = null;
		String whereClause = "spId=?";
		String[] whereArgs = new String[] {spId + ""};
		SQLiteDatabase db = getDB();
		try {
			// Only the presence of a matching row is tested; an exception or no match both give
			// false.
			cursor = db.query(TABLE_NAME, null, whereClause, whereArgs, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				exists = true;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}
}
