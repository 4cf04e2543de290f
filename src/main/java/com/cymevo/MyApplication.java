/*
 * Lazily creates and caches the app-wide Database, PreferenceStore and AppComponent, and exposes
 * Retrofit through the component. The three getters are synchronized, so threads racing on first
 * use get the same instance. Static helpers cover Logcat logging, a connectivity check, reading
 * raw resources as UTF-8 text, color formatting and turning presentation or block lists into id
 * lists.
 */
package com.cymevo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;

import app.banner.PreferenceStore;
import app.di.AppComponent;
import app.events.EventBus;

import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

import di.DatabaseModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

/**
 * Holds the app's single database, preference store and event bus; the component holds the
 * backend client.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    /**
     * Created with the application and never replaced, so every caller of getEventBus shares one
     * bus; DownloadDataService posts its progress events here.
     */
    private final EventBus eventBus = new EventBus();
    private Database database;
    private PreferenceStore preferenceStore;
    private AppComponent appComponent;

    /**
     * Firebase is started by its init provider, which hosts without content providers (Robolectric)
     * do not run; starting it again does nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    /**
     * The app's dependency graph, made on first use.
     */
    public synchronized AppComponent getAppComponent() {
        if (appComponent == null) appComponent = new AppComponent(this);
        return appComponent;
    }

    public synchronized Database getDatabase() {
        if (database == null) database = new DatabaseModule().provideDatabase(this);
        return database;
    }

    public synchronized PreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            // Backed by the private shared preferences file named "preferences"; changing that
            // name would leave previously saved values behind in the old file.
            preferenceStore = new PreferenceStore(getSharedPreferences("preferences", MODE_PRIVATE));
        }
        return preferenceStore;
    }

    public Retrofit getRetrofit() {
        return getAppComponent().retrofit();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public static void logException(Throwable e) {
        // String.valueOf turns a null message into the text "null", and the throwable is passed on
        // so Logcat prints its stack trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logEvent(String category, String action) {
        Log.i(category, action);
    }

    public static Boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when the service is unavailable or there is no active network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The text of a raw resource, or an empty text when it cannot be read.
     */
    public static String readRawResource(int rawId, Context context) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each pass copies only the
            // bytes actually read.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) out.write(buffer, 0, read);
            // Decoded only after all bytes are collected, so multi-byte characters split across
            // two buffer reads stay intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            logException(e);
            return "";
        }
    }

    /**
     * A color resource as "#RRGGBB".
     */
    public static String getColorHex(int colorRes, Context context) {
        // The mask drops the alpha byte and makes the value non-negative, and %06X pads to six hex
        // digits: opaque 0xFF3366CC gives #3366CC and 0xFF0000FF gives #0000FF.
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorRes));
    }

    public static void onActivityDestroyed(Activity activity) {
        log(TAG, activity.getClass().getSimpleName() + " destroyed");
    }

    /**
     * Ids keep list order with duplicates included; an empty list gives an empty list.
     */
    public static List<Integer> getPresentationIds(List<SlotPresentation> presentations) {
        List<Integer> ids = new ArrayList<>();
        for (SlotPresentation presentation : presentations) {
            ids.add(presentation.getId());
        }
        return ids;
    }

    public static List<Integer> getBlockIds(List<Block> blocks) {
        List<Integer> ids = new ArrayList<>();
        for (Block block : blocks) {
            ids.add(block.getId());
        }
        return ids;
    }
}
