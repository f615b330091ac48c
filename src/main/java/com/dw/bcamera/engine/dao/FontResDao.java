/*
 * Keeps font resource records in the SQLite table TbFontRes through one shared instance, turning
 * TFontData objects into rows and rows back into objects. Each method that writes rows is
 * synchronized. It gets the database from getDB and either hands a resId where clause to the
 * BaseDao helpers or calls SQLiteDatabase update and insert itself. Exceptions are printed and
 * swallowed, so callers see a zero count or an empty result instead. Booleans are stored as 1 or 0
 * and read back as true only for 1.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dw.bcamera.template.TFontData;

import java.util.ArrayList;

public class FontResDao extends BaseDao
{
	/* define */
	public static final String TABLE_NAME = "TbFontRes";
	/**
	 * id is an autoincrement key that no method here reads. Most lookups, updates and deletes
	 * match on resId, which the schema does not declare unique, so one call can touch several
	 * rows.
	 */
	public static final String TABLE_SCHEMA =
			"(id INTEGER primary key autoincrement, "
					+ "resId LONG, "
					+ "orderId INTEGER, "
					+ "type INTEGER, "
					+ "status INTEGER, "
					+ "name TEXT, "
					+ "title TEXT, "
					+ "desc TEXT, "
					+ "secret TEXT, "
					+ "createTime LONG, "
					+ "updateTime LONG, "
					+ "url TEXT, "
					+ "thumbUrl TEXT, "
					+ "isLocal INTEGER, "
					+ "isPreset INTEGER "
					+ ")";

	private static FontResDao mInstance = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards. The private
	 * constructor keeps other code from making a second one.
	 */
	public static FontResDao Instance()
	{
		if(mInstance == null)
		{
			mInstance = new FontResDao();
		}

		return mInstance;
	}

	private FontResDao()
	{

	}

	public void onCreate(SQLiteDatabase db)
	{
		createTable(db, TABLE_NAME, TABLE_SCHEMA);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any upgrade that does not start from version 7 drops the table and recreates it empty.
		// For example, 5 to 8 rebuilds it and discards its rows, while 7 to 8 keeps the table as
		// is.
		if(oldVersion != 7)
		{
			dropTable(db, TABLE_NAME);
			onCreate(db);
		}
	}

	synchronized public void delete(long resId)
	{
		String whereClause = "resId=?";
		String[] whereArgs = {String.valueOf(resId)};
        // Removes every row with this resId. A resId with no rows changes nothing.
        delete(TABLE_NAME, whereClause, whereArgs);
	}

    synchronized public void deleteAll()
	{
        deleteAll(TABLE_NAME);
	}

	synchronized public int update(TFontData data)
	{
		String whereClause = "resId=?";
		String[] whereArgs = {String.valueOf(data.resId)};

        // Matches on the font's resId, so data.resId must already name the row being replaced. The
        // returned count comes from BaseDao's update.
        return update(TABLE_NAME, whereClause, whereArgs, data);
	}

    /**
     * Sets needUpdate on every row whose thumbPath equals the given path. Returns the count
     * SQLiteDatabase.update reports, or 0 if it throws.
     */
    synchronized public int updateNeedUpdateThumb(String thumbPath, int needUpdate)
    {
        int res = 0;
        String whereClause = "thumbPath=?";
        String[] whereArgs = {thumbPath};

        ContentValues values = new ContentValues();
        values.put("needUpdate", needUpdate);

        SQLiteDatabase db = getDB();
        try
        {
            res = db.update(TABLE_NAME, values, whereClause, whereArgs);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }

    synchronized public int updateAllPreset(int preset)
    {
        int res = 0;
        ContentValues values = new ContentValues();
        values.put("isPreset", preset);

        SQLiteDatabase db = getDB();
        try
        {
            // With a null where clause and null args, update changes every row, so all fonts get
            // the same isPreset value.
            res = db.update(TABLE_NAME, values, null, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Writes isLocal for the rows with this resId. Only 1 reads back as true in checkLocal and the
     * list query, so any other number means false.
     */
    synchronized public int updateLocalState(long resId, int local)
    {
        int res = 0;
        String whereClause = "resId=?";
        String[] whereArgs = {String.valueOf(resId)};

        ContentValues values = new ContentValues();
        values.put("isLocal", local);

        SQLiteDatabase db = getDB();
        try
        {
            res = db.update(TABLE_NAME, values, whereClause, whereArgs);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }

    /*** insert method ***/
    synchronized public int insert(TFontData resData)
    {
        // Returns 1 when a row was added, and 0 for null data or a failed insert. It does not
        // return the row id.
        return insertResData(TABLE_NAME, resData);
    }

    synchronized private int insertResData(String tableName, TFontData data)
    {
        int res = 0;
        if(data != null)
        {
            // convert a font data into ContentValues
            ContentValues values = new ContentValues();
            objectToContentValues(data, values);

            SQLiteDatabase db = getDB();
            try
            {
                long rowId = db.insert(tableName, null, values);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
                // success and leads to afterInsertObj.
                if(rowId > 0)
                {
                    afterInsertObj(data, rowId);
                    res = 1;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return res;
    }

	@Override
	protected void objectToContentValues(Object obj, ContentValues values)
	{
		try
		{
			// The cast comes first, so any object other than a TFontData leaves values empty once
			// the catch runs.
			TFontData data = (TFontData) obj;
			values.put("resId", data.resId);
			values.put("orderId", data.orderId);
			values.put("type", data.type);
            values.put("status", data.status);
			values.put("name", data.name);

			// Null or empty strings are left out rather than stored, so on insert those columns
			// stay NULL and read back as null, not as an empty string.
			if(!TextUtils.isEmpty(data.title))
				values.put("title", data.title);
			if(!TextUtils.isEmpty(data.des))
				values.put("desc", data.des);
			if(!TextUtils.isEmpty(data.secret))
				values.put("secret", data.secret);

			values.put("createTime", data.createTime);
			values.put("updateTime", data.updateTime);
			if(!TextUtils.isEmpty(data.url))
				values.put("url", data.url);
			if(!TextUtils.isEmpty(data.thumbUrl))
				values.put("thumbUrl", data.thumbUrl);

			// Booleans become 1 or 0, the only form the readers below interpret.
			values.put("isLocal", data.isLocal ? 1 :0);
            values.put("isPreset", data.isPreset ? 1 : 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    @Override
    protected void afterInsertObj(Object obj, long rowId)
    {
        // Only hands off to BaseDao's version.
        super.afterInsertObj(obj, rowId);
    }

	/**
	 * Unlike the other queries, this method is not synchronized. When several rows share the
	 * resId, the one with the lowest orderId decides. No row, an error, or any stored value other
	 * than 1 gives false.
	 */
	public boolean checkLocal(long resId)
	{
		boolean isLocal = false;

		Cursor cur = null;
		SQLiteDatabase db = getDB();
		String whereClause = "resId=?";
		String[] whereArgs = {String.valueOf(resId)};
		try
		{
			cur = db.query(TABLE_NAME, new String[] { "isLocal" }
					, whereClause, whereArgs, null, null, "orderId asc", null);
			if(cur.moveToFirst())
			{
				int localIndex;
				localIndex = cur.getColumnIndex("isLocal");
				int local = cur.getInt(localIndex);
				isLocal = (local == 1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cur != null)
			{
				cur.close();
			}
		}

		return isLocal;
	}

	synchronized public TFontData queryFontResList(long fontId)
	{
		String whereClause = "resId = ?";
		String[] whereArgs = {String.valueOf(fontId)};
		// Runs the full list query for the resId and keeps the first row, sorted by isPreset and
		// then by orderId, both descending. So a preset row with the highest orderId wins. Returns
		// null when nothing matches.
		ArrayList<TFontData> list = queryFontResList(TABLE_NAME, whereClause,
                whereArgs, "isPreset desc, orderId desc", null);
        return list == null || list.isEmpty() ? null : list.get(0);
	}

	synchronized public ArrayList<TFontData> queryFontResList()
	{
		// Lists all fonts, presets first, then by orderId from high to low.
		ArrayList<TFontData> list = queryFontResList(TABLE_NAME, null, null,
                "isPreset DESC, orderId DESC", null);
		return list;
	}

    synchronized private ArrayList<TFontData> queryFontResList(String tableName, String whereClause,
                                                 String[] whereArgs, String orderBy, String limit)
    {
        ArrayList<TFontData> list = new ArrayList<TFontData>();

        int columnIndex = -1;
        Cursor cur = null;
        TFontData data;

        SQLiteDatabase db = getDB();
        try
        {
            // A null column list selects every column, so each field below can be found by name.
            cur = db.query(tableName, null, whereClause, whereArgs, null, null, orderBy, limit);
            // moveToFirst is false on an empty result, which leaves the returned list empty rather
            // than null.
            if(cur != null && cur.moveToFirst())
            {
                do
                {
                    data = new TFontData();
                    columnIndex = cur.getColumnIndex("resId");
                    data.resId = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("orderId");
                    data.orderId = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("type");
                    data.type = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("name");
                    data.name = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("title");
                    data.title = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("desc");
                    data.des = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("createTime");
                    data.createTime = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("updateTime");
                    data.updateTime = cur.getLong(columnIndex);
                    columnIndex = cur.getColumnIndex("url");
                    data.url = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("secret");
                    data.secret = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("status");
                    data.status = cur.getInt(columnIndex);
                    columnIndex = cur.getColumnIndex("thumbUrl");
                    data.thumbUrl = cur.getString(columnIndex);
                    columnIndex = cur.getColumnIndex("isLocal");
                    // Flags are true only for a stored 1, matching the 1 or 0 written in
                    // objectToContentValues.
                    data.isLocal = (cur.getInt(columnIndex) == 1);
                    columnIndex = cur.getColumnIndex("isPreset");
                    data.isPreset = (cur.getInt(columnIndex) == 1);

                    list.add(data);
                }
                while(cur.moveToNext());
            }
        }
        catch(Exception e)
        {
            // An exception partway through keeps the rows already added. Callers can then get a
            // shorter list with no sign of the error.
            e.printStackTrace();
        }
        finally
        {
            if(cur != null)
            {
                cur.close();
            }
        }

        return list;
    }

}
