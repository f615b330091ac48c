/*
 * Stores resource rows in one SQLite table, looked up by resId, dirId or thumbPath, with each row
 * holding scalar columns plus a Gson-serialized TTheme in the data column. Writes build their
 * values in objectToContentValues, which flattens a ThemeDataNew into ContentValues. Reads rebuild
 * ThemeDataNew objects column by column in the private querySpResList, so both methods must stay
 * in step with TABLE_SCHEMA. Each method here that calls SQLiteDatabase directly catches and
 * prints exceptions and then returns a default (0, false, null or the list built so far). The
 * shared object comes from Instance(); writers and list queries synchronize on it, while
 * checkLocal, checkFilter and getLocalPath do not.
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

public class SpResDao extends BaseDao {
	/**
	 * Lazily created shared instance returned by Instance(); the private constructor leaves that
	 * as the only way to obtain one.
	 */
	private static SpResDao mInstance;

	public static final String TABLE_NAME = "TbStaticPasterNew";
	/**
	 * Column names here must match the keys put in objectToContentValues and read in
	 * querySpResList. A column missing from the table makes getColumnIndex return -1, the read
	 * throws, and the catch there returns only the rows gathered before it.
	 */
	public final static String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, dirId LONG, "
			+ "resId LONG, orderId INTEGER, type INTEGER, name TEXT, title TEXT, desc TEXT, secret TEXT, createTime LONG, updateTime LONG, "
			+ "url TEXT, avatar TEXT, userDataText TEXT, alignment INTEGER, isLocal INTEGER, isPreset INTEGER, needUpdate INTEGER,"
			+ " thumbPath TEXT, data TEXT, identification TEXT,musicId LONG, ttList TEXT, svgPath TEXT )";


	public static SpResDao Instance() {
		if (mInstance == null) {
			mInstance = new SpResDao();
		}
		return mInstance;
	}

	private SpResDao() {

	}

	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	/**
	 * An upgrade from any version other than 7 drops and recreates the table, losing all stored
	 * rows. For example, old version 6 to new version 8 rebuilds the table empty, while old
	 * version 7 keeps it as is.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion != 7) {
			dropTable(db, TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * 根据文件夹id删除资源
	 * @param dirId
	 */
	public synchronized void deleteByDirId(long dirId) {
		String whereClause = "dirId=?";
		// dirId is bound as text; the LONG column has NUMERIC affinity in SQLite, so the bound
		// text is converted to a number before the comparison.
		String[] whereArgs = new String[] {String.valueOf(dirId)};
		this.delete(TABLE_NAME, whereClause, whereArgs);
	}

	public synchronized void delete(long resId) {
		// resId is not declared unique in the schema, so every row carrying this resId is removed.
		String whereClause = "resId=?";
		String[] whereArgs = new String[] {String.valueOf(resId)};
		this.delete(TABLE_NAME, whereClause, whereArgs);
	}

	public synchronized void deleteAll() {
		this.deleteAll(TABLE_NAME);
	}

	/**
	 * 根据资源Id更新资源数据
	 * @param data
	 * @return
	 */
	public synchronized int update(ThemeDataNew data) {
		String whereClause = "resId=?";
		// Matches on resId, so all rows sharing the resId are rewritten; the result is whatever
		// the BaseDao update helper returns.
		String[] whereArgs = new String[] {String.valueOf(data.resId)};
		return this.update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * 根据缩略图更新资源数据
	 * @param thumbPath
	 * @param data
	 * @return
	 */
	public synchronized int update(String thumbPath, ThemeDataNew data) {
		String whereClause = "thumbPath=?";
		String[] whereArgs = new String[] {thumbPath};
		return this.update(TABLE_NAME, whereClause, whereArgs, data);
	}


	/**
	 * 更新缩略图更新状态
	 * @param thumbPath
	 * @param localState
	 * @return
	 */
	public synchronized int updateNeedUpdateThumb(String thumbPath, int localState) {
		// A null thumbPath makes SQLiteDatabase reject the bind argument; the exception is caught
		// and 0 is returned.
		String whereClause = "thumbPath=?";
		String[] whereArgs = new String[] {thumbPath};
		ContentValues cv = new ContentValues();
		// Only needUpdate changes. localState is stored as given, but querySpResList treats only 1
		// as true, so a value such as 2 reads back as false.
		cv.put("needUpdate", localState);
		SQLiteDatabase db = getDB();
		int res = 0;
		try {
			res = db.update(TABLE_NAME, cv, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 修改所有静态贴纸的预置状态
	 * @param preset
	 * @return
	 */
	public synchronized int updateAllPreset(int preset) {
		ContentValues cv = new ContentValues();
		cv.put("isPreset", preset);
		SQLiteDatabase db = this.getDB();
		int res = 0;
		try {
			// A null where clause updates every row, so the count returned equals the number of
			// rows in the table.
			res = db.update(TABLE_NAME, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 更新本地资源状态
	 * @param resId
	 * @param localState
	 * @return
	 */
	public synchronized int updateLocalState(long resId, int localState) {
		String whereClause = "resId=?";
		String[] whereArgs = new String[] {String.valueOf(resId)};
		ContentValues cv = new ContentValues();
		// Only isLocal changes; checkLocal and querySpResList read only the value 1 as local.
		cv.put("isLocal", localState);
		SQLiteDatabase db = getDB();
		int res = 0;
		try {
			res = db.update(TABLE_NAME, cv, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 插入资源数据
	 * @param resData
	 * @return
	 */
	public synchronized int insert(ThemeDataNew resData) {
		// Returns 1 when a row was inserted and 0 otherwise, including for null input or a failed
		// insert.
		int res = this.insertResData(TABLE_NAME, resData);
		return res;
	}

	/**
	 * 插入资源数据
	 * @param tableName
	 * @param data
	 * @return
	 */
	private synchronized int insertResData(String tableName, ThemeDataNew data) {
		int res = 0;
		if (data == null) {
			return res;
		}
		ContentValues cv = new ContentValues();
		// If conversion throws partway, objectToContentValues catches the exception and the insert
		// goes ahead with the fields filled so far.
		this.objectToContentValues(data, cv);
		SQLiteDatabase db = this.getDB();
		try {
			long rowId = db.insert(tableName, null, cv);
			// SQLiteDatabase.insert returns -1 on failure, and the autoincrement key starts at 1,
			// so a positive row id marks success.
			if (rowId > 0) {
				afterInsertObj(data, rowId);
				res = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void objectToContentValues(Object obj, ContentValues cv) {
		try {
			ThemeDataNew data = (ThemeDataNew) obj;
			// The whole theme is stored as JSON and parsed back into a TTheme in querySpResList. A
			// null theme becomes the text "null", which Gson parses back to null on read.
			String dataJson = GsonUtil.createGson().toJson(data.theme);
			cv.put("data", dataJson);
			cv.put("dirId", data.parentDirId);
			cv.put("resId", data.resId);
			cv.put("orderId", data.orderId);
			cv.put("type", data.type);
			cv.put("name", data.name);
			// Optional text fields are put only when non-empty, so on insert a blank title, desc,
			// secret, url, avatar, userDataText or thumbPath leaves the column NULL.
			if (!TextUtils.isEmpty(data.title)) {
				cv.put("title", data.title);
			}
			cv.put("musicId", data.musicId);
			if (!TextUtils.isEmpty(data.desc)) {
				cv.put("desc", data.desc);
			}
			if (!TextUtils.isEmpty(data.secret)) {
				cv.put("secret", data.secret);
			}
			cv.put("createTime", data.createTime);
			cv.put("updateTime", data.updateTime);
			if (!TextUtils.isEmpty(data.url)) {
				cv.put("url", data.url);
			}

			if (!TextUtils.isEmpty(data.avatar)) {
				cv.put("avatar", data.avatar);
			}
			if (!TextUtils.isEmpty(data.userDataText)) {
				cv.put("userDataText", data.userDataText);
			}
			cv.put("alignment", data.userDataAlign);
			cv.put("identification", data.identification);
			// Booleans are stored as 1 or 0, and querySpResList maps them back by comparing with
			// 1.
			int isLocal = data.isLocal ? 1 : 0;
			cv.put("isLocal", isLocal);
			int isPreset = data.isPreset ? 1 : 0;
			cv.put("isPreset", isPreset);
			int needUpdate = data.needUpdateThumb ? 1 : 0;
			cv.put("needUpdate", needUpdate);
			if (!TextUtils.isEmpty(data.thumbPath)) {
				cv.put("thumbPath", data.thumbPath);
			}
			// ttList and svgPath are put even when null, unlike the text fields above, so they are
			// always written.
			cv.put("ttList", data.ttList);
			cv.put("svgPath", data.svg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void afterInsertObj(Object obj, long rowId) {
		super.afterInsertObj(obj, rowId);
	}

	/**
	 * 查询是否为本地资源
	 * @param resId
	 * @return
	 */
	public boolean checkLocal(long resId) {
		boolean isLocal = false;
		Cursor cur = null;
		SQLiteDatabase db = this.getDB();
		String whereClause = "resId=?";
		String[] whereArgs = new String[] {String.valueOf(resId)};
		try {
			// resId is not unique, so when several rows match, the one with the lowest orderId
			// decides the answer; no matching row gives false.
			cur = db.query(TABLE_NAME, new String[] {"isLocal"}, whereClause, whereArgs, null, null, "orderId asc", null);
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

	/**
	 * 根据缩略图路径查询资源类型是否为0
	 * @param localPic
	 * @return
	 */
	public boolean checkFilter(String localPic) {
		boolean isFilter = false;
		Cursor cur = null;
		SQLiteDatabase db = this.getDB();
		String whereClause = "thumbPath=?";
		String[] whereArgs = new String[] {localPic};
		try {
			// Returns true only when the first row for this thumbPath, by ascending orderId, has
			// type 0; no matching row gives false.
			cur = db.query(TABLE_NAME, new String[] {"type"}, whereClause, whereArgs, null, null, "orderId asc", null);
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
	 * 查询本地资源路径
	 * @param resId
	 * @return
	 */
	public String getLocalPath(long resId) {
		String localPath = null;
		Cursor cur = null;
		SQLiteDatabase db = this.getDB();
		String whereClause = "resId=?";
		String[] whereArgs = new String[] {String.valueOf(resId)};
		try {
			// Returns null when no row matches or the thumbPath column is NULL; with several
			// matches, the lowest orderId wins.
			cur = db.query(TABLE_NAME, new String[] {"thumbPath"}, whereClause, whereArgs, null, null, "orderId asc", null);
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
	 * 根据指定列的值查询静态贴纸资源
	 * @param columnName
	 * @param columnValue
	 * @return
	 */
	public synchronized ArrayList<ThemeDataNew> querySpResList(String columnName, String columnValue) {
		// Preset rows come first, then orderId from high to low. For example, rows (preset 1,
		// order 2), (preset 0, order 9) and (preset 1, order 5) come back in the order 5, 2, 9.
		String whereClause = columnName + " = ?";
		String[] whereArgs = {columnValue};
		ArrayList<ThemeDataNew> list = this.querySpResList(TABLE_NAME, whereClause, whereArgs, "isPreset desc, orderId desc", null);
		return list;
	}
	
	/**
	 * 查询所有贴纸资源
	 * @return
	 */
	public synchronized ArrayList<ThemeDataNew> querySpResList() {
		// No where clause, so every row is returned with the same preset-first, orderId-descending
		// order.
		ArrayList<ThemeDataNew> list = this.querySpResList(TABLE_NAME, null, null, "isPreset DESC, orderId DESC", null);
		return list;
	}
	
	/**
	 * 根据文件夹id查询出文件中的资源
	 * @param dirId
	 * @return
	 */
	public synchronized ArrayList<ThemeDataNew> querySpResList(long dirId) {
		String whereClause = "dirId = ?";
		String[] whereArgs = {String.valueOf(dirId)};
		ArrayList<ThemeDataNew> list = this.querySpResList(TABLE_NAME, whereClause, whereArgs, "isPreset DESC, orderId DESC", null);
		return list;
	}

	private synchronized ArrayList<ThemeDataNew> querySpResList(String tableName, String whereClause, String[] whereArgs, String orderBy,
			String limit) {
		ArrayList<ThemeDataNew> list = new ArrayList<ThemeDataNew>();
		Cursor cur = null;
		SQLiteDatabase db = this.getDB();
		Gson gson = GsonUtil.createGson();
		try {
			// A null projection selects all columns, so each getColumnIndex lookup below finds its
			// column as long as it exists in the schema.
			cur = db.query(tableName, null, whereClause, whereArgs, null, null, orderBy, limit);
			if (cur != null && cur.moveToFirst()) {
				do {
					ThemeDataNew remoteResData = new ThemeDataNew();
					int columnIndex = cur.getColumnIndex("data");
					String jason = cur.getString(columnIndex);
					// The data column is parsed only when non-empty; otherwise theme keeps
					// whatever value a new ThemeDataNew starts with.
					if (!TextUtils.isEmpty(jason)) {
						remoteResData.theme = gson.fromJson(jason, TTheme.class);
					}

					columnIndex = cur.getColumnIndex("dirId");
					remoteResData.parentDirId = cur.getLong(columnIndex);

					columnIndex = cur.getColumnIndex("resId");
					remoteResData.resId = cur.getLong(columnIndex);

					columnIndex = cur.getColumnIndex("orderId");
					remoteResData.orderId = cur.getInt(columnIndex);

					columnIndex = cur.getColumnIndex("musicId");
					remoteResData.musicId = cur.getLong(columnIndex);

					columnIndex = cur.getColumnIndex("type");
					remoteResData.type = cur.getInt(columnIndex);

					columnIndex = cur.getColumnIndex("name");
					remoteResData.name = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("title");
					remoteResData.title = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("desc");
					remoteResData.desc = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("createTime");
					remoteResData.createTime = cur.getLong(columnIndex);

					columnIndex = cur.getColumnIndex("updateTime");
					remoteResData.updateTime = cur.getLong(columnIndex);

					columnIndex = cur.getColumnIndex("url");
					remoteResData.url = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("secret");
					remoteResData.secret = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("avatar");
					remoteResData.avatar = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("userDataText");
					remoteResData.userDataText = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("alignment");
					remoteResData.userDataAlign = cur.getInt(columnIndex);

					columnIndex = cur.getColumnIndex("isLocal");
					int localType = cur.getInt(columnIndex);
					// Only the stored value 1 maps to true; 0, NULL (read as 0) or any other
					// number gives false.
					remoteResData.isLocal = localType == 1;

					columnIndex = cur.getColumnIndex("isPreset");
					int preset = cur.getInt(columnIndex);
					remoteResData.isPreset = preset == 1;

					columnIndex = cur.getColumnIndex("needUpdate");
					int needUpdate = cur.getInt(columnIndex);
					remoteResData.needUpdateThumb = needUpdate == 1;

					columnIndex = cur.getColumnIndex("identification");
					remoteResData.identification = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("thumbPath");
					remoteResData.thumbPath = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("ttList");
					remoteResData.ttList = cur.getString(columnIndex);

					columnIndex = cur.getColumnIndex("svgPath");
					remoteResData.svg = cur.getString(columnIndex);

					list.add(remoteResData);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// An exception partway through leaves the rows already added in the list, so the
			// caller gets a partial result rather than null.
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return list;
	}

	/**
	 * 查询picture与url
	 * @param columns
	 * @return
	 */
	public synchronized ArrayList<Map> queryColumns(String[] columns) {
		ArrayList<Map> pathList = null;
		Cursor cursor = null;
		// Returns one map per row flagged needUpdate = 1, in ascending orderId order, with
		// "picture" taken from thumbPath and "url" from avatar. The columns array must include
		// thumbPath and avatar, or null for all columns. The result is null only if the query
		// throws before the list is created; it is empty when no row matches.
		String selection = "needUpdate = 1";
		SQLiteDatabase db = this.getDB();
		try {
			cursor = db.query(TABLE_NAME, columns, selection, null, null, null, "orderId asc");
			if (cursor != null) {
				pathList = new ArrayList<Map>();
				while(cursor.moveToNext()) {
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
