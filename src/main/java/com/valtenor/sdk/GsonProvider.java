package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Array;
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

    /**
     * Models travel through parcels as their JSON, the same form the API uses.
     */
    static void writeToParcel(Object model, Parcel dest) {
        dest.writeString(getGson().toJson(model));
    }

    static <T> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return getGson().fromJson(source.readString(), type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
