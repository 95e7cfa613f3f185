/*
 * Shows the voucher list of the floating menu, with a list header offering week, month, season and
 * year cards when the response is not flagged by is_card() and holds at least two cards. Creating
 * the dialog marks the newest voucher as read once. Every resume refetches the list, refilling the
 * shared mVoucherDataList behind the adapter and adding or removing the header. Tapping a card
 * opens a card payment screen in a companion app through an explicit intent, or offers a download
 * page when that app is missing. Back returns to the floating home dialog, while the dismiss
 * button only closes.
 */
package com.belnotra.sysdk.ui.user

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.Voucher
import com.belnotra.sysdk.ext.setVisibleOrGone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.ui.adapter.GameVoucherAdapter
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.LogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ScreenUtils
import com.belnotra.sysdk.widget.CommonDialog
import com.belnotra.sysdk.widget.LoadMoreListView

class FloatVoucherDialog : BaseDialog() {
    val mwListView: LoadMoreListView by lazy {
        findView("mw_listView") as LoadMoreListView
    }

    val mTvState by lazy {
        findView("mw_tv_state") as TextView
    }

    private val mVoucherDataList = arrayListOf<Voucher>()
    /**
     * Wraps mVoucherDataList itself, so the list is refreshed by mutating that list in place and
     * calling notifyDataSetChanged, never by replacing it.
     */
    private val mVoucherAdapter by lazy {
        GameVoucherAdapter(mActivity, mVoucherDataList)
    }

    /**
     * Inflated once with no parent. The same instance is needed because removeHeaderView matches
     * the exact view that was added, and the header's children are looked up on it later.
     */
    private val mHeaderView by lazy {
        LayoutInflater.from(mActivity).inflate(ResourceUtils.getLayoutId(mActivity, "mw_header_gcc"), null)
    }

    override fun getLayoutName(): String {
        return "mw_common_list"
    }

    /**
     * Fixed 320dp converted to pixels for the device; at density 3.0 this gives 960 px.
     */
    override fun getDialogHeight(): Int {
        return ScreenUtils.dp2px(mActivity, 320f)
    }


    /**
     * The state text starts as a loading message and stays visible until the first successful
     * response hides it or replaces it.
     */
    override fun initView() {
        (findView("mw_tv_title") as TextView).text = "代金券领取"
        mwListView.adapter = mVoucherAdapter

        mTvState.visible()
        mTvState.text = "加载中..."
    }

    /**
     * Opens the floating home dialog before BaseDialog's own back handling runs, so back leads to
     * the menu rather than straight out.
     */
    override fun onBackPressed() {
        DialogUtils.showFloatHomeDialog(mActivity)
        super.onBackPressed()
    }

    override fun initListener() {
        setClickListener("mw_iv_back", {
            onBackPressed()
        })

        // Unlike the back icon, this closes without reopening the floating home dialog.
        setClickListener("mw_tv_dismiss", {
            dismissAllowingStateLoss()
        })
    }

    /**
     * Refetching here rather than in initData reloads vouchers each time the dialog returns to the
     * foreground, for example after the companion app's payment screen closes.
     */
    override fun onResume() {
        super.onResume()

        getVoucherList()
    }

    /**
     * Runs the read report once per dialog setup, while the list itself loads in onResume.
     */
    override fun initData() {
        readVoucher()
    }

    private fun readVoucher() {
        val redPointEntity = FloatViewManager.getInstance().floatView.redPointEntity
        if (redPointEntity != null) {
            LogUtils.i("readVoucher:${redPointEntity.new_voucher_status}")
            // Only a positive id counts as a new voucher to report. Zero or negative ids send
            // nothing and keep the status unchanged.
            if (redPointEntity.new_voucher_id > 0) {
                // Signature over the parameters in alphabetical order, followed by CLIENT_KEY.
                // With no logged-in user, the Kotlin template writes the text null in place of
                // uid.
                val sign =
                    MD5Util.getMD5("appid=${SdkConstants.APP_ID}&target_id=${redPointEntity.new_voucher_id}&type=4&uid=${UserHelper.getUserInfo()?.uid}${SdkConstants.CLIENT_KEY}")
                // new_voucher_status is cleared only in the last callback. The shared red-point
                // entity then stops flagging a new voucher only after the server accepts the read
                // report.
                RetrofitClient.api.readActivity(target_id = redPointEntity.new_voucher_id.toString(), type = 4, sign = sign).request({}, false, false, {
                    // 标记新代金券已读
                    redPointEntity.new_voucher_status = 0
                })
            }
        }
    }

