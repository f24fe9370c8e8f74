/*
 * Keeps a map from file name to a lock flag as one JSON string under pref_key_lock in the private
 * user_data preferences. Each call adds, replaces or deletes one entry. It reads and parses the
 * whole map with Gson, changes it, then serializes and commits the full map.
 * MemoPrefsReader.getLocked reads the same key, treating missing entries as unlocked.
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

public final class LockPrefs {
    /**
     * Stores both true and false explicitly; unlocking keeps an entry with false rather than
     * deleting it, while removeLock drops the entry.
     */
    public final void setLock(Context context, String fileName, boolean lock) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_lock", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        Type mapType = new SaveLockType().getType();
        Map<String, Boolean> saveLock = (json == null || json.length() == 0)
                ? new LinkedHashMap<>() : gson.fromJson(json, mapType);
        saveLock.put(fileName, lock);
        String saveLockJson = gson.toJson(saveLock);
        SharedPreferences.Editor editor = context
                .getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_lock", saveLockJson);
        // commit writes synchronously, so the flag is persisted when this returns.
        editor.commit();
    }

    public final void removeLock(Context context, String fileName) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_lock", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        // Nothing stored means nothing to remove, so no write happens.
        if (json == null || json.length() == 0) {
            return;
        }
        Type mapType = new RemoveLockType().getType();
        Map<String, Boolean> saveLock = gson.fromJson(json, mapType);
        // A missing name leaves the map unchanged, yet it is still rewritten.
        saveLock.remove(fileName);
        String saveLockJson = gson.toJson(saveLock);
        SharedPreferences.Editor editor = context
                .getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_lock", saveLockJson);
        editor.commit();
    }
}
