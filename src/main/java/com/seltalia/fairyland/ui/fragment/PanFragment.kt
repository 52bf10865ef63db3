/*
 * Shows a turntable web page inside a JS-bridge WebView and turns its spin results into a launch
 * of AwardActivity. Loading happens only on resume while AppConfig.fragmentClickFlag is 2: with no
 * stored user ID the presenter logs in first and loadTurnUrl runs from the loginSuc callback,
 * otherwise it runs at once. The page reports a result through the "getTurnResult" handler, and
 * the fragment answers by calling "refreshTurnTable" back into the page. Hide and show are routed
 * to onPause and onResume so the same check runs when the fragment is switched in and out.
 */
package com.seltalia.fairyland.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.webkit.WebChromeClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.github.lzyzsd.jsbridge.DefaultHandler
import com.seltalia.fairyland.R
import com.seltalia.fairyland.common.AppConfig
import com.seltalia.fairyland.manager.UserManager
import com.seltalia.fairyland.mvp.model.TurntableBean
import com.seltalia.fairyland.mvp.presenters.PanPresenter
import com.seltalia.fairyland.mvp.views.PanView
import com.seltalia.fairyland.ui.activitys.AwardActivity
import com.seltalia.fairyland.ui.fragment.base.BaseFragment
import com.seltalia.library.utils.json.JsonUtil
import kotlinx.android.synthetic.main.fragment_main_pan.*

class PanFragment : BaseFragment(), PanView {


    // Attached in initViewsAndEvents and detached in onDestroy; while attached it reports a
    // finished login through loginSuc.
    private val panPresenter by lazy { PanPresenter() }
    private val userManager by lazy { UserManager.getInstance() }
    // Sent both in the page URL and in the award bundle, so the page and AwardActivity see the
    // same carrier type.
    private val carrierType = "CHALLENGE_TURN"

    override fun getContentViewLayoutID(): Int = R.layout.fragment_main_pan

    private var isLoadPanSuc = false

    override fun initViewsAndEvents() {
        panPresenter.attachView(this);
    }

    // Hide and show do not trigger the lifecycle callbacks on their own, so they are forwarded
    // here to reload the page when the fragment becomes visible again.
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            onPause()
        } else {
            onResume()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
        if (AppConfig.fragmentClickFlag == 2) {
            // An empty or null user ID means login must finish before a token can be put into the
            // URL.
            if (TextUtils.isEmpty(userManager?.getUserID())) {
                panPresenter.userLogin()
            } else {
                loadTurnUrl()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        panPresenter.detachView();
    }

    override fun loginSuc() {
        loadTurnUrl()
    }

    // Runs on every qualifying resume, so the page is reloaded and every handler is registered
    // again each time.
    private fun loadTurnUrl() {
        getTurnUrl()
        // Consume move events so the page itself does not scroll
        blTurntableWebview.setOnTouchListener { _, event ->
            event.action == MotionEvent.ACTION_MOVE
        }
        blTurntableWebview.defaultHandler = DefaultHandler()
        blTurntableWebview.webChromeClient = WebChromeClient()
        blTurntableWebview.setOnLongClickListener { return@setOnLongClickListener true }
        // If the data does not parse into a TurntableBean, the handler does nothing and no
        // callback is sent; otherwise the coin and key go into the bundle under the "main_" keys.
        blTurntableWebview.registerHandler("getTurnResult") { data, _ ->
            val turntableBean =
                JsonUtil.parseJson(data, TurntableBean::class.java)
            if (turntableBean != null) {
                val bundle = Bundle()
                bundle.putInt("main_cur_coin", turntableBean.coin)
                bundle.putString("main_carrier_type", carrierType)
                bundle.putString("main_extra_id", turntableBean.key)
                readyGo(AwardActivity::class.java, bundle)
                // Runs right after the award screen is started, asking the page to update its
                // remaining spins.
                androidCallJsReferse()
            }
        }
        // Messages the page sends without a handler name are shown as a toast of their raw data.
        blTurntableWebview.setDefaultHandler(object : DefaultHandler() {
            override fun handler(data: String, function: CallBackFunction) {
                showToast(data)
            }
        })

    }

    private fun getTurnUrl() {
        val tokenID = userManager.getTokenID()
        // The result is the API base URL plus "turn/turn.html", with the carrier type and the
        // current token as query parameters.
        val url =
            com.seltalia.fairyland.common.Constant.apiBaseUrl() + "turn/turn.html?carrierType=$carrierType&token=" + tokenID
        blTurntableWebview.loadUrl(url)
    }

    /**
     * 刷新大转盘次数
     */
    private fun androidCallJsReferse() {
        // Sends empty data, and the empty callback ignores any reply from the page.
        blTurntableWebview.callHandler("refreshTurnTable", "") {

        }
    }
}
