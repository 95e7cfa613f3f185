/*
 * Mutable process-wide settings; BASE_URL must be set before RetrofitClient.api is first used.
 */
package com.belnotra.sysdk.common.java

object SdkConstants {
    var APP_ID = ""
    var CLIENT_KEY = ""
    var BASE_URL = ""
}