    private fun getVoucherList() {
        // Same signing scheme as readVoucher, with token and uid in key order, then CLIENT_KEY
        // appended.
        val sign = MD5Util.getMD5("appid=${SdkConstants.APP_ID}&token=${UserHelper.getUserInfo()?.token}&uid=${UserHelper.getUserInfo()?.uid}${SdkConstants.CLIENT_KEY}")
        // The first lambda leaves the current state text and makes it tap-to-retry. Each tap
        // starts a fresh getVoucherList call.
        RetrofitClient.api.getGameVoucherList(sign).request({
            // 加载失败时点击重试
            mTvState.visible()
            mTvState.setOnClickListener {
                getVoucherList()
            }
        }, false, success = { bean ->
            if (bean.is_card() || bean.card.size < 2) {
                if (bean.is_card() && mwListView.headerViewsCount >= 1) {
                    mwListView.removeHeaderView(mHeaderView)
                }
            } else {
                // Texts and click targets are filled only when the header is first added. Later
                // refreshes with the header still attached leave its earlier values in place.
                if (mwListView.headerViewsCount < 1) {
                    mwListView.addHeaderView(mHeaderView)

                    val weekLayout = mHeaderView.findView("mw_ll_to_gcc_week") as LinearLayout
                    val monthLayout = mHeaderView.findView("mw_ll_to_gcc_month") as LinearLayout
                    val seasonLayout = mHeaderView.findView("mw_ll_to_gcc_season") as LinearLayout
                    val yearLayout = mHeaderView.findView("mw_ll_to_gcc_year") as LinearLayout

                    // Each period layout is shown only if some card of that type exists. For cards
                    // of only week and year types, the month and season layouts are gone.
                    weekLayout.setVisibleOrGone(bean.card.any {
                        it.isWeekType()
                    })
                    monthLayout.setVisibleOrGone(bean.card.any {
                        it.isMonthType()
                    })
                    seasonLayout.setVisibleOrGone(bean.card.any {
                        it.isSeasonType()
                    })
                    yearLayout.setVisibleOrGone(bean.card.any {
                        it.isYearType()
                    })

                    // Only the first card of each type is used. Duplicates of a type are ignored,
                    // and each layout passes that card's id to toMWZSGcc.
                    bean.card.firstOrNull {
                        it.isWeekType()
                    }?.apply {
                        (mHeaderView.findView("mw_tv_money") as TextView).text = "￥${price}"
                        (mHeaderView.findView("mw_tv_value1") as TextView).text = goods_name
                        (mHeaderView.findView("mw_tv_sub1_title1") as TextView).text = description

                        weekLayout.setOnClickListener {
                            toMWZSGcc(id)
                        }
                    }

                    bean.card.firstOrNull {
                        it.isMonthType()
                    }?.apply {
                        (mHeaderView.findView("mw_tv_money2") as TextView).text = "￥${price}"
                        (mHeaderView.findView("mw_tv_value2") as TextView).text = goods_name
                        (mHeaderView.findView("mw_tv_sub2_title1") as TextView).text = description

                        monthLayout.setOnClickListener {
                            toMWZSGcc(id)
                        }
                    }
                    bean.card.firstOrNull {
                        it.isSeasonType()
                    }?.apply {
                        (mHeaderView.findView("mw_tv_money3") as TextView).text = "￥${price}"
                        (mHeaderView.findView("mw_tv_value3") as TextView).text = goods_name
                        (mHeaderView.findView("mw_tv_sub3_title1") as TextView).text = description

                        seasonLayout.setOnClickListener {
                            toMWZSGcc(id)
                        }
                    }

                    bean.card.firstOrNull {
                        it.isYearType()
                    }?.apply {
                        (mHeaderView.findView("mw_tv_money4") as TextView).text = "￥${price}"
                        (mHeaderView.findView("mw_tv_value4") as TextView).text = goods_name
                        (mHeaderView.findView("mw_tv_sub4_title1") as TextView).text = description

                        yearLayout.setOnClickListener {
                            toMWZSGcc(id)
                        }
                    }

                }
            }


            if (bean.list.isEmpty() && bean.card.isEmpty()) {
                mTvState.text = "暂无代金券"
                mTvState.visibility = View.VISIBLE
                // Clears any retry listener left by an earlier failure, so tapping the empty
                // message does nothing.
                mTvState.setOnClickListener(null)
                mVoucherDataList.clear()
                mVoucherAdapter.notifyDataSetChanged()
            } else {
                mTvState.visibility = View.GONE

                mVoucherDataList.clear()
                mVoucherDataList.addAll(bean.list)
                mVoucherAdapter.notifyDataSetChanged()
            }
        })

    }

