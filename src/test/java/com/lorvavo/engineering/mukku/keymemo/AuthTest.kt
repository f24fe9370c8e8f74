package com.lorvavo.engineering.mukku.keymemo

import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun launcherOpensTheListWhenNoPasswordIsOn() {
        settings.edit().putString("pref_key18", "d").commit()
        val auth = start(AuthActivity::class.java).get()
        assertEquals(ListActivity::class.java.name, started(auth)!!.component!!.className)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
