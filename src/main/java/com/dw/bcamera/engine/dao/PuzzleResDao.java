/*
 * Stores puzzle template records (ThemeDataNew) in one SQLite table through a lazily created
 * single instance, using the inherited BaseDao helpers for the database handle and for generic
 * table operations. Writes go through objectToContentValues, which flattens the fields into
 * columns and serializes the nested theme to JSON in the data column. Reads go through the private
 * queryPuzzleResList, which maps each row back and parses that JSON. The public methods are
 * synchronized on the instance, so calls made through Instance() run one at a time.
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

public class PuzzleResDao extends BaseDao {

	private static PuzzleResDao mInstance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PuzzleResDao Instance() {
		if (mInstance == null) {
			mInstance = new PuzzleResDao();
		}
		return mInstance;
	}

	private PuzzleResDao() {
	}

	public static final String TABLE_NAME = "TbPuzzleRes";
	/**
	 * The column names here must match the string keys in objectToContentValues and
	 * queryPuzzleResList exactly, including puzzleTyep as spelled. resId has no unique constraint,
	 * so several rows may share one.
	 */
	private static final String TABLE_SCHEMA = "( id INTEGER primary key autoincrement, "
			+ "dirId LONG, resId LONG, orderId INTEGER, type INTEGER, name TEXT, "
			+ "title TEXT, desc TEXT, secret TEXT, createTime LONG, updateTime LONG, "
			+ "url TEXT, avatar TEXT, userDataText TEXT, alignment INTEGER, isLocal INTEGER, "
			+ "isPreset INTEGER, needUpdate INTEGER, thumbPath TEXT, data TEXT, identification TEXT, "
			+ "puzzleTyep INTEGER, winCount INTEGER, aspect INTEGER, fontId LONG )";


	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	/**
	 * Only an old version of 7 keeps the table and its rows. Any other old version drops the table
	 * and recreates it empty, so every stored puzzle record is lost on that upgrade.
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

	/**
	 * Removes every row with this resId, not just one, since resId is not unique in the schema.
	 */
	public synchronized void delete(long resId) {
		String whereClause =  "resId=?";
		String[] whereArgs = { String.valueOf(resId) };
		delete(TABLE_NAME, whereClause, whereArgs);
	}

	public synchronized void deleteAll() {
		deleteAll(TABLE_NAME);
	}

	public synchronized int update(ThemeDataNew data) {
		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(data.resId) };
		return update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * Matches by thumbPath. Rows whose thumbPath was never written hold NULL, and NULL never
	 * equals the bound argument, so this call cannot reach them.
	 */
	public synchronized int update(String thumbPath, ThemeDataNew data) {
		String whereClause = "thumbPath=?";
		String[] whereArgs = { thumbPath };
		return update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * Sets only the needUpdate flag and returns the number of rows changed, or 0 if the update
	 * throws. Reads treat only the value 1 as true.
	 */
	public synchronized int updateNeedUpdateThumb(String thumbPath, int needUpdate) {
		String whereClause = "thumbPath=?";
		String[] whereArgs = { thumbPath };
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

	/**
	 * A null where clause makes the update apply to every row in the table.
	 */
	public synchronized int updateAllPreset(int preset) {
		int res = 0;
		ContentValues values = new ContentValues();
		values.put("isPreset", preset);

		SQLiteDatabase db = getDB();
		try {
			res = db.update(TABLE_NAME, values, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public synchronized int updateLocalState(long resId, int local) {
		int res = 0;
		String whereClause = "resId=?";
		String[] whereArgs = { String.valueOf(resId) };
		ContentValues values = new ContentValues();
		values.put("isLocal", local);

		SQLiteDatabase db = getDB();
		try {
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 提交数据到数据库中
	 */
	public synchronized int insert(ThemeDataNew resData) {
		if (resData == null)
			return 0;
		return insertResData(resData);
	}

	/**
	 * Returns 1 when SQLite reports a positive row id and 0 otherwise. db.insert returns -1 on
	 * failure and exceptions are caught, so callers see 0 in both cases. The new row id goes to
	 * afterInsertObj only on success.
	 */
	private synchronized int insertResData(ThemeDataNew data) {
		int res = 0;
		ContentValues values = new ContentValues();
		objectToContentValues(data, values);

		SQLiteDatabase db = getDB();
		try {
			long rowId = db.insert(TABLE_NAME, null, values);
			if (rowId > 0) {
				afterInsertObj(data, rowId);
				res = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public synchronized ArrayList<ThemeDataNew> queryPuzzleResList(String columnName, String value) {
		// Builds the clause from the column name as given; for example, columnName "type" with
		// value "2" gives "type = ?" bound to 2. Only the value is bound as an argument, so
		// columnName must be an actual column of the table.
		String whereClause = new StringBuilder(String.valueOf(columnName)).append(" = ?").toString();
		String[] whereArgs = {value};
		return queryPuzzleResList(whereClause, whereArgs, "orderId desc", null);
	}

	public synchronized ArrayList<ThemeDataNew> queryPuzzleResList() {
		return queryPuzzleResList(null, null, "orderId DESC", null);
	}

	public synchronized ArrayList<ThemeDataNew> queryPuzzleResList(long dirId) {
		String selection = "dirId = ?";
		String[] selectionArgs = { String.valueOf(dirId) };
		return queryPuzzleResList(selection, selectionArgs, "orderId desc", null);
	}

	public synchronized ArrayList<ThemeDataNew> queryPuzzleResListByTypeAndWinCount(int puzzleType, int winCount) {
		String whereClause = "puzzleTyep = ? and winCount = ?";
		String[] whereArgs = {String.valueOf(puzzleType), String.valueOf(winCount)};
		return queryPuzzleResList(whereClause, whereArgs, "orderId desc", null);
	}


	/**
	 * Returns an empty list, never null, when nothing matches. The try wraps the whole loop, so an
	 * exception on a later row stops reading but keeps the rows already added, and the result can
	 * be partial.
	 */
	private synchronized ArrayList<ThemeDataNew> queryPuzzleResList(String selection, String[] selectionArgs, String orderBy, String limit) {
		ArrayList<ThemeDataNew> list = new ArrayList<ThemeDataNew>();
		Cursor cur = null;
		Gson gson = GsonUtil.createGson();
		SQLiteDatabase db = getDB();
		try {
			cur = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, limit);
			if (cur != null && cur.moveToFirst()) {
				do {
					ThemeDataNew data = new ThemeDataNew();
					int colIndex;
					colIndex = cur.getColumnIndex("data");
					String json = cur.getString(colIndex);
					// An empty or missing data column leaves theme unset. A theme saved as null
					// was written by Gson as the JSON text null, which parses back to null.
					if (!TextUtils.isEmpty(json)) {
						data.theme = gson.fromJson(json, TTheme.class);
					}

					colIndex = cur.getColumnIndex("dirId");
					data.parentDirId = cur.getLong(colIndex);

					colIndex = cur.getColumnIndex("resId");
					data.resId = cur.getLong(colIndex);

					colIndex = cur.getColumnIndex("orderId");
					data.orderId = cur.getInt(colIndex);

					colIndex = cur.getColumnIndex("type");
					data.type = cur.getInt(colIndex);

					colIndex = cur.getColumnIndex("name");
					data.name = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("title");
					data.title = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("desc");
					data.desc = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("createTime");
					data.createTime = cur.getLong(colIndex);

					colIndex = cur.getColumnIndex("updateTime");
					data.updateTime = cur.getLong(colIndex);

					colIndex = cur.getColumnIndex("url");
					data.url = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("secret");
					data.secret = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("avatar");
					data.avatar = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("userDataText");
					data.userDataText = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("alignment");
					data.userDataAlign = cur.getInt(colIndex);

					colIndex = cur.getColumnIndex("isLocal");
					// Flags are stored as 1 or 0, and any stored value other than 1 reads as
					// false.
					int localType = cur.getInt(colIndex);
					data.isLocal = localType == 1;

					colIndex = cur.getColumnIndex("isPreset");
					int preset = cur.getInt(colIndex);
					data.isPreset = preset == 1;

					colIndex = cur.getColumnIndex("needUpdate");
					int needUpdate = cur.getInt(colIndex);
					data.needUpdateThumb = needUpdate == 1;

					colIndex = cur.getColumnIndex("identification");
					data.identification = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("thumbPath");
					data.thumbPath = cur.getString(colIndex);

					colIndex = cur.getColumnIndex("puzzleTyep");
					data.puzzleType = cur.getInt(colIndex);

					colIndex = cur.getColumnIndex("winCount");
					data.puzzleWinCount = cur.getInt(colIndex);

					colIndex = cur.getColumnIndex("aspect");
					data.puzzleAspect = cur.getInt(colIndex);

					colIndex = cur.getColumnIndex("fontId");
					data.fontId = cur.getLong(colIndex);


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

	@Override
	protected void objectToContentValues(Object obj, ContentValues values) {
		ThemeDataNew data = (ThemeDataNew) obj;
		String dataJson = GsonUtil.createGson().toJson(data.theme);

		values.put("data", dataJson);
		values.put("dirId", data.parentDirId);
		values.put("resId", data.resId);
		values.put("orderId", data.orderId);
		values.put("type", data.type);
		values.put("name", data.name);
		// Optional text fields are put only when non-empty, so on insert an empty or null title,
		// desc, secret, url, avatar, userDataText or thumbPath becomes NULL in the row. name and
		// identification are always written as given.
		if (!TextUtils.isEmpty(data.title))
			values.put("title", data.title);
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
		if (!TextUtils.isEmpty(data.thumbPath))
			values.put("thumbPath", data.thumbPath);

		values.put("alignment", data.userDataAlign);
		values.put("identification", data.identification);
		values.put("isLocal", data.isLocal ? 1 : 0);
		values.put("isPreset", data.isPreset ? 1 : 0);
		values.put("needUpdate", data.needUpdateThumb ? 1 : 0);

		values.put("puzzleTyep", data.puzzleType);
		values.put("winCount", data.puzzleWinCount);
		values.put("aspect", data.puzzleAspect);
		values.put("fontId", data.fontId);
	}

}
