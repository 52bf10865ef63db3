/*
 * Drives the phone-number login screen, which can also bind a number to an account or start a
 * WeChat login. Each click goes through a shared handler that checks the input, asks for the
 * phone-state permission where needed, and then calls LoginPresenter or LoginApi. Both finish
 * through loginSuc: the presenter calls it when the view is attached in initViewsAndEvents, and
 * the WeChat path reaches it after onLogin sends the profile to the presenter. The login_flag
 * extra switches the screen into binding mode, which changes the labels, the presenter call, and
 * whether the user can leave.
 */
package com.seltalia.fairyland.ui.activitys

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat

import com.seltalia.fairyland.MintsApplication
import com.seltalia.fairyland.R
import com.seltalia.fairyland.common.Constant
import com.seltalia.fairyland.login.LoginApi
import com.seltalia.fairyland.login.OnLoginListener
import com.seltalia.fairyland.manager.UserManager
import com.seltalia.fairyland.manager.YwhzManager
import com.seltalia.fairyland.mvp.model.WXInfo
import com.seltalia.fairyland.mvp.presenters.LoginPresenter
import com.seltalia.fairyland.mvp.views.LoginView
import com.seltalia.fairyland.ui.activitys.base.BaseActivity
import com.seltalia.fairyland.utils.BackInputUtil
import com.seltalia.fairyland.utils.LogUtil
import com.seltalia.library.base.BaseAppCompatActivity
import com.seltalia.library.utils.CommonUtils
import com.seltalia.library.utils.json.JsonUtil
import com.seltalia.library.utils.nodoubleclick.AntiShake
import com.tbruyelle.rxpermissions.RxPermissions

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), LoginView, View.OnClickListener, OnLoginListener {

    // Holds the stored number read in initView; the click handlers read the field text into their
    // own local variables instead of using this.
    private var mobile: String? = null
    private var wxInfo: WXInfo? = null
    // True means binding mode: the WeChat button is hidden, the next button calls bindingMobile,
    // and back may be blocked.
    private var loginFlag = false
    override fun getBundleExtras(extras: Bundle?) {
        super.getBundleExtras(extras)
        extras?.let {
            // A missing key or null extras leaves the screen in plain login mode.
            loginFlag = it.getBoolean("login_flag", false)
        }
    }

    override fun initViewsAndEvents() {
        // This first use creates the lazy presenter, and it must come before any click can reach
        // it.
        loginPresenter.attachView(this)
        initView()
        initListener()
    }

    private fun initView() {
        if (loginFlag) {
            tvLoginWx.visibility = View.GONE
            tvLoginNext.text = "绑定手机号"
        }

        // Spaces are inserted as the user types, so later length checks count them and the values
        // are stripped before sending.
        BackInputUtil.phoneNumAddSpace(etLoginMobile)

        val msMobile = UserManager.getInstance().mobile
        mobile = msMobile
        if (!TextUtils.isEmpty(msMobile)) {
            etLoginMobile.setText(msMobile)
            // The cursor offset adds two characters to the raw length, so it assumes the number
            // shows two inserted spaces after setText.
            etLoginMobile.setSelection(msMobile!!.length + 2)
        }
    }


    private fun initListener() {
        findViewById<ImageView>(R.id.ivLoginBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLoginSendcode).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLoginNext).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLoginAgreement).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLoginPolicy).setOnClickListener(this)
        findViewById<TextView>(R.id.tvLoginWx).setOnClickListener(this)
    }


    override fun getContentViewLayoutID(): Int {
        return R.layout.activity_login
    }

    override fun toggleOverridePendingTransition(): Boolean {
        return true
    }

    override fun getOverridePendingTransitionMode(): BaseAppCompatActivity.TransitionMode {
        return BaseAppCompatActivity.TransitionMode.BOTTOM
    }

    override fun isApplyKitKatTranslucency(): Boolean {
        return false
    }

    // Seconds left on the resend countdown; the runnable updates it on the main thread through
    // postDelayed.
    var num = 0
    var run: Runnable? = null

    fun sendCodeThread() {
        // Starting at 60, the first tick after one second shows 59, and the button is enabled
        // again after 60 ticks.
        num = 60
        // If the view is absent, nothing is disabled and no countdown starts.
        val tvSendCode = tvLoginSendcode ?: return
        tvSendCode.isEnabled = false
        tvSendCode.text = "（" + num + "）重新获取"

        run = object : Runnable {
            override fun run() {
                // 倒计时
                num--
                LogUtil.d("login", "login num:" + num)
                // At zero the runnable stops re-posting itself, so the chain ends on its own.
                if (num == 0) {
                    tvSendCode.text = "重新获取"
                    tvSendCode.isEnabled = true
                } else {
                    tvSendCode.text = "（" + num + "）重新获取"
                    tvSendCode.postDelayed(this, 1000)
                }
            }
        }
        tvSendCode.postDelayed(run, 1000)
    }

    private val loginPresenter: LoginPresenter by lazy {
        LoginPresenter()
    }

    private val loginApi: LoginApi by lazy {
        LoginApi()
    }

    // Clearing the listener and detaching the view stop late callbacks from touching a destroyed
    // screen.
    override fun onDestroy() {
        super.onDestroy()
        loginApi.setOnLoginListener(null)
        loginPresenter.detachView()

    }

    override fun finish() {
        super.finish()
        // The exit animation is applied after every finish call, including those from loginSuc and
        // the back handling.
        overridePendingTransition(0, R.anim.push_bottom_out)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed; in binding mode on the matching channel it does nothing, so the
        // user must complete binding.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!loginFlag) {
                finish()
            } else {
                var channel = CommonUtils.getAppMetaData(
                    MintsApplication.getContext(),
                    "CHANNEL_NAME"
                )
                if (!TextUtils.equals(channel, "share_fairyland")) {
                    finish()
                }
            }
            true
        } else {
            super.onKeyDown(keyCode, event)
        }

    }

    override fun onClick(v: View?) {
        // Rapid repeat taps on the same view are dropped before any action runs.
        if (AntiShake.check(v?.id)) return
        when (v?.id) {
            R.id.ivLoginBack -> {
                if (!loginFlag) {
                    finish()
                } else {
                    var channel = CommonUtils.getAppMetaData(
                        MintsApplication.getContext(),
                        "CHANNEL_NAME"
                    )
                    if (!TextUtils.equals(channel, "share_fairyland")) {
                        finish()
                    }
                }
            }
            R.id.tvLoginSendcode -> {
                var mobile: String = etLoginMobile.text.toString().trim()
                // The check runs on the spaced text, so it measures the formatted length, not the
                // digit count.
                if (mobile.length < 13) {
                    showToast("请输入手机号")
                    return
                }
                // The countdown starts before the request, so the button stays locked even if
                // sending fails.
                sendCodeThread()
                mobile = mobile.replace(" ".toRegex(), "")
                loginPresenter.sendMobileCode(mobile)
            }
            R.id.tvLoginNext -> {
                var mobile: String = etLoginMobile.text.toString().trim()
                if (mobile.length < 13) {
                    showToast("请输入手机号")
                    return
                }
                val codeStr: String = etLoginCode.text.toString().trim()
                // Only the length of the code is checked here; its content is left to the server.
                if (codeStr.length < 4) {
                    showToast("请输入验证码")
                    return
                }

                // The request runs only if the permission is granted; a denial shows the
                // missing-permission dialog instead.
                RxPermissions(this).request(Manifest.permission.READ_PHONE_STATE).subscribe {
                    if (it) {
                        mobile = mobile.replace(" ".toRegex(), "")
                        if (loginFlag) {
                            loginPresenter.bindingMobile(mobile, codeStr)
                        } else {
                            loginPresenter.login(mobile, codeStr)
                        }
                    } else {
                        showMissingPermissionDialog("设备")
                    }
                }


            }
            R.id.tvLoginAgreement -> {
                val bundleRegister = Bundle()
                bundleRegister.putString("web_title", getString(R.string.register_name))
                bundleRegister.putString("web_url", Constant.REGISTER_URL)
                readyGo(WebActivity::class.java, bundleRegister)
            }
            R.id.tvLoginPolicy -> {
                val bundlePrivacy = Bundle()
                bundlePrivacy.putString("web_title", getString(R.string.privacy_name))
                bundlePrivacy.putString("web_url", Constant.PRIVACY_URL)
                readyGo(WebActivity::class.java, bundlePrivacy)
            }
            R.id.tvLoginWx -> {
                val wechat = ShareSDK.getPlatform(Wechat.NAME)
                // Without an installed WeChat client, no permission is requested and no login
                // starts.
                if (!wechat.isClientValid) {
                    showToast("请先安装微信")
                    return
                }
                RxPermissions(this).request(Manifest.permission.READ_PHONE_STATE).subscribe {
                    if (it) {
                        // The listener is set just before login so that onLogin reports back to
                        // this screen.
                        loginApi.setOnLoginListener(this)
                        loginApi.setPlatform(Wechat.NAME)
                        loginApi.login(this)
                    } else {
                        showMissingPermissionDialog("设备")
                    }
                }
            }
        }
    }

    override fun loginSuc() {
        try {
            // A failing init is ignored so that the success message and navigation still run.
            YwhzManager.init(baseApplication)
        } catch (e: Exception) {

        }
        if (!loginFlag) {
            showToast("登录成功")
        } else {
            showToast("绑定成功")
        }

        if (progressDialog != null) {
            progressDialog.dismiss()
        }
        // On the matching channel the main screen opens before this one finishes; otherwise
        // finishing alone returns the user to the previous screen.
        var channel = CommonUtils.getAppMetaData(MintsApplication.getContext(), "CHANNEL_NAME")
        if (TextUtils.equals(channel, "share_fairyland")) {
            readyGo(MainActivity::class.java)
        }

        finish()
    }

    // Builds a WXInfo from the WeChat profile map and passes it as JSON to the presenter.
    override fun onLogin(platform: String?, res: HashMap<String, Any?>): Boolean {
        try {
            wxInfo = WXInfo().apply {
                // A missing key becomes the text "null", because toString is called on a nullable
                // value.
                unionid = res["unionid"].toString()
                openid = res["openid"].toString()
                province = res["province"].toString()
                city = res["city"].toString()
                country = res["country"].toString()
                headimgurl = res["headimgurl"].toString()
                nickname = res["nickname"].toString()
                // A missing or non-numeric sex throws here, and the catch below skips the login
                // request.
                sex = res["sex"].toString().toInt()
            }

            // The result is dropped if the screen is already closing, so no request runs for a
            // finished activity.
            if (!isFinishing) {
                val wxJsonStr: String = JsonUtil.toJson(wxInfo)
                loginPresenter.login(wxJsonStr)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The same false is returned on success and on failure.
        return false
    }

}
