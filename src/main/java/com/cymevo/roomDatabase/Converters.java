/*
 * Room type converters that turn a List<Integer> column into JSON text and back with Gson, keeping
 * null as null in both directions.
 */
package com.cymevo.roomDatabase;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Stores id lists as JSON text.
 */
public class Converters {
    private static final Gson GSON = new Gson();

    @TypeConverter
    public static String fromIds(List<Integer> ids) {
        return ids == null ? null : GSON.toJson(ids);
    }

    @TypeConverter
    public static List<Integer> toIds(String json) {
        // The TypeToken keeps the element type so numbers parse as Integer; a raw List type would
        // make Gson produce Doubles.
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<Integer>>() {
        }.getType());
    }
}
