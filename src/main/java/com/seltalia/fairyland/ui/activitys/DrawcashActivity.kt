/*
 * The last fetched DrawcashBean is the source for a cash-out. loadMsg fetches it,
 * getUserTaskMsgSuc stores and shows it, and cashOut checks it and posts its cash and coin.
 * editUserMsgSuc reloads it after a request is submitted. The page implements DrawcashView's
 * callbacks itself and routes calls through a PagePresenter rather than a dedicated presenter.
 */
package com.seltalia.fairyland.ui.activitys

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.DrawcashBean
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.mvp.views.DrawcashView
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Withdrawal: shows the coin balance and the cash it is worth, and sends a cash-out request for
 * that amount.
 */
class DrawcashActivity : TitleBarActivity(), DrawcashView {

    private val presenter by lazy { PagePresenter() }
    private var drawcashBean: DrawcashBean? = null

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("提现")
        presenter.attachView(this)
        val btn = findViewById<Button>(R.id.btn_page_action)
        btn.text = "申请提现"
        btn.visibility = View.VISIBLE
        btn.setOnClickListener { cashOut() }
        loadMsg()
    }

    private fun loadMsg() {
        presenter.request(presenter.service.getDrawcashUserTaskMsg()) { getUserTaskMsgSuc(it) }
    }

    override fun getUserTaskMsgSuc(drawcashBean: DrawcashBean?) {
        this.drawcashBean = drawcashBean
        findViewById<TextView>(R.id.tv_page_info).text =
            "金币余额：${drawcashBean?.coin ?: 0}\n可提现：${drawcashBean?.cash ?: "0.00"} 元"
    }

    private fun cashOut() {
        val bean = drawcashBean
        // cash is text. A null, unparsable or non-positive value, such as "0.00" or "abc", stops
        // the request with a toast.
        val cash = bean?.cash?.toDoubleOrNull() ?: 0.0
        if (bean == null || cash <= 0) {
            showToast("可提现金额不足")
            return
        }
        val body = HashMap<String, Any>()
        body["cash"] = bean.cash
        body["coin"] = bean.coin
        presenter.request(presenter.service.addCashoutReq(body)) { editUserMsgSuc() }
    }

    override fun editUserMsgSuc() {
        showToast("提现申请已提交")
        // Reloading replaces drawcashBean, so a second tap uses the server's new balance.
        loadMsg()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
