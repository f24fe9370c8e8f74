/*
 * Lists the memos and directories stored as files in savePath. On each onResume, loadPreferences
 * runs and then refreshList, which rebuilds dataList (items in currentPath) and fullDataList
 * (every item) through loadDirectoryItems and binds them to a new ItemListAdapter. Navigation
 * state is currentPath plus the parentPaths stack: entering a directory pushes onto it,
 * onBackPressed pops it and updatePankuzu renders it. Gestures from createSwipeCallback reorder
 * rows or open directory actions. Dialog answers come back through the DialogActionListener
 * methods, which branch on dialogAction, so it must be set before a confirmation is shown.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coroutines run on the main thread under job, a SupervisorJob, so onStop can cancel pending
 * children while the scope stays usable for later launches.
 */
class ListActivity : AppCompatActivity(), CoroutineScope, ActionDialogFragment.DialogActionListener {

    // Job and Dispatcher are combined into a CoroutineContext
    override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main + job

    /**
     * Folder scanned for .txt memos and .dir markers; loadPreferences sets it, and it must run
     * before loadDirectoryItems reads it.
     */
    private lateinit var savePath: String
    private var useExternalStorage = false
    /**
     * User setting that, together with authEnabled and checkAuthOnRestart, decides whether
     * onRestart sends the user to AuthActivity.
     */
    private var authOnRestart: Boolean = true
    private var authEnabled: Boolean = false
    private var rewardDay: String = ""
    /**
     * While this or premium is true, interstitials are neither loaded in onResume nor shown on
     * entering the trash.
     */
    private var rewarded: Boolean = false
    /**
     * Charset name used to decode memo files; loadPreferences defaults it to UTF-8.
     */
    private var charaCode: String = ""
    private var showDates: Boolean = true
    /**
     * Setting code read as a string; "5" enables manual drag reordering outside the trash, and the
     * other codes pick a sort in loadDirectoryItems.
     */
    private var sortOrder: String = ""
    private var premium: Boolean = false

    /**
     * loadNotificationConfig compares this stored count with notificationLimit. A count below the
     * limit marks the notification item as pending, and opening that item stores the limit as the
     * new count.
     */
    private var notificationCount: Int = 0
    private var notificationLimit: Int = 0
    private var notificationPending: Boolean = false
    private var notificationIcon: MenuItem? = null
    /**
     * Selects the branch taken in onPositiveClick, onNegativeClick and onNeutralClick;
     * showActionDialog never sets it, so callers set it before showing a confirmation.
     */
    private var dialogAction: Int = 0
    /**
     * Running index of scanned items, given as the sort key to items whose stored order is -1.
     */
    private var fileCount: Int = 0
    /**
     * Highest sort key handed out so far; items whose stored order is -10 get the next value, and
     * saveFilesSize persists the largest key after each load.
     */
    private var savedFilesSize: Int = 0

    /**
     * Items whose path equals currentPath, in display order; the swipe callback indexes it by
     * adapter position, so moves must be applied to it and to the adapter together.
     */
    private lateinit var dataList: MutableList<MemoItem>
    /**
     * Every item from the last scan, whatever its directory; used to persist sort keys and to
     * repoint children when a directory is renamed or deleted.
     */
    private lateinit var fullDataList: MutableList<MemoItem>
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: ItemListAdapter
    private lateinit var pankuzu : TextView
    private var pankuzuText : String = "HOME"
    private lateinit var hintPanel : TextView
    private lateinit var trashClearText : TextView

    private lateinit var fab : FloatingActionButton
    private var drawerOpen : Boolean = false
    private lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Scroll state saved in onPause or before entering a directory, and reapplied by the next
     * refreshList.
     */
    private var recyclerState : Parcelable? = null
    /**
     * While on, tapping a directory opens its action dialog instead of entering it; onResume and
     * that tap switch it off.
     */
    private var editMode : Boolean = false

    private var reviewed : Boolean = false
    private var reviewCount: Int = 0

    private lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Null until a load succeeds, and null again after the ad is dismissed or a load fails, so
     * showInterstitial then shows nothing.
     */
    private var interstitialAd: InterstitialAd? = null
    private val job = SupervisorJob()
    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"

    /**
     * Empty means home; a directory is held by its file name without .dir, and the trash is "/"
     * followed by trashDirName.
     */
    private var currentPath: String = ""
    /**
     * Stack of earlier currentPath values; entering a directory pushes, back pops, and entering
     * the trash clears it.
     */
    private var parentPaths: MutableList<String> = mutableListOf()

    /**
     * Entry 0 is always the localized home label. The rest are directory file names with ".dir",
     * so onDirectorySelected treats which == 0 as home.
     */
    private var directories: MutableList<String> = mutableListOf()
    /**
     * Directory, without .dir, that the open directory dialog acts on.
     */
    private var selectedDirName: String = ""
    /**
     * Localized string set in onCreate; "/" + trashDirName is the trash path compared throughout.
     */
    private var trashDirName: String = ""
    /**
     * Trashed memo tapped in the list, acted on by onTrashMenuSelected and by dialog code 1.
     */
    private var selectedFileName: String = ""

    /**
     * Days a trashed memo is kept before loadDirectoryItems deletes it; emptying the trash sets it
     * to 0 for one reload.
     */
    private var previewDays: Int = 3
    /**
     * Cap on memos left in the trash after a load; 5, or 100 for premium.
     */
    private var maxItems: Int = 5

