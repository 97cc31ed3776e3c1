/*
 * Test harness that stands in for the Android device. It keeps one Robolectric service per class
 * and replays the service starts that the code under test queues. It idles the main looper until a
 * condition holds, records local broadcasts, and serves fixed audio bytes from a local HTTP
 * server. A test calls listen when the field is built, calls serve before it builds URLs, then
 * gets services, awaits broadcasts, and calls stop in teardown.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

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

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The device's part in tests: starts each service the code starts, runs the main looper, records
 * local broadcasts, and serves files over HTTP on 127.0.0.1.
 */
final class Device {
    /**
     * The package prefix that every action and extra name in these tests carries.
     */
    static final String P = "com.talvero.souratlba9arasoudais.souratalbaqarasoudais.";
    static final byte[] AUDIO = new byte[100000];

    static {
        // Bytes follow i % 251, so a truncated or shifted copy fails a byte-for-byte comparison.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i % 251);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder as broadcasts are delivered, and scanned by all().
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * For "slow" paths: the server counts down requested once the first half is flushed, then
     * waits until release is counted down by the test or by stop.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Controllers keyed by class name, so each service class is created once and destroyed in
     * stop.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Raised before each start, so onStartCommand gets distinct ids starting at 1.
     */
    private int startId;

    /** Records the local broadcasts of these actions, each behind the prefix. */
    Device listen(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // An intent that carries a category matches only if the filter lists it, so the default
        // category is added for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create() runs onCreate only on the first request for a class; later calls return the
        // same instance.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    void start(Intent intent) {
        try {
            // Looks up the class named in the intent's component, so the intent must be explicit;
            // an unknown class fails the test.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the services the code started and idles the main looper until done holds. */
    void await(BooleanSupplier done) {
        // Ten-second deadline, after which the test fails and prints every broadcast recorded.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services the code started are run first each round, so the work they post is handled
            // by the idle that follows.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            // Runs the tasks queued on the main looper, which is where local broadcasts reach the
            // recorder.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts: " + broadcasts);
            }
            try {
                // A short pause gives background work, such as downloads and the server thread,
                // time to move on.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Waits for the n-th broadcast of this action and returns it. */
    Intent awaitBroadcast(String action, int n) {
        // n counts from 1 over every broadcast of the action recorded so far, so a second
        // broadcast of the same action needs n = 2.
        await(() -> all(action).size() >= n);
        return all(action).get(n - 1);
    }

    /**
     * Serves AUDIO as audio/mpeg; a path holding "html" as text/html, "missing" as 404; "slow"
     * sends half, counts down requested and waits for release.
     */
    String serve() throws IOException {
        // Port 0 takes a free port; the returned base URL carries the port the server actually
        // got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.contains("html") ? "text/html" : "audio/mpeg");
            // Every reply, including the 404, declares the full AUDIO length and sends the same
            // bytes.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                if (path.contains("slow")) {
                    out.flush();
                    requested.countDown();
                    // Waits at most ten seconds, then sends the second half.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops what the test started: services, the recorder and the server. */
    void stop() {
        // Release comes first so a handler still waiting on a "slow" path can finish.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }
}
