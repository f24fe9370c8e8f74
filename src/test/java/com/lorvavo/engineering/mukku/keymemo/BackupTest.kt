/*
 * Exercises BackupActivity's local and cloud tabs end to end. Local backup and restore go through
 * a file request that pick answers with a file Uri. Cloud actions go through popups whose act
 * argument tells which one is up. Uploads land in a temporary folder named by the
 * keymemo.storage.dir property. A cloud backup needs premium first, and after cloudBackup a
 * FirebaseAuth user exists, so the cloud tests chain backup, wipe and restore.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.app.Activity
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** Local and cloud backup, restore and the account move code (BackupActivity). */
class BackupTest : AppTest() {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each test gets a fresh storage folder, set before any activity starts and cleared after, so
     * one test's uploads cannot be read by another.
     */
    @Before fun storage() { System.setProperty("keymemo.storage.dir", tmp.newFolder().path) }

    @After fun noStorage() { System.clearProperty("keymemo.storage.dir") }

    private fun backup() = start(BackupActivity::class.java).get()

    private fun press(a: Activity, id: Int) { a.findViewById<TextView>(id).performClick(); idle() }

    /**
     * Presses the button, then answers the activity it started for result with RESULT_OK and a
     * file Uri, as a document picker would. It then runs the looper so the backup or restore
     * completes.
     */
    private fun pick(a: Activity, id: Int, file: File) {
        press(a, id)
        val s = shadowOf(a)
        s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /**
     * Reads the act argument of the fragment tagged popup, which the tests compare to tell the
     * popups apart. The fragment must exist or this throws.
     */
    private fun act(a: BackupActivity) = a.supportFragmentManager.findFragmentByTag("popup")!!.requireArguments().getInt("act")

    private fun cloud(a: Activity) { a.findViewById<TabLayout>(R.id.layout_tab).getTabAt(1)!!.select(); idle() }

    /**
     * Records a premium purchase and starts the list, which sets pref_key_premium in userData. The
     * loop waits for that flag with real 50 ms sleeps between looper runs, up to ten seconds.
     */
    private fun premium() {
        BillingClient.recordPurchaseForTests("premium")
        start(ListActivity::class.java)
        val end = System.currentTimeMillis() + 10000
        while (!userData.getBoolean("pref_key_premium", false) && System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        assertTrue(userData.getBoolean("pref_key_premium", false))
    }

    /**
     * A cloud backup is: premium, tab 1, the backup button, popup 15, then confirm.
     */
    private fun cloudBackup(): BackupActivity {
        premium()
        val a = backup()
        cloud(a)
        press(a, R.id.button_backup)
        assertEquals(15, act(a))
        click(BUTTON_POSITIVE)
        return a
    }

    private fun cloudRestore(a: BackupActivity) { press(a, R.id.button_restore); assertEquals(16, act(a)); click(BUTTON_POSITIVE) }

    @Test
    fun localBackupFileRestoresMemosDirectoriesAndBothPreferenceSets() {
        // One memo filed under /d, its d.dir, settings of three value types and one userData int
        // are what the backup must carry.
        memo("a.txt", "Title", "Body", "/d")
        File(files, "d.dir").createNewFile()
        settings.edit().putString("pref_key11", "3").putBoolean("pref_key10", false).putInt("pref_key16", 10).commit()
        userData.edit().putInt("pref_key_files_size", 4).commit()
        // Every userData entry is copied before the backup, including those memo() wrote, so the
        // restored set can be compared whole.
        val user = userData.all.toMap()
        val target = tmp.newFile()
        pick(backup(), R.id.button_backup, target)
        // The backup file is JSON with exactly these three keys. The memo part is a string that
        // CryptoFile can decrypt, holding each memo's content field.
        val json = Gson().fromJson(target.readText(), Map::class.java)
        assertEquals(setOf("backup_memo_data", "backup_user_data", "backup_pref_data"), json.keys)
        assertTrue(CryptoFile().decrypt(json["backup_memo_data"] as String).contains("\"content\":\"Body\""))

        // Everything is wiped, so whatever is present after the restore came from the file.
        files.listFiles()!!.forEach { it.delete() }
        userData.edit().clear().commit()
        settings.edit().clear().commit()
        pick(backup(), R.id.button_restore, target)
        assertEquals("Title\nBody", File(files, "a.txt").readText())
        assertTrue(File(files, "d.dir").isFile)
        assertEquals(user, userData.all)
        // The restore brings the settings back with their types and adds no other keys.
        assertEquals(mapOf("pref_key11" to "3", "pref_key10" to false, "pref_key16" to 10), settings.all)
    }

    @Test
    fun restoreRefusesOtherFilesAndReadsOldMemoListsInsideTheFolder() {
        val file = tmp.newFile()
        // Each of these is refused with the same toast: JSON without the backup keys, text that is
        // not JSON, and a map whose backup_memo_data does not restore.
        for (bad in listOf("{\"x\":\"y\"}", "not a backup", "{\"backup_memo_data\":\"0123\"}")) {
            file.writeText(bad)
            pick(backup(), R.id.button_restore, file)
            assertEquals(text(R.string.msg_file_inappropriate), toast)
        }
        // A file holding one encrypted JSON array of memos is still read. Its fileName ../m.txt is
        // written as m.txt inside the files folder, and nothing lands in the parent.
        file.writeText(CryptoFile().encrypt("[{\"fileName\":\"../m.txt\",\"title\":\"T\",\"content\":\"C\"}]")!!)
        pick(backup(), R.id.button_restore, file)
        assertEquals("T\nC", File(files, "m.txt").readText())
        assertFalse(File(files.parentFile, "m.txt").exists())
        assertEquals(text(R.string.msg_success_restore), toast)
    }

    @Test
    fun cloudBackupIsForMembersAndUploadsToANewAccount() {
        // Without premium, both the cloud tab and its backup button show popup 17.
        val a = backup()
        cloud(a)
        assertEquals(17, act(a))
        click(BUTTON_POSITIVE)
        press(a, R.id.button_backup)
        assertEquals(17, act(a))
        memo("a.txt", "Title", "Body")
        // After premium the backup signs in, records a mail ending in @gmail.com and uploads a
        // file containing backup_memo_data.
        cloudBackup()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(userData.getString("pref_key_firestore_mail", "-")!!.endsWith("@gmail.com"))
        // The upload path uses the signed-in uid twice: once for the folder and once for the file
        // name.
        val up = File(System.getProperty("keymemo.storage.dir"), "backups/$uid/$uid.keymemo")
        assertTrue(up.readText().contains("backup_memo_data"))
        assertEquals(text(R.string.msg_success_cloud_backup), toast)
    }

    @Test
    fun cloudRestoreAsksForAMoveCodeWithoutAccountAndDownloadsWithOne() {
        premium()
        val a = backup()
        cloud(a)
        // With premium but no sign-in yet, restore shows popup 13 instead of downloading.
        cloudRestore(a)
        assertEquals(13, act(a))
        val m = memo("a.txt", "Title", "Body")
        cloudBackup()
        m.delete()
        // A new activity on the cloud tab shows the signed-in user ID, and the restore downloads
        // the earlier backup over the deleted memo.
        val b = backup().also { cloud(it) }
        assertTrue(b.findViewById<TextView>(R.id.user_id).text.startsWith("User ID: "))
        cloudRestore(b)
        assertEquals("Title\nBody", m.readText())
        assertEquals(text(R.string.msg_success_cloud_restore), toast)
    }

    @Test
    fun moveCodeHasTwelveHoursAndRestoresOnAnotherInstall() {
        val m = memo("a.txt", "Title", "Body")
        val a = cloudBackup()
        // Popup 14 issues a move code. The code is stored in pref_key_move_code and shown in
        // move_account_code, and pref_key_move_code_deadline is twelve hours ahead, give or take a
        // minute.
        press(a, R.id.button_move_account_code)
        assertEquals(14, act(a))
        click(BUTTON_POSITIVE)
        val code = userData.getString("pref_key_move_code", "-")!!
        assertEquals(code, a.findViewById<TextView>(R.id.move_account_code).text.toString())
        val deadline = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
            .parse(userData.getString("pref_key_move_code_deadline", "")!!)!!.time
        assertEquals(12 * 3600_000.0, (deadline - System.currentTimeMillis()).toDouble(), 60_000.0)
        // Asking again while the code is still in force gives the deadline error toast.
        press(a, R.id.button_move_account_code)
        click(BUTTON_POSITIVE)
        assertEquals(text(R.string.msg_error_move_code_deadline), toast)

        // a.txt is deleted and userData cleared, so only the move code can bring a.txt's text
        // back.
        m.delete()
        userData.edit().clear().commit()
        // The other install is signed in to an account of its own, which it no longer names.
        memo("b.txt", "Own", "Memo")
        cloudBackup()
        userData.edit().remove("pref_key_firestore_mail").commit()
        val b = backup()
        cloud(b)
        cloudRestore(b)
        assertEquals(13, act(b))
        // Entering the first account's code restores that account's backup, so a.txt returns with
        // Title and Body.
        dialog.findViewById<EditText>(R.id.edit_user_id).setText(code)
        click(BUTTON_POSITIVE)
        assertEquals("Title\nBody", m.readText())
    }
}
