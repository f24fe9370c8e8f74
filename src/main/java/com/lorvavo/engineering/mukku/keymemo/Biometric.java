/*
 * Returns true only when androidx BiometricManager reports BIOMETRIC_SUCCESS for the device.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;

public final class Biometric {
    public final boolean isAvailable(Context context) {
        androidx.biometric.BiometricManager mgr =
                androidx.biometric.BiometricManager.from(context);
        return mgr.canAuthenticate() == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
    }
}
