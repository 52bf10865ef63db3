/*
 * Check-in page whose button is wired once in initViewsAndEvents but shown only by showClock, so
 * it stays hidden until the first status reply is drawn. After a check-in the callback calls
 * loadMsg again, so the day count, targets and button state are redrawn from the server's reply
 * rather than changed locally.
 */
package com.seltalia.fairyland.ui.activitys

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.MorningClockBean
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Early-rise check-in: the run of days checked in, the day targets with their coins, and a button
 * that checks in while the server allows it.
 */
class MorningClockActivity : TitleBarActivity() {

    private val presenter by lazy { PagePresenter() }

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("早起打卡")
        presenter.attachView(this)
        findViewById<Button>(R.id.btn_page_action).setOnClickListener {
            presenter.request(presenter.service.getUpEarlyClickButton(HashMap())) {
                showToast("打卡成功")
                loadMsg()
            }
        }
        loadMsg()
    }

    private fun loadMsg() {
        presenter.request(presenter.service.getUpEarlySignMsg()) { showClock(it) }
    }

    private fun showClock(data: MorningClockBean?) {
        if (data == null) return
        // Each target becomes one line, and a null or empty list gives an empty string; e.g.
        // needDays 7 with coin 100 gives "连续 7 天：100 金币".
        val targets = data.targetList.orEmpty().joinToString("\n") { "连续 ${it.needDays} 天：${it.coin} 金币" }
        findViewById<TextView>(R.id.tv_page_info).text = "已连续打卡 ${data.continuityDays} 天\n$targets"
        val btn = findViewById<Button>(R.id.btn_page_action)
        btn.visibility = View.VISIBLE
        // The enabled state follows isCanClick from each reply, and a null buttonMsg falls back to
        // "打卡".
        btn.isEnabled = data.isCanClick
        btn.text = data.buttonMsg ?: "打卡"
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
