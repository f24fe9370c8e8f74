/*
 * Gson type token for a String-to-String map, used by DirectoryPrefs.removeDirectory.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class RemoveDirectoryType extends TypeToken<Map<String, String>> {
    RemoveDirectoryType() {}
}
