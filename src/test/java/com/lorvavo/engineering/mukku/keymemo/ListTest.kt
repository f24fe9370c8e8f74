/*
 * Drives ListActivity with memo and .dir files in the app's files folder, and checks what its
 * RecyclerView shows after a measure and layout. Directory membership, colours, locks and manual
 * order are set through DirectoryPrefs, ColorStore, LockPrefs and userData before the activity
 * starts. Settings such as the sort mode are changed between pause and resume so the list rebuilds
 * on resume. Drawer items are invoked through the NavigationView menu, and delayed posts run
 * through later, which moves the main looper clock on by one second.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration

/** The memo list: levels and sorting, directories, trash, manual order, notice badge, review prompt. */
class ListTest : AppTest() {
    /**
     * Lays the RecyclerView out at 1080 by 1920 px so it creates its row views. Only the rows that
     * fit on that screen are returned, top first.
     */
    fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerListView)
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return List(rv.childCount) { rv.getChildAt(it) }
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun titles(a: Activity) = rows(a).map { it.text(R.id.list_title) }
    /**
     * Gives a wall-clock time the given number of hours back, used with setLastModified.
     */
    fun ago(hours: Int) = System.currentTimeMillis() - hours * 3_600_000L
    /**
     * Moves the main looper clock on one second, running whatever was posted with a delay up to
     * then, such as long-press detection.
     */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * A directory is an empty file named name.dir. A parent is saved only when one is given;
     * otherwise the directory sits at home.
     */
    fun dir(name: String, parent: String = "") {
        File(files, "$name.dir").writeText("")
        if (parent != "") DirectoryPrefs().saveDirectory(app, "$name.dir", parent)
    }

    fun menu(a: Activity, id: Int) {
        a.findViewById<NavigationView>(R.id.drawer).menu.performIdentifierAction(id, 0)
        idle()
    }

    fun tap(a: Activity, title: String) {
        rows(a).first { it.text(R.id.list_title) == title }.performClick()
        idle()
    }

    /**
     * Changes the sort mode, and optionally the saved manual order, while paused so that resume
     * rebuilds the list with them.
     */
    fun sort(c: ActivityController<ListActivity>, mode: String, order: String? = null) {
        c.pause()
        settings.edit().putString("pref_key11", mode).commit()
        if (order != null) userData.edit().putString("pref_key_order", order).commit()
        c.resume()
        idle()
    }

    @After
    fun noConfig() {
        System.clearProperty("keymemo.remoteconfig.file")
    }

    @Test
    fun listShowsTheLevelInEachSortModeAndBackGoesUp() {
        // Charlie, Bravo and Alpha are 3, 2 and 1 hours old, so title order and time order differ.
        // d.txt sits in Dir, and Sub sits in Dir.
        memo("a.txt", "Charlie").setLastModified(ago(3))
        memo("b.txt", "Alpha").setLastModified(ago(1))
        memo("c.txt", "Bravo").setLastModified(ago(2))
        memo("d.txt", "Inner", "", "Dir")
        dir("Dir")
        dir("Sub", "Dir")
        val c = start(ListActivity::class.java)
        val a = c.get()
        val pankuzu = a.findViewById<TextView>(R.id.pankuzu)
        // The default mode sorts home by title, with Dir among the memos. Tapping a directory
        // opens its level, and pankuzu shows the path.
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Dir"), titles(a))
        tap(a, "Dir")
        assertEquals(listOf("Inner", "Sub"), titles(a))
        tap(a, "Sub")
        assertEquals("HOME/Dir/Sub", pankuzu.text.toString())
        assertEquals(listOf<String>(), titles(a))
        a.onBackPressed()
        assertEquals("HOME/Dir", pankuzu.text.toString())
        a.onBackPressed()
        assertEquals("HOME", pankuzu.text.toString())
        // Mode 2 reverses the title order. Mode 3 goes oldest first and puts Dir last; mode 4 goes
        // newest first and puts Dir first.
        sort(c, "2")
        assertEquals(listOf("Dir", "Charlie", "Bravo", "Alpha"), titles(a))
        sort(c, "3")
        assertEquals(listOf("Charlie", "Bravo", "Alpha", "Dir"), titles(a))
        sort(c, "4")
        assertEquals(listOf("Dir", "Alpha", "Bravo", "Charlie"), titles(a))
        // With dates hidden, the date sorts still follow the files' times.
        settings.edit().putBoolean("pref_key10", false).commit()
        sort(c, "3")
        assertEquals(listOf("Charlie", "Bravo", "Alpha", "Dir"), titles(a))
        sort(c, "4")
        assertEquals(listOf("Dir", "Alpha", "Bravo", "Charlie"), titles(a))
        // Mode 5 follows pref_key_order: b.txt 0, Dir.dir 1, a.txt 2, c.txt 3 gives Alpha, Dir,
        // Charlie, Bravo.
        sort(c, "5", """{"a.txt":2,"b.txt":0,"c.txt":3,"Dir.dir":1}""")
        assertEquals(listOf("Alpha", "Dir", "Charlie", "Bravo"), titles(a))
        // At home there is no level to go up to, so back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /** The colour box shows an image and, as the adapter scales it, stays inside the row and left of the title. */
    fun boxFits(row: View): Boolean {
        val box = row.findViewById<ImageView>(R.id.color_box)
        val scaled = Rect().also { box.getHitRect(it) }
        // getHitRect gives the box's bounds after scaling, relative to the row. The allowed area
        // runs from the row's left edge to the left of the title's container, over the full row
        // height.
        return box.drawable != null && Rect(0, 0, (row.findViewById<View>(R.id.list_title).parent as View).left, row.height).contains(scaled)
    }

    @Test
    fun rowsShowDatesColoursAndLocks() {
        // r.txt has a title over twenty characters and is red and locked; w.txt has no colour or
        // lock. Folder sorts between them by title.
        val red = memo("r.txt", "A title longer than twenty")
        memo("w.txt", "Plain")
        dir("Folder")
        ColorStore().saveColor(app, "r.txt", "#FF0000")
        LockPrefs().setLock(app, "r.txt", true)
        val c = start(ListActivity::class.java)
        // Default title order gives the rows as r.txt, Folder, w.txt.
        val (r, d, w) = rows(c.get())
        assertTrue(boxFits(r))
        assertTrue(boxFits(d))
        // Titles are cut to their first 20 characters, trailing space included.
        assertEquals("A title longer than ", r.text(R.id.list_title))
        assertEquals(SimpleDateFormat("yyyy/MM/dd/HH:mm:ss").format(red.lastModified()), r.text(R.id.list_time))
        // The colour reaches the box as an SRC_ATOP filter, and a memo with no saved colour gets
        // white.
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), r.findViewById<ImageView>(R.id.color_box).colorFilter)
        assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), w.findViewById<ImageView>(R.id.color_box).colorFilter)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.lock_icon).visibility)
        assertEquals(View.INVISIBLE, w.findViewById<View>(R.id.lock_icon).visibility)
        // Hiding dates with pref_key10 while paused blanks the time text after resume.
        c.pause()
        settings.edit().putBoolean("pref_key10", false).commit()
        c.resume()
        assertEquals("", rows(c.get())[0].text(R.id.list_time))
    }

    @Test
    fun manualOrderFallsBackToRunningIndexAndAfterTheSavedMaximum() {
        settings.edit().putString("pref_key11", "5").commit()
        memo("1.txt", "Delta")
        memo("2.txt", "Charlie")
        memo("3.txt", "Bravo")
        memo("4.txt", "Alpha")
        // Only 2.txt and 4.txt have saved positions, 3 and 1, and pref_key_files_size is 3.
        userData.edit().putString("pref_key_order", """{"2.txt":3,"4.txt":1}""").putInt("pref_key_files_size", 3).commit()
        val c = start(ListActivity::class.java)
        // Alpha (1) and Charlie (3) keep their places. Delta and Bravo, which had none, follow
        // after 3 in file order, and pref_key_files_size rises by one for each of them, from 3 to
        // 5.
        assertEquals(listOf("Alpha", "Charlie", "Delta", "Bravo"), titles(c.get()))
        assertEquals(5, userData.getInt("pref_key_files_size", 0))
        c.pause()
        // With no saved order at all, the list falls back to the files' own order, 1.txt to 4.txt.
        userData.edit().remove("pref_key_order").remove("pref_key_files_size").commit()
        c.resume()
        assertEquals(listOf("Delta", "Charlie", "Bravo", "Alpha"), titles(c.get()))
    }

    /**
     * Creates a directory through the drawer's dialog and confirms it.
     */
    fun newDir(a: Activity, name: String) {
        menu(a, R.id.side_menu_new_dir)
        dialog.findViewById<EditText>(R.id.directory_title).setText(name)
        click(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Enters the drawer's edit mode, taps the directory row and picks an action. In these tests
     * item 0 renames, 1 moves and 2 deletes.
     */
    fun editDir(a: Activity, title: String, item: Int) {
        menu(a, R.id.side_menu_edit_dir)
        tap(a, title)
        clickItem(item)
    }

    @Test
    fun directoriesAreCreatedRenamedAndDeleted() {
        // m.txt is filed under Work before Work.dir exists.
        memo("m.txt", "Memo", "", "Work")
        val a = start(ListActivity::class.java).get()
        // Once Work exists, the memo inside it no longer shows at home; only the directory does.
        newDir(a, "Work")
        assertEquals(text(R.string.msg_directory_created), toast)
        assertEquals(listOf("Work"), titles(a))
        editDir(a, "Work", 0)
        assertEquals("Work", dialog.findViewById<EditText>(R.id.directory_title).text.toString())
        dialog.findViewById<EditText>(R.id.directory_title).setText("Job")
        // Renaming replaces Work.dir with Job.dir and leaves no Work.dir in pref_key_directory,
        // yet the memo is still found inside Job.
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Job"), titles(a))
        assertFalse(File(files, "Work.dir").exists())
        assertFalse(userData.getString("pref_key_directory", "")!!.contains("Work.dir"))
        tap(a, "Job")
        assertEquals(listOf("Memo"), titles(a))
        a.onBackPressed()
        // Deleting Job removes its file, and its memo shows at home again.
        editDir(a, "Job", 2)
        click(AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(files, "Job.dir").exists())
        assertEquals(listOf("Memo"), titles(a))
    }

    @Test
    fun newDirectoryNeedsAFreeUniqueShortName() {
        // Eight directories already exist, so room is left for two more.
        for (i in 1..8) dir("d$i")
        val a = start(ListActivity::class.java).get()
        newDir(a, "d1")
        assertEquals(text(R.string.msg_error_directory_name), toast)
        // A 16-character name is refused for length. The 15-character one is accepted as the
        // ninth, x makes ten, and y is refused for count.
        newDir(a, "abcdefghijklmnop")
        assertEquals(text(R.string.msg_error_directory_name_length), toast)
        newDir(a, "abcdefghijklmno")
        newDir(a, "x")
        assertEquals(text(R.string.msg_directory_created), toast)
        newDir(a, "y")
        assertEquals(text(R.string.msg_error_directory_size), toast)
        assertEquals(10, files.list()!!.count { it.endsWith(".dir") })
    }

    @Test
    fun directoryMovesRefuseItselfAndItsDescendants() {
        // A holds B, which holds C; D and E are at home.
        dir("A")
        dir("B", "A")
        dir("C", "B")
        dir("D")
        dir("E")
        val a = start(ListActivity::class.java).get()
        // When moving A, item 1 is A itself and items 2 and 3 are its child B and grandchild C, so
        // all three are refused. Item 4, D, succeeds.
        for ((target, msg) in listOf(1 to R.string.msg_directory_move_failed_own, 2 to R.string.msg_directory_move_failed_child,
                3 to R.string.msg_directory_move_failed_child, 4 to R.string.msg_directory_move_success)) {
            editDir(a, "A", 1)
            clickItem(target)
            assertEquals(text(msg), toast)
        }
        // E goes into C (item 3), which leaves only D at home, since A now sits in D.
        editDir(a, "E", 1)
        clickItem(3)
        assertEquals(listOf("D"), titles(a))
        // C is now under D through A and B, so moving D into C is refused. E stays in C, as the
        // last check shows.
        editDir(a, "D", 1)
        clickItem(3)
        assertEquals(text(R.string.msg_directory_move_failed_child), toast)
        assertEquals("C", MemoPrefsReader().getDirectory(app, "E.dir"))
    }

    @Test
    fun trashListsNewestFirstRestoresDeletesAndEmpties() {
        memo("home.txt", "Home")
        // Old, Mid and New are 3, 2 and 1 hours old in /Trash. Old is also locked and red, and New
        // is red.
        for ((i, t) in listOf("Old", "Mid", "New").withIndex()) memo("t$i.txt", t, "", "/Trash").setLastModified(ago(3 - i))
        LockPrefs().setLock(app, "t0.txt", true)
        ColorStore().saveColor(app, "t0.txt", "#FF0000")
        ColorStore().saveColor(app, "t2.txt", "#FF0000")
        val a = start(ListActivity::class.java).get()
        menu(a, R.id.side_menu_trash)
        assertEquals("HOME/Trash", a.findViewById<TextView>(R.id.pankuzu).text.toString())
        // The trash lists newest first, and pankuzu shows HOME/Trash.
        assertEquals(listOf("New", "Mid", "Old"), titles(a))
        tap(a, "New")
        // Item 0 of a trash row's menu restores the memo, so New leaves the trash.
        clickItem(0)
        assertEquals(listOf("Mid", "Old"), titles(a))
        tap(a, "Old")
        // Item 1 deletes for good once confirmed: the file is gone and no userData value names
        // t0.txt.
        clickItem(1)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Mid"), titles(a))
        assertFalse(File(files, "t0.txt").exists())
        assertFalse(userData.all.values.any { "t0.txt" in it.toString() })
        // Emptying the trash removes Mid's file as well, while the restored t2.txt keeps its
        // colour.
        a.findViewById<View>(R.id.trash_clear).performClick()
        idle()
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), titles(a))
        assertEquals(setOf("home.txt", "t2.txt"), files.list()!!.filter { it.endsWith(".txt") }.toSet())
        assertEquals("#FF0000", MemoPrefsReader().getColor(app, "t2.txt"))
        // Home now shows the restored New beside Home.
        a.onBackPressed()
        assertEquals(listOf("Home", "New"), titles(a))
    }

    @Test
    fun trashDropsExpiredAndSurplusEntries() {
        // Dates are hidden, but the trash still goes by the files' times.
        settings.edit().putBoolean("pref_key10", false).commit()
        // A file 74 hours old is past the cutoff and one 70 hours old is not. The expired file is
        // deleted when the list starts, before the trash is opened.
        memo("x.txt", "Expired", "", "/Trash").setLastModified(ago(74))
        memo("k.txt", "Kept", "", "/Trash").setLastModified(ago(70))
        for (i in 1..4) memo("n$i.txt", "N$i", "", "/Trash").setLastModified(ago(i))
        val a = start(ListActivity::class.java).get()
        assertFalse(File(files, "x.txt").exists())
        menu(a, R.id.side_menu_trash)
        assertEquals(listOf("N1", "N2", "N3", "N4", "Kept"), titles(a))
        // A sixth entry goes over what the trash keeps. The list shows the five newest, and the
        // oldest, Kept, loses its file.
        memo("n0.txt", "N0", "", "/Trash")
        menu(a, R.id.side_menu_trash)
        assertEquals(listOf("N0", "N1", "N2", "N3", "N4"), titles(a))
        assertFalse(File(files, "k.txt").exists())
    }

    /**
     * Sends a touch at x 100 and the given y. All events of one gesture carry the same down time.
     */
    fun touch(v: View, action: Int, y: Float, down: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100f, y, 0))

    /** Long-presses at [from], moves through [to] with time passing after each step, and lets go. */
    fun drag(a: Activity, from: Float, vararg to: Float) {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerListView)
        val down = SystemClock.uptimeMillis()
        touch(rv, MotionEvent.ACTION_DOWN, from, down)
        later()
        for (y in to) {
            touch(rv, MotionEvent.ACTION_MOVE, y, down)
            later()
        }
        touch(rv, MotionEvent.ACTION_UP, to.last(), down)
        later()
    }

    @Test
    fun dragReordersTheManualOrderAndTheNextStartKeepsIt() {
        settings.edit().putString("pref_key11", "5").commit()
        listOf("One", "Two", "Three", "Four").forEachIndexed { i, title -> memo("$i.txt", title) }
        val a = start(ListActivity::class.java).get()
        // Rows share one height h, so y = h * k falls inside row k, and the first press lands on
        // One in row 0.
        val h = rows(a)[0].height.toFloat()
        // A fast move jumps two rows, then the finger goes on one more row before release.
        drag(a, h / 2, h * 0.6f, h * 2.7f, h * 3.7f)
        // One ends last and the others each move up a place. A list started afterwards reads the
        // same order back.
        assertEquals(listOf("Two", "Three", "Four", "One"), titles(a))
        val c = start(ListActivity::class.java)
        assertEquals(titles(a), titles(c.get()))
        // In name order rows stay put, and so does the saved manual order.
        sort(c, "1")
        // The saved order is read before the drag so that the comparison afterwards covers every
        // entry.
        val order = userData.getString("pref_key_order", "")
        drag(c.get(), h * 2.5f, h * 2.6f, h * 3.7f)
        assertEquals(listOf("Four", "One", "Three", "Two"), titles(c.get()))
        assertEquals(order, userData.getString("pref_key_order", ""))
    }

    fun nav(a: Activity) = a.findViewById<NavigationView>(R.id.drawer).menu.findItem(R.id.side_menu_notification)
    /**
     * The notice counts as unread when the last ForegroundColorSpan in the drawer item's title is
     * red.
     */
    fun red(a: Activity) = (nav(a).title as Spanned).let { t -> t.getSpans(0, t.length, ForegroundColorSpan::class.java).last().foregroundColor == Color.RED }

    @Test
    fun unreadNoticeLightsTheDrawerItemAndOpeningItMarksItRead() {
        start(ListActivity::class.java)
        // With no remote config file set, fetching fails and the list shows msg_error_fetch.
        assertEquals(text(R.string.msg_error_fetch), toast)
        val published = File(files, "remote.properties")
        published.writeText("notification_count_key=2\n")
        System.setProperty("keymemo.remoteconfig.file", published.path)
        userData.edit().putInt("pref_key_notification", 1).commit()
        val a = start(ListActivity::class.java).get()
        // The published count 2 is above the stored 1, so the item is red.
        assertTrue(red(a))
        // Opening the item stores the published count, clears the red and opens HelpActivity at
        // its notification page. A list started later stays unlit.
        menu(a, R.id.side_menu_notification)
        assertEquals(2, userData.getInt("pref_key_notification", 0))
        assertFalse(red(a))
        val help = started(a)!!
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        assertEquals("notification", help.getStringExtra("page"))
        assertFalse(red(start(ListActivity::class.java).get()))
    }

    /**
     * Stores the review count, takes the list through stop and restart, then advances one second
     * so a delayed prompt can show.
     */
    fun restart(c: ActivityController<ListActivity>, count: Int) {
        userData.edit().putInt("pref_key_review_count", count).commit()
        c.pause().stop().restart().resume()
        later()
    }

    @Test
    fun thirdSavedMemoBringsTheReviewPromptAndRatingRequestsTheFlow() {
        val c = start(ListActivity::class.java)
        restart(c, 3)
        // A count of 3 brings the review dialog, and accepting it sets pref_key_review.
        assertEquals(text(R.string.dialog_review_msg), shadowOf(dialog).message.toString())
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(userData.getBoolean("pref_key_review", false))
        val services = shadowOf(app as Application)
        // The service start is waited for with real sleeps, up to about ten seconds, before its
        // action is checked.
        repeat(1000) { if (services.peekNextStartedService() == null) Thread.sleep(10) }
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", services.peekNextStartedService()?.action)
    }

    @Test
    fun reviewPromptWaitsWhileTheListIsLeftAndComesBackWithIt() {
        val c = start(ListActivity::class.java)
        val errors = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Uncaught exceptions on this thread are collected instead of ending the run, and the
        // previous handler is put back in finally.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            userData.edit().putInt("pref_key_review_count", 3).commit()
            c.pause().stop().restart().resume()
            // The list is stopped again before the delayed second passes. When it passes, nothing
            // throws and no popup fragment is added.
            c.pause().stop()
            later()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), errors)
        assertEquals(null, c.get().supportFragmentManager.findFragmentByTag("popup"))
        // Coming back with the count still at 3 shows the prompt after all.
        restart(c, 3)
        assertEquals(text(R.string.dialog_review_msg), shadowOf(dialog).message.toString())
    }

    @Test
    fun reviewPromptLaterResetsTheCountAndNeverStopsIt() {
        val c = start(ListActivity::class.java)
        restart(c, 3)
        // The negative button sets the count back to 0, so a count of 2 shows nothing.
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(0, userData.getInt("pref_key_review_count", -1))
        restart(c, 2)
        // dialog is the latest one shown, so if it is not showing, no new prompt appeared.
        assertFalse(dialog.isShowing)
        restart(c, 3)
        // The neutral button sets pref_key_review, after which even a count of 3 shows nothing.
        click(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(userData.getBoolean("pref_key_review", false))
        restart(c, 3)
        assertFalse(dialog.isShowing)
    }
}
