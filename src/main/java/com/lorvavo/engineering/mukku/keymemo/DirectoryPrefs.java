/*
 * Keeps a map from file name to directory as one JSON string under pref_key_directory in the
 * private user_data preferences. Each call adds or deletes one entry and touches nothing else. To
 * do that it reads the whole string, parses it with Gson into a map, changes the map, then
 * serializes the full map and writes it back. MemoPrefsReader.getDirectory reads the same key.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DirectoryPrefs {
    /**
     * Works as an upsert: an existing entry for fileName is replaced, so each file name maps to
     * one directory.
     */
    public final void saveDirectory(Context context, String fileName, String directory) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                    .getString("pref_key_directory", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        Type mapType = new SaveDirectoryType().getType();
        // When nothing is stored (absent key reads as ""), a new LinkedHashMap is used; otherwise
        // the parsed map is updated.
        Map<String, String> saveDirectory = (json == null || json.length() == 0)
            ? new LinkedHashMap<>() : gson.fromJson(json, mapType);
        saveDirectory.put(fileName, directory);
        String saveDirectoryJson = gson.toJson(saveDirectory);
        SharedPreferences.Editor editor = context
                .getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_directory", saveDirectoryJson);
        // commit writes synchronously before returning, so a read right after this call sees the
        // new map.
        editor.commit();
    }

    public final void removeDirectory(Context context, String fileName) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_directory", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        // With nothing stored there is no entry to remove, so the method returns without writing.
        if (json == null || json.length() == 0) {
            return;
        }
        Type mapType = new RemoveDirectoryType().getType();
        Map<String, String> saveDirectory = gson.fromJson(json, mapType);
        // Removing a name that is not present leaves the map as it was, but the map is still
        // written back.
        saveDirectory.remove(fileName);
        String saveDirectoryJson = gson.toJson(saveDirectory);
        SharedPreferences.Editor editor = context
                .getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_directory", saveDirectoryJson);
        editor.commit();
    }
}
