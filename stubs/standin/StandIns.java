// Stand-in for the parts of a phone that Robolectric does not serve: installs the stand-in system
// content providers (contacts, media, browser, sms, settings), the media scanner stand-in,
// mounted external storage, and the manifest receivers' filters with a data scheme. Tests and the
// start call install; a second call for the same application changes nothing.
package standin;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class StandIns {

    private static Context installedFor;
    private static final List<ContentProvider> providers = new ArrayList<ContentProvider>();

    private StandIns() {
    }

    /** Installs the stand-ins for the test's application. */
    public static void install() {
        install(RuntimeEnvironment.getApplication());
    }

    /** Installs the stand-ins for the application of the given context. */
    public static synchronized void install(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        if (app == installedFor) return;
        installedFor = app;

        // The previous test's stand-ins are done with: close their databases.
        for (ContentProvider provider : providers) provider.shutdown();
        providers.clear();
        providers.add(Robolectric.setupContentProvider(ContactsStandIn.class, "contacts"));
        providers.add(Robolectric.setupContentProvider(MediaStandIn.class, "media"));
        providers.add(Robolectric.setupContentProvider(BrowserStandIn.class, "browser"));
        providers.add(Robolectric.setupContentProvider(SmsStandIn.class, "sms"));
        providers.add(Robolectric.setupContentProvider(SettingsStandIn.class, "settings"));

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        app.registerReceiver(new MediaScannerStandIn(), filter, Context.RECEIVER_EXPORTED);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ManifestReceivers.register(app);
    }
}
