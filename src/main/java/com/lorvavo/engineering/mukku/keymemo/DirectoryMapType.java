/*
 * Gson type token for a String-to-String map, used when reading stored directories.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class DirectoryMapType extends TypeToken<Map<String, String>> {
    DirectoryMapType() {}
}
