/*
 * Gson type token for a String-to-String map, used by DirectoryPrefs.saveDirectory.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class SaveDirectoryType extends TypeToken<Map<String, String>> {
    SaveDirectoryType() {}
}
