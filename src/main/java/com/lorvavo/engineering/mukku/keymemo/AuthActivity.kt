/*
 * Gates entry to the app, or to a locked memo, behind a numeric password with an optional
 * biometric prompt. onCreate reads the "act" extra into mode, loads the stored passwords and
 * flags, and applies the night-mode setting. setupLayout then picks the layout and either forwards
 * at once or waits for input. A matching password or a biometric success goes through
 * openNextScreen, which starts the list or memo screen and finishes this one. Wrong entries feed
 * checkResetCode, which counts repeated entries of a fixed code and can reset both passwords.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.Executors

class AuthActivity :AppCompatActivity() {

    /**
     * Holds the text from the last OK press; checkResetCode reads it, so it must be set before
     * that call.
     */
    private var enteredPass = ""
    private var mainPassEnabled = false
    private lateinit var mainPass:String

    private lateinit var subPass:String

    private var biometricEnabled = false

    private var nightMode = false
    private var themeMode = "l"

    private lateinit var rewardDay:String
    private var rewarded = false
    private var premium = false

    private var biometricAvailable = false

    // 1: entering the app, 2: opening a locked memo
    private var mode = 1

    /**
     * Counts consecutive wrong submissions equal to resetCode; any other wrong entry sets it back
     * to 0.
     */
    private var wrongCount = 0
    private val resetCode = "06299260"

    /**
     * Reads the default preferences and the private "user_data" file; missing passwords fall back
     * to "0000", and rewarded comes from passing the stored reward day, or its fixed default, to
     * JudgementRewarded. It must run before setupLayout and loadAd, which read these fields.
     */
    private fun loadPreferences() {

        val pref = PreferenceManager.getDefaultSharedPreferences(this@AuthActivity)

        mainPassEnabled = pref.getBoolean("pref_key1", false)

        mainPass = pref.getString("pref_key2", "0000").toString()

        subPass = pref.getString("pref_key4", "0000").toString()

        biometricEnabled = pref.getBoolean("pref_key7", false)

        nightMode = pref.getBoolean("pref_key9", false)

        themeMode = pref.getString("pref_key18", "l").toString()

        val userPref = getSharedPreferences("user_data", Context.MODE_PRIVATE)

        rewardDay = userPref.getString("pref_key_reward_day", "2000-06-29").toString()

        val judgementRewarded = JudgementRewarded()

        rewarded = judgementRewarded.isRewarded(rewardDay)

        premium = userPref.getBoolean("pref_key_premium", false)
    }

    private lateinit var layout:ConstraintLayout

    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Called only after a failed password check. Submitting resetCode seven times in a row shows a
     * hint. The tenth time writes "0000" to both stored passwords and to the in-memory copies, and
     * logs an analytics event. An eleventh submission does nothing more, and any different wrong
     * entry in between restarts the count from 0.
     */
    private fun checkResetCode() {
        if (enteredPass == resetCode) {

            wrongCount ++

            if (wrongCount == 7) {
                Toast.makeText(this@AuthActivity,R.string.msg_reset_pass_hint,Toast.LENGTH_SHORT).show()
            } else if (wrongCount == 10) {

                Toast.makeText(this@AuthActivity,R.string.msg_reset_pass,Toast.LENGTH_SHORT).show()

                val pref = PreferenceManager.getDefaultSharedPreferences(this@AuthActivity)
                val editor = pref.edit()

                editor.putString("pref_key2", "0000")
                editor.putString("pref_key4", "0000")

                // apply() writes asynchronously, so the in-memory passwords are also set below,
                // letting the next check use "0000" at once.
                editor.apply()
                mainPass = "0000"
                subPass = "0000"

                val bundle = Bundle()

                FirebaseAnalytics.getInstance(this@AuthActivity).logEvent("PasswordReset",bundle)
            }

        } else {
            wrongCount = 0
        }
    }

    private fun loadAd(){
        // The banner is requested only when neither the reward flag nor premium is set; otherwise
        // the view is left empty.
        if(!rewarded && !premium){

            findViewById<AdView>(R.id.adView).run {

                loadAd(AdRequest.Builder().build())

            }
        }
    }

    private fun setupLayout(){

        // setContentView happens here, so onCreate can look up the toolbar, ad view and other
        // views only after this call.
        when(mode){

            1 -> {

                setContentView(R.layout.password)

                // In mode 1, with the main password turned off, the screen forwards immediately
                // without asking for anything.
                if(mainPassEnabled){

                    Toast.makeText(this@AuthActivity, R.string.msg_mainpass, Toast.LENGTH_SHORT).show()

                    if (biometricEnabled && biometricAvailable) {
                        showBiometricPrompt()
                    }

                }else{
                    openNextScreen()
                }

            }
            2 -> {
                setContentView(R.layout.password2)

                // In mode 2, only a memo started with the "lock" extra set asks for the sub
                // password; any other memo opens straight away.
                if (intent.getBooleanExtra("lock", false)) {

                    Toast.makeText(this@AuthActivity,R.string.msg_subpass,Toast.LENGTH_SHORT).show()

                    if (biometricEnabled && biometricAvailable) {
                        showBiometricPrompt()
                    }

                }else{
                    openNextScreen()
                }
            }
        }
    }

    /**
     * A new single-thread executor is made for each prompt, and the callbacks run on it.
     * onAuthenticationFailed is empty, so a rejected fingerprint leaves the prompt open for
     * another try.
     */
    private fun showBiometricPrompt() {

        val executor = Executors.newSingleThreadExecutor()

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.bio_title))
            .setDescription(getString(R.string.bio_description))
            .setNegativeButtonText(getString(R.string.bio_cancel))
            .build()

        BiometricPrompt(this@AuthActivity,executor,object :BiometricPrompt.AuthenticationCallback(){
            // Success and error end the prompt, so its thread is let go then.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                executor.shutdown()
                openNextScreen()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                executor.shutdown()
            }

            override fun onAuthenticationFailed() {
            }
        }).authenticate(promptInfo)
    }

    private fun openNextScreen(){

        when(mode){

            1 -> {

                val intent = Intent(this@AuthActivity,

                    ListActivity::class.java).apply {

                    // CLEAR_TOP removes any activities sitting above an existing ListActivity in
                    // the task.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                }

                startActivity(intent)

                finish()
            }

            2 -> {

                // The memo name from the incoming intent is passed on unchanged to
                // OpenMemoActivity.
                val name = intent.getStringExtra("NAME")

                val nextIntent = Intent(this@AuthActivity,OpenMemoActivity::class.java)

                nextIntent.putExtra("NAME", name)

                startActivity(nextIntent)

                finish()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.AppThemeNoAction)

        super.onCreate(savedInstanceState)

        // A missing "act" extra means mode 1, entering the app.
        mode = intent.getIntExtra("act", 1)

        loadPreferences()

        val biometric = Biometric()
        biometricAvailable = biometric.isAvailable(this@AuthActivity)

        // Below Android 10 only the boolean night flag is used. From Android 10 on, themeMode
        // picks dark, light or follow-system, and any other value leaves the current default night
        // mode unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (nightMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else {
            when(themeMode){
                "d"->{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                "l"->{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                "s"->{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
        }

        setupLayout()

        setSupportActionBar(findViewById(R.id.toolbar))

        loadAd()

        layout = findViewById(R.id.layout_password)

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val okButton = findViewById<Button>(R.id.pass_ok)

        okButton.setOnClickListener {

            val passEditText = findViewById<EditText>(R.id.pass)

            enteredPass = passEditText.text.toString()

            // Both modes share one flow and differ only in which stored password is compared.
            when(mode){

                1 -> {
                    if (enteredPass == mainPass) {
                        openNextScreen()
                    } else {
                        Toast.makeText(this@AuthActivity, R.string.msg_error_pass,Toast.LENGTH_SHORT).show()

                        checkResetCode()
                    }

                }

                2 -> {
                    if (enteredPass == subPass) {
                        openNextScreen()
                    } else {
                        Toast.makeText(this@AuthActivity, R.string.msg_error_pass,Toast.LENGTH_SHORT).show()

                        checkResetCode()
                    }

                }

            }

        }

    }

    /**
     * A touch-down on the background hides the soft keyboard; returning true marks every touch
     * event as handled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when(event.action){
            MotionEvent.ACTION_DOWN -> inputMethodManager.hideSoftInputFromWindow(layout.windowToken,0)
        }
        return true
    }

}
