/*
 * Opens the settings screen and passes SettingsFragment two flags as the arguments isBio and
 * isPremium. isBio is whether Biometric reports biometrics as available, and isPremium is the
 * pref_key_premium value from user_data, or false when it is unset. The arguments are set before
 * the add transaction, so the fragment can read them from its first callback.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        //Firebase log
        Bundle bundle = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("SettingActivity", bundle);

        Biometric biometric = new Biometric();
        boolean isBio = biometric.isAvailable(this);

        //プリファレンスから情報を読み出してフラグメントに渡す
        SharedPreferences userPref = getSharedPreferences("user_data",Context.MODE_PRIVATE);
        boolean isPre = userPref.getBoolean("pref_key_premium",false);
        Bundle bdl = new Bundle();
        bdl.putBoolean("isBio",isBio);
        bdl.putBoolean("isPremium",isPre);
        Fragment fragment = new SettingsFragment();
        fragment.setArguments(bdl);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is added into settings_container, and the commit runs asynchronously after
        // onCreate returns.
        ft.add(R.id.settings_container,fragment);
        ft.commit();
    }
}
