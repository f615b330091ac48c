/*
 * Stores filter resources (ThemeDataNew objects) as rows of the SQLite table TbFilter using the
 * BaseDao helpers. On insert each object is flattened into ContentValues, and on query each row is
 * read back into a new object column by column. A single lazily created instance is shared; most
 * methods are synchronized on it, but checkLocal, checkFilter and getLocalPath are not. Most
 * updates and lookups match rows by resId, while the thumbnail-related ones match by thumbPath.
 * Exceptions are caught and printed, so callers get a default result (0, false, null, or an empty
 * or null list) instead of an error.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.common.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FilterResDao extends BaseDao {

	public static final String TABLE_NAME = "TbFilter";

	/**
	 * resId has no unique constraint, so the same resource can be stored twice; the single-row
	 * lookups by resId then read only the first row in their sort order.
	 */
	public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement, parentDirId LONG, resId LONG, orderId INTEGER, type INTEGER, name TEXT, title TEXT, desc TEXT, secret TEXT, createTime LONG, updateTime LONG, url TEXT, avatar TEXT, userDataText TEXT, alignment INTEGER, isLocal INTEGER, isPreset INTEGER, needUpdate INTEGER, thumbPath TEXT, filterdata TEXT,identification TEXT, isImageFilter INTEGER, isVideoFilter INTEGER )";

	private static FilterResDao mInstance;

	/**
	 * Returns the one shared instance, creating it on the first call; the private constructor
	 * leaves this as the only way to get one.
	 */
	public static FilterResDao Instance(){
		if(mInstance == null)
			mInstance = new FilterResDao();
		return mInstance;
	}

	private FilterResDao(){
	}
	
	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade not starting from version 7 drops the table and recreates it empty, losing
		// all stored filters; from version 7 the table is kept unchanged. For example, oldVersion
		// 6 drops the table, while oldVersion 7 leaves it untouched.
		if(oldVersion != 7){
			dropTable(db, TABLE_NAME);
			onCreate(db);
		}
	}
	
	/**
	 * The id is compared with the resId column, not the autoincrement row id, so every row with
	 * that resId is removed.
	 */
	public synchronized void delete(long id){
		final String whereClause = "resId=?";
		final String[] whereArgs = {String.valueOf(id)};
		delete(TABLE_NAME, whereClause, whereArgs);
	}
	
	public synchronized void deleteAll(){
		deleteAll(TABLE_NAME);
	}
	
	/**
	 * Matches on data.resId and returns the row count reported by the inherited update.
	 */
	public synchronized int update(ThemeDataNew data){
		final String whereClause = "resId=?";
		final String[] whereArgs = {String.valueOf(data.resId)};
		return update(TABLE_NAME, whereClause, whereArgs, data);
	}
	
	/**
	 * Matches on thumbPath, so every row sharing that thumbnail path receives the same values.
	 */
	public synchronized int update(String thumbUrl, ThemeDataNew data){
		final String whereClause = "thumbPath=?";
		final String[] whereArgs = {thumbUrl};
		return update(TABLE_NAME, whereClause, whereArgs, data);
	}

	/**
	 * Clears only the video flag, so the row stays in the table and still shows in the image and
	 * full lists if flagged there; returns rows changed, or 0 on failure.
	 */
	public synchronized int removeFromVideo(long resId) {
		int res = 0;
		final String whereClause = "resId=?";
		final String[] whereArgs = {String.valueOf(resId)};
		ContentValues values = new ContentValues();
		values.put("isVideoFilter", 0);
		SQLiteDatabase db = getDB();
		try {
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Mirror of removeFromVideo for the image flag.
	 */
	public synchronized int removeFromImage(long resId) {
		int res = 0;
		final String whereClause = "resId=?";
		final String[] whereArgs = {String.valueOf(resId)};
		ContentValues values = new ContentValues();
		values.put("isImageFilter", 0);
		SQLiteDatabase db = getDB();
		try {
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Rows set to 1 here are the ones queryColumns later lists, since it selects needUpdate = 1.
	 */
	public synchronized int updateNeedUpdateThumb(String localPath, int needUpdate){
		int res = 0;
		final String whereClause = "thumbPath=?";
		final String[] whereArgs = {localPath};
		ContentValues values = new ContentValues();
		values.put("needUpdate", needUpdate);
		SQLiteDatabase db = getDB();
		try{
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * A null where clause makes the update apply to every row in the table.
	 */
	public synchronized int updateAllPreset(int preset){
		int res = 0;
		ContentValues values = new ContentValues();
		values.put("isPreset", preset);
		SQLiteDatabase db = getDB();
		try{
			res = db.update(TABLE_NAME, values, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * checkLocal and queryFilterResList treat only the value 1 as local, so any other state reads
	 * back as not local.
	 */
	public synchronized int updateLocalState(long resId, int state){
		int res = 0;
		final String whereClause = "resId=?";
		final String[] whereArgs = {String.valueOf(resId)};
		ContentValues values = new ContentValues();
		values.put("isLocal", state);
		SQLiteDatabase db = getDB();
		try{
			res = db.update(TABLE_NAME, values, whereClause, whereArgs);
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	public synchronized int insert(ThemeDataNew resData){
		return insertResData(TABLE_NAME, resData);
	}
	
	/**
	 * Returns 1 only when SQLite reports a positive row id (insert gives -1 on failure); a null
	 * resData returns 0 without touching the database.
	 */
	private synchronized int insertResData(String table, ThemeDataNew resData){
		int res = 0;
		if(resData != null){
			ContentValues values = new ContentValues();
			objectToContentValues(resData, values);
			
			SQLiteDatabase db = getDB();
			try{
				long rowId = db.insert(table, null, values);
				if(rowId > 0){
					afterInsertObj(resData, rowId);
					res = 1;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return res;
	}
	

	/**
	 * Booleans are stored as 1 or 0. If the cast fails, the exception is caught and values stays
	 * empty.
	 */
	protected void objectToContentValues(Object data, ContentValues values){
		try{
			ThemeDataNew resData = (ThemeDataNew)data;
			values.put("filterdata", resData.filter);
			values.put("isImageFilter", resData.isImageFilter);
			values.put("isVideoFilter", resData.isVideoFilter);
			values.put("parentDirId", resData.parentDirId);
			values.put("resId", resData.resId);
			values.put("orderId", resData.orderId);
			values.put("type", resData.type);
			values.put("name", resData.name);
			// Empty or null text fields are skipped, so on insert those columns are left NULL and
			// read back as null.
			if(!TextUtils.isEmpty(resData.title))
				values.put("title", resData.title);
			if(!TextUtils.isEmpty(resData.desc))
				values.put("desc", resData.desc);
			if(!TextUtils.isEmpty(resData.secret))
				values.put("secret", resData.secret);
			values.put("createTime", resData.createTime);
			values.put("updateTime", resData.updateTime);
			if(!TextUtils.isEmpty(resData.url))
				values.put("url", resData.url);
			if(!TextUtils.isEmpty(resData.avatar))
				values.put("avatar", resData.avatar);
			if(!TextUtils.isEmpty(resData.userDataText))
				values.put("userDataText", resData.userDataText);
			values.put("alignment", resData.userDataAlign);
			values.put("isLocal", resData.isLocal ? 1 : 0);
			values.put("isPreset", resData.isPreset ? 1 : 0);
			values.put("needUpdate", resData.needUpdateThumb ? 1 : 0);
			if(!TextUtils.isEmpty(resData.thumbPath)){
				values.put("thumbPath", resData.thumbPath);
			}
			values.put("identification", resData.identification);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected void afterInsertObj(Object data, long rowId){
		super.afterInsertObj(data, rowId);
	}
	
	/**
	 * Reads only the first matching row by ascending orderId; true only when isLocal is exactly 1,
	 * and false when no row matches or the query fails.
	 */
	public boolean checkLocal(long resId){
		boolean isLocal = false;
		Cursor cur = null;
		SQLiteDatabase db = getDB();
		final String whereClause = "resId=?";
		final String[] whereArgs = {String.valueOf(resId)};
		try{
			cur = db.query(TABLE_NAME, new String[]{"isLocal"}, whereClause, whereArgs, null, null, "orderId asc", null);
			if(cur.moveToFirst()){
				int local = cur.getInt(cur.getColumnIndex("isLocal"));
				isLocal = local == 1 ? true : false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return isLocal;
	}
	
	/**
	 * Looks up by thumbnail path, and a type of 0 counts as a filter; no matching row gives false.
	 */
	public boolean checkFilter(String localPic){
		boolean isFilter = false;
		Cursor cur = null;
		SQLiteDatabase db = getDB();
		final String whereClause = "thumbPath=?";
		final String[] whereArgs = {localPic};
		try{
			cur = db.query(TABLE_NAME, new String[]{"type"}, whereClause, whereArgs, null, null, "orderId asc", null);
			if(cur.moveToFirst()){
				int filter = cur.getInt(cur.getColumnIndex("type"));
				isFilter = filter == 0 ? true : false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return isFilter;
	}

	/**
	 * Returns null when no row has this resId; with duplicates, the path of the lowest orderId
	 * wins.
	 */
	public String getLocalPath(long resId){
		String localPath = null;
		Cursor cur = null;
		SQLiteDatabase db = getDB();
		final String whereClause = "resId=?";
		final String[] whereArgs = {String.valueOf(resId)};
		try{
			cur = db.query(TABLE_NAME, new String[]{"thumbPath"}, whereClause, whereArgs, null, null, "orderId asc", null);
			if(cur.moveToFirst()){
				localPath = cur.getString(cur.getColumnIndex("thumbPath"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return localPath;
	}
	
	/**
	 * Sorting by orderId DESC means that among duplicate resId rows the one with the highest
	 * orderId is returned; null when none match.
	 */
	public synchronized ThemeDataNew queryFilterData(long resId){
		final String whereClause = "resId = ?";
		final String[] whereArgs = {String.valueOf(resId)};
		ArrayList<ThemeDataNew> resDataList = queryFilterResList(TABLE_NAME, whereClause, whereArgs, "orderId DESC", null);
		return !(resDataList == null || resDataList.isEmpty()) ? resDataList.get(0) : null;
	}
	
	
	/**
	 * columnName is pasted into the SQL text rather than bound, so it must be a real column name.
	 * For example, ("identification", "x") gives "identification = ? AND isPreset = ?" with args
	 * {"x", "1"}, which returns only preset rows.
	 */
	public synchronized ArrayList<ThemeDataNew> queryFilterList(String columnName, String identification){
		String whereClause = columnName + " = ? AND isPreset = ?";
		final String[] whereArgs = {identification, "1"};
		ArrayList<ThemeDataNew> resDataList = queryFilterResList(TABLE_NAME, whereClause, whereArgs, "isPreset DESC, orderId DESC", null);
		return resDataList;
	}
	/**
	 * Rows flagged as image filters, presets first, then by descending orderId.
	 */
	public synchronized ArrayList<ThemeDataNew> queryFilterImageResList(){
		final String whereClause = "isImageFilter = ?";
		final String[] whereArgs = {String.valueOf(1)};
		ArrayList<ThemeDataNew> resFilterList = queryFilterResList(TABLE_NAME, whereClause, whereArgs, "isPreset DESC, orderId DESC", null);
		return resFilterList;
	}


	public synchronized ArrayList<ThemeDataNew> queryFilterVideoResList() {
		final String whereClause = "isVideoFilter = ?";
		final String[] whereArgs = {String.valueOf(1)};
		ArrayList<ThemeDataNew> resFilterList = queryFilterResList(TABLE_NAME, whereClause, whereArgs, "isPreset DESC, orderId DESC", null);
		return resFilterList;
	}

	/**
	 * No filter, so every row is returned in the same preset-first order.
	 */
	public synchronized ArrayList<ThemeDataNew> queryFilterAllResList(){
		ArrayList<ThemeDataNew> resFilterList = queryFilterResList(TABLE_NAME, null, null, "isPreset DESC, orderId DESC", null);
		return resFilterList;
	}

	/**
	 * Reads all columns and maps them back onto a fresh ThemeDataNew per row, mirroring
	 * objectToContentValues. If reading throws partway, the rows collected so far are still
	 * returned; the list is never null.
	 */
	private synchronized ArrayList<ThemeDataNew> queryFilterResList(String table, String whereClause, String[] whereArgs, String orderBy, String limit){
		ArrayList<ThemeDataNew> resDataList = new ArrayList<>();
		Cursor cur = null;
		ThemeDataNew data;
		SQLiteDatabase db = getDB();
		GsonUtil.createGson();
		int columnIndex = -1;
		try{
			cur = db.query(table, null, whereClause, whereArgs, null, null, orderBy, limit);
			// moveToFirst is false on an empty result, leaving the list empty.
			if(cur != null && cur.moveToFirst()){
				do{
					data = new ThemeDataNew();
					columnIndex=cur.getColumnIndex("filterdata");
					data.filter = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("isImageFilter");
					data.isImageFilter = cur.getInt(columnIndex);
					columnIndex=cur.getColumnIndex("isVideoFilter");
					data.isVideoFilter = cur.getInt(columnIndex);
					columnIndex=cur.getColumnIndex("parentDirId");
					data.parentDirId = cur.getLong(columnIndex);
					columnIndex=cur.getColumnIndex("resId");
					data.resId = cur.getLong(columnIndex);
					columnIndex=cur.getColumnIndex("orderId");
					data.orderId = cur.getInt(columnIndex);
					columnIndex=cur.getColumnIndex("type");
					data.type = cur.getInt(columnIndex);
					columnIndex=cur.getColumnIndex("name");
					data.name = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("title");
					data.title = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("desc");
					data.desc = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("createTime");
					data.createTime = cur.getLong(columnIndex);
					columnIndex=cur.getColumnIndex("updateTime");
					data.updateTime = cur.getLong(columnIndex);
					columnIndex=cur.getColumnIndex("url");
					data.url = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("secret");
					data.secret = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("avatar");
					data.avatar = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("userDataText");
					data.userDataText = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("alignment");
					data.userDataAlign = cur.getInt(columnIndex);
					columnIndex=cur.getColumnIndex("isLocal");
					int local = cur.getInt(columnIndex);
					// Only exactly 1 maps to true, matching the 1/0 encoding used on insert.
					data.isLocal = local == 1;
					columnIndex=cur.getColumnIndex("isPreset");
					int preset = cur.getInt(columnIndex);
					data.isPreset = preset == 1;
					columnIndex=cur.getColumnIndex("needUpdate");
					int needUpdate = cur.getInt(columnIndex);
					data.needUpdateThumb = needUpdate == 1;
					columnIndex=cur.getColumnIndex("thumbPath");
					data.thumbPath = cur.getString(columnIndex);
					columnIndex=cur.getColumnIndex("identification");
					data.identification = cur.getString(columnIndex);
					resDataList.add(data);
				}while(cur.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return resDataList;
	}
	
	/**
	 * The column array must include thumbPath and avatar; otherwise getColumnIndex gives -1, the
	 * read throws, and the exception is caught. Each row becomes a map with the keys "picture"
	 * (thumbPath) and "url" (avatar). Returns null if the query itself fails.
	 */
	public synchronized ArrayList<Map> queryColumns(String[] column){
		ArrayList<Map> list = null;
		Cursor cur = null;
		final String whereClause = "needUpdate = 1";
		SQLiteDatabase db = getDB();
		try{
			cur = db.query(TABLE_NAME, column, whereClause, null, null, null, "orderId asc");
			if(cur != null){
				list = new ArrayList<Map>();
				Map<String, String> map;
				
				// A fresh cursor starts before the first row, so moveToNext visits every row,
				// including the first.
				while(cur.moveToNext()) {
					map = new HashMap<>();
					map.put("picture", cur.getString(cur.getColumnIndex("thumbPath")));
					map.put("url", cur.getString(cur.getColumnIndex("avatar")));
					list.add(map);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cur != null)
				cur.close();
		}
		return list;
	}
	
	
}
