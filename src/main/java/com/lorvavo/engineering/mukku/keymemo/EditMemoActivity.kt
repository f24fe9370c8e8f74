/*
 * Edits one text memo: it either loads a saved note by name, takes shared plain text, or reads a
 * file handed over by a VIEW intent, and then writes the text back with its lock flag, color and
 * directory. onCreate reads settings and intent extras, picks one of those load paths and wires
 * the buttons. Buttons, menu items and the back key set dialogAction and open
 * ActionDialogFragment, and its callbacks act on that code. saveMemo is the shared exit: it closes
 * the screen unless a write fails, and needsSave plus autoSaveOnPause decide whether onPause also
 * goes through it.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Serves as the listener for its own ActionDialogFragment, so what each dialog button means
 * depends on the dialogAction value set just before the dialog was shown.
 */
class EditMemoActivity : AppCompatActivity(), ActionDialogFragment.DialogActionListener {

    private lateinit var scrollView: ScrollView
    private lateinit var titleView: EditText
    private lateinit var contentView: EditText
    private lateinit var lockButton: ImageButton
    private lateinit var directoryButton: ImageButton
    private lateinit var colorButton: ImageButton

    /**
     * Changed by the lock button or by loadMemo, and only written to LockPrefs when saveMemo
     * succeeds.
     */
    private var locked = false
    /**
     * Must stay a string that Color.parseColor accepts, because it is passed straight to
     * setColorFilter.
     */
    private var memoColor = "#FFFFFF"

    /**
     * These three lateinit fields are set in loadPreferences, so that call must come before
     * applyFontSize, loadMemo, loadFileContent or saveMemo.
     */
    private lateinit var savePath: String
    private lateinit var charaCode: String
    private lateinit var fontSize: String
    private var useExternalStorage = false
    private var premium = false

    private var moveToTrash = true
    private var volumeKeyScroll: Boolean = false

    /**
     * An empty string means home, "/" plus the trash name marks the trash, and any other value is
     * a directory name with ".dir" removed.
     */
    private var directoryPath: String? = null
    /**
     * Index 0 holds the home label and the rest are ".dir" file names, so dialog positions map
     * straight onto this list.
     */
    private val directories: MutableList<String> = ArrayList()
    private var trashDirName: String = ""

    /**
     * Stays null for a new memo until saveMemo builds a name, which is why the menu and delete
     * paths test it.
     */
    private var fileName: String? = null
    private var titleText: String? = null
    private var contentText: String? = null

    /**
     * Cleared before finish, while waiting for a permission answer, and on close or hard delete,
     * so that onPause does not write the memo.
     */
    private var needsSave = true
    // 0:保存 1:削除 2:閉じる 6:ディレクトリ移動 8:色選択 9:色選択（プレミアム）
    private var dialogAction: Int = 1

    /**
     * reviewCount is only read from storage when reviewed is false, so it stays 0 for users who
     * have already reviewed.
     */
    private var reviewed = false
    private var reviewCount: Int = 0
    private var hasStoragePermission = false

    /**
     * Set only on the ACTION_VIEW path, and loadFileContent must not run before it is set.
     */
    private lateinit var intentFileUri: Uri
    /**
     * onRequestPermissionsResult matches on this code to resume the file load.
     */
    private val permissionRequestCode: Int = 1000
    private var autoSaveOnPause = true

    /**
     * Adds one to the stored count per call; commit writes synchronously, so the new value is on
     * disk before saveMemo may finish the screen.
     */
    private fun incrementReviewCount() {
        if (!reviewed) {
            this@EditMemoActivity.reviewCount++

            val data = getSharedPreferences("user_data", Context.MODE_PRIVATE)
            val de = data.edit()
            de.putInt("pref_key_review_count", this@EditMemoActivity.reviewCount)
            de.commit()
        }
    }

