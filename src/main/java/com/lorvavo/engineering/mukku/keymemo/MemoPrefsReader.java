/*
 * Reads per-file settings back from four JSON maps in the private user_data preferences: color,
 * directory, lock and order, each keyed by file name. Every getter reads and parses the whole
 * stored map on each call. Each falls back to a default both when nothing is stored and when the
 * name has no entry. getOrder alone returns different values for these two cases. The directory,
 * lock and order maps are written by DirectoryPrefs, LockPrefs and OrderPrefs.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Map;

public final class MemoPrefsReader {
    /**
     * Returns the stored color string for fileName, or "#FFFFFF" both when pref_key_color is empty
     * or absent and when the name has no entry.
     */
    public final String getColor(Context context, String fileName) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_color", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        if (json == null || json.length() == 0) {
            return "#FFFFFF";
        }
        Type mapType = new ColorMapType().getType();
        Map<String, String> saveColor = gson.fromJson(json, mapType);
        String str = saveColor.get(fileName);
        // For a stored {"a":"#FF0000"}, "a" yields "#FF0000" and "b" yields "#FFFFFF".
        return str != null ? str : "#FFFFFF";
    }

    /**
     * Returns "" when no directory is recorded for fileName, whether the whole map or just the
     * entry is missing.
     */
    public final String getDirectory(Context context, String fileName) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_directory", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        if (json == null || json.length() == 0) {
            return "";
        }
        Type mapType = new DirectoryMapType().getType();
        Map<String, String> saveDirectory = gson.fromJson(json, mapType);
        String str = saveDirectory.get(fileName);
        return str != null ? str : "";
    }

    /**
     * A file counts as unlocked (false) unless its entry is stored as true.
     */
    public final boolean getLocked(Context context, String fileName) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_lock", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        if (json == null || json.length() == 0) {
            return false;
        }
        Type mapType = new LockMapType().getType();
        Map<String, Boolean> saveLock = gson.fromJson(json, mapType);
        Boolean bool = saveLock.get(fileName);
        // Null is checked before unboxing, so a missing entry gives false instead of a
        // NullPointerException.
        return bool != null ? bool.booleanValue() : false;
    }

    // 保存データが無ければ -1、該当するファイル名が無ければ -10
    public final int getOrder(Context context, String fileName) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_order", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        if (json == null || json.length() == 0) {
            return -1;
        }
        Type mapType = new OrderMapType().getType();
        // Values are read as Integer through OrderMapType, so a missing key comes back as null
        // here.
        Map<String, Integer> saveOrder = gson.fromJson(json, mapType);
        Integer n = saveOrder.get(fileName);
        // For a stored {"a":2}, "a" yields 2 and "b" yields -10; with nothing stored at all, both
        // yield -1.
        return (n != null) ? n : -10;
    }

}
