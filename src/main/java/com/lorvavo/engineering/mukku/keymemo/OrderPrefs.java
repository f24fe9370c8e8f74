/*
 * Keeps a map from file name to a display-order number as one JSON string under pref_key_order in
 * the private user_data preferences. Each call reads and parses the whole map, changes one entry,
 * then serializes and commits the full map. MemoPrefsReader.getOrder reads the same key and
 * returns -1 or -10 when there is no value.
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

public final class OrderPrefs {
    /**
     * Stores i for fileName, replacing any earlier value; i is not range-checked, and duplicates
     * across file names are allowed.
     */
    public final void setOrder(Context context, String fileName, int i) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_order", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        Type mapType = new SaveOrderType().getType();
        Map<String, Integer> saveOrder = (json == null || json.length() == 0)
                ? new LinkedHashMap<>() : gson.fromJson(json, mapType);
        // The int is boxed to Integer for the map, and Gson writes it as a JSON number.
        saveOrder.put(fileName, i);
        String saveOrderJson = gson.toJson(saveOrder);
        SharedPreferences.Editor editor = context
                .getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_order", saveOrderJson);
        // commit writes synchronously, so getOrder sees the value once this returns.
        editor.commit();
    }

    public final void removeOrder(Context context, String fileName) {
        String json = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("pref_key_order", "");
        GsonBuilder builder = new Gson().newBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        Gson gson = builder.create();
        // Nothing stored means nothing to remove, so the method returns without writing.
        if (json == null || json.length() == 0) {
            return;
        }
        Type mapType = new RemoveOrderType().getType();
        Map<String, Integer> saveOrder = gson.fromJson(json, mapType);
        // After removal getOrder returns -10 for this name while other entries remain; if the map
        // becomes empty, "{}" is stored, which is not an empty string.
        saveOrder.remove(fileName);
        String saveOrderJson = gson.toJson(saveOrder);
        SharedPreferences.Editor editor = context
                .getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        editor.putString("pref_key_order", saveOrderJson);
        editor.commit();
    }
}
