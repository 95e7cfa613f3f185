/*
 * Adds a clickable float button over the activity's content and fetches the red-point state in the
 * background, storing it on that button. showFloatView must run before anything reads floatView.
 * Each call adds another button and replaces the stored one.
 */
package com.belnotra.sysdk.manager

import android.app.Activity
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.RedPointEntity
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.http.fetch
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.MD5Util

object FloatViewManager {
    fun getInstance() = this

    lateinit var floatView: FloatView

    fun showFloatView(activity: Activity) {
        val view = FloatView(activity)
        floatView = view
        (activity.window.decorView as FrameLayout).addView(view)
        // The sign is the MD5 hex of the query string with CLIENT_KEY appended directly; with no
        // user, the uid part is the text null.
        val sign = MD5Util.getMD5("appid=${SdkConstants.APP_ID}&uid=${UserHelper.getUserInfo()?.uid}${SdkConstants.CLIENT_KEY}")
        RetrofitClient.api.getRedPoint(sign).fetch(activity) { if (it?.code == 1) view.redPointEntity = it.data }
    }
}

// placeholder float button
class FloatView(activity: Activity) : TextView(activity) {
    var redPointEntity: RedPointEntity? = null

    init {
        text = "菜单"
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.BLUE)
        setOnClickListener { DialogUtils.showFloatHomeDialog(activity) }
    }
}
