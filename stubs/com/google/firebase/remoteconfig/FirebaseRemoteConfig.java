// Stand-in for Firebase Remote Config: defaults from the app's XML resource; fetchAndActivate
// activates (replacing the last activated set) the published values in the Properties file
// named by the system property keymemo.remoteconfig.file, and fails, as offline, when there is none.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import org.xmlpull.v1.XmlPullParser;

/**
 * Defaults are parsed on the calling thread, and each task finishes before it is returned; in
 * getString, published values override the defaults key by key. Unlike Remote Config,
 * fetchAndActivate reports true even when the file holds the values already active.
 */
public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private volatile Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    /** Reads <defaultsMap><entry><key>k</key><value>v</value></entry>... from the resource. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            XmlResourceParser parser = app.getResources().getXml(xmlResId);
            String tag = null, key = null, value = "";
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("entry")) { key = null; value = ""; }
                } else if (e == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (e == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry") && key != null) defaults.put(key, value);
                    tag = null;
                }
            }
            parser.close();
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        String file = System.getProperty("keymemo.remoteconfig.file");
        try {
            if (file == null) throw new FileNotFoundException("No published config (keymemo.remoteconfig.file unset)");
            Properties published = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                published.load(in);
            }
            Map<String, String> fetched = new HashMap<>();
            for (String name : published.stringPropertyNames()) fetched.put(name, published.getProperty(name));
            // A new map replaces the active one, so a key dropped from the file falls back to its
            // default.
            active = fetched;
            source.setResult(true);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }
}
