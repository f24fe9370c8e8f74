/*
 * Lets the user change either the main or the sub password, chosen by the "act" extra (3 or 4).
 * onCreate loads the current passwords, labels the screen for the chosen mode and wires the
 * decision button. The button checks the confirmation field, the current password and that the new
 * value differs before calling validateNewPass. A valid value only replaces the in-memory field
 * through applyNewPass, which then finishes the activity. The write to preferences happens later
 * in onPause through savePassword, so the two must stay in that order.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

class PasswordSettingActivity :AppCompatActivity() {

    private lateinit var mainPass:String
    private lateinit var subPass:String
    private lateinit var rewardDay:String
    private var rewarded = false
    private var premium = false
    // 3: changing the main password, 4: changing the sub password
    private var mode = 0

    private lateinit var passSettingText:TextView
    private lateinit var editNowPass:EditText
    private lateinit var editNewPass:EditText
    private lateinit var editPassAgain:EditText
    private lateinit var decisionButton:Button

    /**
     * These hold the input of the last button press; validateNewPass and applyNewPass read
     * newPass, so it must be set first.
     */
    private lateinit var nowPass:String
    private lateinit var newPass:String
    private lateinit var newPassAgain:String

    /**
     * Updates only the field for the current mode and shows the new password in a long toast.
     * Finishing leads to onPause, where savePassword stores it.
     */
    private fun applyNewPass() {
        if(mode == 3){

            mainPass = newPass

            Toast.makeText(applicationContext,resources.getString(R.string.msg_new_main_pass)+mainPass,Toast.LENGTH_LONG).show()

        }else if(mode == 4){

            subPass = newPass

            Toast.makeText(applicationContext,resources.getString(R.string.msg_new_sub_pass)+subPass,Toast.LENGTH_LONG).show()

        }

        finish()
    }

    /**
     * Accepts at most 8 characters that both parse as a Long and match only ASCII digits. For
     * example, "1234" passes, "+123" parses as a Long but fails the pattern, and "123456789" is
     * rejected by length first.
     */
    private fun validateNewPass() {
        if(newPass.length > 8){

            Toast.makeText(this@PasswordSettingActivity,R.string.msg_error_newpass,Toast.LENGTH_SHORT).show()

        }else{

            var isNumber = false
            var isDigitsOnly = true

            val converted = newPass.toLongOrNull()

            if(converted != null){
                isNumber = true
            }

            val pattern = Regex("^[0-9]+$")

            if(!pattern.matches(newPass)){

                isDigitsOnly = false

            }

            if(isNumber && isDigitsOnly){
                applyNewPass()

            }else{

                Toast.makeText(this@PasswordSettingActivity,R.string.msg_error_newpass,Toast.LENGTH_SHORT).show()

            }

        }
    }

    private fun loadAd(){
        if(!rewarded && !premium){

            findViewById<AdView>(R.id.admob_banner).run { loadAd(
                AdRequest.Builder().build()
            ) }

        }
    }

    /**
     * Both passwords default to "0000" when nothing is stored, the same default AuthActivity uses.
     */
    private fun loadPreferences(){

        val defPref = PreferenceManager.getDefaultSharedPreferences(this@PasswordSettingActivity)

        mainPass = defPref.getString("pref_key2","0000")!!
        subPass = defPref.getString("pref_key4","0000")!!

        val userPref = getSharedPreferences("user_data", Context.MODE_PRIVATE)

        rewardDay = userPref.getString("pref_key_reward_day","2000-06-29")!!

        val judgementRewarded = JudgementRewarded()

        rewarded = judgementRewarded.isRewarded(rewardDay)

        premium = userPref.getBoolean("pref_key_premium",false)

    }

    /**
     * Runs on every pause, so leaving without a change writes the loaded value back. commit()
     * writes synchronously before the activity moves on. Mode 0 writes nothing.
     */
    private fun savePassword(){
        if(mode == 3){

            val defaultPreference = PreferenceManager.getDefaultSharedPreferences(this@PasswordSettingActivity)
            val editor = defaultPreference.edit()

            editor.putString("pref_key2",mainPass)

            editor.commit()

        }else if(mode == 4){

            val defaultPreference = PreferenceManager.getDefaultSharedPreferences(this@PasswordSettingActivity)
            val editor = defaultPreference.edit()

            editor.putString("pref_key4",subPass)

            editor.commit()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_password_setting)



        setSupportActionBar(findViewById(R.id.toolbar))

        // An empty bundle is sent, so only the event name is logged.
        val bundle = Bundle()

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this@PasswordSettingActivity)

        firebaseAnalytics.logEvent("PasswordSettingActivity",bundle)

        passSettingText = findViewById(R.id.pass_setting_text)
        editNowPass = findViewById(R.id.edit_now_pass)
        editNewPass = findViewById(R.id.edit_new_pass)
        editPassAgain = findViewById(R.id.edit_new_pass_again)
        decisionButton = findViewById(R.id.button_new_pass)

        loadPreferences()

        // loadPreferences must come first, since loadAd reads rewarded and premium.
        loadAd()

        mode = intent.getIntExtra("act",0)

        when(mode){

            3 -> {

                passSettingText.setText(R.string.main_pass_text)
                editNowPass.setHint(R.string.hint_now_main_pass)

            }

            4 -> {

                passSettingText.setText(R.string.sub_pass_text)
                editNowPass.setHint(R.string.hint_now_sub_pass)

            }
        }

        decisionButton.setOnClickListener {

            nowPass = editNowPass.text.toString()
            // Only the new-password field has "-" turned into spaces and is trimmed; the
            // confirmation field is not. For example, "12-34" becomes "12 34", which no longer
            // equals "12-34" typed again, so it is rejected as a mismatch.
            newPass = editNewPass.text.toString().replace("-"," ").trim()
            newPassAgain = editPassAgain.text.toString()

            // The blank check rejects empty or whitespace-only input before any length or digit
            // check.
            if((newPass != newPassAgain) || newPass.isBlank()) {

                Toast.makeText(applicationContext, R.string.msg_error_newpass, Toast.LENGTH_SHORT).show()

            }else {
                when(mode){

                    3 -> {

                        // The typed current password must match the loaded one before the new
                        // value is considered; a new value identical to the old one gets its own
                        // message.
                        if(nowPass == mainPass) {
                            if (newPass == mainPass){

                                Toast.makeText(this@PasswordSettingActivity,R.string.msg_pass_same,
                                    Toast.LENGTH_SHORT).show()

                            }else{
                                validateNewPass()
                            }
                        }else{

                            Toast.makeText(this@PasswordSettingActivity,R.string.msg_now_pass_failed,Toast.LENGTH_SHORT).show()

                        }

                    }

                    4 -> {

                        if(nowPass == subPass) {
                            if (newPass == subPass) {

                                Toast.makeText(this@PasswordSettingActivity,
                                    R.string.msg_pass_same, Toast.LENGTH_SHORT).show()

                            }else{
                                validateNewPass()
                            }
                        }else{

                            Toast.makeText(this@PasswordSettingActivity,R.string.msg_now_pass_failed,Toast.LENGTH_SHORT).show()

                        }

                    }
                }
            }
        }

    }

    /**
     * Saving is tied to pause, so it also happens when the activity is only covered, not just when
     * it finishes.
     */
    override fun onPause() {

        super.onPause()

        savePassword()

    }

}
