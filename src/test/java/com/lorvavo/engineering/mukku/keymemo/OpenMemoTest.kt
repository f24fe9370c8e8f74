/*
 * Drives the memo viewer under Robolectric: each viewer is started with the memo's file name in
 * the NAME extra, and its menu items are pressed by calling onOptionsItemSelected directly. The
 * first test checks the shown title and body, that volume-up is consumed once pref_key17 is set,
 * and the intents that share and edit start. The second checks that delete, once its dialog is
 * confirmed, either passes assertTrashed with title and body joined by a newline or, with
 * pref_key15 off, removes the file and its name from pref_key_directory.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** The memo viewer: showing, sharing, editing and deleting a memo. */
class OpenMemoTest : AppTest() {
    /**
     * Each call builds a new activity, so an earlier viewer can still be driven after a later one
     * opens, as viewer is after scroll.
     */
    private fun open(name: String) = start(OpenMemoActivity::class.java, Intent(app, OpenMemoActivity::class.java).putExtra("NAME", name)).get()

    @Test
    fun viewShowsTheMemoSharesItsBodyAndOpensTheEditor() {
        memo("a.txt", "T", "B")
        val viewer = open("a.txt")
        assertEquals("T", viewer.findViewById<TextView>(R.id.eTxtTitle).text.toString())
        assertEquals("B", viewer.findViewById<TextView>(R.id.eTxtContent).text.toString())
        // pref_key17 is committed before a second viewer opens, and only that second viewer is
        // asked about the volume key.
        settings.edit().putBoolean("pref_key17", true).commit()
        val scroll = open("a.txt")
        assertTrue(scroll.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        viewer.onOptionsItemSelected(RoboMenuItem(R.id.action_share))
        val share = started(viewer)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("B", share.getStringExtra(Intent.EXTRA_TEXT))
        viewer.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        val edit = started(viewer)!!
        assertEquals(EditMemoActivity::class.java.name, edit.component!!.className)
        assertEquals("a.txt", edit.getStringExtra("NAME"))
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun deleteMovesToTheTrashOrRemovesTheFileAndItsPrefs() {
        memo("a.txt", "T", "B")
        memo("b.txt", "U", "C", "Work")
        val trash = open("a.txt")
        // Delete only asks first, so nothing is checked until the dialog's positive button is
        // clicked.
        trash.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        idle()
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrashed("a.txt", "T\nB")
        assertTrue(trash.isFinishing)
        settings.edit().putBoolean("pref_key15", false).commit()
        val gone = open("b.txt")
        gone.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        idle()
        click(AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(files, "b.txt").exists())
        // pref_key_directory is one string checked by substring, so any leftover mention of b.txt
        // fails the test.
        assertFalse(userData.getString("pref_key_directory", "")!!.contains("b.txt"))
        assertTrue(gone.isFinishing)
    }
}
