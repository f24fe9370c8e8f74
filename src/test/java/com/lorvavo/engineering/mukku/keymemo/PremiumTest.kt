/*
 * Checks how premium status and ad-free days end up in userData, using the billing stub's test
 * hooks and an ad fill switch. The billing tests record a purchase, open an activity and then poll
 * until pref_key_premium changes, because the billing stub answers through main-looper posts. The
 * rewarded-ad tests check the stored reward day and the toasts. The last test reads ListActivity's
 * private interstitialAd field by reflection to see which states leave it null.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The premium subscription, the rewarded ad and the ads it and premium turn off. */
class PremiumTest : AppTest() {
    private val premium get() = userData.getBoolean("pref_key_premium", false)

    /**
     * Polls for up to ten seconds, calling idle and sleeping 50 ms between checks, then asserts
     * once more so a timeout fails instead of passing silently.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        assertTrue(done())
    }

    private fun billing() = start(BillingActivity::class.java).get()

    private fun shown(a: BillingActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * day(-1) is yesterday and day(7) the date a week ahead, in the yyyy-MM-dd form compared with
     * pref_key_reward_day.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time)

    /**
     * Starts a new ListActivity on each call, so preferences committed just before are already in
     * place when it starts.
     */
    private fun interstitial() = ListActivity::class.java.getDeclaredField("interstitialAd")
        .also { it.isAccessible = true }.get(start(ListActivity::class.java).get())

    @Test
    fun billingShowsThePlanAndBuyingAcknowledgesIntoPremium() {
        var a = billing()
        assertEquals(text(R.string.billing_no_item), shown(a, R.id.billing_status_text))
        assertEquals(text(R.string.billing_no_history), shown(a, R.id.billing_history_text))
        // A second BillingActivity is started after recording, since the first one was opened
        // before the purchase existed.
        BillingClient.recordPurchaseForTests("premium")
        a = billing()
        assertTrue(shown(a, R.id.billing_status_text).startsWith("PlanID: premium"))
        assertTrue(shown(a, R.id.billing_history_text).startsWith("premium-"))
        a.findViewById<TextView>(R.id.button_billing).performClick()
        // The stub delivers purchase and acknowledgement answers through posted runnables, so the
        // flag is polled rather than read at once.
        waitFor { premium }
        // A fresh client sees the same purchase because the stub keeps purchases in a static list,
        // and acknowledging replaces the entry with an acknowledged copy.
        assertTrue(BillingClient.newBuilder(app).build().queryPurchases("subs").purchasesList!![0].isAcknowledged)
    }

    @Test
    fun listWritesPremiumFromTheActivePurchases() {
        // premium12m is one of the three skus the stub treats as subscriptions.
        BillingClient.recordPurchaseForTests("premium12m")
        start(ListActivity::class.java)
        waitFor { premium }
        // Clearing the purchases and opening the list again must turn premium off, so the flag
        // follows the active purchases rather than being granted once.
        BillingClient.clearPurchasesForTests()
        start(ListActivity::class.java)
        waitFor { !premium }
    }

    @Test
    fun watchingTheRewardedAdGivesSevenAdFreeDays() {
        AdRequest.setFillForTests(true)
        start(AdmobRewardActivity::class.java)
        click(BUTTON_POSITIVE)
        assertEquals(day(7), userData.getString("pref_key_reward_day", ""))
        assertEquals(text(R.string.msg_reward_get), toast)
    }

    @Test
    fun rewardPromptDeclinedOrUnfilledGivesNothing() {
        val a = start(AdmobRewardActivity::class.java).get()
        // Without setFillForTests(true) the ad does not load: the load-error toast shows and no
        // fragment tagged admob is added.
        assertEquals(text(R.string.msg_reward_load_error), toast)
        assertNull(a.supportFragmentManager.findFragmentByTag("admob"))
        AdRequest.setFillForTests(true)
        val b = start(AdmobRewardActivity::class.java).get()
        click(BUTTON_NEGATIVE)
        assertTrue(b.isFinishing)
        assertFalse(userData.contains("pref_key_reward_day"))
    }

    @Test
    fun interstitialIsLoadedOnlyForFreeUsersWithoutAFutureRewardDay() {
        AdRequest.setFillForTests(true)
        assertNotNull(interstitial())
        // A future reward day suppresses the interstitial, a past one does not, and premium
        // suppresses it whatever the reward day.
        userData.edit().putString("pref_key_reward_day", day(1)).commit()
        assertNull(interstitial())
        userData.edit().putString("pref_key_reward_day", day(-1)).commit()
        assertNotNull(interstitial())
        userData.edit().putBoolean("pref_key_premium", true).commit()
        assertNull(interstitial())
    }
}
