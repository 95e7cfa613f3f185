/*
 * Plain data classes; the voucher, card and red-point types arrive as Gson-parsed response data.
 */
package com.belnotra.sysdk.entity

class UserInfo(val uid: String = "", val token: String = "", val username: String = "", val mobile: String = "", val pwd: String = "")

class Voucher(val name: String, val money: String, val end_time: String) {
    /**
     * ArrayAdapter rows show this text: the currency sign and money, then name and end_time,
     * separated by spaces.
     */
    override fun toString() = "￥$money $name $end_time"
}

class VoucherCard(val list: List<Voucher>, val card: List<Card>, val is_card: Int) {
    fun is_card() = is_card == 1

    class Card(val id: String, val type: Int, val price: String, val goods_name: String, val description: String) {
        /**
         * Type codes 1 to 4 mean week, month, season and year; any other value matches none.
         */
        fun isWeekType() = type == 1
        fun isMonthType() = type == 2
        fun isSeasonType() = type == 3
        fun isYearType() = type == 4
    }
}

class RedPointEntity(val new_voucher_id: Int, var new_voucher_status: Int)
