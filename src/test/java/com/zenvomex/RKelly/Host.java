package com.zenvomex.RKelly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for the app and Robolectric leaves to the test: binding creates the real service, and
 * started intents reach their services (an IntentService's work runs here, on the calling thread).
 */
final class Host {

    /**
     * One instance per service class, so later intents and bindings in a test reach the object
     * that earlier ones created. The map is static, so it is reset whenever the test application
     * changes.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application app;

    private Host() {
    }

    /**
     * Returns the service of that class, created and with onCreate run. It is built on first
     * request and reused for the rest of the test.
     */
    static <T extends Service> T service(Class<T> type) {
        if (app != RuntimeEnvironment.getApplication()) { // a new test: the last one's services are gone
            services.clear();
            app = RuntimeEnvironment.getApplication();
        }
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Makes bindService(AudioService) connect to a real AudioService (or the given subclass). */
    static <T extends AudioService> T bindAudioService(Class<T> type) {
        // Cleared first so that binding always yields a fresh instance, even if this test already
        // created one of that class.
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        T service = service(type);
        // Any bind to AudioService's component gets this instance's binder, so a subclass can
        // stand in for AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /** Delivers every intent started so far to its service, then runs the main looper; repeats until none is left. */
    static void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Idled first so that intents started by pending main-looper work are delivered in this
        // pass too.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                // onHandleIntent is protected and is called directly. The work then runs
                // synchronously here instead of on the IntentService worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
