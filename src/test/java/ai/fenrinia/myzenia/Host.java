/*
 * Stands in for the system's service lifecycle inside Robolectric tests. Each service class gets
 * one ServiceController, kept by class name in a static map, so repeated starts reach the same
 * instance just as on a device. idle() drives the main looper and then carries out the service
 * start and stop requests the app queued. stopAll() tears everything down between app launches.
 */
package ai.fenrinia.myzenia;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ai.fenrinia.myzenia.service.LocalService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric leaves to the run: it creates the services the app starts, stops
 * or binds, as the system would.
 */
public final class Host {
    /**
     * Static, so it outlives a single test method; bindLocalService and stopAll are the only calls
     * that empty it.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Answers the app's bindService(LocalService) with the live service's binder. */
    public static LocalService bindLocalService() {
        // Clearing first means the bound LocalService is always a newly created instance.
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        LocalService service = (LocalService) controller(LocalService.class.getName()).get();
        // After this, every bindService call for LocalService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
                service.onBind(new Intent(app, LocalService.class)));
        return service;
    }

    /** Runs the main looper for the given time, then the service starts and stops the app asked for. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Application app = RuntimeEnvironment.getApplication();
        // Each queued start runs onStartCommand with flags 0 and startId 1 on the service's single
        // controller, creating it first if needed.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService()) {
            // A stop request for a service that was never started finds no controller and is
            // ignored.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        // A second idle runs work that onStartCommand or onDestroy posted to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends every service, as the system does when the app's process goes. */
    public static void stopAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    private static ServiceController<? extends Service> controller(String className) {
        // computeIfAbsent creates and onCreate()s a service only on first use, and a missing class
        // surfaces as IllegalStateException.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
