/*
 * Runs the app's services inside Robolectric and records the local broadcasts they send. The
 * constructor registers one receiver for every listed action, and start resolves an intent to a
 * service and delivers a start command to it. run then loops, starting any services queued through
 * startService and idling the main looper until a condition holds, while await and last read the
 * shared received list. stop must run after each use, and a test that makes a second host calls it
 * on the first.
 */
package com.lanvodex;

import static org.junit.Assert.assertTrue;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's start, with Robolectric as the Android host: it starts AudioCacheService and loads the
 * playlist named by -Dplaylist, runs each service that they start, and prints every local
 * broadcast. The tests use it as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Playlist manager actions are this prefix plus a name, as in the last five entries of the
     * list below.
     */
    static final String MANAGER = PlaylistManager.getActionPrefix() + "broadcast.";
    static final String[] BROADCASTS = {
            AudioCacheService.LOADED, AudioCacheService.SAVED, AudioCacheService.ERROR,
            AudioCacheService.STATUS_CHANGE, AudioCacheService.CANCELLED, AudioCacheService.DOWNLOADING,
            AudioCacheService.DOWNLOADED, AudioCacheService.ALREADY_IN_CACHE, AudioCacheService.DELETED,
            MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED",
            MANAGER + "PLAYLIST_SAVED", MANAGER + "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    /** Every local broadcast received so far, in order. */
    final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by the class name the manifest resolves, so each service class is created once per
     * host.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each start command gets the next id, so the first one is 1.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (print) {
                StringBuilder line = new StringBuilder("broadcast ").append(intent.getAction());
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                    }
                }
                System.out.println(line);
            }
        }
    };
    boolean print;

    public AppHost() {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category then still match, and intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The service that the manifest names for the intent, created once and given the intent. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // A later intent for an already created service reuses its controller, so the service
        // keeps its state across commands.
        ServiceController<? extends Service> service = services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        service.withIntent(intent).startCommand(0, ++startId);
        return (T) service.get();
    }

    /** Destroys the services, as the host does when the app ends, and stops listening. */
    @After
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        // LocalBroadcastManager is one instance per app, so without this a later host in the same
        // test would share broadcasts with this one.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs the services that were started and delivers broadcasts until done. */
    void run(BooleanSupplier done) throws InterruptedException {
        // Gives up through a failed assertion after ten seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Takes the oldest intent passed to startService that has not yet been taken, so
            // services launched by other code also run here.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                start(started);
            } else {
                // Running the main looper's pending work delivers queued broadcasts, and the short
                // sleep leaves time for work on other threads.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
    }

    /** Runs until a broadcast with this action arrives, and gives the last one. */
    Intent await(String action) throws InterruptedException {
        // Returns at once if a matching broadcast is already in the list, even one from earlier
        // work, so tests clear the list before waiting on a repeated action.
        run(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        // Searches backwards so the newest match wins.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    @Test
    public void startApp() throws InterruptedException {
        print = true;
        start(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        System.out.println("started AudioCacheService");
        // Falls back to the name playlist when no system property is set.
        start(PlaylistManager.createLoadIntent(app, System.getProperty("playlist", "playlist")));
        // Stops at the first playlist manager broadcast, whatever outcome it reports.
        run(() -> received.stream().anyMatch(i -> i.getAction().startsWith(MANAGER)));
    }
}
