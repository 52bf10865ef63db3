/*
 * Reuses the shared task-page layout and fills only tv_page_info, with the app name on one line
 * and a "v"-prefixed version name on the next.
 */
package com.seltalia.fairyland.ui.activitys

import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity
import com.seltalia.library.utils.ConstantUtil

/**
 * About: app name and version.
 */
class AboutusActivity : TitleBarActivity() {

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("关于我们")
        findViewById<TextView>(R.id.tv_page_info).text =
            getString(R.string.app_name) + "\n版本 v" + ConstantUtil.getVersionName(this)
    }
}
