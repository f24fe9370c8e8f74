/*
 * Gson type token for a String-to-Integer map, used by OrderPrefs.setOrder.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class SaveOrderType extends TypeToken<Map<String, Integer>> {
    SaveOrderType() {}
}
