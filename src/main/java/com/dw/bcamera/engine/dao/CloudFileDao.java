/*
 * Stores records of uploaded files in table TbUploadedFile. Each row holds the file path, its
 * numeric ids actid and fid, and pid, a hash of the lowercased parent folder used to select all
 * files in one folder. It does not use the JSON "data" column that BaseDao's readers expect;
 * instead it reads columns directly through its own covertListResult. Inserts go through
 * BaseDao.insertList and objectToContentValues. Deletes and updates match rows by actid, fid or
 * path.
 */
package com.dw.bcamera.engine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dw.bcamera.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CloudFileDao extends BaseDao {
    
    public static final String TABLE_NAME = "TbUploadedFile";
    /**
     * SQLite fills the id column. objectToContentValues writes only the other four columns.
     */
    public static final String TABLE_SCHEMA = "(id INTEGER primary key autoincrement,  pid INTEGER, actid INTEGER, fid INTEGER, path TEXT )";

    public static class CloudFile {
        public String filename;
        
        public long fileId;
        
        public long actId;
    }
    
    private static CloudFileDao mInstance;
    
    /**
     * Created on first call and shared by every caller, so its synchronized methods and the
     * inherited BaseDao ones all lock the same object.
     */
    public static CloudFileDao Instance() {
        if (mInstance == null) {
            mInstance = new CloudFileDao();
        }
        return mInstance;
    }
    
    private CloudFileDao() {}
    
    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_NAME, TABLE_SCHEMA);
    }
    
    /**
     * Only an upgrade from version 7 keeps the table. From any other old version it is dropped and
     * rebuilt empty, losing all upload records.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
        case 7: break;
        default:
            dropTable(db, TABLE_NAME);
            onCreate(db);
            break;
        }
    }
    
    /**
     * The path is lowercased first, so "/Sdcard/DCIM" and "/sdcard/dcim" give the same id.
     */
    public static int getPathId(String path) {
        return path.toLowerCase().hashCode();
    }
    
    /**
     * Uses the parent path from Utils.getParentPath, so files in the same folder share one pid.
     */
    public static int getPathIdByFilename(String filename) {
        String parent = Utils.getParentPath(filename);
        return getPathId(parent);
    }
    
    public  synchronized ArrayList<CloudFile> queryCloudFile(String path) {
        String selection;
        // An empty or null path selects every row.
        if (TextUtils.isEmpty(path)) {
            selection = null;
        } else {
            selection = "pid=" + Integer.toString(getPathId(path));
        }
        
        ArrayList<CloudFile> list = new ArrayList<CloudFile>();
        Cursor cur = null;
        SQLiteDatabase db = getDB();
        try {
            cur = db.query(TABLE_NAME, null, selection, null, null, null, null);
            list = covertListResult(cur);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return list;
    }
    
    public  synchronized void deleteByActId(long actId) {
        // Deletes every file recorded under this actid.
        String where = "actid=" + Long.toString(actId);
        delete(TABLE_NAME, where, null);
    }
    
    public  synchronized void deleteByActId(long actId, String filename) {
        // The filename is bound through "?", so its characters need no escaping; the numeric actid
        // is written into the SQL text.
        String where = "actid=" + Long.toString(actId) + " AND path=?";
        delete(TABLE_NAME, where, new String[] { filename });
    }
    
    public  synchronized void deleteByFileId(long fileId) {
        String where = "fid=" + Long.toString(fileId);
        delete(TABLE_NAME, where, null);
    }
    
    public  synchronized void deleteAll() {
       deleteAll(TABLE_NAME);
    }
    
    /**
     * Moves all rows of one actid to another and returns how many rows changed.
     */
    public  synchronized int updateActId(long oldId, long newId) {
        int n = 0;
        String whereClause = "actid=" + Long.toString(oldId);
        
        ContentValues contentValues = new ContentValues();
        contentValues.put("actid", newId);
        
        SQLiteDatabase db = getDB();
        try {
            n = db.update(TABLE_NAME, contentValues, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return n;
    }
    
    /**
     * Sets fid on the rows that match both actid and path, and returns the count changed.
     */
    public synchronized int updateFileId(long actId, String filename, long newId) {
        int n = 0;
        String whereClause = "actid=" + Long.toString(actId) + " AND path=?";
        
        ContentValues contentValues = new ContentValues();
        contentValues.put("fid", newId);
        
        SQLiteDatabase db = getDB();
        try {
            n = db.update(TABLE_NAME, contentValues, whereClause, new String[] { filename });
        } catch (Exception e) {
            e.printStackTrace();
        } 

        return n;
    }

    /**
     * All or nothing through insertList: if one row fails, none are kept and 0 is returned.
     */
    public  synchronized int  insert(List<CloudFile> list) {
        return insertList(TABLE_NAME, list);
    }

	/**
	 * Builds one CloudFile per row from the path, actid and fid columns. pid is not read back.
	 */
	private ArrayList<CloudFile> covertListResult(Cursor cur) {
        ArrayList<CloudFile> datas = new ArrayList<CloudFile>();
        CloudFile file;
        int columnIndex;
        
        if (cur != null && cur.moveToFirst()) {

            do {
                file = new CloudFile();
                
                columnIndex = cur.getColumnIndex("path");
                file.filename = cur.getString(columnIndex);
                
                columnIndex = cur.getColumnIndex("actid");
                file.actId = cur.getLong(columnIndex);
                
                columnIndex = cur.getColumnIndex("fid");
                file.fileId = cur.getLong(columnIndex);
                
                datas.add(file);
            } while (cur.moveToNext());

        }

        return datas;
    }
    
    @Override
    protected void objectToContentValues(Object obj, ContentValues contentValues) {
        try {
            CloudFile file = (CloudFile) obj;
            // If obj is not a CloudFile, the cast throws, the catch logs it and the values stay
            // empty.
            contentValues.put("pid", Integer.valueOf(getPathIdByFilename(file.filename)));
            contentValues.put("actid", file.actId);
            contentValues.put("fid", file.fileId);
            contentValues.put("path", file.filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