    /***
     * ファイルサイズを保存する
     */
    private fun saveFilesSize() {
        // Sorting in place by key leaves the largest key last, so keys 0, 7 and 3 store 7; with no
        // items nothing is written.
        if (fullDataList.isNotEmpty()) {
            fullDataList.sortWith(SortValueComparator())
            savedFilesSize = fullDataList.last().sort
            val editor = getSharedPreferences("user_data", MODE_PRIVATE).edit()
            editor.putInt("pref_key_files_size", savedFilesSize)
            editor.commit()
        }
    }

    /***
     * 表示順序を保存する
     */
    private fun saveOrder() {
        // Merges the current keys into the stored map, so entries for files outside fullDataList
        // survive. For example, stored {a:1, b:2} with fullDataList holding only a with key 5
        // becomes {a:5, b:2}.
        val pref = getSharedPreferences("user_data", MODE_PRIVATE)
        val json = pref.getString("pref_key_order", "")
        val gson: Gson = Gson().newBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
            .create()
        var pushOrder: MutableMap<String, Int> = mutableMapOf()
        if (!json.isNullOrEmpty()) {
            pushOrder = gson.fromJson(
                json,
                object : TypeToken<MutableMap<String, Int>>() {}.type
            )
        }
        // onPause can run before the first load, while fullDataList is still unset; nothing is
        // written then.
        if (::fullDataList.isInitialized) {
            for (data in fullDataList) {
                pushOrder[data.fileName] = data.sort
            }
            val editor = pref.edit()
            editor.putString("pref_key_order", gson.toJson(pushOrder))
            editor.commit()
        }
    }

    /**
     * Rebuilds the list from disk on every call: a new adapter over loadDirectoryItems, the saved
     * scroll state reapplied and the drag helper attached. It needs savePath from loadPreferences
     * and the views and itemTouchHelper set up in onCreate.
     */
    private fun refreshList() {
        // Looked up again on each call because onPause sets recyclerView to null.
        recyclerView = findViewById(R.id.recyclerListView)
        val path = currentPath
        // In the trash the add button slides away and the hint and empty-trash texts appear;
        // elsewhere the reverse.
        if (path == "/" + trashDirName) {
            hideFab()
            hintPanel.visibility = View.VISIBLE
            trashClearText.visibility = View.VISIBLE
        } else {
            showFab()
            hintPanel.visibility = View.GONE
            trashClearText.visibility = View.GONE
        }
        adapter = ItemListAdapter(loadDirectoryItems())
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = adapter
        if (recyclerState != null) {
            this.recyclerView?.layoutManager?.onRestoreInstanceState(this.recyclerState)
        }
        itemTouchHelper.attachToRecyclerView(recyclerView)
        adapter.setListener(object: ItemListAdapter.OnItemClickListener {
            override fun onItemClick(view: View, itemData: MemoItem) {
                if (itemData.isDirectory) {
                    if (editMode) {
                        selectedDirName = itemData.fileName.removeSuffix(".dir")
                        showActionDialog(4)
                        editMode = false
                    } else {
                        // Pushes the old path before switching, so onBackPressed can return one
                        // level.
                        parentPaths.add(currentPath)
                        currentPath = itemData.fileName.removeSuffix(".dir")
                        recyclerState = recyclerView?.layoutManager?.onSaveInstanceState()
                        refreshList()
                        updatePankuzu()
                    }
                } else {
                    // Tapping a trashed memo offers restore or delete, handled in
                    // onTrashMenuSelected, instead of opening it.
                    if (currentPath == "/" + trashDirName) {
                        selectedFileName = itemData.fileName
                        showActionDialog(11)
                    } else {
                        // A memo opens through AuthActivity with act 2 and its lock flag.
                        // checkAuthOnRestart is cleared so that coming back here does not also
                        // trigger the restart authentication.
                        val intent = Intent(this@ListActivity, AuthActivity::class.java)
                        intent.putExtra("NAME", itemData.fileName)
                        intent.putExtra("act", 2)
                        intent.putExtra("lock", itemData.isLocked)
                        checkAuthOnRestart = false
                        startActivity(intent)
                    }
                }
            }
        })
    }

    /**
     * Builds the breadcrumb from HOME, each stacked parent followed by "/", then currentPath. For
     * example, parentPaths ["", "a"] with currentPath "b" gives HOME/a/b, and home alone gives
     * HOME.
     */
    private fun updatePankuzu() {
        pankuzuText = "HOME"
        if (currentPath != "") {
            for (path in parentPaths) {
                pankuzuText += path + "/"
            }
        }
        pankuzuText += currentPath
        pankuzu.text = pankuzuText
    }

    /**
     * Scroll-hiding behavior for the add button; the (Context, AttributeSet) constructor lets
     * CoordinatorLayout create it from layout XML, and hideFab and showFab call its slide methods
     * directly.
     */
    class FabScrollBehavior<V : View> : HideBottomViewOnScrollBehavior<V> {
        constructor(context: @JvmSuppressWildcards Context, attrs: @JvmSuppressWildcards AttributeSet) : super(context, attrs)
        override fun slideUp(child: V) {
            super.slideUp(child)
        }

        override fun slideDown(child: V) {
            super.slideDown(child)
        }
    }

    /**
     * Does nothing unless the button's CoordinatorLayout params carry a FabScrollBehavior.
     */
    private fun hideFab() {
        var fabBehavior: FabScrollBehavior<FloatingActionButton>? = null
        val params: ViewGroup.LayoutParams? = fab.layoutParams
        if (params is CoordinatorLayout.LayoutParams) {
            val behavior: CoordinatorLayout.Behavior<*>? = params.behavior
            if (behavior is FabScrollBehavior<*>) {
                @Suppress("UNCHECKED_CAST")
                fabBehavior = behavior as FabScrollBehavior<FloatingActionButton>
            }
        }
        fabBehavior?.slideDown(fab)
    }

