/*
 * Attaches a PagePresenter in initViewsAndEvents, loads the coin records once, and renders them as
 * plain text lines in a simple ArrayAdapter list. Detaching in onDestroy drops any reply still
 * pending.
 */
package com.seltalia.fairyland.ui.activitys

import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.GoldRecordBean
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Coin history: the total earned, then one line per record (time, description, +/- amount).
 */
class CoinRecordActivity : TitleBarActivity() {

    private val presenter by lazy { PagePresenter() }

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("金币明细")
        presenter.attachView(this)
        // The lambda runs only for a successful reply; on failure, PagePresenter's default toast
        // shows and showRecords is not called.
        presenter.request(presenter.service.getCoinRecords()) { showRecords(it) }
    }

    private fun showRecords(data: GoldRecordBean?) {
        findViewById<TextView>(R.id.tv_page_info).text = "累计获得金币：${data?.sumCoin ?: 0}"
        // Null fields print as empty text and a missing list gives no rows; for example,
        // rewardType 1 with unitCoin 500 ends in "-500".
        val lines = data?.list.orEmpty().map {
            // rewardType 1 is a cash-out, which takes coins away.
            val sign = if (it.rewardType == 1) "-" else "+"
            "${it.time ?: ""}  ${it.descript ?: ""}  $sign${it.unitCoin}"
        }
        findViewById<ListView>(R.id.lv_page_list).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
