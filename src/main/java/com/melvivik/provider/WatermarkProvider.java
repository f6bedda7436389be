/*
 * Stores favourite watermarks in one SQLite table and serves them through a content provider.
 * Query and insert accept only the collection URI. Delete takes either the collection URI with the
 * caller's selection or an item URI, and update always throws. Each insert and delete notifies
 * Watermark.CONTENT_URI, and query registers its cursor on that same URI, so open cursors learn of
 * changes.
 */
package com.melvivik.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melvivik.provider.WatermarkFavorite.Watermark;

/**
 * Favourite watermarks over SQLite. An item URI's last segment is the paste id, not the row id.
 */
public class WatermarkProvider extends ContentProvider {

	static final String DATABASE_NAME = "watermark.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE = "watermark";
	static final int WATERMARKS = 1;
	static final int WATERMARK_PASTE = 2;
	static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(Watermark.AUTHORITY, "watermark", WATERMARKS);
		// * matches any one segment, so whatever text follows "watermark/" reaches the item case.
		sUriMatcher.addURI(Watermark.AUTHORITY, "watermark/*", WATERMARK_PASTE);
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + Watermark._ID + " INTEGER PRIMARY KEY," + Watermark.PASTEID
					+ " TEXT," + Watermark.PICTURE + " BLOB," + Watermark.SOURCE_URL + " TEXT," + Watermark.SOURCE
					+ " BLOB," + Watermark.ADD_TIME + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops and recreates the table, so every stored favourite is lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Item URIs are rejected here; a single favourite is found by selecting on the paste id
		// column instead.
		if (sUriMatcher.match(uri) != WATERMARKS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
				sortOrder == null ? Watermark.DEFAULT_SORT_ORDER : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Watermark.CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case WATERMARKS:
			return Watermark.CONTENT_TYPE;
		case WATERMARK_PASTE:
			return Watermark.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != WATERMARKS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		try {
			// insertOrThrow reports a failed insert as SQLException, which becomes a null return;
			// the returned URI ends in the new row id.
			long rowId = mOpenHelper.getWritableDatabase().insertOrThrow(TABLE, null, values);
			getContext().getContentResolver().notifyChange(Watermark.CONTENT_URI, null);
			return ContentUris.withAppendedId(Watermark.CONTENT_URI, rowId);
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// For an item URI, the caller's selection is discarded and replaced by a match on the
		// paste id taken from the last segment. For the collection URI, the caller's selection is
		// used as given, and a null selection deletes every row.
		if (sUriMatcher.match(uri) == WATERMARK_PASTE) {
			where = Watermark.PASTEID + "=?";
			whereArgs = new String[] { uri.getLastPathSegment() };
		} else if (sUriMatcher.match(uri) != WATERMARKS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, where, whereArgs);
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(Watermark.CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("Favourites are only added and removed");
	}
}
