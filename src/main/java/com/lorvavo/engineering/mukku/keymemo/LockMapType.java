/*
 * Gson type token for a String-to-Boolean map, used when reading lock flags.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class LockMapType extends TypeToken<Map<String, Boolean>> {
    LockMapType() {}
}
