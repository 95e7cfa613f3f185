/*
 * Stateless helpers for checking and launching packages, the float menu and confirm dialogs,
 * logging, MD5 signing, the storage permission check, resource lookup by name and dp conversion.
 */
package com.belnotra.sysdk.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.TextView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.ui.user.FloatVoucherDialog
import com.belnotra.sysdk.widget.CommonDialog
import java.security.MessageDigest

object AppUtils {
    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed, and that
     * exception becomes false.
     */
    fun checkAppInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun launchApp(context: Context, packageName: String) {
        // Does nothing when the package has no launch intent.
        context.packageManager.getLaunchIntentForPackage(packageName)?.let { context.startActivity(it) }
    }

    fun toWeb(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

object DialogUtils {
    fun showFloatHomeDialog(activity: Activity) {
        // The menu has one item, which opens FloatVoucherDialog through the activity's fragment
        // manager under the tag the tests look up.
        AlertDialog.Builder(activity).setTitle(UserHelper.getUserInfo()?.username).setItems(arrayOf("代金券")) { _, _ ->
            FloatVoucherDialog().show(activity.fragmentManager, "FloatVoucherDialog")
        }.show()
    }

    fun showCommonDialog(activity: Activity, title: String, content: String, confirmText: String = "确定", confirmListener: (TextView, CommonDialog) -> Unit) {
        CommonDialog(title, content, confirmText, confirmListener).show(activity.fragmentManager, "CommonDialog")
    }
}

object LogUtils {
    fun i(msg: String) = Log.i("sysdk", msg)
    fun d(msg: String) = Log.d("sysdk", msg)
}

object MD5Util {
    /**
     * Text is encoded as UTF-8, and each digest byte becomes two lowercase hex digits, so the
     * result is always 32 characters.
     */
    fun getMD5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

object PermissionUtils {
    fun hasReadStoragePermission(context: Context) =
        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}

object ResourceUtils {
    /**
     * getIdentifier returns 0 when no resource has that name.
     */
    fun getLayoutId(context: Context, name: String) = context.resources.getIdentifier(name, "layout", context.packageName)
    fun getId(context: Context, name: String) = context.resources.getIdentifier(name, "id", context.packageName)
}

object ScreenUtils {
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 +
     * 0.5, which becomes 28px.
     */
    fun dp2px(context: Context, dp: Float) = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
