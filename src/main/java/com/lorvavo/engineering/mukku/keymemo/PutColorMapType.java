/*
 * Captures the Map<String, String> type Gson needs when saveColor parses JSON.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class PutColorMapType extends TypeToken<Map<String, String>> {
    PutColorMapType() {
    }
}
