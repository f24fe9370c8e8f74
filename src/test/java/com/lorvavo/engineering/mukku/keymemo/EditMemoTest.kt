/*
 * Runs EditMemoActivity through Robolectric and checks what reaches disk and userData. That means
 * the memo file (title, line break, body) and the JSON maps under pref_key_lock, pref_key_color
 * and pref_key_directory, keyed by file name. Menu items are driven through onOptionsItemSelected,
 * buttons and dialog items by clicks, and lifecycle steps through the controller. This lets a save
 * by menu, by confirmation and by pause each be seen apart. Settings are written before the editor
 * that should see them starts.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** The memo editor: new memos, edits, colours, moves, closing, auto-save, settings, deletes and shared input. */
class EditMemoTest : AppTest() {
    /**
     * Opens the editor on an existing memo by passing its file name as the NAME extra.
     */
    private fun edit(name: String) = start(EditMemoActivity::class.java, Intent(app, EditMemoActivity::class.java).putExtra("NAME", name))
    /**
     * Calls the menu handler with a bare RoboMenuItem, then runs the looper so any confirmation
     * dialog is up before the next click.
     */
    private fun EditMemoActivity.menu(id: Int) { onOptionsItemSelected(RoboMenuItem(id)); idle() }
    private fun EditMemoActivity.field(id: Int) = findViewById<EditText>(id)
    /**
     * Reads one of the userData JSON strings, or an empty string when it is absent.
     */
    private fun pref(key: String) = userData.getString(key, "")!!

    @Test
    fun newMemoFromTheListIsSavedWithItsPrefsAndEmptyOnesAreDiscarded() {
        File(files, "Work.dir").createNewFile()
        // A list opened in Work passes that directory on through the intent its fab starts. That
        // intent is reused here for both editors.
        val list = start(ListActivity::class.java, Intent(app, ListActivity::class.java).putExtra("DIRECTORY", "Work")).get()
        list.findViewById<android.view.View>(R.id.fab).performClick()
        val intent = started(list)!!
        val editor = start(EditMemoActivity::class.java, intent).get()
        editor.field(R.id.eTxtTitle).setText("Memo")
        editor.field(R.id.eTxtContent).setText("body")
        editor.menu(R.id.action_save)
        val name = files.list()!!.single { it.endsWith(".txt") }
        // A new file is named from its title followed by an eight-digit and a nine-digit number
        // joined by an underscore, then .txt.
        assertTrue(name, Regex("Memo\\d{8}_\\d{9}\\.txt").matches(name))
        assertEquals("Memo\nbody", File(files, name).readText())
        // A new memo gets an entry in each of the three maps: unlocked, white, and the directory
        // the list was showing. Saving it also raises the review count from 0 to 1.
        assertEquals("{\"$name\":false}", pref("pref_key_lock"))
        assertEquals("{\"$name\":\"#FFFFFF\"}", pref("pref_key_color"))
        assertEquals("{\"$name\":\"Work\"}", pref("pref_key_directory"))
        assertEquals(1, userData.getInt("pref_key_review_count", 0))
        assertEquals(text(R.string.msg_save), toast)
        assertTrue(editor.isFinishing)
        // A title of one space with no body counts as empty: the editor still finishes, but no
        // second file appears.
        val empty = start(EditMemoActivity::class.java, intent).get()
        empty.field(R.id.eTxtTitle).setText(" ")
        empty.menu(R.id.action_save)
        assertTrue(empty.isFinishing)
        assertEquals(1, files.list()!!.count { it.endsWith(".txt") })
    }

