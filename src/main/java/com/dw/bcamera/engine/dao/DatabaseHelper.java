/*
 * Opens the local database file bcamera.db at schema version 7 and hands table creation and
 * upgrade to each DAO singleton, which handles its own tables. SQLiteOpenHelper calls onCreate
 * when the file does not exist, and onUpgrade when the stored version is lower than 7. It does
 * this on the first getWritableDatabase or getReadableDatabase call, as made by BaseDao.getDB.
 */
package com.dw.bcamera.engine.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    
    /**
     * Raising this number makes each DAO's onUpgrade run on existing databases. CloudFileDao, for
     * one, drops its table unless the old version is 7.
     */
    static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "bcamera.db";
    
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        CloudFileDao.Instance().onCreate(db);
        MusicTemplateDao.Instance().onCreate(db);
        RemindUpdateDao.Instance().onCreate(db);
        
        TextResDao.Instance().onCreate(db);
        FilterResDao.Instance().onCreate(db);
        HeartResDao.Instance().onCreate(db);
        MHResDao.Instance().onCreate(db);
        MVResDao.Instance().onCreate(db);
        SpResDao.Instance().onCreate(db);
        ResDirDao.Instance().onCreate(db);
        FontResDao.Instance().onCreate(db);
        PuzzleResDao.Instance().onCreate(db);
    }

    /**
     * Each DAO gets the same old and new version numbers and decides for itself whether to keep or
     * rebuild its tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CloudFileDao.Instance().onUpgrade(db, oldVersion, newVersion);
        MusicTemplateDao.Instance().onUpgrade(db, oldVersion, newVersion);
        RemindUpdateDao.Instance().onUpgrade(db, oldVersion, newVersion);
        
        TextResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        FilterResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        HeartResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        MHResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        MVResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        SpResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        ResDirDao.Instance().onUpgrade(db, oldVersion, newVersion);
        FontResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        PuzzleResDao.Instance().onUpgrade(db, oldVersion, newVersion);
        StickerDirectoryDao.Instance().onUpgrade(db, oldVersion, newVersion);
    }

}
