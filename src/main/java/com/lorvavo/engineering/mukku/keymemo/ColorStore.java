/*
 * Keeps a color choice per file as one JSON object that maps file names to color strings, stored
 * under pref_key_color in the user_data preferences. Each method reads the whole JSON, changes one
 * entry and writes the whole object back with a synchronous commit, so every call costs a full
 * parse and rewrite.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ColorStore {
    public final void saveColor(Context context, String fileName, String color) {
        String storedJson = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("pref_key_color", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        Map<String, String> map;
        if (storedJson == null || storedJson.length() == 0) {
            map = new LinkedHashMap<>();
        } else {
            map = gson.fromJson(storedJson, new PutColorMapType().getType());
        }
        // For example, stored {"a":"#FF0000"} and saveColor(ctx, "b", "#00FF00") gives
        // {"a":"#FF0000","b":"#00FF00"}; saving "a" again replaces its color instead of adding a
        // second key.
        map.put(fileName, color);
        String jsonColorCon = gson.toJson(map);
        SharedPreferences.Editor userPref = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        userPref.putString("pref_key_color", jsonColorCon);
        userPref.commit();
    }

    public final void removeColor(Context context, String fileName) {
        String storedJson = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("pref_key_color", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        // With nothing stored there is nothing to remove, so no write happens; removing a name
        // that is not present rewrites the same JSON.
        if (storedJson == null || storedJson.length() == 0) {
            return;
        }
        Map<String, String> map = gson.fromJson(storedJson, new RemoveColorMapType().getType());
        map.remove(fileName);
        String jsonColorCon = gson.toJson(map);
        SharedPreferences.Editor userPref = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        userPref.putString("pref_key_color", jsonColorCon);
        userPref.commit();
    }
}
