/*
 * Drives AuthActivity, the launcher, through Robolectric. Each test stores settings, starts the
 * activity, types into the pass field and presses pass_ok, then reads the latest toast and the
 * intent the activity started. A null started intent means the gate held. A ListActivity or
 * OpenMemoActivity component means it let the user through. The list-row test also shows
 * ListActivity sending each row through AuthActivity with a NAME extra.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The launcher, the main password, the sub password of locked memos, biometric unlock. */
class AuthTest : AppTest() {
    @Test
    fun launcherOpensTheListWhenNoPasswordIsOn() {
        // With pref_key18 set to "d", the launcher switches the default night mode to yes. The
        // last line sets it back to no, since that default is process-wide and would carry into
        // later tests.
        settings.edit().putString("pref_key18", "d").commit()
        val auth = start(AuthActivity::class.java).get()
        assertEquals(ListActivity::class.java.name, started(auth)!!.component!!.className)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Types the password, presses OK, then runs the main looper so the toast and any started
     * activity are in place before the caller checks them.
     */
    private fun enter(auth: Activity, pass: String) {
        auth.findViewById<EditText>(R.id.pass).setText(pass)
        auth.findViewById<android.view.View>(R.id.pass_ok).performClick()
        idle()
    }

    /**
     * Starts the launcher and checks that it stopped at the main password: the msg_mainpass toast
     * shows and no activity has been started.
     */
    private fun mainPassOn() = start(AuthActivity::class.java).get().also {
        assertEquals(text(R.string.msg_mainpass), toast)
        assertNull(started(it))
    }

    /**
     * The biometric prompt counts as shown when the androidx biometric library's fragment is in
     * the activity's fragment manager under this tag.
     */
    private fun prompt(auth: AppCompatActivity) = auth.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")

    @Test
    fun mainPasswordOpensTheListOnlyWhenRight() {
        // With pref_key1 on and pref_key2 at 1234, the input 1111 is refused and nothing starts;
        // 1234 starts ListActivity and finishes the launcher.
        settings.edit().putBoolean("pref_key1", true).putString("pref_key2", "1234").commit()
        val auth = mainPassOn()
        enter(auth, "1111")
        assertEquals(text(R.string.msg_error_pass), toast)
        assertNull(started(auth))
        enter(auth, "1234")
        assertEquals(ListActivity::class.java.name, started(auth)!!.component!!.className)
        assertTrue(auth.isFinishing)
    }

    @Test
    fun biometricPromptOnlyWhenEnabledAndAvailable() {
        // With pref_key1 on but pref_key7 unset there is no prompt; turning pref_key7 on brings
        // it.
        settings.edit().putBoolean("pref_key1", true).commit()
        assertNull(prompt(mainPassOn()))
        settings.edit().putBoolean("pref_key7", true).commit()
        assertNotNull(prompt(mainPassOn()))
        // Once the shadow BiometricManager reports that it cannot authenticate, the prompt is
        // skipped even with both keys on. Because pref_key2 was never set in this test, 0000 opens
        // the list.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val auth = mainPassOn()
        assertNull(prompt(auth))
        enter(auth, "0000")
        assertEquals(ListActivity::class.java.name, started(auth)!!.component!!.className)
    }

    @Test
    fun resetCodeHintsOnTheSeventhAndResetsOnTheTenthInARow() {
        settings.edit().putBoolean("pref_key1", true).putString("pref_key2", "1234").putString("pref_key4", "5678").commit()
        val auth = mainPassOn()
        // Six entries of the reset code, then a wrong password, break the run. The next six
        // therefore count from one again and give only the plain error.
        repeat(6) { enter(auth, "06299260") }
        enter(auth, "1")
        repeat(6) { enter(auth, "06299260") }
        assertEquals(text(R.string.msg_error_pass), toast)
        // This is the seventh in a row, so it shows the hint. The eighth and ninth still leave
        // pref_key2 at 1234, and the tenth sets both pref_key2 and pref_key4 to 0000.
        enter(auth, "06299260")
        assertEquals(text(R.string.msg_reset_pass_hint), toast)
        repeat(2) { enter(auth, "06299260") }
        assertEquals("1234", settings.getString("pref_key2", ""))
        enter(auth, "06299260")
        assertEquals(text(R.string.msg_reset_pass), toast)
        assertEquals("0000", settings.getString("pref_key2", ""))
        assertEquals("0000", settings.getString("pref_key4", ""))
        // After the reset the old 1234 is refused and 0000 opens the list.
        enter(auth, "1234")
        assertNull(started(auth))
        enter(auth, "0000")
        assertEquals(ListActivity::class.java.name, started(auth)!!.component!!.className)
    }

    @Test
    fun listRowOpensLockedMemosThroughTheSubPassword() {
        memo("a.txt", "A")
        memo("b.txt", "B")
        LockPrefs().setLock(app, "a.txt", true)
        settings.edit().putString("pref_key4", "5678").commit()
        val list = start(ListActivity::class.java).get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerListView)
        // Both rows are clicked and the intents ListActivity started are keyed by their NAME
        // extra, so the test does not depend on the order of the rows.
        val sent = (0..1).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
            started(list)!!
        }.associateBy { it.getStringExtra("NAME") }
        // b.txt is not locked, so AuthActivity passes its NAME straight on without asking for
        // anything.
        val open = start(AuthActivity::class.java, sent["b.txt"]).get()
        assertEquals("b.txt", started(open)!!.getStringExtra("NAME"))
        val auth = start(AuthActivity::class.java, sent["a.txt"]).get()
        assertEquals(text(R.string.msg_subpass), toast)
        // For the locked a.txt the launcher asks for the sub password. 0000 is refused, and
        // pref_key4's 5678 opens OpenMemoActivity with the same NAME.
        enter(auth, "0000")
        assertEquals(text(R.string.msg_error_pass), toast)
        assertNull(started(auth))
        enter(auth, "5678")
        val next = started(auth)!!
        assertEquals(OpenMemoActivity::class.java.name, next.component!!.className)
        assertEquals("a.txt", next.getStringExtra("NAME"))
    }
}
