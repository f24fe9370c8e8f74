/*
 * Gson type token for a String-to-Integer map, used when reading display order.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class OrderMapType extends TypeToken<Map<String, Integer>> {
    OrderMapType() {}
}
