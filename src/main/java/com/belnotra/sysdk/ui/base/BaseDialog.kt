/*
 * Base for dialog fragments whose layout and views are found by resource name. Once the view
 * exists, it calls initView, initListener and initData in that order. Each onStart sizes the
 * window to full width and the subclass height. request wraps fetch with an optional progress
 * dialog and splits the outcome into success or error.
 */
package com.belnotra.sysdk.ui.base

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.belnotra.sysdk.http.BaseResponse
import com.belnotra.sysdk.http.fetch
import com.belnotra.sysdk.utils.ResourceUtils
import retrofit2.Call

abstract class BaseDialog : DialogFragment() {
    val mActivity: Activity by lazy { activity }

    abstract fun getLayoutName(): String
    abstract fun getDialogHeight(): Int
    abstract fun initView()
    abstract fun initListener()
    abstract fun initData()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = object : Dialog(mActivity) {
        // Sends the system back key to the overridable onBackPressed, which by default dismisses
        // while allowing state loss.
        override fun onBackPressed() = this@BaseDialog.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(ResourceUtils.getLayoutId(mActivity, getLayoutName()), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initListener()
        initData()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getDialogHeight())
    }

    open fun onBackPressed() {
        dismissAllowingStateLoss()
    }

    fun findView(name: String) = view?.findView(name)

    /**
     * The name is resolved against the host app's package on every call.
     */
    fun View.findView(name: String): View? = findViewById(ResourceUtils.getId(mActivity, name))

    fun setClickListener(name: String, listener: () -> Unit) {
        findView(name)?.setOnClickListener { listener() }
    }

    /**
     * The loading dialog is dismissed first. success gets data only when code is 1; a null body or
     * any other code shows msg or a fallback text when showToast is set, and then calls error.
     */
    fun <T> Call<BaseResponse<T>>.request(error: () -> Unit, showLoading: Boolean, showToast: Boolean = true, success: (T) -> Unit) {
        val loading = if (showLoading) ProgressDialog.show(mActivity, null, "加载中...") else null
        fetch(mActivity) { body ->
            loading?.dismiss()
            if (body?.code == 1) {
                success(body.data)
            } else {
                if (showToast) Toast.makeText(mActivity, body?.msg ?: "网络错误", Toast.LENGTH_SHORT).show()
                error()
            }
        }
    }
}
