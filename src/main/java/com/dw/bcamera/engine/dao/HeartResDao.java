/*
 * Stores and reads theme resource records (ThemeDataNew) in one SQLite table through a lazily
 * created single instance that gets its database from BaseDao. Writes turn an object into
 * ContentValues with objectToContentValues, keeping the theme as a Gson JSON string in the data
 * column and the flags as 0/1 integers. List queries rebuild objects column by column in the
 * reverse direction. Errors are printed and swallowed, so callers get 0, false, null or a partial
 * list instead of an exception; most methods lock on the instance, but checkLocal, checkFilter and
 * getLocalPath do not.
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

public class HeartResDao extends BaseDao {

	public static final String TABLE_NAME = "TbHeartRes";
	/**
	 * resId has no unique constraint, so several rows can share one; lookups by resId or thumbPath
	 * sort by orderId ascending and use the first row.
	 */
	public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, parentDirId LONG, resId LONG, orderId INTEGER, type INTEGER, name TEXT, title TEXT, desc TEXT, secret TEXT, " + "createTime LONG, updateTime LONG, url TEXT, avatar TEXT, isLocal INTEGER, isPreset INTEGER, needUpdate INTEGER, thumbPath TEXT, data TEXT, identification TEXT, fontId LONG )";

	private static HeartResDao mInstance;

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static HeartResDao Instance() {
		if (mInstance == null) {
			mInstance = new HeartResDao();
		}

		return mInstance;
	}

	private HeartResDao() {
	}

	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables from version 7 are kept; any other version is recreated
		if (oldVersion != 7) {
			// Dropping the table discards every stored row; onCreate then builds an empty table
			// with the current schema.
			dropTable(db, TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Removes every row carrying this resId, not just one.
	 */
	public synchronized void delete(long resId) {

		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(resId) };
		delete(TABLE_NAME, whereClause, whereArgs);
	}

	public synchronized void deleteAll() {

		deleteAll(TABLE_NAME);
	}

	/**
	 * Matches rows by data.resId, so data must not be null; returns whatever count BaseDao.update
	 * reports.
	 */
	public synchronized int update(ThemeDataNew data) {
		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(data.resId) };
		return update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * Same as the resId form, but rows are matched by their stored thumbnail path.
	 */
	public synchronized int update(String thumbPath, ThemeDataNew data) {
		String whereClause = "thumbPath=?";
		String[] whereArgs = { thumbPath };
		return update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * Changes only the needUpdate column; returns the number of rows changed, 0 when no thumbPath
	 * matches or the update throws.
	 */
	public synchronized int updateNeedUpdateThumb(String thumbPath, int needUpdate) {
		int res = 0;
		String whereClause = "thumbPath=?";
		String[] whereArgs = { thumbPath };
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

	public synchronized int updateAllPreset(int preset) {
		int res = 0;
		ContentValues values = new ContentValues();
		values.put("isPreset", preset);

		SQLiteDatabase db = getDB();
		try {
			// A null where clause makes SQLite update every row in the table.
			res = db.update(TABLE_NAME, values, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	public synchronized int updateLocalState(long resId, int local) {

		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(resId) };

		int res = 0;
		ContentValues values = new ContentValues();
		values.put("isLocal", local);

		SQLiteDatabase db = getDB();
		try {
			// Only isLocal changes; the other columns of the matching rows are left as they are.
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public synchronized int insert(ThemeDataNew resData) {
		return insertResData(TABLE_NAME, resData);
	}

	/**
	 * Returns 1 on success, or 0 when data is null, when SQLiteDatabase.insert returns -1, or when
	 * it throws; rowId > 0 separates these cases.
	 */
	private synchronized int insertResData(String tableName, ThemeDataNew data) {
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
			ThemeDataNew data = (ThemeDataNew) obj;
			String dataJson = GsonUtil.createGson().toJson(data.theme);
			values.put("data", dataJson);
			values.put("parentDirId", data.parentDirId);
			values.put("resId", data.resId);
			values.put("orderId", data.orderId);
			values.put("type", data.type);
			values.put("name", data.name);

			// Empty or null title, desc, secret, url, avatar and thumbPath are left out, so an
			// insert leaves those columns NULL; name and identification are always put, even when
			// null.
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

			values.put("fontId", data.fontId);
			values.put("identification", data.identification);

			values.put("isLocal", data.isLocal ? 1 : 0);
			values.put("isPreset", data.isPreset ? 1 : 0);
			// The needUpdateThumb field is stored in the column named needUpdate.
			values.put("needUpdate", data.needUpdateThumb ? 1 : 0);
			if (!TextUtils.isEmpty(data.thumbPath)) {
				values.put("thumbPath", data.thumbPath);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void afterInsertObj(Object obj, long rowId) {
		super.afterInsertObj(obj, rowId);
	}

	/**
	 * Returns false when no row has this resId, when the stored value is anything but 1, or on
	 * error.
	 */
	public boolean checkLocal(long resId) {
		Cursor cur = null;
		boolean isLocal = false;
		SQLiteDatabase db = getDB();
		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(resId) };

		try {

			cur = db.query(TABLE_NAME, new String[] { "isLocal" }, whereClause, whereArgs, null, null, "orderId asc", null);
			if (cur.moveToFirst()) {
				int local = cur.getInt(cur.getColumnIndex("isLocal"));
				if (local == 1) {
					isLocal = true;
				} else {
					isLocal = false;
				}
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

	public boolean checkFilter(String localPic) {
		Cursor cur = null;
		boolean isFilter = false;
		SQLiteDatabase db = getDB();
		String whereClause = "thumbPath=?";
		String[] whereArgs = { localPic };

		try {

			// With several rows for one thumbPath, the lowest orderId decides; type 0 counts as a
			// filter, and no match gives false.
			cur = db.query(TABLE_NAME, new String[] { "type" }, whereClause, whereArgs, null, null, "orderId asc", null);
			if (cur.moveToFirst()) {
				int filter = cur.getInt(cur.getColumnIndex("type"));
				if (filter == 0) {
					isFilter = true;
				} else {
					isFilter = false;
				}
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

	/**
	 * Returns null when no row matches; a row whose thumbPath was never set also gives null.
	 */
	public String getLocalPath(long resId) {
		Cursor cur = null;
		String localPath = null;
		SQLiteDatabase db = getDB();
		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(resId) };

		try {

			cur = db.query(TABLE_NAME, new String[] { "thumbPath" }, whereClause, whereArgs, null, null, "orderId asc", null);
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

	/**
	 * column must name a column of TbHeartRes; value is bound as a string argument. Results list
	 * preset rows first, then by orderId descending.
	 */
	public synchronized ArrayList<ThemeDataNew> queryHeartResList(String column, String value) {
		String whereClause = column + " = ?";
		String[] whereArgs = new String[] { value };
		ArrayList<ThemeDataNew> list = queryHeartResList(TABLE_NAME, whereClause, whereArgs, "isPreset desc, orderId desc", null);

		return list;
	}

	/**
	 * Returns every row with the same preset-first ordering as the filtered form.
	 */
	public synchronized ArrayList<ThemeDataNew> queryHeartResList() {
		ArrayList<ThemeDataNew> list = queryHeartResList(TABLE_NAME, null, null, "isPreset DESC, orderId DESC", null);

		return list;
	}

	private synchronized ArrayList<ThemeDataNew> queryHeartResList(String tableName, String whereClause, String[] whereArgs, String orderBy, String limit) {
		ArrayList<ThemeDataNew> list = new ArrayList<ThemeDataNew>();
		Cursor cur = null;
		String data = null;
		SQLiteDatabase db = getDB();
		Gson gson = GsonUtil.createGson();

		try {
			// Passing null for the columns selects all of them, which the getColumnIndex calls
			// below depend on.
			cur = db.query(tableName, null, whereClause, whereArgs, null, null, orderBy, limit);

			if (cur != null && cur.moveToFirst()) {
				do {
					ThemeDataNew resData = new ThemeDataNew();
					int idx = cur.getColumnIndex("data");
					data = cur.getString(idx);
					// An empty or NULL data column leaves theme at whatever new ThemeDataNew sets.
					if (!TextUtils.isEmpty(data)) {
						resData.theme = gson.fromJson(data, TTheme.class);
					}

					idx = cur.getColumnIndex("parentDirId");
					resData.parentDirId = cur.getLong(idx);

					idx = cur.getColumnIndex("resId");
					resData.resId = cur.getLong(idx);

					idx = cur.getColumnIndex("orderId");
					resData.orderId = cur.getInt(idx);

					idx = cur.getColumnIndex("type");
					resData.type = cur.getInt(idx);

					idx = cur.getColumnIndex("name");
					resData.name = cur.getString(idx);

					idx = cur.getColumnIndex("title");
					resData.title = cur.getString(idx);

					idx = cur.getColumnIndex("desc");
					resData.desc = cur.getString(idx);

					idx = cur.getColumnIndex("createTime");
					resData.createTime = cur.getLong(idx);

					idx = cur.getColumnIndex("updateTime");
					resData.updateTime = cur.getLong(idx);

					idx = cur.getColumnIndex("url");
					resData.url = cur.getString(idx);

					idx = cur.getColumnIndex("secret");
					resData.secret = cur.getString(idx);

					idx = cur.getColumnIndex("avatar");
					resData.avatar = cur.getString(idx);

					idx = cur.getColumnIndex("isLocal");
					// getInt turns a NULL column into 0, so a missing flag reads back as false.
					int localType = cur.getInt(idx);
					resData.isLocal = localType == 1;

					idx = cur.getColumnIndex("isPreset");
					int preset = cur.getInt(idx);
					resData.isPreset = preset == 1;

					idx = cur.getColumnIndex("needUpdate");
					int needUpdate = cur.getInt(idx);
					resData.needUpdateThumb = needUpdate == 1;

					idx = cur.getColumnIndex("thumbPath");
					resData.thumbPath = cur.getString(idx);

					idx = cur.getColumnIndex("identification");
					resData.identification = cur.getString(idx);

					idx = cur.getColumnIndex("fontId");
					resData.fontId = cur.getLong(idx);

					list.add(resData);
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
	 * Despite the parameter, each map always holds two keys: picture from thumbPath and url from
	 * avatar. columns must include both (or be null for all); otherwise getColumnIndex gives -1,
	 * the read throws, and the rows read so far are returned. The result is null only if the query
	 * itself throws.
	 */
	public synchronized ArrayList<Map> queryColumns(String[] columns) {
		Cursor cursor = null;
		ArrayList<Map> pathList = null;
		SQLiteDatabase db = getDB();
		// Only rows flagged needUpdate = 1 are returned, ordered by orderId ascending.
		String whereClause = "needUpdate = 1";

		try {
			cursor = db.query(TABLE_NAME, columns, whereClause, null, null, null, "orderId asc");
			if (cursor != null) {
				pathList = new ArrayList<Map>();
				while (cursor.moveToNext()) {
					Map<String, String> picPath = new HashMap<String, String>();
					picPath.put("picture", cursor.getString(cursor.getColumnIndex("thumbPath")));
					picPath.put("url", cursor.getString(cursor.getColumnIndex("avatar")));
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
}
