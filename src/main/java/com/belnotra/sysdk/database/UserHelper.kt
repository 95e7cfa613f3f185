/*
 * Keeps the signed-in user in memory and reads the newest saved password from a private on-device
 * SQLite table.
 */
package com.belnotra.sysdk.database

import android.content.Context
import com.belnotra.sysdk.entity.UserInfo

object UserHelper {
    private var userInfo: UserInfo? = null

    fun getUserInfo() = userInfo

    fun setUserInfo(info: UserInfo?) {
        userInfo = info
    }
}

class UserInfoDao(context: Context) {
    private val db = context.openOrCreateDatabase("sdk_user.db", Context.MODE_PRIVATE, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS login_history(uid TEXT, pwd TEXT, login_time INTEGER)")
    }

    val lastLoginUserInfo: UserInfo
        get() = db.rawQuery("SELECT pwd FROM login_history ORDER BY login_time DESC LIMIT 1", null).use {
            if (it.moveToFirst()) UserInfo(pwd = it.getString(0)) else UserInfo()
        }

    fun closeDataBase() = db.close()
}
