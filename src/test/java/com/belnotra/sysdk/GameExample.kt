/*
 * Robolectric tests that drive the SDK as a game would. A local Python server answers requests on
 * the port it prints. start sets the constants and user and shows the float view, and open clicks
 * through the float menu to the voucher dialog. Fetches finish on other threads, so waitFor idles
 * the main looper and polls.
 */
package com.belnotra.sysdk

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import android.widget.TextView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.*
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.ui.user.FloatVoucherDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

/**
 * The server starts once, on first read, and the first line of its output is taken as the port.
 */
val port: String by lazy { ProcessBuilder("python3", "stubs/sdk_server.py", "key").start().inputStream.bufferedReader().readLine() }

/** The game: starts the server stand-in, signs a player in, shows the float view; then each job. */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    val activity: Activity = Robolectric.setupActivity(Activity::class.java)

    fun start(uid: String) {
        SdkConstants.APP_ID = "game1"
        SdkConstants.CLIENT_KEY = "key"
        SdkConstants.BASE_URL = "http://127.0.0.1:$port/"
        // Positional arguments fill uid, token, username and mobile, so uid 1001 gives t1001,
        // p1001 and m1001.
        UserHelper.setUserInfo(UserInfo(uid, "t$uid", "p$uid", "m$uid")) // stand-in for the sign-in service
        FloatViewManager.getInstance().showFloatView(activity)
    }

    fun open(): FloatVoucherDialog {
        FloatViewManager.getInstance().floatView.performClick()
        shadowOf(getLatestAlertDialog()).clickOnItem(0)
        idle()
        return activity.fragmentManager.findFragmentByTag("FloatVoucherDialog") as FloatVoucherDialog
    }

    fun idle() = shadowOf(getMainLooper()).idle()

    fun waitFor(done: () -> Boolean) {
        // Polls up to 200 times, 25 ms apart, for about five seconds in all, then fails the test.
        repeat(200) { idle(); if (done()) return; Thread.sleep(25) }
        fail()
    }

    /**
     * Waits for two list rows, then finds a named view inside a freshly built view for row 0.
     */
    fun FloatVoucherDialog.header(name: String) = mwListView.run { waitFor { count == 2 }; adapter.getView(0, null, this).findView(name)!! }

    @Test
    fun listShowsVouchersAndCards() {
        start("1001")
        with(open()) {
            val year = listOf("mw_tv_money4", "mw_tv_value4", "mw_tv_sub4_title1").map { (header(it) as TextView).text }
            // Expects the year card texts, the text of row 1 and visibility 8 (View.GONE) for the
            // month card entry.
            assertEquals("[￥198, 年卡, 365天] ￥5 满30减5 2026-12-31 8", "$year ${mwListView.adapter.getItem(1)} ${header("mw_ll_to_gcc_month").visibility}")
        }
    }

    @Test
    fun tappedCardOpensPayScreenOrDownloadPage() {
        start("1001")
        UserInfoDao(activity).closeDataBase()
        // The DAO created the table; these rows give new the highest login_time, so it should be
        // the password that is read.
        activity.openOrCreateDatabase("sdk_user.db", 0, null).execSQL("INSERT INTO login_history(pwd, login_time) VALUES ('old', 1), ('new', 2)")
        shadowOf(activity.application).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        val dialog = open()
        dialog.run { header("mw_ll_to_gcc_week").performClick() }
        idle()
        // Button -1 is BUTTON_POSITIVE; confirming while the package is absent is expected to open
        // the download URL.
        getLatestAlertDialog().getButton(-1).performClick()
        idle()
        assertEquals("http://127.0.0.1:$port/box/download", shadowOf(activity).nextStartedActivity.dataString)
        // Once the package is installed, the year card is expected to start the pay screen, with
        // the card id and user details as extras.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.shanling.mwzs" })
        dialog.run { header("mw_ll_to_gcc_year").performClick() }
        val pay = shadowOf(activity).nextStartedActivity
        assertEquals("[14, p1001, m1001, new]", "${listOf("mDefaultSelectCardId", "sdk_user_name", "sdk_mobile", "sdk_pwd").map { pay.getStringExtra(it) }}")
    }

    @Test
    fun openingReadsNewVoucherAndFailedLoadRetries() {
        start("1002")
        val redPoint = FloatViewManager.getInstance().floatView.run { waitFor { redPointEntity?.new_voucher_status == 1 }; redPointEntity!! }
        // With the token replaced, the list load is expected to fail and leave a retry click
        // listener on mTvState, while new_voucher_status still drops to 0.
        UserHelper.setUserInfo(UserInfo("1002", "expired"))
        val state = open().mTvState
        waitFor { redPoint.new_voucher_status == 0 && state.hasOnClickListeners() }
        // Restoring the full user lets the retry succeed, and user 1002 is expected to have no
        // vouchers.
        start("1002")
        state.performClick()
        waitFor { state.text == "暂无代金券" }
    }

    @Test
    fun backReturnsToFloatMenuAndCloseDismisses() {
        start("1001")
        // True when closing the voucher dialog shows a new alert dialog, meaning the float menu
        // appeared again.
        fun menuAfter(close: FloatVoucherDialog.() -> Unit): Boolean {
            val dialog = open()
            val menu = getLatestAlertDialog()
            dialog.close()
            idle()
            assertFalse(dialog.isAdded)
            return getLatestAlertDialog() !== menu
        }
        assertTrue(menuAfter { findView("mw_iv_back")!!.performClick() })
        assertTrue(menuAfter { dialog.onBackPressed() })
        assertFalse(menuAfter { findView("mw_tv_dismiss")!!.performClick() })
    }
}
