// Stand-in for the package manager's delivery of broadcasts to manifest receivers whose intent
// filters name a data scheme (package:, file:): Robolectric registers manifest receivers with their
// actions only, so a broadcast that carries data (PACKAGE_ADDED, MEDIA_MOUNTED, ...) never reaches
// them. This registers such a receiver at run time with each of its manifest filters that has a
// scheme; the other filters are left to Robolectric, so nothing is delivered twice.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class ManifestReceivers {

    private ManifestReceivers() {
    }

    public static void register(Context app) {
        try {
            ActivityInfo[] receivers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            for (ActivityInfo receiver : receivers == null ? new ActivityInfo[0] : receivers) {
                ComponentName name = new ComponentName(app, receiver.name);
                for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(name)) {
                    if (filter.countDataSchemes() > 0) {
                        app.registerReceiver((BroadcastReceiver) Class.forName(receiver.name)
                                .getDeclaredConstructor().newInstance(), filter, Context.RECEIVER_EXPORTED);
                    }
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
