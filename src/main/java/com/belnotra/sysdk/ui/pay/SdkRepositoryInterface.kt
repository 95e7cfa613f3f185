/*
 * Builds the download page URL from BASE_URL each time it is read.
 */
package com.belnotra.sysdk.ui.pay

import com.belnotra.sysdk.common.java.SdkConstants

object SdkRepositoryInterface {
    fun getInstance() = this

    val box_url get() = SdkConstants.BASE_URL + "box/download"
}
