package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

class GsonProvider {
    private static Gson gson;

    /**
     * Create a configured instance of GSON. Utilize created instance thereafter.
     *
     * @return Configured GSON instance.
     */
    public static Gson getGson() {
        // Built on first call and reused; Date values use DateAdapters for both serializing and
        // deserializing.
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, DateAdapters.serializer)
                    .registerTypeAdapter(Date.class, DateAdapters.deserializer)
                    .create();
        }
        return gson;
    }
}
