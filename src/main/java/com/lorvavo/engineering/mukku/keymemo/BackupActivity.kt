/*
 * Lets the user back up and restore memo files and two preference stores, either to a document
 * they pick or to Firebase Storage under a per-install account. A backup is one JSON map with
 * three string values: the encrypted memo list, the "user_data" preferences and the default
 * preferences. Restore parses that map and writes each part back into place. Tabs and buttons set
 * backupMode and open ActionDialogFragment popups, and onPositiveClick acts on the popup number
 * saved in pendingPopupAction. Cloud actions go through signInAndRun, and loadSettings in onResume
 * sets savePath, charaCode, email and the move-code fields that every other method reads.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import androidx.activity.result.contract.ActivityResultContracts
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

class BackupActivity : AppCompatActivity(),
    ActionDialogFragment.DialogActionListener {
    /**
     * Either "local" or "cloud", set by the tab listener. It decides what the backup and restore
     * buttons do and which labels updateModeUi shows.
     */
    private var backupMode : String = "local"

    private var isPremium :Boolean = false
    /**
     * Number of the popup shown last. onPositiveClick reads it because the dialog callback only
     * passes the DialogFragment, so opening a second popup before the first is answered replaces
     * the pending action.
     */
    private var pendingPopupAction: Int = 0

    private lateinit var auth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore
    private lateinit var fireCloud: FirebaseStorage

    private var useExternalStorage: Boolean = false
    /**
     * Directory whose top-level .txt and .dir files are backed up and where restored memos are
     * written. It is set only in loadSettings.
     */
    private lateinit var savePath: String
    /**
     * Charset name from pref_key8, "UTF-8" by default. It is used to write restored memos and the
     * cloud upload file, and to read the downloaded cloud file.
     */
    private lateinit var charaCode: String
    private lateinit var ownPath : String
    /**
     * "-" means no cloud account exists yet. handleAction and updateModeUi branch on that exact
     * value.
     */
    private lateinit var email : String

    /**
     * "-" when no move code exists. The deadline is stored as text in yyyy-MM-dd-HH:mm:ss form and
     * parsed back with the same pattern wherever it is compared.
     */
    private lateinit var accountMoveCode : String
    private lateinit var moveCodeDeadline : String

    private lateinit var tabLayout: TabLayout
    private lateinit var backupButton: Button
    private lateinit var restoreButton: Button
    private lateinit var backupHint: TextView
    private lateinit var restoreHint: TextView
    private lateinit var userIdText: TextView
    private lateinit var codeButton: Button
    private lateinit var codeText: TextView
    private lateinit var progressBar : ProgressBar

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. A cancelled picker or a null URI writes nothing.
     */
    private val createDocumentLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.also { uri ->
                    writeBackupFile(uri)
                }
            }
        }

    /**
     * Suggests a name made of a 14-digit local timestamp plus ".keymemo", so saves made in
     * different seconds get different default names. The user can still change the name in the
     * picker.
     */
    private fun launchCreateDocument(){
        val time = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        val intent = Intent()
        intent.action = Intent.ACTION_CREATE_DOCUMENT
        intent.type = "text/*"
        intent.putExtra(Intent.EXTRA_TITLE,time + ".keymemo")
        createDocumentLauncher.launch(intent)

    }

    /**
     * The whole JSON is built before the file is opened, so an exception while building leaves the
     * chosen document unopened. fd!! throws if the provider returns no descriptor. The toast
     * appears only after the write has returned.
     */
    private fun writeBackupFile(uri: Uri) {
        // ユーザーが選択したファイルに、バックアップJSONデータを書き込む
        val jsonData : String = buildBackupJson()
        contentResolver.openFileDescriptor(uri,"w").use { fd ->
            FileOutputStream(fd!!.fileDescriptor).use { fileOutputStream ->
                OutputStreamWriter(fileOutputStream).use {
                    BufferedWriter(it).use { buf ->
                        buf.write(jsonData)
                        buf.flush()
                        buf.close()
                        Toast.makeText(applicationContext, R.string.msg_save_list, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Serialises every entry of the "user_data" store as a JSON object, keeping each value's type.
     * This includes the premium flag, account e-mail and move-code keys that loadSettings reads.
     */
    private fun getPrefsJson(): String {
        val prefs : SharedPreferences =
            getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val gson : Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        return gson.toJson(prefs.all)
    }

    /**
     * Each part is already a JSON string and is stored as a string value, so the outer document is
     * a flat string-to-string map. restoreFromJson depends on that shape to parse it as
     * Map<String, String>. Only the memo part is encrypted.
     */
    private fun buildBackupJson(): String {
        val memoDataJson = buildMemoJson()
        val userDataJson = getPrefsJson()
        val prefDataJson = buildPrefsJson()

        val backupDataJson : MutableMap<String, String> = mutableMapOf()
        backupDataJson["backup_memo_data"] = memoDataJson
        backupDataJson["backup_user_data"] = userDataJson
        backupDataJson["backup_pref_data"] = prefDataJson

        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        return gson.toJson(backupDataJson)
    }

    /**
     * Sorts the listing so the memo order in the backup is stable. A .txt file contributes its
     * title and content, read through NoteFileStore with charaCode. A .dir file contributes only
     * its name, and subdirectories and other extensions are skipped. For a folder holding a.txt,
     * b.dir and c.png, the list is [a.txt with text, b.dir]. An empty or unlistable folder gives
     * an encrypted "[]". encrypt(...)!! throws if it returns null.
     */
    private fun buildMemoJson(): String {
        val res = mutableListOf<MemoItem>()
        val dir = File(savePath)
        var files: Array<File>? = dir.listFiles()
        if (files != null && files.isNotEmpty()) {
            files.sort()
            for (file : File in files){
                val name:String = file.name
                if (file.isFile && name.endsWith(".txt")) {
                    val noteStore = NoteFileStore()
                    val (tempTitle, tempContent) = noteStore.loadNote(applicationContext, savePath, name, charaCode)
                    val memo = MemoItem()
                    memo.fileName = name
                    memo.title = tempTitle
                    memo.content = tempContent
                    res.add(memo)
                }else if (file.isFile && name.endsWith(".dir")) {
                    val memo = MemoItem()
                    memo.fileName = name
                    res.add(memo)
                }
            }
        }
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val pretty = gson.toJson(res)
        val cryptoFile = CryptoFile()
        return cryptoFile.encrypt(pretty)!!
    }

    /**
     * Same serialisation as getPrefsJson, but over the default preference store that holds
     * pref_key5 and pref_key8.
     */
    private fun buildPrefsJson(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val prefMap : Map<String, *> = prefs.all
        return gson.toJson(prefMap)
    }

    /**
     * Runs from onResume, so it fills the lateinit fields before any button can be tapped. Missing
     * string entries default to "-", which the rest of the class treats as "not set".
     */
    private fun loadSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        useExternalStorage = (prefs.getBoolean("pref_key5", false))
        charaCode = (prefs.getString("pref_key8", "UTF-8")!!)

        val userPrefs: SharedPreferences =
            getSharedPreferences("user_data", Context.MODE_PRIVATE)

        isPremium = userPrefs.getBoolean("pref_key_premium", false)
        email =
            userPrefs.getString( "pref_key_firestore_mail", "-")!!
        accountMoveCode = userPrefs.getString( "pref_key_move_code", "-")!!
        moveCodeDeadline = userPrefs.getString( "pref_key_move_code_deadline", "-")!!

        // pref_key5 chooses between the app-specific external documents folder and internal
        // storage, so memos are read from and restored to whichever folder is active.
        if(useExternalStorage){
            savePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
        }else{
            savePath = filesDir.path
            if (savePath == null) {
                savePath = ownPath
            }
        }
    }

    /**
     * If nobody is signed in, or the signed-in user's e-mail differs from the stored one, the
     * action runs only inside the sign-in completion callback after a successful sign-in.
     * Otherwise it runs at once. An action name other than the three listed does nothing, and a
     * failed sign-in shows a toast and drops the action.
     */
    private fun signInAndRun(action: String) {
        var user = auth.currentUser
        // A user signed in to another account (such as this install's own, before a move code)
        // signs in to the stored e-mail's account first.
        if (user == null || user?.email != email) {
            // The listener is tied to this activity, so the callback is not delivered after the
            // activity has stopped.
            auth.signInWithEmailAndPassword(email,"ACCOUNT_PASSWORD_PLACEHOLDER")
                .addOnCompleteListener(this) { taskLogin ->
                    if (taskLogin.isSuccessful) {
                        user = auth.currentUser
                        when (action) {
                            "backup" -> uploadBackup()
                            "restore" -> downloadBackup()
                            "code" -> createMoveCode()
                        }
                    } else {
                        Toast.makeText(applicationContext, R.string.msg_error_firebase_login, Toast.LENGTH_SHORT).show()
                    }
                }
        } else {
            when (action) {
                "backup" -> uploadBackup()
                "restore" -> downloadBackup()
                "code" -> createMoveCode()
            }
        }
    }

    /**
     * Only "backup" and "restore" are handled here; "code" goes straight to signInAndRun from
     * onPositiveClick. Backup without an account registers one, and registerNewAccount then
     * uploads. Restore without an account shows popup 13 instead.
     */
    private fun handleAction(action: String) {
        when (action) {
            "backup" -> {
                if (email == "-" ) {
                    //ユーザーを新規登録しバックアップ
                    registerNewAccount()
                }else{
                    //既存ユーザーでログインしている場合はすぐにバックアップ
                    signInAndRun(action)
                }
            }
            "restore" -> {
                if (email == "-" ) {
                    //ユーザーが登録されてなければエラーポップアップを表示
                    showPopup(13)
                }else{
                    //既存ユーザーでログインしている場合はすぐに復元
                    signInAndRun(action)
                }
            }
        }
    }

    private val openDocumentLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.also { uri ->
                    readRestoreFile(uri)
                }
            }
        }

    /**
     * Accepts any MIME type because .keymemo has none of its own. readRestoreFile and
     * restoreFromJson decide whether the content is usable.
     */
    private fun launchOpenDocument() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        openDocumentLauncher.launch(intent)
    }

    /**
     * Reads the whole file as one string with InputStreamReader's default charset. If the provider
     * returns no stream, nothing happens and no message is shown.
     */
    private fun readRestoreFile(uri: Uri) {
        //選択したファイルから復元データを読み込み
        val jsonData : String
        val inputStream = contentResolver.openInputStream(uri)
        if (inputStream != null) {
            inputStream.use {
                BufferedReader(InputStreamReader(it)).use { stream ->
                    jsonData = stream.readText()
                    restoreFromJson(jsonData)
                }
            }
        }
    }

    /**
     * There are three outcomes. A string map with none of the three keys gives an "inappropriate
     * file" toast. A map with some keys restores each key that is present, in the order memos,
     * user prefs, then default prefs. Text that does not parse as a string map throws, and the
     * whole text is then treated as encrypted memo data alone.
     */
    private fun restoreFromJson(jsonData: String){
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        try {
            val backupType: Type = object : TypeToken<Map<String, String>>() {}.type
            val mapData : Map<String, String> = gson.fromJson(jsonData, backupType)
            // A missing key yields null, and Kotlin's toString() on null gives "null". The checks
            // below therefore compare against that text, so a value that is literally "null" is
            // also skipped.
            val memoJson = mapData["backup_memo_data"].toString()
            val userJson = mapData["backup_user_data"].toString()
            val prefJson = mapData["backup_pref_data"].toString()
            if(memoJson == "null" && userJson == "null" && prefJson == "null"){
                Toast.makeText(applicationContext, R.string.msg_file_inappropriate, Toast.LENGTH_LONG).show()
            }else {
                //ファイル形式が適切な場合はデータ復元
                if (memoJson != "null") {
                    restoreMemos(memoJson)
                }
                if (userJson != "null") {
                    restoreUserPrefs(userJson)
                }
                if (prefJson != "null") {
                    restorePrefs(prefJson)
                }

            }
        }catch (_: Exception){
            //マップとして読めない場合はメモデータとして復元
            restoreMemos(jsonData)

        }

    }

    /**
     * Decrypts and parses the memo list, then writes each entry into savePath. A .txt entry is
     * written as title, newline, then content in charaCode. A .dir entry becomes an empty marker
     * file, and other names are ignored. FileOutputStream truncates, so an existing memo with the
     * same name is replaced. The success toast is shown after the loop even if some entries
     * failed.
     */
    private fun restoreMemos(memoJson:String) {
        val cryptoFile = CryptoFile()
        val jsonStr = cryptoFile.decrypt(memoJson).toString()
        // A decrypt result whose string form is "failed" means the data could not be decrypted, so
        // nothing is written.
        if(jsonStr == "failed"){
            Toast.makeText(applicationContext, R.string.msg_file_inappropriate, Toast.LENGTH_LONG).show()
            return
        }
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        val restoreType: Type = object : TypeToken<List<MemoItem>>() {}.type
        val restoreData: List<MemoItem> = gson.fromJson(jsonStr, restoreType)
        for(restoreMemo in restoreData){
            val fileName = restoreMemo.fileName
            val title = restoreMemo.title
            val content = restoreMemo.content
            // ファイル名からディレクトリ部分を除き、保存先の外に書き込まないようにする
            val writePath = File(savePath, File(restoreMemo.fileName).name)
            if(restoreMemo.fileName.endsWith(".txt")) {
                try {
                    FileOutputStream(writePath).use { fileOutputStream ->
                        OutputStreamWriter(fileOutputStream, charaCode).use {
                            BufferedWriter(it).use { buf ->
                                buf.write(restoreMemo.title)
                                buf.newLine()
                                buf.write(restoreMemo.content)
                                buf.flush()
                                buf.close()
                            }
                        }
                    }
                    // Requests that the activity close after a successful write. The loop
                    // continues because finish() only schedules the close.
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, R.string.msg_error_restore, Toast.LENGTH_LONG).show()
                }
            }else if(restoreMemo.fileName.endsWith(".dir")){
                try {
                    FileOutputStream(writePath).use { fileOutputStream ->
                        OutputStreamWriter(fileOutputStream, charaCode).use {
                            BufferedWriter(it).use { buf ->
                                buf.write("")
                                buf.flush()
                                buf.close()
                            }
                        }
                    }
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, R.string.msg_error_restore, Toast.LENGTH_LONG).show()
                }
            }
        }
        Toast.makeText(applicationContext, R.string.msg_success_restore, Toast.LENGTH_SHORT).show()
    }

    /**
     * Clears the default preference store first, so keys missing from the backup are removed. Gson
     * parses JSON numbers into Any as Double, so the Double branch stores numbers as Int by
     * truncating: 3.0 becomes 3 and 2.7 becomes 2. JSON arrays, objects and nulls match no branch
     * and are left out. commit() writes synchronously before the toast.
     */
    private fun restorePrefs(prefJson: String){
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        try {
            val backupType: Type = object : TypeToken<Map<String, Any>>() {}.type
            val mapData: Map<String,  Any> = gson.fromJson(prefJson, backupType)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.clear()
            for ((key, value) in mapData) {
                when (value) {
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Double -> editor.putInt(key, value.toInt())
                }
            }
            editor.commit()
            Toast.makeText(applicationContext, R.string.msg_success_restore_userdata, Toast.LENGTH_SHORT).show()
        }catch(e:Exception){
            Toast.makeText(applicationContext, R.string.msg_file_inappropriate, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same steps as restorePrefs for the "user_data" store, which also replaces the account e-mail
     * and move code. This activity's fields keep their old values until loadSettings runs again on
     * the next onResume.
     */
    private fun restoreUserPrefs(userJson: String){
        val prefs : SharedPreferences =
            getSharedPreferences("user_data", Context.MODE_PRIVATE)
        val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()
        try {
            val backupType: Type = object : TypeToken<Map<String, Any>>() {}.type
            val mapData: Map<String, Any?> = gson.fromJson(userJson, backupType)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.clear()  // 既存の設定を一度クリア
            for ((key, value) in mapData) {
                when (value) {
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Double -> editor.putInt(key, value.toInt())
                }
            }
            editor.commit()
            Toast.makeText(applicationContext, R.string.msg_success_restore_userdata, Toast.LENGTH_SHORT).show()
        }catch(e: Exception){
            Toast.makeText(applicationContext, R.string.msg_file_inappropriate, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Firebase handles and views are set up here. The initial visibilities match local mode, which
     * is the mode backupMode starts in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_backup)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        //  Obtain the FirebaseAnalytics instance.
        val bundle = Bundle()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("BackupActivity", bundle)

        //Firebase初期化
        auth = Firebase.auth
        firestore = FirebaseFirestore.getInstance()
        fireCloud = Firebase.storage

        //UIパーツ
        tabLayout = findViewById(R.id.layout_tab)
        backupButton = findViewById(R.id.button_backup)
        restoreButton = findViewById(R.id.button_restore)
        backupHint = findViewById(R.id.hint_backup)
        restoreHint = findViewById(R.id.hint_restore)
        userIdText = findViewById(R.id.user_id)
        codeButton = findViewById(R.id.button_move_account_code)
        codeText = findViewById(R.id.move_account_code)
        progressBar = findViewById(R.id.loading)
        userIdText.visibility = View.INVISIBLE
        codeButton.visibility = View.GONE
        codeText.visibility = View.GONE
        progressBar.visibility = View.GONE

        // getTabAt returns null when the layout has fewer than two tabs, and the safe call then
        // skips the custom view.
        val cloudTab = tabLayout.getTabAt(1)
        cloudTab?.setCustomView(R.layout.tab_cloud_backup)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Position 0 selects local mode and 1 selects cloud mode, and other positions keep the
            // current mode. A non-premium user still switches to cloud mode but also sees popup
            // 17.
            override fun onTabSelected(tab: TabLayout.Tab?) {

                when(tab?.position){
                    0 -> {
                        backupMode = "local"
                    }
                    1 -> {
                        backupMode = "cloud"

                        if(!isPremium){
                            showPopup(17)
                        }
                    }
                }
                updateModeUi()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // In cloud mode a premium user gets popup 15, which onPositiveClick turns into
        // handleAction("backup") once confirmed.
        backupButton.setOnClickListener {
            when(backupMode){
                "local" -> launchCreateDocument()
                "cloud" -> {
                    if (isPremium){
                        showPopup(15)
                    }else {
                        showPopup(17)
                    }
                }
            }
        }

        // Popup 16 is confirmed into handleAction("restore") by onPositiveClick.
        restoreButton.setOnClickListener {
            when(backupMode){
                "local" -> launchOpenDocument()
                "cloud" -> {
                    if (isPremium){
                        showPopup(16)
                    }else {
                        showPopup(17)
                    }
                }

            }
        }

        // Popup 14 leads to move-code creation in onPositiveClick, subject to the deadline check
        // there.
        codeButton.setOnClickListener{
            if (isPremium) {
                showPopup(14)
            }else{
                showPopup(17)
            }
        }
    }

    /**
     * Reloads settings every time the activity comes to the foreground, so changes made in other
     * screens apply before the next action.
     */
    override fun onResume() {
        super.onResume()

        loadSettings()
    }

    /**
     * Creates a random UUID code valid for 12 hours. For example, a code created at 08:30:15 gets
     * the deadline 20:30:15. The users document keyed by the current uid is overwritten with
     * email, pass, code and limit. The local preferences, fields and screen are updated only after
     * that write succeeds. On failure only MoveCodeErrorLogger runs and the old code stays.
     */
    private fun createMoveCode(){
        val code : String = UUID.randomUUID().toString()
        val timeFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
        val currentTime : Date = Date()
        val calendar = Calendar.getInstance()
        calendar.time = currentTime
        calendar.add(Calendar.HOUR, 12)
        val deadline = timeFormat.format(calendar.time)
        // Formatting and then parsing drops the milliseconds, so the Firestore limit and the
        // stored deadline text describe the same second.
        val date : Date = timeFormat.parse(deadline) as Date
        val limitTime : Timestamp = Timestamp(date)
        val userData = hashMapOf(
            "email" to email,
            "pass" to "ACCOUNT_PASSWORD_PLACEHOLDER",
            "code" to code,
            "limit" to limitTime
        )
        // set() replaces the whole document, so the fields written by registerNewAccount are
        // superseded by these four.
        firestore.collection("users")
            .document(auth.currentUser?.uid.toString())
            .set(userData)
            .addOnSuccessListener { documentReference ->
                val prefs: SharedPreferences =
                    getSharedPreferences("user_data", Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = prefs.edit()
                editor.putString("pref_key_move_code", code)
                editor.putString("pref_key_move_code_deadline", deadline)
                editor.commit()
                accountMoveCode = code
                moveCodeDeadline = deadline
                updateModeUi()
            }
            .addOnFailureListener(MoveCodeErrorLogger)
    }

    /**
     * Collects the four texts for the current mode and applies them together at the end. A mode
     * other than "local" or "cloud" leaves the buttons and hints blank.
     */
    private fun updateModeUi() {
        var backupLabel = ""
        var restoreLabel = ""
        var backupHintMsg = ""
        var restoreHintMsg = ""

        when (backupMode) {
            "local" -> {
                backupLabel = resources.getString(R.string.button_backup)
                restoreLabel = resources.getString(R.string.button_restore)
                backupHintMsg = resources.getString(R.string.backup_hint)
                restoreHintMsg = resources.getString(R.string.restore_hint)
                userIdText.visibility = View.INVISIBLE
                codeButton.visibility = View.GONE
                codeText.visibility = View.GONE
            }
            "cloud" -> {
                backupLabel = resources.getString(R.string.button_cloud_backup)
                restoreLabel = resources.getString(R.string.button_cloud_restore)
                backupHintMsg = resources.getString(R.string.cloud_backup_hint)
                restoreHintMsg = resources.getString(R.string.cloud_restore_hint)
                userIdText.visibility = View.VISIBLE
                codeButton.visibility = View.VISIBLE
                codeText.visibility = View.VISIBLE
                val head = resources.getText(R.string.user_id)
                if(email == "-"){
                    userIdText.text = email
                }else{
                    // Shows a masked account id: the suffix is removed, then the first 8 and last
                    // 8 characters are kept around 20 asterisks. For example,
                    // "123e4567-e89b-12d3-a456-426614174000" is shown as the header, "123e4567",
                    // 20 asterisks, then "14174000".
                    val frontSt = email.removeSuffix("@gmail.com")
                    val f1 : String = frontSt.take(8)
                    val l1 : String = frontSt.takeLast(8)
                    userIdText.text = "$head$f1********************$l1"
                }
                //移行コードの表示
                if(accountMoveCode != "-"){
                    if(moveCodeDeadline != "-"){
                        //現在日付とのバリデーション
                        val timeFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
                        val currentTime : Date = Date()
                        val currentTimeStr = timeFormat.format(currentTime)
                        val currentDate : Date = timeFormat.parse(currentTimeStr) as Date
                        val deadlineDate : Date = timeFormat.parse(moveCodeDeadline) as Date
                        if (currentDate.before(deadlineDate)) {
                            codeText.text = accountMoveCode
                        }
                    }
                }
            }
        }

        backupButton.text = backupLabel
        backupHint.text = backupHintMsg
        restoreButton.text = restoreLabel
        restoreHint.text = restoreHintMsg
    }

    /**
     * The number is kept in pendingPopupAction for onPositiveClick and passed to the dialog as its
     * "act" argument.
     */
    private fun showPopup(popupAct: Int) {
        pendingPopupAction = popupAct
        val popup = ActionDialogFragment()
        val args = Bundle()
        args.putInt("act", popupAct)
        popup.arguments = args
        popup.show(supportFragmentManager, "popup")
    }

    override fun onNeutralClick(dialog: DialogFragment) {
    }

    override fun onNegativeClick(dialog: DialogFragment) {

    }

    /**
     * Runs the action of the popup recorded by the last showPopup call. Numbers other than 14, 15
     * and 16 do nothing on confirm.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        when(pendingPopupAction){
            15 -> {//バックアップアクション
                handleAction("backup")
            }
            16 -> {//復元アクション
                handleAction("restore")
            }
            14 -> {//ログインコーコードを作成する
                // A new code is allowed when no deadline is stored or the current time is after
                // the deadline. For example, with a deadline of 20:30:15, a request at 20:30:16
                // proceeds, while one at 20:30:15 or earlier shows the deadline toast.
                if (moveCodeDeadline == "-") {
                    signInAndRun("code")
                } else {
                    //現在日付とのバリデーション
                    val timeFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
                    val currentTime: Date = Date()
                    val currentTimeStr = timeFormat.format(currentTime)
                    val currentDate: Date = timeFormat.parse(currentTimeStr) as Date
                    val deadlineDate: Date = timeFormat.parse(moveCodeDeadline) as Date
                    currentDate.toString()
                    deadlineDate.toString()
                    if (currentDate.after(deadlineDate)) {
                        signInAndRun("code")
                    } else {
                        Toast.makeText(applicationContext, R.string.msg_error_move_code_deadline, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onTrashMenuSelected(dialog: DialogFragment, position: Int) {

    }

    override fun onDirectoryMenuSelected(dialog: DialogFragment, position: Int) {
    }

    override fun onDirectorySelected(dialog: DialogFragment, position: Int) {
    }

    override fun onDirectoryAdded(dialog: DialogFragment, text: String) {
    }

    override fun onColorSelected(dialog: DialogFragment, color: String) {
    }

    override fun onDirectoryRenamed(dialog: DialogFragment, text: String) {
    }

    /**
     * Finds the users document whose code equals the entered text, limited to one. If that code's
     * limit is still in the future, its e-mail is adopted and saved. signInAndRun("restore") then
     * signs in as that account, because the e-mail now differs from the current user's, and
     * downloads its backup. An empty result or an expired code shows an error toast.
     */
    override fun onUserIdEntered(dialog: DialogFragment, userId: String) {
        //ユーザIDからFireStoreのログインユーザ情報を取得
        firestore.collection("users")
            .whereEqualTo("code", userId)
            .limit(1)
            .get()
            .addOnSuccessListener {  result ->
                if (result.isEmpty){
                    // 該当ドキュメントなし
                    Toast.makeText(applicationContext, R.string.msg_error_firebase_login, Toast.LENGTH_SHORT).show()
                }else{
                    for (document in result) {
                        val emailTmp = document.data?.get("email")
                        val limitTmp : Any? = document.data?.get("limit")
                        // The limit written by createMoveCode is a Firestore Timestamp, and
                        // toDate() below converts it for comparison with the second-rounded
                        // current time.
                        val limit =  limitTmp as Timestamp
                        val timeFormat = SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault())
                        val currentTime : Date = Date()
                        val currentTimeStr = timeFormat.format(currentTime)
                        val currentDate : Date = timeFormat.parse(currentTimeStr) as Date
                        val deadlineDate : Date = limit.toDate()
                        currentDate.toString()
                        deadlineDate.toString()
                        if (currentDate.before(deadlineDate)) {
                            //移行コード有効
                            email = emailTmp.toString()
                            val prefs: SharedPreferences =
                                getSharedPreferences("user_data", Context.MODE_PRIVATE)
                            val editor: SharedPreferences.Editor = prefs.edit()
                            editor.putString("pref_key_firestore_mail", email)
                            editor.commit()
                            signInAndRun("restore")
                        }else{
                            //移行コード無効
                            Toast.makeText(applicationContext, R.string.msg_error_code_invalid, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .addOnFailureListener {  e ->
                e.toString()
                Toast.makeText(applicationContext, R.string.msg_error_firebase_login, Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Downloads /backups/<uid>/<uid>.keymemo, the same path uploadBackup writes, into a temporary
     * file. The file is read with charaCode and then passed to restoreFromJson. The finally block
     * deletes the temp file after both a successful and a failed read. The cloud success toast
     * appears once restoreFromJson returns, alongside any toasts it showed itself.
     */
    private fun downloadBackup(){
        //確認ポップアップをOKした場合
        val userId = auth.currentUser?.uid.toString()
        val backupFileName = "$userId.keymemo"
        val backupFileRef = fireCloud.reference.child("/backups/$userId/$backupFileName")
        val tempFile = File.createTempFile("txt", "keymemo")
        progressBar.visibility = View.VISIBLE
        val downloadTask = backupFileRef.getFile(tempFile)
        downloadTask.addOnSuccessListener {
            var jsonStr : String = ""
            try {
                FileInputStream(tempFile).use { fis ->
                    InputStreamReader(fis, charaCode).use { isr ->
                        BufferedReader(isr).use { br ->
                            jsonStr = br.readText()
                            br.close()
                        }
                    }
                }
            } catch (_: Exception) {
                Toast.makeText(applicationContext, R.string.msg_error_read, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
                return@addOnSuccessListener
            } finally {
                tempFile.delete()
            }

            restoreFromJson(jsonStr)
            Toast.makeText(applicationContext, R.string.msg_success_cloud_restore, Toast.LENGTH_SHORT).show()
            progressBar.visibility = View.GONE
        }

        // The temp file exists even when the download fails, so it is deleted here too.
        downloadTask.addOnFailureListener {
            tempFile.delete()
            Toast.makeText(applicationContext, R.string.msg_error_cloud_restore, Toast.LENGTH_SHORT).show()
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Writes the backup JSON to <uid>.keymemo in savePath, uploads that file, then deletes it
     * whether the upload succeeds or fails. Its .keymemo extension keeps buildMemoJson from
     * picking it up as a memo. If the local write fails, nothing is uploaded.
     */
    private fun uploadBackup(){
        val jsonData : String = buildBackupJson()
        val userId = auth.currentUser?.uid.toString()
        val backupFileName = "$userId.keymemo"
        val backupFile = File(savePath, backupFileName)
        try {
            FileOutputStream(backupFile).use { fileOutputStream ->
                OutputStreamWriter(fileOutputStream, charaCode).use {
                    BufferedWriter(it).use { buf ->
                        buf.write(jsonData)
                        buf.flush()
                        buf.close()
                    }
                }
            }
        }catch (_: Exception){
            Toast.makeText(applicationContext, R.string.msg_error_cloud_backup, Toast.LENGTH_SHORT).show()
            return
        }
        //保存しているバックアップファイルをタスクから参照
        val backupUri = Uri.fromFile(backupFile)
        progressBar.visibility = View.VISIBLE
        val backupFileRef = fireCloud.reference.child("/backups/${userId}/${backupFileName}")
        val uploadTask : UploadTask = backupFileRef.putFile(backupUri)

        uploadTask.addOnSuccessListener {
            backupFile.delete()
            Toast.makeText(applicationContext, R.string.msg_success_cloud_backup, Toast.LENGTH_SHORT).show()
            progressBar.visibility = View.GONE

        }
        uploadTask.addOnFailureListener {
            backupFile.delete()
            Toast.makeText(applicationContext, R.string.msg_error_cloud_backup, Toast.LENGTH_SHORT).show()
            progressBar.visibility = View.GONE
        }
    }


    /**
     * Singleton failure listener for the users-document write in registerNewAccount. As an object
     * it holds no reference to the activity.
     */
    object AccountCreateErrorLogger : OnFailureListener {
        override fun onFailure(e: Exception) {
            e.toString()
        }
    }

    /**
     * Singleton failure listener for the move-code document write in createMoveCode.
     */
    object MoveCodeErrorLogger : OnFailureListener {
        override fun onFailure(e: Exception) {
            e.toString()
        }
    }

    /**
     * Creates an account with a random UUID e-mail name and the fixed password string. A
     * successful createUserWithEmailAndPassword also signs that user in, so the uid used below
     * belongs to the new account. The e-mail is saved only after its users document is written,
     * and only then does the first upload run.
     */
    private fun registerNewAccount(){
        val uniqueName : String = UUID.randomUUID().toString()
        auth.createUserWithEmailAndPassword("$uniqueName@gmail.com", "ACCOUNT_PASSWORD_PLACEHOLDER")
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val userData = hashMapOf(
                        "email" to "$uniqueName@gmail.com",
                        "pass" to "ACCOUNT_PASSWORD_PLACEHOLDER"
                    )
                    firestore.collection("users")
                        .document(auth.currentUser?.uid.toString())
                        .set(userData)
                        .addOnSuccessListener { documentReference ->
                            email = "$uniqueName@gmail.com"
                            val prefs: SharedPreferences =
                                getSharedPreferences("user_data", Context.MODE_PRIVATE)
                            val editor: SharedPreferences.Editor = prefs.edit()
                            editor.putString("pref_key_firestore_mail", email)
                            editor.commit()
                            updateModeUi()
                            uploadBackup()
                        }
                        .addOnFailureListener(AccountCreateErrorLogger)
                } else {
                    Toast.makeText(applicationContext, R.string.msg_error_firebase_create_user, Toast.LENGTH_SHORT).show()
                }
            }
    }

}
