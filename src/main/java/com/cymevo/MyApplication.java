package com.cymevo;

import android.app.Application;
import android.util.Log;

import app.banner.PreferenceStore;
import app.events.EventBus;

import com.cymevo.retrofit.DownloadProgressInterceptor;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

import di.DatabaseModule;
import di.NetworkModule;

import io.navus.timm2021.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

/**
 * Holds the app's single database, preference store, backend client and event bus.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    private final EventBus eventBus = new EventBus();
    private Database database;
    private PreferenceStore preferenceStore;
    private Retrofit retrofit;

    public synchronized Database getDatabase() {
        if (database == null) database = new DatabaseModule().provideDatabase(this);
        return database;
    }

    public synchronized PreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(getSharedPreferences("preferences", MODE_PRIVATE));
        }
        return preferenceStore;
    }

    /**
     * The backend client, talking to the backend that the setting R.string.base_url names.
     */
    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            NetworkModule module = new NetworkModule(getString(R.string.base_url));
            retrofit = module.provideRetrofit(module.provideRetrofitBuilder(
                    module.provideOkHttpClient(getPreferenceStore(), new DownloadProgressInterceptor()),
                    module.provideGson()));
        }
        return retrofit;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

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
