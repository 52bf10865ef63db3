package com.seltalia.fairyland.ui.activitys.base

import android.widget.ImageView
import android.widget.TextView
import com.seltalia.fairyland.R

/**
 * Pages with the shared title bar (layout_title_bar): a title and a back arrow that closes the page.
 */
abstract class TitleBarActivity : BaseActivity() {

    override fun isApplyKitKatTranslucency(): Boolean = false

    protected fun setTitleBar(title: String) {
        findViewById<TextView>(R.id.tv_title).text = title
        val back = findViewById<ImageView>(R.id.iv_left_icon)
        back.setImageResource(R.mipmap.ic_arrow_back)
        back.visibility = android.view.View.VISIBLE
        back.setOnClickListener { onBackPressed() }
    }
}
