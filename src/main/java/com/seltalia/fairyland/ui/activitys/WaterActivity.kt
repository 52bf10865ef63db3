/*
 * Drinking-water page implementing WaterView, built like the walking page. Status reloads on each
 * onResume, and the button's claim result goes to AwardActivity tagged WATER. The button is shown
 * only once a status reply has been drawn, and its label switches between the drink action and a
 * wait time.
 */
package com.seltalia.fairyland.ui.activitys

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.WaterBean
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.mvp.views.WaterView
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Drinking-water task: glasses drunk today and the coins left; the button records a glass while
 * the server allows it (status true).
 */
class WaterActivity : TitleBarActivity(), WaterView {

    private val presenter by lazy { PagePresenter() }

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("喝水赚金币")
        presenter.attachView(this)
        findViewById<Button>(R.id.btn_page_action).setOnClickListener {
            // The coin amount comes from the reply's coin field, or 0 when the field or the reply
            // is absent.
            presenter.request(presenter.service.clickForWater()) { clickForWaterSuc(it?.get("coin")?.asInt ?: 0) }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.request(presenter.service.getWaterMsg()) { getWaterMsgHomeSuc(it) }
    }

    override fun getWaterMsgHomeSuc(waterBean: WaterBean?) {
        if (waterBean == null) return
        findViewById<TextView>(R.id.tv_page_info).text =
            "今日已喝：${waterBean.complete} 杯（每杯 ${waterBean.onceDrink} 金币，最多 ${waterBean.canGetCoinMax} 金币）"
        val btn = findViewById<Button>(R.id.btn_page_action)
        btn.visibility = View.VISIBLE
        btn.isEnabled = waterBean.isStatus
        // While status is false the button is disabled and the label shows the wait, e.g.
        // nextClickTime 90 gives "90 秒后再来".
        btn.text = if (waterBean.isStatus) "喝一杯" else "${waterBean.nextClickTime} 秒后再来"
    }

    override fun clickForWaterSuc(coinType: Int) {
        val bundle = Bundle()
        // The value passed in as coinType is what the award page gets as main_cur_coin.
        bundle.putInt("main_cur_coin", coinType)
        bundle.putString("main_carrier_type", "WATER")
        readyGo(AwardActivity::class.java, bundle)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
