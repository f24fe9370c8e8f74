/*
 * Opens one web page in a WebView with JavaScript enabled, chosen by the "page" intent extra. Each
 * of "help", "privacy" and "notification" also logs its own analytics event with an empty bundle.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_help);
        WebView webView=findViewById(R.id.web_view);
        String page =this.getIntent().getStringExtra("page");
        Bundle params = new Bundle();
        // Any other or missing extra leaves url empty, so an empty string is loaded and no event
        // is logged.
        String url="";
        FirebaseAnalytics mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);
        // Calling equals on the literal keeps a null extra from throwing.
        if ("help".equals(page)) {
            url= "https://apps.example/%e3%82%a2%e3%83%97%e3%83%aa/%e9%8d%b5%e3%83%a1%e3%83%a2%e3%83%83/%e3%83%98%e3%83%ab%e3%83%97/";
            mFirebaseAnalytics.logEvent("Help", params);
        }else if ("privacy".equals(page)) {
            url="https://apps.example/privacy-policy/";
            mFirebaseAnalytics.logEvent("PrivacyPolicy", params);
        }else if ("notification".equals(page)){
            url="https://apps.example/%e3%82%a2%e3%83%97%e3%83%aa/%e9%8d%b5%e3%83%a1%e3%83%a2%e3%83%83/%e3%81%8a%e7%9f%a5%e3%82%89%e3%81%9b/";
            mFirebaseAnalytics.logEvent("Notifications", params);
        }

        WebSettings webSettings = webView.getSettings();
        // Scripts are enabled before loadUrl, so they run on the first load.
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(url);


    }
}