    /**
     * Reads the fields, discards blank memos, writes through NoteFileStore and stores the settings
     * under the file name. If saveNote returns false, nothing else happens: the screen stays open
     * and needsSave stays true, so the next onPause tries again.
     */
    private fun saveMemo() {
        if (!needsSave) {
            finish()
            return
        }

        titleText = titleView.text.toString()
        contentText = contentView.text.toString()

        // Titleと本文が両方空ならば破棄
        if (titleText.isNullOrBlank() && contentText.isNullOrBlank()) {
            finish()
            return
        }

        // ファイル名が指定されていない場合はデフォルト名を登録
        if (fileName.isNullOrEmpty()) {
            // Example: with the title "Shop" the name is "Shop", then an 18-character stamp in the
            // form yyyyMMdd_HHmmssSSS, then ".txt". An empty title gives only the stamp and the
            // extension.
            val date = Date(System.currentTimeMillis())
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.JAPAN)
            fileName = this@EditMemoActivity.titleText + sdf.format(date) + ".txt"
        }

        val noteFileStore = NoteFileStore()
        val done = noteFileStore.saveNote(
            applicationContext, savePath, fileName.toString(),
            titleText.toString(), contentText.toString(), charaCode
        )
        if (done) {
            // パラメータ登録
            val lockPrefs = LockPrefs()
            // All three settings are keyed by the file name, so they must be written under the
            // same name that saveNote used.
            lockPrefs.setLock(this, fileName.toString(), locked)
            val colorStore = ColorStore()
            colorStore.saveColor(this, fileName.toString(), memoColor)
            val directoryPrefs = DirectoryPrefs()
            directoryPrefs.saveDirectory(this, fileName.toString(), directoryPath.toString())

            // A move to the trash is a save into the trash directory, so it shows the delete
            // message instead of the save message.
            if (directoryPath == "/$trashDirName") {
                Toast.makeText(applicationContext, R.string.msg_del, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(applicationContext, R.string.msg_save, Toast.LENGTH_SHORT).show()
            }
            // Cleared before finish so that the onPause which finish triggers does not save a
            // second time.
            needsSave = false
            finish()
        }
    }

