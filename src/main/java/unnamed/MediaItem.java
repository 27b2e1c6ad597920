package unnamed;

import android.database.Cursor;

/**
 * One row of the ebooks table, as EbookStore sends it.
 */
public class MediaItem {
	public int id;
	public String name;
	public String mimeType;
	public long size;
	public String dataPath;
	public int kind;
	public String label;
	public long dateAdded;
	public long dateModified;
	public long lastReadDate;
	public int readTimes;

	public MediaItem(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndexOrThrow(EbookColumns._ID));
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		mimeType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
		dataPath = cursor.getString(cursor.getColumnIndexOrThrow("data"));
		kind = cursor.getInt(cursor.getColumnIndexOrThrow("kind"));
		label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
		dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_add"));
		dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modify"));
		lastReadDate = cursor.getLong(cursor.getColumnIndexOrThrow("date_last_read"));
		readTimes = cursor.getInt(cursor.getColumnIndexOrThrow("read_times"));
	}
}
