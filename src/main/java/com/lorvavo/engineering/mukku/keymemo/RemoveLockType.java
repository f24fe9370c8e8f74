/*
 * Gson type token for a String-to-Boolean map, used by LockPrefs.removeLock.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class RemoveLockType extends TypeToken<Map<String, Boolean>> {
    RemoveLockType() {}
}