    /**
     * 基本設定のフォントサイズを反映する
     */
    private fun applyFontSize() {
        // Any value other than "l" or "s", including the default "m", keeps the sizes set by the
        // layout.
        when (fontSize) {
            "l" -> { // 大
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_large))
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_medium))
            }
            "s" -> { // 小
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_small))
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_size_very_small))
            }
            else -> { // 標準
            }
        }
    }

    /**
     * Passes the current action code as "act"; only action 6 also receives the directory names.
     */
    private fun showActionDialog() {
        val dialog = ActionDialogFragment()

        val args = Bundle()
        args.putInt("act", dialogAction)

        // Only the move dialog gets the list. Index 0 is always home, and the indexes match
        // onDirectorySelected.
        if (dialogAction == 6) {
            // ディレクトリが1件も無い場合は「ホーム」しか表示されない
            val arrayList = ArrayList<CharSequence>()
            arrayList.addAll(directories)
            args.putCharSequenceArray("directories", arrayList.toTypedArray())
        }
        dialog.arguments = args
        dialog.show(supportFragmentManager, "popup")
    }

    /**
     * Reads the whole intent file with the chosen charset and replaces the body. A content URI
     * goes through ContentResolver; a file URI is opened directly and is the only case that is
     * trimmed. Any other scheme sets an empty body. Any exception, including an unknown charset
     * name, only shows an error toast and leaves the body as it was.
     */
    private fun loadFileContent() {
        val scheme = intentFileUri.scheme
        try {
            var data = ""
            if (scheme == ContentResolver.SCHEME_CONTENT) {
                contentResolver.openInputStream(intentFileUri)?.use { ins ->
                    BufferedReader(InputStreamReader(ins, charaCode)).use { bf ->
                        data = bf.readText()
                    }
                }
            } else if (scheme == ContentResolver.SCHEME_FILE) {
                val file = File(intentFileUri.path.toString())
                FileInputStream(file).use { fis ->
                    BufferedReader(InputStreamReader(fis, charaCode)).use { bf ->
                        data = bf.readText().trim()
                    }
                }
            }
            contentView.setText(data)
        } catch (e: Exception) {
            Toast.makeText(this@EditMemoActivity, R.string.msg_error_read, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Counts as granted only when both read and write are granted.
     */
    private fun checkStoragePermission() {
        val readPermission: Boolean = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val writePermission: Boolean = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        hasStoragePermission = readPermission && writePermission
    }

    /**
     * Rebuilds the list on every press, then opens the dialog, so dialogAction must already be 6.
     * Example: the files b.dir, a.dir and note.txt give [home, a.dir, b.dir], since File sorts by
     * path and only regular files ending in ".dir" are kept.
     */
    private fun loadDirectories() {
        // ディレクトリの一覧を読込
        val files = File(savePath).listFiles()
        directories.clear() // 初期化
        val rootName = resources.getString(R.string.directory_name_home)
        directories.add(rootName)
        if (files != null && files.isNotEmpty()) {
            // ファイルをアルファベット順にする
            files.sort()
            for (file in files) {
                val oneFileName: String = file.name
                // ファイルがディレクトリ定義ファイルの場合のみでフィルタする
                if (file.isFile) {
                    if (oneFileName.endsWith(".dir")) {
                        // ディレクトリ名を登録する
                        directories.add(oneFileName)
                    }
                }
            }
        }
        showActionDialog()
    }

    /**
     * Needs a non-null fileName. Title and body come from the stored note, and lock and color come
     * from MemoPrefsReader under the same name.
     */
    private fun loadMemo() {
        val noteFileStore = NoteFileStore()
        val pair = noteFileStore.loadNote(applicationContext, savePath, fileName.toString(), charaCode)
        titleText = pair.first
        contentText = pair.second
        titleView.setText(titleText)
        contentView.setText(contentText)

        locked = MemoPrefsReader().getLocked(this, fileName.toString())
        if (locked) {
            lockButton.setImageResource(R.drawable.ic_lock_black_24dp)
        } else {
            lockButton.setImageResource(R.drawable.ic_lock_open_black_24dp)
        }
        // メモの背景色
        memoColor = MemoPrefsReader().getColor(this, fileName.toString())
        colorButton.setColorFilter(Color.parseColor(memoColor))
    }

    /**
     * The storage choice sets savePath: the app documents folder on external storage when
     * pref_key5 is true, otherwise internal filesDir, with external storage as a fallback when
     * that path is empty.
     */
    private fun loadPreferences() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        useExternalStorage = pref.getBoolean("pref_key5", false)
        autoSaveOnPause = pref.getBoolean("pref_key14", true)
        charaCode = pref.getString("pref_key8", "UTF-8")!!
        fontSize = pref.getString("pref_key13", "m")!!
        moveToTrash = pref.getBoolean("pref_key15", true)
        volumeKeyScroll = pref.getBoolean("pref_key17", false)

        if (useExternalStorage) {
            savePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
        } else {
            savePath = filesDir.path
            if (savePath.isEmpty()) {
                savePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
            }
        }

        val data = getSharedPreferences("user_data", Context.MODE_PRIVATE)
        premium = data.getBoolean("pref_key_premium", false)
        reviewed = data.getBoolean("pref_key_review", false)
        if (!reviewed) {
            reviewCount = data.getInt("pref_key_review_count", 0)
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is requested, and the answer arrives in
     * onRequestPermissionsResult, which resumes the load.
     */
    private fun requestStoragePermission() {
        if (!hasStoragePermission) {
            // The prompt pauses this screen while both fields are still empty, so onPause must
            // not save (and close) until the answer arrives.
            needsSave = false
            // 権限を要求する
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                permissionRequestCode
            )
            // ダイアログの操作結果を待つ
        } else {
            // Permission許可済み
            loadFileContent()
        }
    }

    /**
     * 画面読込時
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters here: views are bound before the settings are applied, and savePath
        // and charaCode are loaded before any memo or file is read.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        scrollView = findViewById(R.id.scroll)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        trashDirName = resources.getString(R.string.trash)

        checkStoragePermission()

        // アナリティクス
        val param = Bundle()
        FirebaseAnalytics.getInstance(this).logEvent("EditMemoActivity", param)

        titleView = findViewById(R.id.eTxtTitle)
        contentView = findViewById(R.id.eTxtContent)
        lockButton = findViewById(R.id.lock_button)
        directoryButton = findViewById(R.id.directory_button)
        colorButton = findViewById(R.id.color_button)

        // 設定読込
        loadPreferences()
        applyFontSize()

        // 各種情報取得
        // Intentを通じて送られる情報
        fileName = intent.getStringExtra("NAME")
        val action = intent.action
        val type = intent.type
        val data = intent.data

        // ディレクトリ
        directoryPath = if (!fileName.isNullOrEmpty()) {
            MemoPrefsReader().getDirectory(this, fileName.toString())
        } else {
            intent.getStringExtra("DIRECTORY")
        }
        if (directoryPath.isNullOrEmpty()) {
            directoryPath = ""
        }

        // Exactly one source fills the fields: shared text, an opened file, or a saved note. A new
        // memo with no name starts empty.
        if (Intent.ACTION_SEND == action && "text/plain" == type) {
            // 他アプリからの共有テキストを反映
            contentView.setText(intent.getStringExtra(Intent.EXTRA_TEXT))
        } else if (Intent.ACTION_VIEW == action && data != null) {
            // 他アプリから送られてくるファイルの読み込み処理
            intentFileUri = data
            requestStoragePermission()
        } else {
            // 通常処理（既存ファイル読込）
            if (fileName != null) {
                loadMemo()
            }
        }

        // 各種ボタンのタッチイベント
        this@EditMemoActivity.lockButton.setOnClickListener {
            if (locked) {
                locked = false
                this@EditMemoActivity.lockButton.setImageResource(R.drawable.ic_lock_open_black_24dp)
                Toast.makeText(this@EditMemoActivity, R.string.msg_memo_unlock, Toast.LENGTH_SHORT).show()
            } else {
                locked = true
                this@EditMemoActivity.lockButton.setImageResource(R.drawable.ic_lock_black_24dp)
                Toast.makeText(this@EditMemoActivity, R.string.msg_memo_lock, Toast.LENGTH_SHORT).show()
            }
        }
        this@EditMemoActivity.directoryButton.setOnClickListener {
            dialogAction = 6 // ディレクトリ移動
            loadDirectories()
        }
        // Premium users get action 9 and others get 8, and the dialog uses this to choose the
        // color set.
        this@EditMemoActivity.colorButton.setOnClickListener {
            // 色選択ダイアログ
            dialogAction = if (premium) 9 else 8
            showActionDialog()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu3, menu)
        return true
    }

    /**
     * 音量キーによるスクロール操作
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When volume scrolling is on, the volume keys are consumed, so the volume does not
        // change. Up jumps to the top with the caret at 0, and down jumps to the end with the
        // caret after the last character.
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (!volumeKeyScroll) {
                    return super.onKeyDown(keyCode, event)
                }
                // 音量+のボタンで上へスクロール
                this.scrollView.fullScroll(ScrollView.FOCUS_UP)
                contentView.setSelection(0)
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (!volumeKeyScroll) return super.onKeyDown(keyCode, event)
                // 音量-のボタンで下へスクロール
                this.scrollView.fullScroll(ScrollView.FOCUS_DOWN)
                contentView.setSelection(contentView.length())
                return true
            }
            // super is not called here; the close dialog is shown and its answer decides whether
            // the screen closes.
            KeyEvent.KEYCODE_BACK -> {
                dialogAction = 2 // 閉じる
                showActionDialog()
                return false
            }
            else -> {
                return super.onKeyDown(keyCode, event)
            }
        }
    }

    /**
     * メニュー操作
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A memo with no name yet is saved at once and counted toward the review prompt; a named
        // memo asks first through the save dialog. The super result is returned in every case.
        when (item.itemId) {
            R.id.action_save -> {
                if (fileName.isNullOrEmpty()) {
                    needsSave = true
                    autoSaveOnPause = true
                    // 保存ボタン押下時にレビュー回数をカウントアップ
                    incrementReviewCount()
                    saveMemo()
                } else {
                    dialogAction = 0 // 保存
                    showActionDialog()
                }
            }
            R.id.action_cancel -> {
                dialogAction = 2 // 閉じる
                showActionDialog()
            }
            R.id.action_delete -> {
                dialogAction = 1 // 削除
                showActionDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Because saveMemo finishes the screen, leaving the app with auto save on saves and closes a
     * memo that has text.
     */
    override fun onPause() {
        super.onPause()
        if (needsSave && autoSaveOnPause) saveMemo()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionRequestCode -> {
                // Saving is turned back on whatever the answer was, since the prompt no longer
                // holds the screen paused.
                needsSave = true
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission()
                    loadFileContent()
                } else {
                    Toast.makeText(this@EditMemoActivity, R.string.msg_permission_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Every branch ends in saveMemo, so the flags set here pick the outcome. Save or move to trash
     * writes and closes, while close or hard delete clears needsSave so saveMemo only finishes.
     * Other codes keep the flags as they are.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        when (dialogAction) {
            0 -> { // 保存
                needsSave = true
                autoSaveOnPause = true
            }
            1 -> { // 削除
                if (moveToTrash) {
                    needsSave = true
                    autoSaveOnPause = true
                    directoryPath = "/$trashDirName"
                } else {
                    if (!fileName.isNullOrEmpty()) {
                        val noteFileStore = NoteFileStore()
                        // Deletion happens only when the memo has a name, so an unsaved memo is
                        // just dropped.
                        noteFileStore.deleteNote(applicationContext, savePath, fileName.toString())
                        Toast.makeText(applicationContext, R.string.msg_del, Toast.LENGTH_SHORT).show()
                    }
                    needsSave = false
                }
            }
            2 -> { // 閉じる
                needsSave = false
            }
            else -> {
            }
        }
        saveMemo()
    }

    override fun onNegativeClick(dialog: DialogFragment) {}

    /**
     * These listener callbacks are overrides with empty bodies, so the events they report are
     * ignored on this screen.
     */
    override fun onDirectoryAdded(dialog: DialogFragment, directoryName: String) {
    }

    override fun onDirectoryRenamed(dialog: DialogFragment, directoryName: String) {
    }

    override fun onUserIdEntered(dialog: DialogFragment, userId: String) {
    }

    override fun onDirectoryMenuSelected(dialog: DialogFragment, which: Int) {
    }

    /**
     * Recolors the button right away, but the color is stored only when the memo is saved.
     */
    override fun onColorSelected(dialog: DialogFragment, color: String) {
        memoColor = color
        colorButton.setColorFilter(Color.parseColor(memoColor))
    }

    override fun onNeutralClick(dialog: DialogFragment) {
    }

    /**
     * which indexes directories. With [home, a.dir, b.dir], which = 2 gives "b". The choice takes
     * effect only at the next save.
     */
    override fun onDirectorySelected(dialog: DialogFragment, which: Int) {
        if (which == 0) {
            // 「ホーム」選択
            directoryPath = ""
        } else {
            directoryPath = directories[which].removeSuffix(".dir")
        }
    }

    override fun onTrashMenuSelected(dialog: DialogFragment, which: Int) {
    }
}
