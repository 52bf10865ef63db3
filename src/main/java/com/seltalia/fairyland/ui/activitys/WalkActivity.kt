/*
 * Walking task page implementing WalkView. Steps load on every onResume, so returning from the
 * award page redraws them, and the button's claim hands the returned coin amount to AwardActivity.
 * Both server calls go through the shared presenter, attached in initViewsAndEvents and detached
 * in onDestroy.
 */
package com.seltalia.fairyland.ui.activitys

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.WalkBean
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.mvp.views.WalkView
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Walking task: today's steps against the target; the button turns the steps into coins while the
 * server allows it (status true).
 */
class WalkActivity : TitleBarActivity(), WalkView {

    private val presenter by lazy { PagePresenter() }

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("走路赚金币")
        presenter.attachView(this)
        findViewById<Button>(R.id.btn_page_action).setOnClickListener {
            // A missing addCoin field, or a null reply, reads as 0, which is still passed on to
            // the award page.
            presenter.request(presenter.service.clickForWalk()) { clickForWalkSuc(it?.get("addCoin")?.asInt ?: 0) }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.request(presenter.service.getWalkMsg()) { getWalkMsgSuc(it) }
    }

    override fun getWalkMsgSuc(walkBean: WalkBean?) {
        if (walkBean == null) return
        // A null walkText leaves the second line empty; e.g. walk 3200 with maxWalk 6000 shows
        // "今日步数：3200 / 6000".
        findViewById<TextView>(R.id.tv_page_info).text =
            "今日步数：${walkBean.walk} / ${walkBean.maxWalk}\n${walkBean.walkText ?: ""}"
        val btn = findViewById<Button>(R.id.btn_page_action)
        btn.visibility = View.VISIBLE
        btn.isEnabled = walkBean.isWalk
        btn.text = "领取 ${walkBean.bubbleCoin} 金币"
    }

    override fun clickForWalkSuc(addCoin: Int) {
        val bundle = Bundle()
        // AwardActivity receives the coin amount under main_cur_coin and the source tag WALK under
        // main_carrier_type.
        bundle.putInt("main_cur_coin", addCoin)
        bundle.putString("main_carrier_type", "WALK")
        readyGo(AwardActivity::class.java, bundle)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
