package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public final class Biometric extends AppCompatActivity {
    public final boolean isAvailable(Context context) {
        androidx.biometric.BiometricManager mgr =
                androidx.biometric.BiometricManager.from(context);
        return mgr.canAuthenticate() == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
    }
}
