package com.valtenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.valtenor.backend.SdkBackend;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the SDK as the app joins it: options, then startPurringWithAppToken, then the service the
 * system would create, against a fresh backend stand-in with its data file.
 */
abstract class SdkTestSupport {
    static final String TOKEN = "conference-app-token";
    private static final Path BACKEND = Paths.get("stubs/com/valtenor/backend");

    SdkBackend backend;
    Application app;
    ServiceController<ValteNorSDKService> service;

    @Before
    public void startBackend() throws Exception {
        backend = new SdkBackend(BACKEND.resolve("sdk-backend.json"), BACKEND.resolve("backend.p12"));
        HttpsURLConnection.setDefaultSSLSocketFactory(SdkBackend.clientContext(BACKEND.resolve("backend.p12")).getSocketFactory());
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopAll() {
        if (service != null) {
            service.destroy();
        }
        backend.stop();
    }

    /** Starts the SDK with the token (and options, as key and value pairs) and waits until it has settled. */
    void startSdk(String token, String... options) throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put(ValteNorSDK.BC_OPTION_API_BASE_URL, backend.baseUrl());
        for (int i = 0; i < options.length; i += 2) {
            settings.put(options[i], options[i + 1]);
        }
        ValteNorSDK.setOptions(settings);
        ValteNorSDK.startPurringWithAppToken(app, token);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ValteNorSDKService.class, started).create().startCommand(0, 1);
        await(() -> !ValteNorSDKService.isStartingToPurr());
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not met in time");
    }

    /** A callback of the interface that queues each call as its method name followed by its arguments. */
    static <T> T calls(Class<T> type, BlockingQueue<Object[]> queue) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object[] call = new Object[1 + (args == null ? 0 : args.length)];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            queue.add(call);
            return null;
        }));
    }

    /** The arguments of the next call, which must be the named one. */
    static Object[] expect(BlockingQueue<Object[]> queue, String name) throws Exception {
        Object[] call = null;
        for (int i = 0; i < 800 && call == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            call = queue.poll(25, TimeUnit.MILLISECONDS);
        }
        if (call == null || !call[0].equals(name)) {
            throw new AssertionError("expected " + name + " but got " + (call == null ? "nothing"
                    : call[0] + (call.length > 1 && call[1] instanceof BCError ? " " + ((BCError) call[1]).getMessage() : "")));
        }
        return call;
    }

    /** An Eddystone UID advertisement (namespace and instance in the 32 hex digits) as the radio hands it over. */
    static void advertiseEddystoneUid(String peripheral, String uid, int rssi) {
        ValteNorSDK.onBLEScanResult(peripheral, "BC beacon", rssi, "020106" + "0303AAFE" + "1716AAFE" + "00EB" + uid + "0000");
    }

    /** Requests the backend has seen whose path starts with the prefix. */
    int requests(String method, String pathPrefix) {
        int count = 0;
        for (int i = 0; i < backend.requests.size(); i++) {
            com.google.gson.JsonObject request = backend.requests.get(i).getAsJsonObject();
            if (request.get("method").getAsString().equals(method) && request.get("path").getAsString().startsWith(pathPrefix)) {
                count++;
            }
        }
        return count;
    }
}
