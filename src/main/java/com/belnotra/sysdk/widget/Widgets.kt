/*
 * A confirm dialog fragment that renders its content as HTML and hands the listener the pressed
 * button and the fragment itself, plus a plain ListView subclass.
 */
package com.belnotra.sysdk.widget

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.util.AttributeSet
import android.widget.ListView
import android.widget.TextView

class CommonDialog(val title: String, val content: String, val confirmText: String, val confirmListener: (TextView, CommonDialog) -> Unit) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity).setTitle(title).setMessage(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(confirmText) { d, which -> confirmListener((d as AlertDialog).getButton(which), this) }
            .setNegativeButton("取消", null).create()
}

class LoadMoreListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs)
