package com.seltalia.fairyland.ui.activitys

import android.os.Bundle
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity
import com.seltalia.library.widgets.BrowserLayout

/**
 * Shows the page at extra "web_url" under the title from extra "web_title"; the page's own title
 * replaces it once loaded. Back steps back through the page history before closing.
 */
class WebActivity : TitleBarActivity() {

    private var webTitle: String = ""
    private var webUrl: String = ""

    override fun getContentViewLayoutID(): Int = R.layout.activity_web

    override fun getBundleExtras(extras: Bundle?) {
        webTitle = extras?.getString("web_title") ?: ""
        webUrl = extras?.getString("web_url") ?: ""
    }

    override fun initViewsAndEvents() {
        setTitleBar(webTitle)
        val browser = findViewById<BrowserLayout>(R.id.bl_web)
        if (webTitle.isEmpty()) {
            browser.setWebTitle(findViewById<TextView>(R.id.tv_title))
        }
        if (webUrl.isNotEmpty()) {
            browser.loadUrl(webUrl)
        }
    }

    override fun onBackPressed() {
        val browser = findViewById<BrowserLayout>(R.id.bl_web)
        if (browser.canGoBack()) {
            browser.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        findViewById<BrowserLayout>(R.id.bl_web).clearWebView()
        super.onDestroy()
    }
}
