/*
 * Exercises the settings screen through the preferences of its SettingsFragment, then the
 * password-change screen and the help viewer. pref starts one SettingActivity lazily and reuses
 * it; open clicks a preference and returns the intent the screen started. The password tests fill
 * the three fields, press the button and pause the activity before checking the toast and the
 * stored values. The help test checks how the decoded URL that the WebView last loaded ends for
 * each page.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder

/** The settings screen, changing the passwords, the help pages. */
class SettingsTest : AppTest() {
    /**
     * Set on first use by pref; a test that changes state before the screen starts assigns a new
     * activity here, as settingsFollowBiometricPremiumAndSdk does.
     */
    private lateinit var screen: AppCompatActivity

    private fun pref(key: String): Preference {
        if (!::screen.isInitialized) screen = start(SettingActivity::class.java).get()
        // The cast fails if any other fragment sits in settings_container.
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
        // An unknown key fails here at once with a NullPointerException.
        return fragment.findPreference(key)!!
    }

    private fun open(key: String): Intent {
        pref(key).performClick()
        return started(screen)!!
    }

    @Test
    fun settingsFollowBiometricPremiumAndSdk() {
        // pref_key16 is stored as 10, but with biometrics unavailable and no premium the slider is
        // disabled and the value reads back as 3; with both in place, 10 is kept.
        settings.edit().putInt("pref_key16", 10).commit()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertFalse(pref("pref_key7").isEnabled)
        val days = pref("pref_key16") as SeekBarPreference
        assertFalse(days.isEnabled)
        assertEquals(3, settings.getInt("pref_key16", 0))
        assertTrue(pref("pref_key18").isVisible && pref("pref_key18").isEnabled)
        assertFalse(pref("pref_key9").isVisible)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        userData.edit().putBoolean("pref_key_premium", true).commit()
        settings.edit().putInt("pref_key16", 10).commit()
        // A new SettingActivity is started so the screen is built again after the biometric and
        // premium state has changed.
        screen = start(SettingActivity::class.java).get()
        assertTrue(pref("pref_key7").isEnabled)
        assertTrue(pref("pref_key16").isEnabled)
        assertEquals(10, (pref("pref_key16") as SeekBarPreference).value)
    }

    @Test
    fun entriesOpenTheirScreens() {
        // Each entry's click must start the named activity class; both password entries lead to
        // the same PasswordSettingActivity.
        for ((key, type) in mapOf("pref_backup" to BackupActivity::class.java, "pref_premium" to BillingActivity::class.java,
                "pref_reward" to AdmobRewardActivity::class.java, "pref_main_pass" to PasswordSettingActivity::class.java,
                "pref_sub_pass" to PasswordSettingActivity::class.java, "pref_help" to HelpActivity::class.java)) {
            assertEquals(type.name, open(key).component!!.className)
        }
        // The twitter entry opens an https link until a package named com.twitter.android is
        // installed in the shadow package manager, and then opens a URI with the twitter scheme.
        assertEquals(Uri.parse("https://twitter.com/example_account"), open("twitter").data)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.twitter.android" })
        assertEquals("twitter", open("twitter").data!!.scheme)
    }

    /**
     * act 3 opens the app password screen through pref_main_pass, and any other value the memo
     * lock screen through pref_sub_pass; again defaults to new, giving a matching confirmation.
     * The toast is reset first so only this attempt's message is read, and the activity is paused
     * before callers check the saved values.
     */
    private fun change(act: Int, now: String, new: String, again: String = new) = start(PasswordSettingActivity::class.java, open(if (act == 3) "pref_main_pass" else "pref_sub_pass")).also {
        val a = it.get()
        ShadowToast.reset()
        a.findViewById<EditText>(R.id.edit_now_pass).setText(now)
        a.findViewById<EditText>(R.id.edit_new_pass).setText(new)
        a.findViewById<EditText>(R.id.edit_new_pass_again).setText(again)
        a.findViewById<android.view.View>(R.id.button_new_pass).performClick()
        idle()
        it.pause()
    }

    @Test
    fun changedPasswordsAreSavedOnLeaving() {
        // The toasts show that pref_key2 holds the app password and pref_key4 the memo lock
        // password.
        settings.edit().putString("pref_key2", "1234").commit()
        assertTrue(change(3, "1234", "56789012").get().isFinishing)
        assertEquals("New app password: 56789012", toast)
        assertEquals("56789012", settings.getString("pref_key2", ""))
        // The memo lock change is expected to accept 0000 as the current password even though
        // pref_key4 was never set here, and it must leave pref_key2 unchanged.
        change(4, "0000", "4321")
        assertEquals("New memo lock password: 4321", toast)
        assertEquals("4321", settings.getString("pref_key4", ""))
        assertEquals("56789012", settings.getString("pref_key2", ""))
    }

    @Test
    fun passwordRulesRefuseBadEntries() {
        settings.edit().putString("pref_key2", "1234").commit()
        // Each row holds the current password, the new one, the confirmation and the expected
        // message: a mismatched confirmation, an empty entry, a wrong current password, an
        // unchanged password, nine digits and a non-digit character are all refused. Since eight
        // digits were accepted above, the limit lies between eight and nine.
        val rules = listOf(listOf("1234", "5678", "5679", R.string.msg_error_newpass), listOf("1234", "", "", R.string.msg_error_newpass),
            listOf("1111", "5678", "5678", R.string.msg_now_pass_failed), listOf("1234", "1234", "1234", R.string.msg_pass_same),
            listOf("1234", "123456789", "123456789", R.string.msg_error_newpass), listOf("1234", "+123", "+123", R.string.msg_error_newpass))
        // The rows are List<Any>, so each field is cast back before use.
        for ((now, new, again, msg) in rules) {
            assertFalse(change(3, now as String, new as String, again as String).get().isFinishing)
            assertEquals(text(msg as Int), toast)
            assertEquals("1234", settings.getString("pref_key2", ""))
        }
    }

    @Test
    fun helpLoadsThePageNamedByTheExtra() {
        val notice = Intent(app, HelpActivity::class.java).putExtra("page", "notification")
        // Both preference clicks happen while the map is built, before any help activity starts;
        // the notice intent is built by hand with page set to notification.
        for ((intent, end) in mapOf(open("pref_help") to "/ヘルプ/", open("pref_privacy") to "/privacy-policy/", notice to "/お知らせ/")) {
            val help = start(HelpActivity::class.java, intent).get()
            val url = shadowOf(help.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            // Decoded before comparing so that the non-ASCII path endings match whether or not the
            // loaded URL was percent-encoded; the URL itself is the failure message.
            assertTrue(url, URLDecoder.decode(url, "UTF-8").endsWith(end))
        }
    }
}
