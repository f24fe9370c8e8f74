package com.lorvavo.engineering.mukku.keymemo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdRequest
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What the app's tests share: its context, preferences, memo files, dialogs and toasts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    val userData: SharedPreferences get() = app.getSharedPreferences("user_data", Context.MODE_PRIVATE)
    val settings: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)
    val files: File get() = app.filesDir

    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun resetStandIns() {
        // Activities left alive would be recreated by a later test's night-mode change.
        controllers.forEach { runCatching { it.close() } }
        AdRequest.setFillForTests(false)
        BillingClient.clearPurchasesForTests()
        FirebaseAuth.resetForTests()
    }

    /** Runs what the app posted to the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Writes a memo file as the editor does: the title, a line break, the body. */
    fun memo(name: String, title: String, body: String = "", directory: String = ""): File {
        val file = File(files, name)
        file.writeText(title + "\n" + body)
        if (directory != "") DirectoryPrefs().saveDirectory(app, name, directory)
        return file
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        idle()
        return controller
    }

    /** The activity that [activity] started last, or null. */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun click(button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    fun clickItem(index: Int) {
        shadowOf(dialog).clickOnItem(index)
        idle()
    }

    val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(id: Int) = app.getString(id)

    /** A delete to the trash keeps the memo's file and moves it to the trash directory. */
    fun assertTrashed(name: String, content: String) {
        assertEquals(content, File(files, name).readText())
        assertEquals("/" + text(R.string.trash), MemoPrefsReader().getDirectory(app, name))
        assertEquals(text(R.string.msg_del), toast)
    }
}
