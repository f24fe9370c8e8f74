/*
 * Settings screen built from R.xml.preferences. It decides which options are usable from two flags
 * in its arguments and from the Android version, and it handles taps on the review and twitter
 * items. The arguments bundle must be present, and each of the four looked-up preferences must
 * exist; otherwise setup throws a NullPointerException. A tap on review asks the Play in-app
 * review API for a flow and launches it after the request completes. A tap on twitter opens a
 * profile in the app if it is installed, or in the browser if not.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Copied from the isBio argument and used to enable the pref_key7 checkbox.
     */
    private boolean bioEnabled;
    /**
     * Copied from the isPremium argument and used to enable the pref_key16 seek bar.
     */
    private boolean premiumEnabled;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        Bundle args = getArguments();
        if (args != null) {
            // A key missing from the bundle reads as false, which disables the matching option.
            this.bioEnabled = args.getBoolean("isBio");
            this.premiumEnabled = args.getBoolean("isPremium");
        } else {
            // The fragment must be created with arguments; without them setup stops here.
            throw new NullPointerException();
        }
        CheckBoxPreference checkBoxPreference = findPreference("pref_key7");
        SwitchPreference switchPreference = findPreference("pref_key9");
        SeekBarPreference seekBarPreference = findPreference("pref_key16");
        ListPreference listPreference = findPreference("pref_key18");
        if (checkBoxPreference != null) {
            checkBoxPreference.setEnabled(this.bioEnabled);
        } else {
            throw new NullPointerException();
        }
        if (seekBarPreference != null) {
            seekBarPreference.setEnabled(this.premiumEnabled);
        } else {
            throw new NullPointerException();
        }
        // Without premium the seek bar is both disabled and forced to 3. With premium its summary
        // is cleared and its value is left alone.
        if (this.premiumEnabled) {
            seekBarPreference.setSummary("");
        } else {
            seekBarPreference.setValue(3);
        }

        // Only one of the pref_key9 switch and the pref_key18 list is visible and enabled: the
        // switch below API 29, the list on API 29 and above.
        if (Build.VERSION.SDK_INT < 29) { // android Q 未満
            if (switchPreference != null) {
                switchPreference.setVisible(true);
                switchPreference.setEnabled(true);
            } else {
                throw new NullPointerException();
            }
            if (listPreference != null) {
                listPreference.setEnabled(false);
                listPreference.setVisible(false);
            } else {
                throw new NullPointerException();
            }
        } else {
            if (listPreference != null) {
                listPreference.setVisible(true);
                listPreference.setEnabled(true);
            } else {
                throw new NullPointerException();
            }
            if (switchPreference != null) {
                switchPreference.setEnabled(false);
                switchPreference.setVisible(false);
            } else {
                throw new NullPointerException();
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // A null preference, or one with no key, skips the switch and falls through to return
        // false.
        String rootKey = preference != null ? preference.getKey() : null;

        if (rootKey != null) {
            switch (rootKey) {
                case "review": {
                    // requireContext throws if the fragment is not attached at the moment of the
                    // tap.
                    final ReviewManager reviewManager = ReviewManagerFactory.create(requireContext());
                    // The review request completes asynchronously. The review flow is launched
                    // only from the completion callback, and only when task.isSuccessful() is true.
                    final Task<ReviewInfo> requestTask = reviewManager.requestReviewFlow();
                    requestTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public final void onComplete(Task<ReviewInfo> task) {
                            if (task.isSuccessful()) {
                                ReviewInfo reviewInfo = task.getResult();
                                Task<Void> launchTask =
                                        reviewManager.launchReviewFlow(requireActivity(), reviewInfo);
                                // The attached listener does nothing, so the outcome of the review
                                // flow is never acted on.
                                launchTask.addOnSuccessListener(
                                        ReviewSuccessListener.instance);
                            }
                        }
                    });
                    break;
                }
                case "twitter": {
                    Uri uri;

                    Activity activity = getActivity();
                    PackageManager packageManager = activity != null
                            ? activity.getPackageManager() : null;
                    try {
                        if (packageManager != null) {
                            // getPackageInfo throws NameNotFoundException when the app is absent,
                            // which switches to the web URL. With no activity the check is skipped
                            // and the app URI is used.
                            packageManager.getPackageInfo(
                                    "com.twitter.android",
                                    PackageManager.GET_ACTIVITIES);// アプリが無い場合に発火
                        }
                        uri = Uri.parse("twitter://user?screen_name=example_account");

                    } catch (PackageManager.NameNotFoundException e) {

                        uri = Uri.parse("https://twitter.com/example_account");
                    }
                    // Opens the chosen URI with ACTION_VIEW; startActivity throws
                    // ActivityNotFoundException if no installed app can handle it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    break;
                }
            }
        }
        // Returns false for every key, so the click is always reported as not consumed.
        return false;
    }
}
