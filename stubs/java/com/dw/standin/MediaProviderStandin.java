/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * It serves the real photo and video files found under a folder (external storage by default) as the
 * rows of content://media/external/images/media and content://media/external/video/media, the way the
 * media scanner would list them: folders holding .nomedia and Android/data are skipped.
 * Register it with Robolectric.setupContentProvider(MediaProviderStandin.class, "media").
 */
package com.dw.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class MediaProviderStandin extends ContentProvider {
	public static final String AUTHORITY = "media";

	private static final String IMAGES = "images";
	private static final String VIDEO = "video";

	private static File sRoot;

	private SQLiteDatabase mDb;

	/** The folder whose files are served; null means external storage. */
	public static void setRoot(File root) {
		sRoot = root;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String table : new String[] { IMAGES, VIDEO }) {
			mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
					+ " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
					+ " date_modified INTEGER, datetaken INTEGER, orientation INTEGER, bucket_id TEXT,"
					+ " bucket_display_name TEXT, mini_thumb_magic INTEGER, width INTEGER, height INTEGER,"
					+ " duration INTEGER)");
		}
		return true;
	}

	/** images or video for content://media/external/{images,video}/media[/id], else null. */
	private static String tableOf(Uri uri) {
		List<String> seg = uri.getPathSegments();
		// Only the external volume's images and video URIs are served; other MediaStore URIs, such
		// as internal or Files ones, give null here, unlike the platform provider.
		if (seg.size() >= 3 && "external".equals(seg.get(0)) && "media".equals(seg.get(2))) {
			if (IMAGES.equals(seg.get(1))) {
				return IMAGES;
			} else if (VIDEO.equals(seg.get(1))) {
				return VIDEO;
			}
		}
		return null;
	}

	private static String mimeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".gif")) {
			return "image/gif";
		} else if (n.endsWith(".webp")) {
			return "image/webp";
		} else if (n.endsWith(".mp4") || n.endsWith(".m4v")) {
			return "video/mp4";
		} else if (n.endsWith(".3gp")) {
			return "video/3gpp";
		}
		return null;
	}

	/** Brings the tables in line with the files on disk. */
	private synchronized void scan() {
		File root = sRoot != null ? sRoot : Environment.getExternalStorageDirectory();
		HashSet<String> seen = new HashSet<String>();
		scanDir(root, root, seen);
		for (String table : new String[] { IMAGES, VIDEO }) {
			Cursor c = mDb.query(table, new String[] { "_id", "_data" }, null, null, null, null, null);
			try {
				while (c.moveToNext()) {
					if (!seen.contains(c.getString(1))) {
						mDb.delete(table, "_id = ?", new String[] { String.valueOf(c.getLong(0)) });
					}
				}
			} finally {
				c.close();
			}
		}
	}

	private void scanDir(File root, File dir, HashSet<String> seen) {
		if (new File(dir, ".nomedia").exists() || new File(root, "Android/data").equals(dir)) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				scanDir(root, file, seen);
				continue;
			}
			String mime = mimeOf(file.getName());
			if (mime == null || file.length() == 0) {
				continue;
			}
			String path = file.getAbsolutePath();
			seen.add(path);
			String table = mime.startsWith("video/") ? VIDEO : IMAGES;
			long modified = file.lastModified() / 1000;
			Cursor c = mDb.query(table, new String[] { "date_modified" }, "_data = ?", new String[] { path }, null,
					null, null);
			boolean current;
			try {
				current = c.moveToFirst() && c.getLong(0) == modified;
			} finally {
				c.close();
			}
			if (current) {
				continue;
			}
			ContentValues v = new ContentValues();
			v.put("_data", path);
			String name = file.getName();
			v.put("_display_name", name);
			v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
			v.put("mime_type", mime);
			v.put("_size", file.length());
			// date_added takes the file's modification time, not the time the row was added as in
			// the platform.
			v.put("date_added", modified);
			v.put("date_modified", modified);
			v.put("datetaken", file.lastModified());
			File parent = file.getParentFile();
			v.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode()));
			v.put("bucket_display_name", parent.getName());
			v.put("mini_thumb_magic", 0);
			// duration is always 0 here, also for video, where the platform fills in the length.
			v.put("duration", 0);
			int orientation = 0;
			if (table.equals(IMAGES)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				v.put("width", options.outWidth);
				v.put("height", options.outHeight);
				if ("image/jpeg".equals(mime)) {
					try {
						int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
						orientation = o == 6 ? 90 : (o == 3 ? 180 : (o == 8 ? 270 : 0));
					} catch (Exception e) {
						orientation = 0;
					}
				}
			}
			v.put("orientation", orientation);
			mDb.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = tableOf(uri);
		if (table == null) {
			return null;
		}
		// Unlike the platform provider, which lists only what the media scanner has indexed, every
		// query rescans the folder first, so files written or removed on disk show up or vanish at
		// once.
		scan();
		if (uri.getPathSegments().size() > 3) {
			selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
		}
		return mDb.query(table, projection, selection, selectionArgs, null, null,
				sortOrder != null ? sortOrder : "datetaken DESC");
	}

	@Override
	public String getType(Uri uri) {
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			// A collection URI gives null here, where the platform returns a directory type such
			// as vnd.android.cursor.dir/image.
			return (c != null && c.moveToFirst() && uri.getPathSegments().size() > 3) ? c.getString(0) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = tableOf(uri);
		if (table == null) {
			return null;
		}
		long id = mDb.insert(table, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/** Deletes the rows and their files. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor c = query(uri, new String[] { "_id", "_data" }, selection, selectionArgs, null);
		if (c == null) {
			return 0;
		}
		int count = 0;
		try {
			while (c.moveToNext()) {
				new File(c.getString(1)).delete();
				count += mDb.delete(tableOf(uri), "_id = ?", new String[] { String.valueOf(c.getLong(0)) });
			}
		} finally {
			c.close();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = tableOf(uri);
		if (table == null) {
			return 0;
		}
		if (uri.getPathSegments().size() > 3) {
			selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
		}
		return mDb.update(table, values, selection, selectionArgs);
	}
}
