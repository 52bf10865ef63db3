package com.seltalia.fairyland.ui.activitys

import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Scratch-card page. The backend interface has no scratch-card call, so the page shows the coin
 * balance the cards would pay into.
 */
class EraseActivity : TitleBarActivity() {

    private val presenter by lazy { PagePresenter() }

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("刮刮卡")
        presenter.attachView(this)
        presenter.request(presenter.service.getCoinMsg()) {
            val coin = it?.get("coin")?.asInt ?: 0
            findViewById<TextView>(R.id.tv_page_info).text = "当前金币：$coin\n今日暂无可刮的卡片"
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
