/*
 * Robolectric queues started services instead of running them, so runStarted builds and starts the
 * wanted worker by hand. waitFor idles the main looper, where LocalBroadcastManager delivers,
 * while the worker threads run. Every service built through run is destroyed after the test.
 */
package com.fennetro.MohammedAlbanian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts AudioCacheService as Android would, records the service's own broadcasts, and runs the
 * workers it starts from the intents it started them with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheTestBase {

    static final String PREFIX = "com.fennetro.MohammedAlbanian.";
    static final String EXTRA = PREFIX + "extra.";

    Application app;
    AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache actions are recorded, so PROGRESS and the workers' own replies
        // never reach broadcasts.
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "CANCELLED", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        // An intent matches only if the filter lists each of its categories, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = startCacheService(new Intent(PREFIX + "AudioCache.action.START"));
    }

    @After
    public void stopServices() {
        // The recorder is unregistered first, so broadcasts sent while the services shut down are
        // not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    AudioCacheService startCacheService(Intent intent) {
        return run(Robolectric.buildService(AudioCacheService.class, intent));
    }

    /** Waits until a service of that class is started and runs it as Android would; the ones before it are dropped. */
    <T extends Service> T runStarted(Class<T> serviceClass) throws Exception {
        waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(serviceClass.getName())));
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        // The worker runs with the exact intent the service started it with, so it sees the
        // service's extras.
        return run(Robolectric.buildService(serviceClass, intent));
    }

    private <T extends Service> T run(ServiceController<T> controller) {
        controllers.add(controller);
        // Every service built here gets start id 1. Its controller is kept so that stopServices
        // can destroy it.
        return controller.create().startCommand(0, 1).get();
    }

    /** Lets the workers' threads go on and delivers what reaches the main looper, until done. */
    void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after ten seconds, checking every 5 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Delivers what LocalBroadcastManager posted to the main looper; broadcasts reach the
            // recorder only here.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    Intent waitForBroadcast(final String event) throws Exception {
        waitFor(() -> broadcast(event) != null);
        return broadcast(event);
    }

    /**
     * Returns the first match in arrival order, so a later broadcast of the same event is never
     * returned; null when there is none.
     */
    Intent broadcast(String event) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event)) {
                return intent;
            }
        }
        return null;
    }
}