    @Test
    fun editConfirmsAndSavesLockColourAndDirectory() {
        memo("a.txt", "T", "B")
        File(files, "Work.dir").createNewFile()
        val editor = edit("a.txt").get()
        assertEquals("T", editor.field(R.id.eTxtTitle).text.toString())
        assertEquals("B", editor.field(R.id.eTxtContent).text.toString())
        editor.field(R.id.eTxtContent).setText("B2")
        editor.findViewById<android.view.View>(R.id.lock_button).performClick()
        assertEquals(text(R.string.msg_memo_lock), toast)
        editor.findViewById<android.view.View>(R.id.color_button).performClick()
        idle()
        dialog.findViewById<android.view.View>(R.id.color_button_gray).performClick()
        idle()
        editor.findViewById<android.view.View>(R.id.directory_button).performClick()
        idle()
        // The directory dialog lists Home first, then directory files under their raw names. So
        // item 1 is Work.dir, while the saved entry reads Work.
        assertEquals(listOf("Home", "Work.dir"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        clickItem(1)
        editor.menu(R.id.action_save)
        // For an existing memo the menu save only opens a confirmation, and the file keeps T\nB
        // until BUTTON_POSITIVE is pressed. Then the body, lock, gray (#999999) and directory are
        // all written.
        assertEquals("T\nB", File(files, "a.txt").readText())
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("T\nB2", File(files, "a.txt").readText())
        assertEquals("{\"a.txt\":true}", pref("pref_key_lock"))
        assertEquals("{\"a.txt\":\"#999999\"}", pref("pref_key_color"))
        assertEquals("{\"a.txt\":\"Work\"}", pref("pref_key_directory"))
        assertTrue(editor.isFinishing)
    }

    @Test
    fun premiumFromARecordedPurchaseOffersThePremiumColours() {
        // The purchase is picked up by ListActivity, which sets pref_key_premium. The loop waits
        // for it with real sleeps, up to ten seconds, before the editor opens.
        BillingClient.recordPurchaseForTests("premium")
        start(ListActivity::class.java)
        val end = System.currentTimeMillis() + 10000
        while (!userData.getBoolean("pref_key_premium", false) && System.currentTimeMillis() < end) { Thread.sleep(100); idle() }
        memo("a.txt", "T", "B")
        val editor = edit("a.txt").get()
        editor.findViewById<android.view.View>(R.id.color_button).performClick()
        idle()
        // The red button is used only after premium is set, and its choice saves as #C9171E.
        dialog.findViewById<android.view.View>(R.id.color_button_red).performClick()
        idle()
        editor.menu(R.id.action_save)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("{\"a.txt\":\"#C9171E\"}", pref("pref_key_color"))
    }

    @Test
    fun closeWithoutSavingDiscardsWhilePauseAutoSavesUnlessTurnedOff() {
        memo("a.txt", "T", "B")
        val closed = edit("a.txt")
        closed.get().field(R.id.eTxtContent).setText("X")
        // Cancel, once confirmed, discards the typed X, and the pause that follows finishing does
        // not write it either.
        closed.get().menu(R.id.action_cancel)
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(closed.get().isFinishing)
        closed.pause()
        assertEquals("T\nB", File(files, "a.txt").readText())
        val paused = edit("a.txt")
        paused.get().field(R.id.eTxtContent).setText("Y")
        // Pausing without any save writes the edit and finishes the editor.
        paused.pause()
        assertEquals("T\nY", File(files, "a.txt").readText())
        assertTrue(paused.get().isFinishing)
        // With pref_key14 off, a pause leaves the file as the last save left it.
        settings.edit().putBoolean("pref_key14", false).commit()
        val off = edit("a.txt")
        off.get().field(R.id.eTxtContent).setText("Z")
        off.pause()
        assertEquals("T\nY", File(files, "a.txt").readText())
    }

    @Test
    fun fontSizeAndVolumeKeyScrollFollowTheSettings() {
        memo("a.txt", "T", "line1\nline2")
        // pref_key13 chooses the sizes: l gives a large title and medium body, and s gives a small
        // title and very small body. Sizes are compared in pixels to within 0.01.
        for ((size, dims) in mapOf("l" to (R.dimen.font_size_large to R.dimen.font_size_medium), "s" to (R.dimen.font_size_small to R.dimen.font_size_very_small))) {
            settings.edit().putString("pref_key13", size).commit()
            val editor = edit("a.txt").get()
            assertEquals(app.resources.getDimension(dims.first), editor.field(R.id.eTxtTitle).textSize, 0.01f)
            assertEquals(app.resources.getDimension(dims.second), editor.field(R.id.eTxtContent).textSize, 0.01f)
        }
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        val plain = edit("a.txt").get()
        plain.field(R.id.eTxtContent).setSelection(0)
        // Without pref_key17 the volume key leaves the cursor at 0.
        plain.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down)
        assertEquals(0, plain.field(R.id.eTxtContent).selectionStart)
        settings.edit().putBoolean("pref_key17", true).commit()
        val scroll = edit("a.txt").get()
        scroll.field(R.id.eTxtContent).setSelection(0)
        // With pref_key17 on, the editor handles the key and moves the cursor to 11. That is the
        // length of line1\nline2 (5 + 1 + 5), so one press from 0 reaches the end of this body.
        assertTrue(scroll.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down))
        assertEquals(11, scroll.field(R.id.eTxtContent).selectionStart)
    }

