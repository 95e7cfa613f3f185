/*
 * Shows each Voucher as one built-in text row, using Voucher.toString() as the text.
 */
package com.belnotra.sysdk.ui.adapter

import android.app.Activity
import android.widget.ArrayAdapter
import com.belnotra.sysdk.entity.Voucher

class GameVoucherAdapter(activity: Activity, list: List<Voucher>) : ArrayAdapter<Voucher>(activity, android.R.layout.simple_list_item_1, list)
