// Stand-in for the system's activity manager as far as services go: Robolectric only records
// startService and stopService, so this runs the recorded requests through the services' own
// lifecycle (onCreate, onStartCommand, onDestroy). Tests and the start call runPending after an
// action that may start or stop a service.
package standin;

import android.app.Service;
import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class ServiceHost {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId = 0;

    private ServiceHost() {
    }

    /** Stops, then starts, the services that were asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static synchronized void runPending() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Destroys every running service: the end of a test or of the start. */
    public static synchronized void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }
}