    /**
     * Counterpart of hideFab that slides the button back into view under the same condition.
     */
    private fun showFab() {
        var fabBehavior: FabScrollBehavior<FloatingActionButton>? = null
        val params: ViewGroup.LayoutParams? = fab.layoutParams
        if (params is CoordinatorLayout.LayoutParams) {
            val behavior: CoordinatorLayout.Behavior<*>? = params.behavior
            if (behavior is FabScrollBehavior<*>) {
                @Suppress("UNCHECKED_CAST")
                fabBehavior = behavior as FabScrollBehavior<FloatingActionButton>
            }
        }
        fabBehavior?.slideUp(fab)
    }

    private fun showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd?.show(this)
        }
    }

    /**
     * Allows dragging up and down and swiping only to the left. The callbacks themselves enforce
     * the rules: rows move vertically only in manual order outside the trash, and only directory
     * rows move sideways.
     */
    private fun createSwipeCallback(): ItemTouchHelper.SimpleCallback {
        return object :
            ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                _dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                var dX = _dX
                // Directory rows show the menu icon at their right edge when pulled left, and
                // their offset stops at -80 px; memo rows are drawn with dX 0, so they never
                // slide.
                if (dataList[viewHolder.adapterPosition].isDirectory) {
                    val itemView = viewHolder.itemView
                    val icon = resources.getDrawable(R.drawable.ic_menu_black_24dp)
                    // Centers the icon vertically: a 120 px row and a 24 px icon leave a 48 px
                    // margin on each side.
                    val iconMargin = (itemView.height - icon.intrinsicHeight) / 2
                    if (dX < 0) {
                        icon.setBounds(
                            itemView.right - iconMargin - icon.intrinsicWidth,
                            itemView.top + iconMargin,
                            itemView.right - iconMargin,
                            itemView.bottom - iconMargin
                        )
                        if (dX <= -80) {
                            dX = -80F
                        }
                    }
                    icon.draw(c)
                } else {
                    if (dX != 0F) {
                        dX = 0F
                    }
                }
                super.onChildDraw(
                    c, recyclerView, viewHolder, dX,
                    if (sortOrder == "5" && currentPath != "/" + trashDirName) {
                        dY
                    } else {
                        if (dY != 0F) {
                            0F
                        } else {
                            dY
                        }
                    }
                    , actionState, isCurrentlyActive
                )
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Tells the adapter about the move through swapData and repeats it in dataList,
                // keeping positions matched for later callbacks. Returning true in every order
                // makes ItemTouchHelper call onMoved, whose own check then does nothing.
                if (sortOrder == "5" && currentPath != "/" + trashDirName) {
                    val fromPos = viewHolder.adapterPosition
                    val toPos = target.adapterPosition
                    adapter.swapData(fromPos, toPos)
                    val moving = dataList[fromPos]
                    dataList.removeAt(fromPos) // 位置from の要素を削除
                    dataList.add(toPos, moving) // 位置toの位置にfromの要素を挿入
                    // Refreshes every row between the two positions inclusive. Moving 2 to 5
                    // refreshes 4 rows starting at 2. The payload rebinds the rows in place, so
                    // the dragged row keeps its view and the drag goes on.
                    if (fromPos < toPos) {
                        adapter.notifyItemRangeChanged(fromPos, toPos - fromPos + 1, "move")
                    } else {
                        adapter.notifyItemRangeChanged(toPos, fromPos - toPos + 1, "move")
                    }
                }
                return true
            }

            override fun onMoved(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                fromPos: Int,
                target: RecyclerView.ViewHolder,
                toPos: Int,
                x: Int,
                y: Int
            ) {
                // Gives the rows between fromPos and toPos their sort keys back in screen order,
                // under the same condition as onMove. clearView persists them when the drag ends.
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
                if (sortOrder == "5" && currentPath != "/" + trashDirName) {
                    // For example, rows 1 to 3 with keys 4, 6, 9 and a move from 1 to 3 become
                    // keys 6, 9, 4; sorting them and writing them back gives 4, 6, 9, so the keys
                    // follow screen order.
                    val low = minOf(fromPos, toPos)
                    val sorts = dataList.subList(low, maxOf(fromPos, toPos) + 1).map { it.sort }.sorted()
                    sorts.forEachIndexed { i, sort -> dataList[low + i].sort = sort }
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                 // The swiped row is rebound so it returns to place instead of leaving the list;
                 // only a directory row then opens action dialog 4.
                 if (direction == ItemTouchHelper.LEFT) {
                     adapter.notifyItemChanged(viewHolder.adapterPosition)
                 }
                val checkStatus = dataList[viewHolder.adapterPosition]
                if (checkStatus.isDirectory) {
                    selectedDirName = checkStatus.fileName.removeSuffix(".dir")
                    showActionDialog(4)
                }
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // Dims the dragged row; clearView restores full opacity.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder?.itemView?.alpha = 0.7f
                }
            }

            override fun clearView(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1.0f
                // Runs when any drag or swipe ends, persisting the keys onMoved rewrote.
                saveOrder()
            }
        }
    }

    /**
     * Scans savePath and rebuilds dataList, fullDataList and directories from scratch: .txt files
     * become memos, .dir files become directories, and other files are skipped. Expired trashed
     * memos, and trash entries beyond maxItems, are deleted from disk along the way. It ends by
     * saving sort keys and the size counter and returns dataList for the adapter.
     */
    private fun loadDirectoryItems() : MutableList<MemoItem> {
        dataList = mutableListOf()
        fullDataList = mutableListOf()
        directories.clear()
        directories.add(resources.getString(R.string.directory_name_home))
        val editFile = File(savePath)
        val files = editFile.listFiles()
        val dfs = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss", Locale.getDefault())
        // Reset per scan, so default keys depend on position in the current file list.
        fileCount = 0

        savedFilesSize = getSharedPreferences("user_data", MODE_PRIVATE)
            .getInt("pref_key_files_size",0)

        if (files != null) {
            // File sorts by path, so the fileCount-based default keys follow file-name order.
            files.sort()
            for (i in files.indices) {
                val name = files[i].name // ファイル名の取得
                if (files[i].isFile && name.endsWith(".txt")) {
                    val modifiedDate = Date(files[i].lastModified()) // 最終更新日時の取得
                    val modified = dfs.format(modifiedDate)
                    var firstLine: String? = null
                    var lines: String? = null
                    // A read failure only shows a toast; the memo is still listed, with empty
                    // title and content.
                    try {
                        FileInputStream("$savePath/$name").use { stream ->
                            InputStreamReader(stream, charaCode).use { reader ->
                                BufferedReader(reader).use { bufferedReader ->
                                    firstLine = bufferedReader.readLine() // 1行目の読み込み
                                    val buffer = CharArray(files[i].length().toInt())
                                    val count = bufferedReader.read(buffer)
                                    // Content is the text after the first line; a read at end of
                                    // file returns -1, which maxOf turns into an empty string.
                                    lines = String(buffer, 0, maxOf(count, 0))
                                    bufferedReader.close()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this, R.string.msg_error_read, Toast.LENGTH_LONG).show()
                    }
                    val thisData = MemoItem()
                    thisData.fileName = name
                    thisData.titleStamp = firstLine.orEmpty()
                    thisData.content = lines.orEmpty()
                    thisData.timeStamp = modified
                    // The title is at most the first 20 characters of the first line, empty when
                    // the file has none.
                    thisData.title = String.format("%.20s", firstLine.orEmpty())
                    // The date is shown only when enabled, but always in the trash. dateExpired below
                    // reads timeStamp, which is always set.
                    if (showDates || currentPath == "/" + trashDirName) {
                        thisData.time = modified
                    }
                    // A stored key of -1 is replaced by the scan index, and -10 by the next value
                    // above savedFilesSize; with savedFilesSize 12, two such items get 13 and 14.
                    thisData.sort = MemoPrefsReader().getOrder(this, thisData.fileName)
                    if (thisData.sort == -1) {
                        thisData.sort = fileCount
                    } else if (thisData.sort == -10) {
                        savedFilesSize ++
                        thisData.sort = savedFilesSize
                    }
                    thisData.color = MemoPrefsReader().getColor(this, thisData.fileName)
                    thisData.path = MemoPrefsReader().getDirectory(this, thisData.fileName)
                    thisData.isLocked = MemoPrefsReader().getLocked(this, thisData.fileName)
                    thisData.isDirectory = false
                    fileCount ++
                    var expired = false
                    // Only memos whose stored directory is the trash are aged; see dateExpired.
                    if (thisData.path == "/" + trashDirName) {
                        expired = dateExpired(thisData.timeStamp)
                    }
                    // An expired trashed memo is deleted from disk and kept out of both lists.
                    if (thisData.path == "/" + trashDirName && expired) {
                        val noteFileStore = NoteFileStore()
                        noteFileStore.deleteNote(this, savePath, thisData.fileName)
                    } else {
                        fullDataList.add(thisData)
                        // Only items in the shown directory reach dataList; fullDataList keeps the
                        // rest.
                        if (currentPath == thisData.path) {
                            dataList.add(thisData)
                        }
                    }
                } else if (files[i].isFile && name.endsWith(".dir")) {
                    val thisData = MemoItem()
                    thisData.fileName = name
                    // Title is the first 20 characters of the file name with .dir removed; both
                    // time fields get the ≪ marker instead of a date.
                    val trimTitle = String.format("%.20s", name)
                    thisData.title = trimTitle.removeSuffix(".dir")
                    thisData.time = "≪"
                    thisData.timeStamp = "≪"
                    thisData.sort = MemoPrefsReader().getOrder(this, thisData.fileName)
                    if (thisData.sort == -1) {
                        thisData.sort = fileCount
                    } else if (thisData.sort == -10) {
                        savedFilesSize ++
                        thisData.sort = savedFilesSize
                    }
                    thisData.path = MemoPrefsReader().getDirectory(this, thisData.fileName)
                    thisData.isDirectory = true
                    fileCount ++
                    fullDataList.add(thisData)
                    if (currentPath == thisData.path) {
                        dataList.add(thisData)
                    }
                    // Directory file names, with .dir, follow the home label, so list indices
                    // match those onDirectorySelected receives.
                    directories.add(thisData.fileName)
                }
            }
            // sortOrder "1"/"2" sorts by title, "3"/"4" by timeStamp (the even value is reversed for
            // descending), and "5" uses the manual sort value. Any other value keeps file-name
            // order.
            if (currentPath != "/" + trashDirName) {
                when (sortOrder) {
                    "1" -> {
                        dataList.sortWith(NameComparator()) // 昇順
                    }
                    "2" -> {
                        dataList.sortWith(NameDescComparator()) // 降順
                        dataList.reverse()
                    }
                    "3" -> {
                        dataList.sortWith(TimeStampComparator()) // 昇順
                    }
                    "4" -> {
                        dataList.sortWith(TimeStampDescComparator()) // 降順
                        dataList.reverse()
                    }
                    "5" -> {
                        dataList.sortWith(ManualOrderComparator()) // 手動
                    }
                }
            } else {
                // Newest first: time strings in yyyy/MM/dd/HH:mm:ss form compare in date order,
                // and in the trash time is set on every memo.
                dataList.sortWith(TrashDateComparator())
                dataList.reverse()
                // keep at most maxItems entries in the trash, deleting the oldest ones
                for (i in dataList.size downTo maxItems + 1) {
                    // Runs from the end so earlier indices stay valid; 7 items with maxItems 5
                    // remove indices 6 and then 5.
                    val delTitle = dataList[i - 1].fileName
                    val noteFileStore = NoteFileStore()
                    fullDataList.remove(dataList[i - 1])
                    dataList.removeAt(i - 1)
                    noteFileStore.deleteNote(this, savePath, delTitle)
                }
            }
        } else {
            // listFiles returns null when savePath is not a readable directory; the lists then
            // stay empty.
            Toast.makeText(this, R.string.msg_savepath_error, Toast.LENGTH_LONG).show()
        }
        // Also reached on the error path, so keys for items found so far are still persisted.
        saveOrder()
        saveFilesSize()
        return dataList
    }

    /**
     * True once previewDays days have passed since timeStamp. With previewDays 3, a memo stamped
     * on day d at 10:00 expires after day d+3 at 10:00; with 0, any stamp in the past counts as
     * expired.
     */
    private fun dateExpired(timeStamp: String): Boolean {
        val dfs = SimpleDateFormat("yyyy/MM/dd/HH:mm:ss", Locale.getDefault())
        val now = Date()
        val time = dfs.parse(timeStamp)
        val calendar: Calendar = Calendar.getInstance()

        if (time != null) {
            calendar.time = time
            calendar.add(Calendar.DAY_OF_MONTH, previewDays)
            return calendar.time.before(now)
        } else {
            throw NullPointerException()
        }
    }

    /**
     * interstitialAd is set only in these callbacks, which run later; a showInterstitial call
     * before the load finishes finds null and shows nothing.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
                this,
                adUnitId,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        interstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Each ad shows once; the next onResume loads another.
                                interstitialAd = null
                            }
                        }
                    }
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }
                })
    }

    /**
     * Reads settings and user data, then picks the trash limits by premium state and chooses the
     * storage folder. onResume runs it before refreshList because loadDirectoryItems needs
     * savePath, charaCode, sortOrder, previewDays and maxItems.
     */
    private fun loadPreferences() {
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        useExternalStorage = preference.getBoolean("pref_key5",false)
        charaCode = preference.getString("pref_key8", "UTF-8")!!
        showDates = preference.getBoolean("pref_key10", true)
        sortOrder = preference.getString("pref_key11", "1")!!
        authOnRestart = preference.getBoolean("pref_key1",true)
        authEnabled = preference.getBoolean("pref_key12",false)
        val userDataPref = getSharedPreferences("user_data", MODE_PRIVATE)
        rewardDay = userDataPref.getString("pref_key_reward_day", "2000-06-29")!!
        rewarded = JudgementRewarded().isRewarded(rewardDay)
        premium = userDataPref.getBoolean("pref_key_premium",false)
        notificationCount = userDataPref.getInt("pref_key_notification", 0)

        val titleText : TextView = findViewById(R.id.premium_tag)
        if (premium) {
            // Premium users may set their own trash retention; everyone else gets 3 days and 5
            // items.
            previewDays = preference.getInt("pref_key16", 3)
            maxItems = 100
            titleText.text = "Premium"
        } else {
            previewDays = 3
            maxItems = 5
            titleText.text = ""
        }
        if (useExternalStorage) {
            savePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
        } else {
            savePath = filesDir.path
            // Falls back to the app's external documents folder when the internal path is empty.
            if (savePath.isEmpty()) savePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
        }
    }

    /**
     * Local defaults apply until the fetch completes. The completion listener is bound to this
     * activity and then updates the pending flag and the notification menu icon.
     */
    private fun loadNotificationConfig() {
        remoteConfig = Firebase.remoteConfig
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    notificationLimit = remoteConfig.getString("notification_count_key").toInt()
                    // For example, a stored count of 2 with a remote limit of 3 marks the item
                    // pending.
                    if (notificationCount < notificationLimit) {
                        notificationPending = true
                        setNotificationIcon(notificationPending)
                    } else {
                        notificationPending = false
                        setNotificationIcon(notificationPending)
                    }
                } else {
                    Toast.makeText(applicationContext, R.string.msg_error_fetch,
                        Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Called from onRestart. It offers the review prompt once the stored count reaches 3, unless
     * the user has already reviewed, and opens the dialog 500 ms later in a child coroutine that
     * onStop cancels.
     */
    private fun checkReviewDialog() {
        val userDataPref = getSharedPreferences("user_data", MODE_PRIVATE)
        reviewed = userDataPref.getBoolean("pref_key_review", false)
        if (!reviewed) {
            reviewCount = userDataPref.getInt("pref_key_review_count", 0)
        }
        if (!reviewed && reviewCount >= 3) {
            // Code 10 routes the answer: positive launches the review flow, neutral marks the
            // prompt as done, and negative resets the count.
            dialogAction = 10
            launch {
                delay(500)
                showActionDialog(10)
            }
            val b = Bundle()
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics.logEvent("ShowReviewDialog", b)
        }
    }

    /**
     * Closes the drawer first; at home with no parents it finishes the activity, otherwise it
     * moves up one level.
     */
    override fun onBackPressed() {
        if (drawerOpen) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else if (currentPath.isEmpty() && parentPaths.isEmpty()) {
            finish()
        } else if (parentPaths.isEmpty()) {
            // A path with no stacked parents, such as the trash or a directory passed in the
            // intent, goes straight home.
            currentPath = ""
            parentPaths.clear()
            refreshList()
            updatePankuzu()
        } else {
            currentPath = parentPaths.last()
            parentPaths.removeAt(parentPaths.size - 1)
            refreshList()
            updatePankuzu()
        }
    }

    /**
     * Sets up views, the drawer and listeners but does not load the list; onResume does that.
     * currentPath comes from the DIRECTORY extra, and saved state overrides it after a recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppThemeNoAction)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val drawer: NavigationView = findViewById(R.id.drawer)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        hintPanel = findViewById(R.id.hint_panel)
        trashClearText = findViewById(R.id.trash_clear)
        // Must be set before anything compares against the trash path.
        trashDirName = resources.getString(R.string.trash)

        val versionText = findViewById<TextView>(R.id.version_text)
        val packageManager = getPackageManager()
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        versionText.text = "ver." + packageInfo.versionName

        // Tracks drawer state so that back closes the drawer before navigating.
        val mDrawerToggle: ActionBarDrawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar, R.string.drawer_open, R.string.drawer_close
        ) {
            // drawer is opened
            override fun onDrawerOpened(drawer: View) {
                super.onDrawerOpened(drawer)
                drawerOpen = true
            }
            // drawer is closed
            override fun onDrawerClosed(drawer: View) {
                super.onDrawerClosed(drawer)
                drawerOpen = false
            }
        }
        mDrawerToggle.isDrawerIndicatorEnabled = true
        drawerLayout.addDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()
        val menu = drawer.menu
        notificationIcon = menu.findItem(R.id.side_menu_notification)

        // Every choice closes the drawer and reports the item as handled; adding memos or
        // directories is ignored in the trash.
        drawer.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.side_menu_new_memo -> {
                    if (currentPath != "/" + trashDirName) {
                        // Before each of this activity's own screens starts, checkAuthOnRestart is
                        // cleared, so returning skips the restart authentication; onResume sets it
                        // again.
                        checkAuthOnRestart = false
                        val intent = Intent(this, EditMemoActivity::class.java)
                        intent.putExtra("DIRECTORY",currentPath)
                        startActivity(intent)
                    }
                }
                R.id.side_menu_new_dir -> {
                    if (currentPath != "/" + trashDirName) {
                        showActionDialog(3)
                    }
                }
                R.id.side_menu_edit_dir -> {
                    if (editMode) {
                        editMode = false
                        Toast.makeText(this, R.string.msg_directory_edit_finish, Toast.LENGTH_SHORT).show()
                    } else {
                        editMode = true
                        Toast.makeText(this, R.string.msg_directory_edit_start, Toast.LENGTH_SHORT).show()
                    }
                }
                R.id.side_menu_trash -> {
                    // Entering the trash empties parentPaths, so back returns home.
                    parentPaths.clear()
                    currentPath = "/" + trashDirName
                    if (premium) {
                        hintPanel.setText(R.string.hint_panel_trash_premium)
                    } else {
                        hintPanel.setText(R.string.hint_panel_trash)
                    }
                    refreshList()
                    updatePankuzu()
                    if (!premium && !rewarded) {
                        // nextInt(5) gives 0 to 4, so about one trash visit in five shows an
                        // interstitial, if one has loaded.
                        val randomDice = Random.nextInt(5)
                        if (randomDice == 1) {
                            showInterstitial()
                        }
                    }
                }
                R.id.side_menu_notification -> {
                    checkAuthOnRestart = false
                    if (notificationPending) {
                        val userDataPref = getSharedPreferences("user_data", MODE_PRIVATE)
                        val editor = userDataPref.edit()
                        // Storing the limit as the count clears the pending state until the remote
                        // limit rises again.
                        editor.putInt("pref_key_notification", notificationLimit)
                        editor.commit()
                        setNotificationIcon(false)
                    }
                    val intent = Intent(this, HelpActivity::class.java)
                    intent.putExtra("page","notification")
                    startActivity(intent)
                }
                R.id.side_menu_setting -> {
                    checkAuthOnRestart = false
                    val intent = Intent(this, SettingActivity::class.java)
                    startActivity(intent)
                }
            }
            drawerLayout.closeDrawer(GravityCompat.START)
            true
        }
        trashClearText.setOnClickListener {
            // Routes the confirmation to the empty-trash branch of onPositiveClick.
            dialogAction = 12
            showActionDialog(12)
        }
        val billingActivity = BillingActivity()
        billingActivity.checkPremium(applicationContext, this)
        // Must exist before the first refreshList, which attaches it to the list.
        itemTouchHelper = ItemTouchHelper(createSwipeCallback())
        pankuzu = findViewById(R.id.pankuzu)
        fab = findViewById(R.id.fab)
        fab.setOnClickListener {
            if (currentPath != "/" + trashDirName) {
                checkAuthOnRestart = false
                val intent = Intent(this, EditMemoActivity::class.java)
                intent.putExtra("DIRECTORY", currentPath)
                startActivity(intent)
            }
        }

        if (!intent.getStringExtra("DIRECTORY").isNullOrEmpty()) {
            currentPath = intent.getStringExtra("DIRECTORY").toString()
        }

        // Restored navigation wins over the intent extra.
        if (savedInstanceState != null) {
            parentPaths = savedInstanceState.getStringArray("parent")!!.toMutableList()
            currentPath = savedInstanceState.getString("directory", "")
        }

        val bundle = Bundle()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("ListActivity", bundle)

        loadNotificationConfig()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_set) {
            checkAuthOnRestart = false
            startActivity(Intent(this, SettingActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Saves the scroll position and drops the view reference; refreshList looks the view up
        // again.
        recyclerState = recyclerView?.layoutManager?.onSaveInstanceState()
        recyclerView = null
        saveOrder()
    }

    override fun onStop() {
        super.onStop()
        // A review prompt still waiting to open is dropped; onRestart offers it again.
        job.cancelChildren()
    }

    override fun onRestart() {
        super.onRestart()
        // Asks for authentication only when it is enabled, the restart setting allows it, and the
        // return is not from one of this activity's own screens.
        if (authEnabled && checkAuthOnRestart && authOnRestart) {
            val intent = Intent(this, AuthActivity::class.java)
            intent.putExtra("act", 1)
            startActivity(intent)
        }
        checkReviewDialog()
    }

    /**
     * Cleared before launching this activity's own screens and set again in onResume.
     */
    private var checkAuthOnRestart = true

    /**
     * Resets editMode and reloads preferences and the list on every return, so changes made in
     * other screens show up.
     */
    override fun onResume() {
        super.onResume()
        checkAuthOnRestart = true
        editMode = false
        updatePankuzu()
        loadPreferences()
        refreshList()
        if (!premium && !rewarded) loadAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val path = parentPaths.toTypedArray()
        outState.putStringArray("parent",path)
        outState.putString("directory",currentPath)
    }

    /**
     * Passes only the action code, plus the selected directory name for 5 or the directory list
     * for 6; the answer arrives through the listener methods below.
     */
    private fun showActionDialog(action : Int) {
        val dialog = ActionDialogFragment()
        val args = Bundle()
        args.putInt("act", action)
        if (action == 5) {
            args.putString("directoryName", selectedDirName)
        } else if (action == 6) {
            val directories: ArrayList<CharSequence> = ArrayList()
            // Index 0 is the home label, matching the which index that onDirectorySelected
            // expects.
            directories.addAll(this.directories)
            args.putCharSequenceArray("directories", directories.toTypedArray())
        }
        dialog.arguments = args
        dialog.show(supportFragmentManager, "popup")
    }

    /**
     * Branches on dialogAction rather than on the dialog, so the caller sets the code before
     * showing the confirmation.
     */
    override fun onPositiveClick(dialog: DialogFragment) { // Confirmed
        when(dialogAction) {
            // Code 1 permanently deletes the trashed memo chosen in onTrashMenuSelected.
            1 -> {
                val noteFileStore = NoteFileStore()
                noteFileStore.deleteNote(this, savePath, selectedFileName)
                Toast.makeText(this, R.string.msg_del, Toast.LENGTH_SHORT).show()
                refreshList()
            }
            7 -> {
                val filename = "$savePath/$selectedDirName.dir"
                val delFile = File(filename)
                // The deleted directory's direct children are moved home. Nothing changes if the
                // marker file cannot be deleted.
                if (delFile.delete()) {
                    DirectoryPrefs().removeDirectory(this, "$selectedDirName.dir")
                    OrderPrefs().removeOrder(this, "$selectedDirName.dir")
                    for (i in 0 until fullDataList.size) {
                        if (fullDataList[i].path == selectedDirName) {
                            DirectoryPrefs().saveDirectory(this, fullDataList[i].fileName,"")
                        }
                    }
                    refreshList()
                    Toast.makeText(this, R.string.msg_directory_delete, Toast.LENGTH_SHORT).show()
                }
            }
            10 -> {
                // 評価
                val userDataPref = getSharedPreferences("user_data", MODE_PRIVATE)
                val editor = userDataPref.edit()
                // Marked as reviewed before the flow starts, so the prompt is not offered again
                // whatever the flow's outcome.
                editor.putBoolean("pref_key_review", true)
                editor.commit()
                val manager = ReviewManagerFactory.create(this)
                val request = manager.requestReviewFlow()
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = task.result
                        val flow = manager.launchReviewFlow(this, reviewInfo)
                        flow.addOnSuccessListener(VoidResultListener)
                    }
                }
            }
            // Emptying the trash reloads it with previewDays 0, so loadDirectoryItems deletes
            // every trashed memo stamped before now; the next loadPreferences restores
            // previewDays.
            12 -> {
                currentPath =  "/$trashDirName"
                previewDays = 0
                Toast.makeText(this, R.string.msg_trash_delete_all, Toast.LENGTH_SHORT).show()
                refreshList()
                updatePankuzu()
            }
        }
    }

    override fun onNegativeClick(dialog: DialogFragment) { // Cancelled
        // Declining resets the stored count, so the prompt waits until the count reaches 3 again.
        if (dialogAction == 10) {
            val userDataPref = getSharedPreferences("user_data", MODE_PRIVATE)
            val editor = userDataPref.edit()
            editor.putInt("pref_key_review_count", 0)
            editor.commit()
        }
    }

    /**
     * Creates a directory as an empty .dir file in savePath and records currentPath as its parent.
     */
    override fun onDirectoryAdded(dialog: DialogFragment, title: String) {
        val addTitle = "$title.dir"
        // directories includes the home label, so 11 entries means 10 directories; premium users
        // have no cap.
        if (directories.size >= 11 && !premium) {
            Toast.makeText(this, R.string.msg_error_directory_size, Toast.LENGTH_LONG).show()
        } else if (directories.contains(addTitle)) {
            // タイトルが重複しないようにする
            Toast.makeText(this, R.string.msg_error_directory_name, Toast.LENGTH_LONG).show()
        } else if (addTitle.length > 19) {
            // The length check includes .dir, so titles may be at most 15 characters, since 15 + 4
            // = 19.
            Toast.makeText(this, R.string.msg_error_directory_name_length, Toast.LENGTH_LONG).show()
        } else {
            val childData = File(savePath, addTitle).writer()
            childData.use { writer ->
                writer.write("")
            }
            DirectoryPrefs().saveDirectory(this, addTitle, currentPath)
            refreshList()
            Toast.makeText(this, R.string.msg_directory_created, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Renames the marker file, then moves its parent link and sort key to the new name and
     * repoints its direct children. Nothing changes if renameTo fails; the same duplicate and
     * length limits as onDirectoryAdded apply.
     */
    override fun onDirectoryRenamed(dialog: DialogFragment, addTitle: String) {
        val directoryName = "$addTitle.dir"
        if (directories.contains(directoryName)) {
            Toast.makeText(this, R.string.msg_error_directory_name, Toast.LENGTH_SHORT).show()
        } else if (directoryName.length > 19) {
            Toast.makeText(this, R.string.msg_error_directory_name_length, Toast.LENGTH_SHORT).show()
        } else {
            val fromFile = "$savePath/$selectedDirName.dir"
            val toFile = "$savePath/$directoryName"
            val from = File(fromFile)
            val to = File(toFile)
            if (from.renameTo(to)) {
                // success
                DirectoryPrefs().saveDirectory(this, directoryName, currentPath)
                DirectoryPrefs().removeDirectory(this, "$selectedDirName.dir")
                val order = MemoPrefsReader().getOrder(this, "$selectedDirName.dir")
                OrderPrefs().setOrder(this, directoryName, order)
                OrderPrefs().removeOrder(this, "$selectedDirName.dir")
                val prevDirName = selectedDirName
                for (i in 0 until fullDataList.size) {
                    if (fullDataList[i].path == prevDirName) {
                        DirectoryPrefs().saveDirectory(this, fullDataList[i].fileName, directoryName.removeSuffix(".dir"))
                    }
                }
                refreshList()
                Toast.makeText(this, R.string.msg_directory_edit_name, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onNeutralClick(dialog: DialogFragment) {
        // Neutral on the review prompt marks it done without opening the flow.
        if (dialogAction == 10) {
            val userDataPref = getSharedPreferences("user_data", MODE_PRIVATE)
            val editor = userDataPref.edit()
            editor.putBoolean("pref_key_review", true)
            editor.commit()
        }
    }

    override fun onDirectoryMenuSelected(dialog: DialogFragment, which: Int) {
        // Maps the menu index onto codes from 5: which 0 gives 5, shown with the directory name; 1
        // gives 6, shown with the directory list; 2 gives 7, handled as delete in onPositiveClick.
        dialogAction = 5 + which
        showActionDialog(dialogAction)
    }

    /**
     * Swaps the icon and tints the whole title red while pending; the !! calls need the menu item
     * that onCreate looks up.
     */
    private fun setNotificationIcon(active: Boolean) {
        val color: Int
        if (active) {
            notificationIcon!!.setIcon(R.drawable.ic_notifications_active_black_24dp)
            color = Color.RED
        } else {
            notificationIcon!!.setIcon(R.drawable.ic_notifications_black_24dp)
            color = resources.getColor(R.color.colorText)
        }
        //  テキストの色を変更する
        val title = notificationIcon!!.title
        val string  = SpannableString(title)
        string.setSpan(ForegroundColorSpan(color), 0, string.length, 0)
        notificationIcon!!.title = string
    }

    /**
     * Moves selectedDirName under the chosen directory, or home for which 0, after refusing the
     * directory itself or any of its descendants.
     */
    override fun onDirectorySelected(dialog: DialogFragment, which: Int) {
        if (which != 0) {
            val selectedDirectory = directories[which].removeSuffix(".dir")
            // 自身のディレクトリを選択した場合キャンセル
            if (selectedDirectory == selectedDirName) {
                Toast.makeText(this, R.string.msg_directory_move_failed_own, Toast.LENGTH_SHORT).show()
                return
            }
            // 子ディレクトリを選択した場合キャンセル
            var isChild = MemoPrefsReader().getDirectory(this, "$selectedDirectory.dir")
            if (isChild == selectedDirName) {
                Toast.makeText(this, R.string.msg_directory_move_failed_child, Toast.LENGTH_SHORT).show()
                return
            }
            if (isChild == "") {
                // 移動可能
                DirectoryPrefs().saveDirectory(this, "$selectedDirName.dir", selectedDirectory)
                Toast.makeText(this, R.string.msg_directory_move_success, Toast.LENGTH_SHORT).show()
            } else {
                // Climbs parent links from the target up to home. Moving A into C, where C's
                // parent is B and B's parent is A, reaches A and is refused.
                while (isChild != "") {
                    // check child
                    isChild = MemoPrefsReader().getDirectory(this, "$isChild.dir")
                    if (isChild == selectedDirName) {
                        Toast.makeText(
                            this,
                            R.string.msg_directory_move_failed_child,
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }
                // 移動可能
                DirectoryPrefs().saveDirectory(this, "$selectedDirName.dir", selectedDirectory)
                Toast.makeText(this, R.string.msg_directory_move_success, Toast.LENGTH_SHORT).show()
            }
        } else {
            DirectoryPrefs().saveDirectory(this, "$selectedDirName.dir", "")
            Toast.makeText(this, R.string.msg_directory_move_success, Toast.LENGTH_SHORT).show()
        }
        refreshList()
    }

    override fun onUserIdEntered(dialog: DialogFragment, title: String) {
        
    }

    override fun onColorSelected(dialog: DialogFragment, color: String) {

    }

    /**
     * which 0 restores the memo home by clearing its directory; 1 asks for confirmation with code
     * 1 before deleting it for good.
     */
    override fun onTrashMenuSelected(dialog: DialogFragment, which: Int) {
        when (which) {
            0 -> {
                DirectoryPrefs().saveDirectory(this, selectedFileName, "")
                refreshList()
            }
            1 -> {
                dialogAction = 1
                showActionDialog(1)
            }
        }
    }
}
