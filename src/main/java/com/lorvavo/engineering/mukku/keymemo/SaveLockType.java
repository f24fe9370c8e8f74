/*
 * Gson type token for a String-to-Boolean map, used by LockPrefs.setLock.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class SaveLockType extends TypeToken<Map<String, Boolean>> {
    SaveLockType() {}
}
