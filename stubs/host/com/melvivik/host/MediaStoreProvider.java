package com.melvivik.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's media store (authority "media"), which the JVM host lacks: image rows
 * over SQLite under .../images/media[/id], queried, inserted and deleted (with their files) as the
 * app does, and the image files opened by row. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
	static final String TABLE = "images";
	SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The table has only these columns, whereas the device's media store has many
				// more, so a projection or selection naming any other column fails here.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
						+ " description TEXT, date_added INTEGER, datetaken INTEGER, date_modified INTEGER, mime_type TEXT,"
						+ " orientation INTEGER, latitude REAL, longitude REAL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	// An item URI narrows the selection to its row; its id is the last argument.
	static String Where(Uri uri, String selection) {
		return "media".equals(uri.getLastPathSegment()) ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
	}

	static String[] Args(Uri uri, String[] selectionArgs) {
		return "media".equals(uri.getLastPathSegment()) ? selectionArgs
				: DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { String.valueOf(ContentUris.parseId(uri)) });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, Where(uri, selection), Args(uri, selectionArgs),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return id < 0 ? null : ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// As a device's media store does, the image files go with their rows.
		Cursor c = query(uri, new String[] { "_data" }, selection, selectionArgs, null);
		while (c.moveToNext())
			new File(c.getString(0)).delete();
		c.close();
		int count = mHelper.getWritableDatabase().delete(TABLE, Where(uri, selection), Args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws in this stub, unlike the device's media store, which updates the
		// matching rows.
		throw new UnsupportedOperationException("Nothing updates media rows");
	}

	@Override
	public String getType(Uri uri) {
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			// The mode argument is ignored and the file always opens read-only, unlike the
			// device's media store, which honours write modes.
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}
}
