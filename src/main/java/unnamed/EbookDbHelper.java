package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind EbooksProvider: one table, ebooks.
 */
public class EbookDbHelper extends SQLiteOpenHelper {
	public EbookDbHelper(Context context) {
		super(context, "ebooks.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ebooks (" + EbookColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " name TEXT, type TEXT, size INTEGER, data TEXT, kind INTEGER, label TEXT,"
				+ " date_add INTEGER, date_modify INTEGER, date_last_read INTEGER, read_times INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
