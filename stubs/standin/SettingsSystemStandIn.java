// Stand-in for the phone's Settings.System store, the part Robolectric keeps apart from the settings
// provider: as on a phone, a value that Settings.System puts is a row (name, value) of
// content://settings/system (the SettingsStandIn table), and Settings.System reads that row. A
// key that has moved to Settings.Global is refused there and read from Settings.Global.
// Tests and the start use it with @Config(shadows = SettingsSystemStandIn.class).
package standin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Settings.System.class)
public class SettingsSystemStandIn {
    private static final Set<String> MOVED_TO_GLOBAL = new HashSet<>();

    static {
        Settings.System.getMovedToGlobalSettings(MOVED_TO_GLOBAL);
    }

    @Implementation
    protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int userHandle) {
        if (MOVED_TO_GLOBAL.contains(name)) return false;
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("value", value);
        return resolver.insert(Settings.System.CONTENT_URI, row) != null;
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        if (MOVED_TO_GLOBAL.contains(name)) return Settings.Global.getString(resolver, name);
        Cursor cursor = resolver.query(Uri.withAppendedPath(Settings.System.CONTENT_URI, name),
                new String[] {"value"}, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