    @Test
    fun deleteMovesToTheTrashOrRemovesTheFileAndItsPrefs() {
        memo("a.txt", "T", "B")
        memo("b.txt", "U", "C", "Work")
        val trash = edit("a.txt").get()
        // By default a confirmed delete moves the memo to the trash, as assertTrashed checks.
        trash.menu(R.id.action_delete)
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrashed("a.txt", "T\nB")
        assertTrue(trash.isFinishing)
        // With pref_key15 off, delete removes the file and drops b.txt from all three maps, while
        // a.txt's trash entry stays in pref_key_directory.
        settings.edit().putBoolean("pref_key15", false).commit()
        val gone = edit("b.txt").get()
        gone.menu(R.id.action_delete)
        click(AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(files, "b.txt").exists())
        for (key in listOf("pref_key_lock", "pref_key_color", "pref_key_directory")) assertFalse(key, pref(key).contains("b.txt"))
        assertTrue(pref("pref_key_directory").contains("a.txt"))
        assertTrue(gone.isFinishing)
    }

    @Test
    fun sharedTextAndOpenedFilesBecomeTheBody() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared")
        // ACTION_SEND text fills the body and leaves the title empty, so the saved file is a line
        // break followed by shared.
        val shared = start(EditMemoActivity::class.java, send.setClass(app, EditMemoActivity::class.java)).get()
        assertEquals("shared", shared.field(R.id.eTxtContent).text.toString())
        shared.menu(R.id.action_save)
        assertEquals("\nshared", File(files, files.list()!!.single { it.endsWith(".txt") }).readText())
        val source = File(app.cacheDir, "in.txt").apply { writeText("  from file \n") }
        val view = Intent(Intent.ACTION_VIEW, Uri.fromFile(source)).setClass(app, EditMemoActivity::class.java)
        val prompt = start(EditMemoActivity::class.java, view)
        val asked = prompt.get()
        // An ACTION_VIEW file Uri makes the editor request WRITE_EXTERNAL_STORAGE before it reads
        // anything.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(asked).lastRequestedPermission.requestedPermissions.single())
        // The permission prompt pauses the editor; it stays open for the answer.
        prompt.pause()
        // The answer comes with request code 1000 and a denial. The editor then shows
        // msg_permission_error, stays open and leaves the body empty.
        asked.onRequestPermissionsResult(1000, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        prompt.resume()
        assertFalse(asked.isFinishing)
        assertEquals(text(R.string.msg_permission_error), toast)
        assertEquals("", asked.field(R.id.eTxtContent).text.toString())
        // With both storage permissions granted up front, a new editor reads the file at once and
        // trims the leading spaces and the trailing space and line break.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals("from file", start(EditMemoActivity::class.java, view).get().field(R.id.eTxtContent).text.toString())
    }
}
