// Stand-in for the storage of the phone's system content providers: the shared base of the
// stand-ins. It keeps their tables in an in-memory SQLite database (a fresh one per provider
// instance, so per Robolectric test) and maps a uri's path to a table plus the column = value
// conditions the path implies (an item uri gives _id, a sub-directory gives its parent's id).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SqliteStandIn extends ContentProvider {

    /** A table (or view) and the conditions a uri puts on its rows. */
    protected static final class Target {
        final String table;
        final Map<String, String> conditions = new LinkedHashMap<String, String>();

        Target(String table) {
            this.table = table;
        }

        Target with(String column, String value) {
            conditions.put(column, value);
            return this;
        }

        boolean isItem() {
            return conditions.containsKey("_id");
        }

        /** The uri's conditions, then the caller's own selection as it gave it. */
        String where(String selection) {
            StringBuilder sb = new StringBuilder();
            for (String column : conditions.keySet()) {
                if (sb.length() > 0) sb.append(" AND ");
                sb.append(column).append("=?");
            }
            if (selection != null && selection.trim().length() > 0) {
                if (sb.length() > 0) sb.append(" AND ");
                sb.append('(').append(selection).append(')');
            }
            return sb.length() == 0 ? null : sb.toString();
        }

        String[] args(String[] selectionArgs) {
            int extra = selectionArgs == null ? 0 : selectionArgs.length;
            if (conditions.isEmpty() && extra == 0) return null;
            String[] args = new String[conditions.size() + extra];
            int i = 0;
            for (String value : conditions.values()) args[i++] = value;
            for (int j = 0; j < extra; j++) args[i++] = selectionArgs[j];
            return args;
        }
    }

    protected SQLiteDatabase db;

    /** Creates the tables (and their first rows) in a new database. */
    protected abstract void createTables(SQLiteDatabase db);

    /** The target of a uri, or null when the stand-in does not serve its path. */
    protected abstract Target target(Uri uri);

    /** Fills in what the provider adds to a new row; the default adds nothing. */
    protected void beforeInsert(Target target, ContentValues values) {
    }

    protected static boolean isId(String segment) {
        if (segment == null || segment.length() == 0) return false;
        for (int i = 0; i < segment.length(); i++) {
            if (!Character.isDigit(segment.charAt(i))) return false;
        }
        return true;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        createTables(db);
        return true;
    }

    /** Closes the database (StandIns does it when it installs for the next test). */
    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        if (t == null) return null;
        return db.query(t.table, projection, t.where(selection), t.args(selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t == null || t.isItem()) return null;
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        for (Map.Entry<String, String> e : t.conditions.entrySet()) {
            row.put(e.getKey(), e.getValue());
        }
        beforeInsert(t, row);
        long id = db.insert(t.table, "_id", row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null || values == null || values.size() == 0) return 0;
        return db.update(t.table, values, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null) return 0;
        return db.delete(t.table, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
