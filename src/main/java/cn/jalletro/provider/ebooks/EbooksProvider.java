/*
 * Exposes one SQLite table, ebooks, through the ContentProvider interface. URIs map to code 1 for
 * the whole table or code 2 for one row named by its numeric id. onCreate opens the writable
 * database once, and every other method uses that shared handle. Writes notify observers of the
 * URI they were given, and queries register their cursor on that URI, so a change reaches open
 * cursors.
 */
package cn.jalletro.provider.ebooks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import unnamed.EbookDbHelper;

public class EbooksProvider extends ContentProvider {
	
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.jalletro.provider.ebooks.EbooksProvider/ebooks");
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The # wildcard matches only a numeric segment, so .../ebooks/42 gives 2 while
		// .../ebooks/abc gives NO_MATCH.
		URI_MATCHER.addURI("cn.jalletro.provider.ebooks.EbooksProvider", "ebooks",
				1);
		URI_MATCHER.addURI("cn.jalletro.provider.ebooks.EbooksProvider",
				"ebooks/#", 2);
	}

	private EbookDbHelper dbHelper;
	/**
	 * Null until onCreate runs; every query and write goes through this one handle.
	 */
	private SQLiteDatabase database;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count = 0;
		String rowId = null;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = database.delete("ebooks", selection, selectionArgs);
			break;
		case 2:
			// The path segments of .../ebooks/42 are ebooks and 42, so with the selection title=?
			// the clause becomes _id=42 AND (title=?).
			rowId = uri.getPathSegments().get(1);
			count = database.delete("ebooks",
					BaseColumns._ID
							+ "="
							+ rowId
							+ 
							(!TextUtils.isEmpty(selection) ? 
								" AND (" + selection + ")" : 
									""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {

		String mimeType = null;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			mimeType = "vnd.android.cursor.dir/vnd.jalletro.android.EBOOKS";
			break;
		case 2:
			mimeType = "vnd.android.cursor.item/vnd.jalletro.android.EBOOKS";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		long rowID = 0;
		Uri insertUri = null;
		ContentValues values;

		// Only the table URI is accepted; inserting at a row URI throws.
		switch (URI_MATCHER.match(uri)) {
		case 1:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (null != initialValues) {
			// Copying leaves the caller's values unchanged while the defaults below are added.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Each of the ten columns missing from the values is set to null, so every insert names
		// all of them; supplied values are never replaced.
		if (false == values.containsKey("name")) {
			values.putNull("name");
		}
		
		if (false == values.containsKey("type")) {
			values.putNull("type");
		}
		
		if (false == values.containsKey("size")) {
			values.putNull("size");
		}
		
		if (false == values.containsKey("data")) {
			values.putNull("data");
		}
		
		if (false == values.containsKey("kind")) {
			values.putNull("kind");
		}
		
		if (false == values.containsKey("label")) {
			values.putNull("label");
		}
		
		if (false == values.containsKey("date_add")) {
			values.putNull("date_add");
		}
		
		if (false == values.containsKey("date_modify")) {
			values.putNull("date_modify");
		}
		
		if (false == values.containsKey("date_last_read")) {
			values.putNull("date_last_read");
		}

		if (false == values.containsKey("read_times")) {
			values.putNull("read_times");
		}
		
		rowID = database.insert("ebooks", null, values);
		// SQLiteDatabase.insert returns -1 on failure, so any non-positive id leads to the
		// SQLException below.
		if (0 < rowID) {
			insertUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(insertUri, null);
			return insertUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {

		dbHelper = new EbookDbHelper(getContext());
		database = dbHelper.getWritableDatabase();

		// Returning true tells the platform the provider is ready.
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables("ebooks");

		switch (URI_MATCHER.match(uri)) {
		case 1:
			break;
		case 2:
			qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
			break;
		// Unlike delete, insert and update, an unmatched URI is not rejected here; it queries the
		// whole table as code 1 does.
		default:
			break;
		}

		if (TextUtils.isEmpty(sortOrder)) {
			// Without a given order, rows come back by ascending _id.
			sortOrder = BaseColumns._ID;
		}

		cursor = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {

		int count = 0;
		String rowId = null;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = database.update("ebooks", values, selection, selectionArgs);
			break;
		case 2:
			rowId = uri.getPathSegments().get(1);
			count = database
					.update("ebooks",
							values,
							BaseColumns._ID
									+ 
									"="
									+ 
									rowId
									+ 
									(!TextUtils.isEmpty(selection) ? 
											" AND (" + selection + ')' : 
											""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
}
