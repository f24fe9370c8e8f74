/*
 * Offers a rewarded ad and, once the user finishes watching it, stores a reward deadline seven
 * days ahead. Each resume loads an ad, and a successful load opens AdPromptDialog. A positive
 * answer shows the ad, and a negative answer closes the activity. Earning the reward writes the
 * deadline to the "user_data" preferences, and the ad callbacks log analytics events, all sharing
 * one empty params bundle.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class AdmobRewardActivity extends AppCompatActivity implements AdPromptDialog.AdConsentListener {
    /**
     * Both are "yyyy-MM-dd" strings fixed in onCreate; deadLine is today plus seven days.
     */
    private String today;
    private String deadLine;
    private RewardedAd rewardedAd;
    private final String adUnitId="ca-app-pub-0000000000000000/0000000000";
    private Bundle params;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date today=new Date();
        Calendar calender=Calendar.getInstance();
        calender.setTime(today);
        // Calendar.add rolls over month and year ends, so day 28 of a 31-day month becomes day 4
        // of the next month.
        calender.add(Calendar.DAY_OF_MONTH, 7);
        this.today=format.format(today);
        this.deadLine=format.format(calender.getTime());
        params = new Bundle();
        mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("RewardActivity", params);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to the activity starts a new load and, on success,
        // a new prompt.
        this.loadRewardedAd();
    }
    private final void loadRewardedAd() {
        Toast.makeText(getApplicationContext(),R.string.msg_load_ads,Toast.LENGTH_SHORT).show();
        // The new instance replaces the one in the field, so onPositiveClick acts on the most
        // recent load.
        this.rewardedAd = new RewardedAd(this, adUnitId);
        AdRequest adRequest = (new AdRequest.Builder()).build();
        this.rewardedAd.loadAd(adRequest, rewardLoadCallback);
    }
    @Override
    public void onPositiveClick(
            DialogFragment dialog
    ){
        // If the ad is not loaded, this click does nothing and the activity stays open.
        if (this.rewardedAd.isLoaded()) {
            this.rewardedAd.show(this, rewardShowCallback);
        }


    }

    @Override
    public void onNegativeClick(
            DialogFragment dialog){
        // Declining closes the activity without saving a deadline.
        this.finish();
    }

    private final void showAdPrompt() {
        (new AdPromptDialog()).show(this.getSupportFragmentManager(), "admob");
    }
    private final void saveRewardDeadline() {

        SharedPreferences sp = this.getSharedPreferences("user_data", Context.MODE_PRIVATE);

        // commit writes synchronously and overwrites any deadline saved earlier.
        sp.edit().putString("pref_key_reward_day", deadLine).commit();

        Toast.makeText(getApplicationContext(),R.string.msg_reward_get,Toast.LENGTH_SHORT).show();
    }
    private final RewardedAdLoadCallback rewardLoadCallback=new RewardedAdLoadCallback() {
        //報酬の読込成功
        @Override
        public void onRewardedAdLoaded() {

            // The prompt appears only after a successful load.
            showAdPrompt() ;

        }

        //報酬の読込失敗
        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            // A failed load only shows a toast; no prompt appears until a later resume loads
            // again.
            Toast.makeText(getApplicationContext(),R.string.msg_reward_load_error,Toast.LENGTH_SHORT).show();

        }
    };

    private final RewardedAdCallback rewardShowCallback=new RewardedAdCallback() {
        //リワード広告が閉じられた際に呼ばれる
        @Override
        public void onRewardedAdClosed() {

            mFirebaseAnalytics.logEvent("ClosedRewardAd", params);
        }



        //リワード広告が表示された際に呼ばれる
        @Override
        public void onRewardedAdOpened() {
            mFirebaseAnalytics.logEvent("ShowedRewardAd", params);

        }


        //リワード広告が正常に表示できなかった際に呼ばれる
        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            Toast.makeText(getApplicationContext(),R.string.msg_reward_load_error,Toast.LENGTH_SHORT).show();

        }


        //リワード広告の視聴を完了した際に呼ばれる
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            // This is the only call to saveRewardDeadline, so only a finished ad stores the
            // deadline.
            saveRewardDeadline() ;
            mFirebaseAnalytics.logEvent("FinishedRewardAd", params);
        }
    };

}