    /**
     * Opens the companion app's card payment activity with the chosen card id preselected. The
     * app's package is checked first.
     */
    private fun toMWZSGcc(selectedCardId: String = "") {
        LogUtils.d("selectedCardId=$selectedCardId")
        if (AppUtils.checkAppInstalled(mActivity, "com.shanling.mwzs")) {
            try {
                val intent = Intent()
                // The target belongs to another application, so this flag has it started in a task
                // of its own rather than on top of this dialog's host.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("mDefaultSelectCardId", selectedCardId)
                intent.putExtra("mOpenType", 1)
                intent.setClassName("com.shanling.mwzs", "com.shanling.mwzs.ui.mine.smcgcc.GCCPayActivity")
                // The last-login record is read from UserInfoDao only when storage read permission
                // is granted. Otherwise the intent goes without that extra.
                if (PermissionUtils.hasReadStoragePermission(mActivity)) {
                    val userInfoDao = UserInfoDao(mActivity)
                    val lastLoginUserInfo = userInfoDao.lastLoginUserInfo
                    intent.putExtra("sdk_pwd", lastLoginUserInfo.pwd)
                    userInfoDao.closeDataBase()
                }
                intent.putExtra("sdk_user_name", UserHelper.getUserInfo()?.username)
                intent.putExtra("sdk_mobile", UserHelper.getUserInfo()?.mobile)
                intent.putExtra("game_package_name", mActivity.packageName)
                // 启动另一个应用的Activity
                mActivity.startActivity(intent)
            } catch (e: Exception) {
                // Any exception while building or starting the intent, such as the activity not
                // being found, falls back to opening the companion app's launch screen.
                AppUtils.launchApp(mActivity, "com.shanling.mwzs")
            }
        } else {
            // Confirming dismisses the prompt and opens the box_url from SdkRepositoryInterface in
            // a browser.
            showDownloadMwzsDialog { _, dialog ->
                dialog.dismissAllowingStateLoss()
                AppUtils.toWeb(mActivity, SdkRepositoryInterface.getInstance().box_url)
            }
        }
    }

    private fun toMWZSSmc() {
        if (AppUtils.checkAppInstalled(mActivity, "com.shanling.mwzs")) {
            try {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("mDefaultSelectCardId", "")
                intent.putExtra("mOpenType", 1)
                intent.setClassName("com.shanling.mwzs", "com.shanling.mwzs.ui.mine.save_money.SMCPayActivity")
                if (PermissionUtils.hasReadStoragePermission(mActivity)) {
                    val userInfoDao = UserInfoDao(mActivity)
                    val lastLoginUserInfo = userInfoDao.lastLoginUserInfo
                    intent.putExtra("sdk_pwd", lastLoginUserInfo.pwd)
                    userInfoDao.closeDataBase()
                }
                intent.putExtra("sdk_user_name", UserHelper.getUserInfo()?.username)
                intent.putExtra("sdk_mobile", UserHelper.getUserInfo()?.mobile)
                intent.putExtra("game_package_name", mActivity.packageName)
                // 启动另一个应用的Activity
                mActivity.startActivity(intent)
            } catch (e: Exception) {
                AppUtils.launchApp(mActivity, "com.shanling.mwzs")
            }
        } else {
            showDownloadMwzsDialog { _, dialog ->
                dialog.dismissAllowingStateLoss()
                AppUtils.toWeb(mActivity, SdkRepositoryInterface.getInstance().box_url)
            }
        }
    }

    /**
     * Shared download prompt. The caller's listener receives the confirm TextView and the dialog,
     * and must dismiss the dialog itself.
     */
    private fun showDownloadMwzsDialog(confirmListener: (TextView, CommonDialog) -> Unit) {
        DialogUtils.showCommonDialog(mActivity, "温馨提示", "开通省钱卡需安装魔玩助手！<br>是否前去下载？", confirmText = "下载APP", confirmListener = confirmListener)
    }
}
