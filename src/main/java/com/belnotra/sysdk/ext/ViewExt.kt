/*
 * Visibility shortcuts; the false case uses GONE, so the view takes no layout space.
 */
package com.belnotra.sysdk.ext

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
