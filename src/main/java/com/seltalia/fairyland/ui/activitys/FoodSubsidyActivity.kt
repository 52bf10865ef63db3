/*
 * Read-only page: on start it asks the presenter for the meal data once and renders it into the
 * single info text, with no button and no later refresh.
 */
package com.seltalia.fairyland.ui.activitys

import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.model.MealBean
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Meal subsidy: shows the current meal's subsidy and the video bonus as the server reports them.
 */
class FoodSubsidyActivity : TitleBarActivity() {

    private val presenter by lazy { PagePresenter() }

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("吃饭补贴")
        presenter.attachView(this)
        presenter.request(presenter.service.getMealMsg()) { showMeal(it) }
    }

    private fun showMeal(meal: MealBean?) {
        // A null result leaves the text as the layout set it.
        if (meal == null) return
        val state = if (meal.isCanClickButton) "可领取" else "未到领取时间"
        // A null buttonMsg gives an empty first line; e.g. buttonCoin 20 with isCanClickButton
        // true renders "本餐补贴：20 金币（可领取）".
        findViewById<TextView>(R.id.tv_page_info).text =
            "${meal.buttonMsg ?: ""}\n本餐补贴：${meal.buttonCoin} 金币（$state）\n看视频加餐：${meal.vedioCoin} 金币，剩余 ${meal.vedioCount} 次"
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
