/*
 * Defines the names a watermark content provider and its clients share: the authority, the content
 * URI built from it, the directory and single-item MIME types, and the column names, with _ID and
 * _COUNT inherited from BaseColumns.
 */
package com.melvivik.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WatermarkFavorite {

	public static final class Watermark implements BaseColumns {
		
		public static final String AUTHORITY = "com.melvivik.provider.watermark";
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/watermark");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.melvivik.watermark";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.melvivik.watermark";

		/**
		 * A column name with no direction, so SQL sorts ascending, smallest add_time first.
		 */
		public static final String DEFAULT_SORT_ORDER = "add_time";

		public static final String ADD_TIME = "add_time";
		public static final String SOURCE_URL = "source_url";
		public static final String PASTEID = "paste_id";
		public static final String SOURCE = "source";
		public static final String PICTURE = "picture";
	}

	
}
