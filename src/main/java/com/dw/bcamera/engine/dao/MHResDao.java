/*
 * Stores theme template records in the SQLite table TbTemplate, one row per ThemeDataNew. In
 * practice rows are found by resId or by thumbPath. A single shared instance uses BaseDao helpers
 * such as getDB, createTable, update and delete alongside direct SQLiteDatabase calls. On insert
 * the theme object is written as JSON into the data column, and it is parsed back when lists are
 * read. Exceptions are printed and swallowed, so failures show up as 0, false, null or a short
 * list rather than as thrown errors.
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

public class MHResDao extends BaseDao {
	private static MHResDao mInstance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MHResDao Instance() {
		if (mInstance == null) {
			mInstance = new MHResDao();
		}

		return mInstance;
	}

	public static final String TABLE_NAME = "TbTemplate";
	/**
	 * Booleans are stored as INTEGER 1 or 0. The alignment column holds userDataAlign and
	 * needUpdate holds needUpdateThumb. resId and thumbPath carry no unique constraint, so several
	 * rows can match one lookup.
	 */
	public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, parentDirId LONG, resId LONG, orderId INTEGER, type INTEGER, name TEXT, title TEXT, desc TEXT, secret TEXT, createTime LONG, updateTime LONG, url TEXT, avatar TEXT, userDataText TEXT, alignment INTEGER, isLocal INTEGER, isPreset INTEGER, needUpdate INTEGER, thumbPath TEXT, data TEXT, identification TEXT )";

	private MHResDao() {
	}

	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	/**
	 * From any old version except 7, the table is dropped and rebuilt empty, so stored rows are
	 * lost. For example, upgrading from 5 clears the table, while upgrading from 7 keeps it as is.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    if (oldVersion != 7) {
            dropTable(db, TABLE_NAME);
            onCreate(db);
        }
	}

	/**
	 * Removes every row carrying this resId, not just the first one.
	 */
	public synchronized void delete(long resId) {
		String whereClause = "resId=?";
		String[] whereArgs = new String[] { String.valueOf(resId) };
		delete(TABLE_NAME, whereClause, whereArgs);
	}

	public synchronized void deleteAll() {
		deleteAll(TABLE_NAME);
	}

	public synchronized int update(ThemeDataNew data) {
		String whereClause = "resId=?";
		String[] whereArgs = new String[] { String.valueOf(data.resId) };

		return update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * Same as the resId update, but it selects the rows to change by their thumbPath value.
	 */
	public synchronized int update(String thumbPath, ThemeDataNew data) {
		String whereClause = "thumbPath=?";
		String[] whereArgs = new String[] { thumbPath };

		return update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * Writes only the needUpdate column and returns the number of rows changed, or 0 if the update
	 * throws.
	 */
	public synchronized int updateNeedUpdateThumb(String thumbPath,
			int needUpdate) {
		int res = 0;
		String whereClause = "thumbPath=?";
		String[] whereArgs = new String[] { thumbPath };
		ContentValues values = new ContentValues();
		values.put("needUpdate", needUpdate);

		SQLiteDatabase sd = getDB();
		try {
			res = sd.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public synchronized int updateAllPreset(int preset) {
		int res = 0;
		ContentValues values = new ContentValues();
		values.put("isPreset", preset);

		SQLiteDatabase sd = getDB();
		try {
			// The null where clause makes this update apply to every row in the table.
			res = sd.update(TABLE_NAME, values, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Sets only isLocal on rows with this resId; the other columns stay as stored.
	 */
	public synchronized int updateLocalState(long resId, int local) {
		int res = 0;
		String whereClause = "resId=?";
		String[] whereArgs = new String[] { String.valueOf(resId) };
		ContentValues values = new ContentValues();
		values.put("isLocal", local);

		SQLiteDatabase sd = getDB();
		try {
			res = sd.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public synchronized int insert(ThemeDataNew resData) {
		return insertResData(TABLE_NAME, resData);
	}

	/**
	 * Returns 1 only when SQLite reports a positive row id. insert gives -1 on failure, so that
	 * case returns 0, and a null data returns 0 without touching the database.
	 */
	synchronized private int insertResData(String tableName, ThemeDataNew data) {
		int res = 0;

		if (data != null) {
			ContentValues values = new ContentValues();
			objectToContentValues(data, values);

			SQLiteDatabase sd = getDB();
			try {
				long id = sd.insert(tableName, null, values);
				if (id > 0) {
					afterInsertObj(data, id);
					res = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	@Override
	protected void objectToContentValues(Object o, ContentValues values) {
		try {
			ThemeDataNew data = (ThemeDataNew) o;

			// set data
			Gson gson = GsonUtil.createGson();
			// The whole theme object goes into one JSON string, which queryMHResList turns back
			// into a TTheme.
			String s = gson.toJson(data.theme);
			values.put("data", s);

			values.put("parentDirId", data.parentDirId);
			values.put("resId", data.resId);
			values.put("orderId", data.orderId);
			values.put("type", data.type);
			values.put("name", data.name);
			if (!TextUtils.isEmpty(data.title)) {
				values.put("title", data.title);
			}

			if (!TextUtils.isEmpty(data.desc)) {
				values.put("desc", data.desc);
			}

			if (!TextUtils.isEmpty(data.secret)) {
				values.put("secret", data.secret);
			}

			values.put("createTime", data.createTime);
			values.put("updateTime", data.updateTime);
			if (!TextUtils.isEmpty(data.url)) {
				values.put("url", data.url);
			}

			if (!TextUtils.isEmpty(data.avatar)) {
				values.put("avatar", data.avatar);
			}

			if (!TextUtils.isEmpty(data.userDataText)) {
				values.put("userDataText", data.userDataText);
			}

			values.put("alignment", data.userDataAlign);
			values.put("identification", data.identification);
			// Booleans become 1 or 0 here, and readers treat only 1 as true.
			values.put("isLocal", data.isLocal ? 1 : 0);
			values.put("isPreset", data.isPreset ? 1 : 0);
			values.put("needUpdate", data.needUpdateThumb ? 1 : 0);

			if (!TextUtils.isEmpty(data.thumbPath)) {
				values.put("thumbPath", data.thumbPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void afterInsertObj(Object o, long lastIndex) {
		// Adds nothing beyond BaseDao's behaviour; it receives the new row id from insertResData.
		super.afterInsertObj(o, lastIndex);
	}

	public boolean checkLocal(long resId) {
		Cursor cur = null;
		SQLiteDatabase sd = getDB();
		String where = "resId=?";
		String[] args = new String[] { String.valueOf(resId) };

		boolean isLocal = false;
		try {
			// Sorting by orderId ascending means that when several rows share the resId, the one
			// with the lowest orderId decides.
			cur = sd.query(TABLE_NAME, new String[] { "isLocal" }, where, args,
					null, null, "orderId asc", null);
			if (cur.moveToFirst()) {
				int state = cur.getInt(cur.getColumnIndex("isLocal"));
				// Only a stored 1 counts as local; a missing row or a query error yields false.
				isLocal = (state == 1) ? true : false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return isLocal;
	}

	/*
	 * 判断是否为“特色效果”
	 * */
	public boolean checkFilter(String localPic) {
		Cursor cur = null;
		SQLiteDatabase sd = getDB();
		String where = "thumbPath=?";
		String[] args = new String[] { localPic };

		boolean isFilter = false;
		try {
			cur = sd.query(TABLE_NAME, new String[] {"type"}, where, args,
					null, null, "orderId asc", null);
			if (cur.moveToFirst()) {
				int state = cur.getInt(cur.getColumnIndex("type"));
				// A type of exactly 0 marks the row as a filter. No matching thumbPath, or an
				// exception, gives false.
				isFilter = (state == 0) ? true : false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return isFilter;
	}
	
	public String getLocalPath(long resId) {
		Cursor cur = null;
		SQLiteDatabase sd = getDB();
		String where = "resId=?";
		String[] args = new String[] { String.valueOf(resId) };

		String localPath = null;
		try {
			// Returns the thumbPath of the lowest-orderId row for this resId, or null when there
			// is no row or the query fails.
			cur = sd.query(TABLE_NAME, new String[] { "thumbPath" }, where, args,
					null, null, "orderId asc", null);
			if (cur.moveToFirst()) {
				localPath = cur.getString(cur.getColumnIndex("thumbPath"));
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
	
	public synchronized ArrayList<ThemeDataNew> queryMHResList(String c, String a) {
		ArrayList<ThemeDataNew> list;
		// c is put into the SQL text as a column name, and a is bound as its value. For example,
		// c="type" and a="0" give "type = ?" with argument "0". Results list preset rows first,
		// then rows by orderId from high to low.
		String whereclaues = c+" = ?";
		String[] selectionArgs = new String[] { a };

		list = queryMHResList(TABLE_NAME, whereclaues, selectionArgs, "isPreset desc, orderId desc", null);

		return list;
	}

	public synchronized ArrayList<ThemeDataNew> queryMHResList() {
		ArrayList<ThemeDataNew> list;
		list = queryMHResList(TABLE_NAME, null, null,
				"isPreset DESC, orderId DESC", null);
		return list;
	}

	/**
	 * Reads every column of each row back into a new ThemeDataNew, reversing
	 * objectToContentValues.
	 */
	synchronized private ArrayList<ThemeDataNew> queryMHResList(String tableName,
			String whereClause, String[] whereArgs, String orderBy, String limit) {
		ArrayList<ThemeDataNew> list = new ArrayList<ThemeDataNew>();

		Cursor cur = null;
		SQLiteDatabase sd = getDB();
		final Gson gson = GsonUtil.createGson();
		
		try {
			cur = sd.query(tableName, null, whereClause, whereArgs, null, null,
					orderBy, limit);
			// An empty result makes moveToFirst false, so an empty list is returned. If a row
			// throws partway through, the rows already added are still returned.
			if (cur != null && cur.moveToFirst()) {
				do {
					ThemeDataNew data = new ThemeDataNew();

					int column = -1;

					column = cur.getColumnIndex("data");
					String jason = cur.getString(column);
					// An empty data column leaves theme as the ThemeDataNew default instead of
					// parsing an empty string.
					if (!TextUtils.isEmpty(jason)) {
						data.theme = gson.fromJson(jason, TTheme.class);
					}

					column = cur.getColumnIndex("parentDirId");
					data.parentDirId = cur.getLong(column);

					column = cur.getColumnIndex("resId");
					data.resId = cur.getLong(column);

					column = cur.getColumnIndex("orderId");
					data.orderId = cur.getInt(column);

					column = cur.getColumnIndex("type");
					data.type = cur.getInt(column);

					column = cur.getColumnIndex("name");
					data.name = cur.getString(column);

					column = cur.getColumnIndex("title");
					data.title = cur.getString(column);

					column = cur.getColumnIndex("desc");
					data.desc = cur.getString(column);

					column = cur.getColumnIndex("createTime");
					data.createTime = cur.getLong(column);

					column = cur.getColumnIndex("updateTime");
					data.updateTime = cur.getLong(column);

					column = cur.getColumnIndex("url");
					data.url = cur.getString(column);

					column = cur.getColumnIndex("secret");
					data.secret = cur.getString(column);

					column = cur.getColumnIndex("avatar");
					data.avatar = cur.getString(column);

					column = cur.getColumnIndex("userDataText");
					data.userDataText = cur.getString(column);

					column = cur.getColumnIndex("alignment");
					data.userDataAlign = cur.getInt(column);

					column = cur.getColumnIndex("isLocal");
					int localType = cur.getInt(column);
					// Any stored value other than 1 maps to false, including NULL, which getInt
					// reads as 0.
					data.isLocal = localType == 1;
					
					column = cur.getColumnIndex("isPreset");
					int preset = cur.getInt(column);
					data.isPreset = preset == 1;

					column = cur.getColumnIndex("needUpdate");
					int needUpdate = cur.getInt(column);
					data.needUpdateThumb = needUpdate == 1;
					
					column = cur.getColumnIndex("identification");
					data.identification = cur.getString(column);

					column = cur.getColumnIndex("thumbPath");
					data.thumbPath = cur.getString(column);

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

	/**
	 * Looks only at rows flagged needUpdate = 1, in ascending orderId order. Each row is read as a
	 * map whose "picture" key holds thumbPath and whose "url" key holds avatar, so columns must
	 * include thumbPath and avatar (a null array selects all columns). The result is null only if
	 * the query throws before the list is created.
	 */
	public synchronized ArrayList<Map> queryColumns(String[] columns) {
		ArrayList<Map> pathList = null;
		Cursor cur = null;
		String where = "needUpdate = 1";
		SQLiteDatabase sd = getDB();
		
		try {
			cur = sd.query(TABLE_NAME, columns, where,
					null, null, null, "orderId asc");
			if (cur != null) {
				pathList = new ArrayList<Map>();
				// The cursor starts before the first row, so moveToNext alone visits every row,
				// and an empty result leaves an empty list.
				while (cur.moveToNext()) {
					Map<String, String> picPath = new HashMap<String, String>();
					picPath.put("picture", cur.getString(cur.getColumnIndex("thumbPath")));
					picPath.put("url", cur.getString(cur.getColumnIndex("avatar")));
					pathList.add(picPath);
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
}
