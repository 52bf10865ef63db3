/*
 * getBundleExtras reads the three extras into fields that the rest of the page uses. awardTitle
 * and doubleCoin are the hooks a subclass overrides to change the heading and to switch off
 * doubling. The double button hands a VedioAdingBean to VedioAdingManager and waits on its
 * listener, retrying one failed load before giving up. onDestroy clears that listener.
 */
package com.seltalia.fairyland.ui.activitys

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.ad.video.VedioAdingManager
import com.seltalia.fairyland.mvp.model.VedioAdingBean
import com.seltalia.fairyland.ui.activitys.base.BaseActivity

/**
 * Shows a reward: extra "main_cur_coin" coins for the task named by "main_carrier_type". When
 * "main_extra_id" holds a doubled amount, a button offers it for watching a reward video; a
 * watched video opens AwardAgainActivity with that amount.
 */
open class AwardActivity : BaseActivity() {

    protected var curCoin = 0
    protected var carrierType = ""
    protected var extraId = ""
    private var loadVedioFailCount = 0

    override fun getContentViewLayoutID(): Int = R.layout.activity_award

    override fun isApplyKitKatTranslucency(): Boolean = false

    override fun getBundleExtras(extras: Bundle?) {
        // Missing extras fall back to 0 and empty strings, so the page still opens with an empty
        // bundle.
        curCoin = extras?.getInt("main_cur_coin", 0) ?: 0
        carrierType = extras?.getString("main_carrier_type") ?: ""
        extraId = extras?.getString("main_extra_id") ?: ""
    }

    protected open fun awardTitle(): String = if (curCoin > 0) "恭喜获得" else "本次未获得金币"

    /**
     * The doubled amount, or 0 when this reward cannot be doubled. Only the carrier types in
     * DOUBLE_TYPES pass the doubled amount in main_extra_id; for the others it is an id.
     */
    protected open fun doubleCoin(): Int =
        if (carrierType in DOUBLE_TYPES) extraId.toIntOrNull() ?: 0 else 0

    companion object {
        private val DOUBLE_TYPES = setOf("SMALLHOMEVEDIO", "CHALLENGE_SHAREFRIEND")
    }

    override fun initViewsAndEvents() {
        findViewById<TextView>(R.id.tv_award_title).text = awardTitle()
        findViewById<TextView>(R.id.tv_award_coin).text = "+$curCoin 金币"
        findViewById<Button>(R.id.btn_award_ok).setOnClickListener { finish() }
        // For example, SMALLHOMEVEDIO with main_extra_id "200" gives 200 and shows the button. A
        // non-numeric id or another type gives 0, which leaves the button as the layout sets it.
        val doubleCoin = doubleCoin()
        val btnDouble = findViewById<Button>(R.id.btn_award_double)
        if (doubleCoin > 0) {
            btnDouble.visibility = View.VISIBLE
            btnDouble.text = "看视频领取 $doubleCoin 金币"
            btnDouble.setOnClickListener { playDoubleVedio(doubleCoin) }
        }
    }

    private fun playDoubleVedio(doubleCoin: Int) {
        val manager = VedioAdingManager.getInstance(this)
        // Checked before loading, so no ad is requested once the manager reports that today's
        // videos are done.
        if (manager.vedioFinishFlag) {
            showToast("今日视频已看完，请明天再来吧")
            return
        }
        showLoading("加载中...")
        val bean = VedioAdingBean()
        bean.carrierType = carrierType
        bean.curCoin = doubleCoin
        bean.extraId = extraId
        manager.setVedioAdingListener(object : VedioAdingManager.VedioAdingListener {
            override fun vedioAdingListenerError(adType: String) {
                hideLoading()
                showToast("加载超时，请休息一下")
            }

            override fun vedioAdingListenerFail(adType: String) {
                // Counts failures since the last click: the first failure retries through
                // loadFailAding, and the second shows a toast and stops.
                loadVedioFailCount++
                if (loadVedioFailCount >= 2) {
                    hideLoading()
                    showToast("加载失败，请稍后重试!")
                } else {
                    manager.loadFailAding(this@AwardActivity, bean)
                }
            }

            override fun vedioAdingListenerSuccess(adType: String) {
                hideLoading()
                val bundle = Bundle()
                bundle.putInt("main_cur_coin", doubleCoin)
                bundle.putString("main_carrier_type", carrierType)
                // The doubled amount goes out as main_cur_coin and main_extra_id is not passed, so
                // the next page shows the doubled coins.
                readyGoThenKill(AwardAgainActivity::class.java, bundle)
            }
        })
        // Reset on each click so that an earlier failure does not cut short the next attempt's
        // retry.
        loadVedioFailCount = 0
        manager.loadAding(this, bean)
    }

    private fun readyGoThenKill(clazz: Class<*>, bundle: Bundle) {
        readyGo(clazz, bundle)
        finish()
    }

    override fun onDestroy() {
        // Clears the listener this page installed, so the manager no longer holds callbacks that
        // refer to the destroyed activity.
        VedioAdingManager.getInstance(this).setVedioAdingListener(null)
        super.onDestroy()
    }
}
