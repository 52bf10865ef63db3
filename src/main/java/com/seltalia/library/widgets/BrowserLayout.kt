/*
 * Stacks a thin horizontal progress bar above a WebView that fills the rest of a vertical layout.
 * A WebChromeClient moves the bar with page progress and copies page titles into an optional
 * TextView. A WebViewClient sends tel: links to the dialer. The public methods delegate navigation
 * to the WebView until clearWebView detaches and destroys it. After that, loadUrl must not be
 * called, because its !! throws on the null WebView, while the other methods return false or do
 * nothing.
 */
package com.seltalia.library.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.seltalia.fairyland.R

class BrowserLayout : LinearLayout {
    private var mContext: Context? = null

    /**
     * Passed to applyDimension as COMPLEX_UNIT_PX, so the bar is 5 raw pixels high rather than 5
     * dp.
     */
    private val mBarHeight = 5
    private var mWebView: WebView? = null
    private var mProgressBar: ProgressBar? = null
    private var mWebTitle: TextView? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    /**
     * Both constructors run this, so the progress bar is always child 0 and the WebView child 1.
     */
    private fun init(context: Context) {
        mContext = context
        orientation = LinearLayout.VERTICAL
        // Inflated with a null parent, so the XML root's layout params are dropped; the addView
        // below supplies width and height instead.
        mProgressBar =
            LayoutInflater.from(context).inflate(R.layout.progress_horizontal, null) as ProgressBar
        mProgressBar!!.max = 100
        mProgressBar!!.progress = 0
        addView(
            mProgressBar, ViewGroup.LayoutParams.MATCH_PARENT,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mBarHeight.toFloat(), resources.displayMetrics).toInt()
        )
        mWebView = WebView(context)
        val websetting: WebSettings = mWebView!!.settings
        websetting.javaScriptEnabled = true
        mWebView!!.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        websetting.defaultTextEncodingName = "UTF-8"
        websetting.cacheMode = WebSettings.LOAD_NO_CACHE
        websetting.builtInZoomControls = true
        websetting.setSupportMultipleWindows(true)
        websetting.useWideViewPort = false
        websetting.loadWithOverviewMode = true
        websetting.setSupportZoom(true)
        websetting.pluginState = WebSettings.PluginState.ON
        websetting.domStorageEnabled = true
        websetting.loadsImagesAutomatically = true
        websetting.displayZoomControls = false

        websetting.javaScriptCanOpenWindowsAutomatically = true

        // If setLayerType throws, the error is only printed and setup continues.
        try {
            mWebView!!.setLayerType(View.LAYER_TYPE_NONE, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        websetting.loadsImagesAutomatically = true
        // mixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            websetting.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            websetting.allowUniversalAccessFromFileURLs = false
            websetting.allowFileAccessFromFileURLs = false
        }
        websetting.allowFileAccess = true

        // A height of 0 with weight 1 gives the WebView all vertical space left after the 5px bar.
        val lps = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0, 1f
        )
        addView(mWebView, lps)
        mWebView!!.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // The title is shown only once setWebTitle has supplied a view; because this is
                // checked on each callback, the view may be set at any time.
                if (mWebTitle != null) {
                    mWebTitle!!.text = title
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar hides. Any lower value, such as 40, shows it at 40 of 100, so a
                // new navigation brings the bar back.
                if (newProgress == 100) {
                    mProgressBar!!.visibility = View.GONE
                } else {
                    mProgressBar!!.visibility = View.VISIBLE
                    mProgressBar!!.progress = newProgress
                }
            }
        }
        mWebView!!.webViewClient = object : WebViewClient() {
            @SuppressLint("NewApi")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Phone links open the dialer instead of loading in the WebView
                if (url.startsWith("tel:")) {
                    try {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        // Starting an activity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        mContext!!.startActivity(intent)
                    } catch (ignored: java.lang.Exception) {
                    }

                    // Returning true stops the WebView from loading the tel: URL itself, even when
                    // the dialer could not be started.
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }
        }
    }

    /**
     * Only valid before clearWebView.
     */
    fun loadUrl(url: String?) {
        mWebView!!.loadUrl(url)
    }

    fun canGoBack(): Boolean {
        return mWebView?.canGoBack() ?: false
    }

    fun canGoForward(): Boolean {
        return mWebView?.canGoForward() ?: false
    }

    fun goBack() {
        mWebView?.goBack()
    }

    fun goForward() {
        mWebView?.goForward()
    }

    /**
     * Returns null after clearWebView.
     */
    fun getWebView(): WebView? {
        return mWebView
    }

    fun setWebTitle(mWebTitle: TextView?) {
        this.mWebTitle = mWebTitle
    }

    fun clearWebView() {
        if (null != mWebView) {
            // The parent is this layout, since init added the WebView here. The view is removed
            // before being destroyed, and the field is then nulled so later calls see no WebView.
            val parent = mWebView!!.parent as ViewGroup
            parent.removeView(mWebView)
            mWebView!!.removeAllViews()
            mWebView!!.destroy()
            mWebView = null
        }
    }
}
