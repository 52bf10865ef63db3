/*
 * A settings screen that shows the user's phone number, WeChat nickname and cache size, and sends
 * each row tap to a dialog, another screen or a WeChat login. initViewsAndEvents attaches the
 * presenter and then fills in the rows. onClick then dispatches on the tapped view's id. The
 * WeChat path runs from LoginApi.login to onLogin, which builds a WXInfo and passes it as JSON to
 * the presenter. The presenter's success callbacks, editUserMsgSuc and then getUserTaskMsgSuc,
 * finally write the returned nickname into the WeChat row.
 */
package com.seltalia.fairyland.ui.activitys

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat

import com.seltalia.fairyland.R
import com.seltalia.fairyland.common.Constant
import com.seltalia.fairyland.login.LoginApi
import com.seltalia.fairyland.login.OnLoginListener
import com.seltalia.fairyland.manager.UserManager
import com.seltalia.fairyland.mvp.model.DrawcashBean
import com.seltalia.fairyland.mvp.model.WXInfo
import com.seltalia.fairyland.mvp.presenters.SettingsPresenter
import com.seltalia.fairyland.mvp.views.SettingsView
import com.seltalia.fairyland.ui.activitys.base.BaseActivity
import com.seltalia.fairyland.ui.widgets.CustomDialogAsApple
import com.seltalia.fairyland.ui.widgets.DialogListener
import com.seltalia.fairyland.utils.CacheUtil
import com.seltalia.library.utils.json.JsonUtil

import java.util.HashMap

/**
 * Implements the click, view and login interfaces so that one instance is the handler for the
 * rows, the presenter callbacks and LoginApi.
 */
class SettingsActivity : BaseActivity(), View.OnClickListener, SettingsView, OnLoginListener {

    /**
     * The lazy delegates build each helper on first access, not when the activity is constructed.
     */
    private val userManager: UserManager by lazy { UserManager.getInstance() }
    private val settingsPresenter: SettingsPresenter by lazy { SettingsPresenter() }
    private val loginApi: LoginApi by lazy { LoginApi() }
    /**
     * Assigned only in backDialog, before the dialog is shown, so the dialog's click listener
     * always finds it set.
     */
    private lateinit var cdaa: CustomDialogAsApple
    /**
     * Holds the WeChat profile built by the most recent onLogin call.
     */
    private var wxInfo: WXInfo? = null

    override fun isApplyKitKatTranslucency(): Boolean {
        return false
    }

    override fun getContentViewLayoutID(): Int {
        return R.layout.activity_settings
    }

    /**
     * The presenter is attached first so that any later presenter call from a click or from
     * onLogin has a view to report back to.
     */
    override fun initViewsAndEvents() {
        settingsPresenter.attachView(this)
        initLayout()
    }

    /**
     * Re-reads the mobile number on every resume, so a number bound in LoginActivity shows up when
     * the user returns here.
     */
    override fun onResume() {
        super.onResume()
        val mobile = userManager.mobile
        if (mobile.isNotEmpty()) {
            findViewById<View>(R.id.item_phone).findViewById<TextView>(R.id.tv_right).text =
                userManager.mobile
        } else {
            findViewById<View>(R.id.item_phone).findViewById<TextView>(R.id.tv_right).text = "未绑定"
        }
    }

    /**
     * Each row is a shared row layout with the same child ids (tv_title, tv_right, iv_right).
     * Every row gets a title, a 56x56 left icon, and either a visible value text or a visible
     * arrow. Row titles are looked up through the SDK's R class, while the page title uses the
     * app's R.
     */
    private fun initLayout() {
        // When no user is logged in, the logout button is hidden, but it still gets its click
        // listener below.
        if (!userManager.userIsLogin()) {
            val btnSwitch = findViewById<Button>(R.id.btn_switch)
            btnSwitch.visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_title).text = "设置"
        findViewById<ImageView>(R.id.iv_left_icon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_left_icon).setImageResource(R.mipmap.ic_arrow_back)
        findViewById<ImageView>(R.id.iv_left_icon).setOnClickListener(this)
        findViewById<View>(R.id.item_phone).setOnClickListener(this)
        findViewById<View>(R.id.item_wechat).setOnClickListener(this)
        findViewById<View>(R.id.item_invitedCode).setOnClickListener(this)
        findViewById<View>(R.id.item_cleanCache).setOnClickListener(this)
        findViewById<View>(R.id.item_userAgree).setOnClickListener(this)
        findViewById<View>(R.id.item_privacyAgree).setOnClickListener(this)
        findViewById<View>(R.id.item_aboutUs).setOnClickListener(this)
        findViewById<View>(R.id.item_feedBack).setOnClickListener(this)
        findViewById<Button>(R.id.btn_switch).setOnClickListener(this)

        findViewById<View>(R.id.item_phone).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).text =
            "手机号"
        val phone =
            resources.getDrawable(R.mipmap.icon_settings_tel)
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set here.
        // Without them the icon would have zero size.
        phone.setBounds(0, 0, 56, 56)
        findViewById<View>(R.id.item_phone).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).setCompoundDrawables(
            phone,
            null,
            null,
            null
        )
        // Value rows show the right-hand text and hide the arrow, which is the reverse of the link
        // rows further down.
        findViewById<View>(R.id.item_phone).findViewById<TextView>(R.id.tv_right).visibility =
            View.VISIBLE
        findViewById<View>(R.id.item_phone).findViewById<ImageView>(R.id.iv_right).visibility =
            View.GONE
        if (userManager.mobile.isNotEmpty()) {
            findViewById<View>(R.id.item_phone).findViewById<TextView>(R.id.tv_right).text =
                userManager.mobile
        } else {
            findViewById<View>(R.id.item_phone).findViewById<TextView>(R.id.tv_right).text = "未绑定"
        }

        findViewById<View>(R.id.item_wechat).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).text =
            "微信昵称"
        val wechat =
            resources.getDrawable(R.mipmap.icon_settings_wechat)
        wechat.setBounds(0, 0, 56, 56)
        findViewById<View>(R.id.item_wechat).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).setCompoundDrawables(
            wechat,
            null,
            null,
            null
        )
        findViewById<View>(R.id.item_wechat).findViewById<TextView>(R.id.tv_right).visibility =
            View.VISIBLE
        findViewById<View>(R.id.item_wechat).findViewById<ImageView>(R.id.iv_right).visibility =
            View.GONE
        // Whether WeChat is bound is decided by the openid, not the name. A non-empty openid shows
        // wxName, otherwise "未授权" is shown.
        if (userManager.wxOpenid.isNotEmpty()) {
            findViewById<View>(R.id.item_wechat).findViewById<TextView>(R.id.tv_right).text =
                userManager.wxName
        } else {
            findViewById<View>(R.id.item_wechat).findViewById<TextView>(R.id.tv_right).text = "未授权"
        }

        findViewById<View>(R.id.item_cleanCache).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).text =
            "清理缓存"
        val cleanCache =
            resources.getDrawable(R.mipmap.icon_settings_clean)
        cleanCache.setBounds(0, 0, 56, 56)
        findViewById<View>(R.id.item_cleanCache).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).setCompoundDrawables(
            cleanCache,
            null,
            null,
            null
        )
        findViewById<View>(R.id.item_cleanCache).findViewById<TextView>(R.id.tv_right).visibility =
            View.VISIBLE
        findViewById<View>(R.id.item_cleanCache).findViewById<ImageView>(R.id.iv_right).visibility =
            View.GONE
        // The cache size is computed once, when the layout is built. It is only changed afterwards
        // by clearDialog.
        findViewById<View>(R.id.item_cleanCache).findViewById<TextView>(R.id.tv_right).text =
            CacheUtil.getTotalCacheSize(this)

        findViewById<View>(R.id.item_userAgree).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).text =
            "服务协议"
        val userAgree =
            resources.getDrawable(R.mipmap.icon_settings_user)
        userAgree.setBounds(0, 0, 56, 56)
        findViewById<View>(R.id.item_userAgree).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).setCompoundDrawables(
            userAgree,
            null,
            null,
            null
        )
        // Link rows hide the value text and show the arrow instead.
        findViewById<View>(R.id.item_userAgree).findViewById<TextView>(R.id.tv_right).visibility =
            View.GONE
        findViewById<View>(R.id.item_userAgree).findViewById<ImageView>(R.id.iv_right).visibility =
            View.VISIBLE

        findViewById<View>(R.id.item_privacyAgree).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).text =
            "隐私协议"
        val privacyAgree =
            resources.getDrawable(R.mipmap.icon_settings_privacy)
        privacyAgree.setBounds(0, 0, 56, 56)
        findViewById<View>(R.id.item_privacyAgree).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).setCompoundDrawables(
            privacyAgree,
            null,
            null,
            null
        )
        findViewById<View>(R.id.item_privacyAgree).findViewById<TextView>(R.id.tv_right).visibility =
            View.GONE
        findViewById<View>(R.id.item_privacyAgree).findViewById<ImageView>(R.id.iv_right).visibility =
            View.VISIBLE

        findViewById<View>(R.id.item_aboutUs).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).text =
            "关于我们"
        val aboutUs =
            resources.getDrawable(R.mipmap.icon_settings_about)
        aboutUs.setBounds(0, 0, 56, 56)
        findViewById<View>(R.id.item_aboutUs).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).setCompoundDrawables(
            aboutUs,
            null,
            null,
            null
        )
        findViewById<View>(R.id.item_aboutUs).findViewById<TextView>(R.id.tv_right).visibility =
            View.GONE
        findViewById<View>(R.id.item_aboutUs).findViewById<ImageView>(R.id.iv_right).visibility =
            View.VISIBLE

        findViewById<View>(R.id.item_feedBack).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).text =
            "问题反馈"
        val feedBack =
            resources.getDrawable(R.mipmap.icon_settings_feedback)
        feedBack.setBounds(0, 0, 56, 56)
        findViewById<View>(R.id.item_feedBack).findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title).setCompoundDrawables(
            feedBack,
            null,
            null,
            null
        )
        findViewById<View>(R.id.item_feedBack).findViewById<TextView>(R.id.tv_right).visibility =
            View.GONE
        findViewById<View>(R.id.item_feedBack).findViewById<ImageView>(R.id.iv_right).visibility =
            View.VISIBLE
    }

    /**
     * A null view gives a null id, which matches no branch, so the tap is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_left_icon -> {
                onBackPressed()
            }
            //用户手机号
            R.id.item_phone -> {
                // A tap only acts when no number is bound: it opens LoginActivity with login_flag
                // set to true. When a number is already bound, the tap does nothing.
                val mobile = userManager.mobile
                if (mobile.isEmpty()) {
                    val bundle = Bundle()
                    bundle.putBoolean("login_flag", true)
                    readyGo(LoginActivity::class.java, bundle)
                }
            }
            //用户微信
            R.id.item_wechat -> {
                // Once an openid exists, tapping the WeChat row does nothing.
                if (userManager.wxOpenid.isEmpty()) {
                    val wechat = ShareSDK.getPlatform(Wechat.NAME)
                    // If the WeChat client is missing, the method shows a toast and returns from
                    // onClick before LoginApi is touched.
                    if (!wechat.isClientValid) {
                        showToast("请先安装微信")
                        return
                    }
                    // The listener and the platform are set before login so that the result
                    // reaches onLogin on this activity.
                    loginApi.setOnLoginListener(this)
                    loginApi.setPlatform(Wechat.NAME)
                    loginApi.login(this)
                }
            }
            R.id.item_invitedCode -> {
                submitInvitedCode()
            }
            R.id.item_feedBack -> {
                readyGo(FeedbackActivity::class.java)
            }
            R.id.item_cleanCache -> {
                clearDialog()
            }
            //用户协议
            R.id.item_userAgree -> {
                // WebActivity receives its title and address through the web_title and web_url
                // keys. The privacy row uses the same keys.
                val bundle = Bundle()
                bundle.putString("web_title", getString(R.string.register_name))
                bundle.putString("web_url", Constant.REGISTER_URL)
                readyGo(WebActivity::class.java, bundle)
            }
            //隐私协议
            R.id.item_privacyAgree -> {
                val bundle = Bundle()
                bundle.putString("web_title", getString(R.string.privacy_name))
                bundle.putString("web_url", Constant.PRIVACY_URL)
                readyGo(WebActivity::class.java, bundle)
            }
            R.id.item_aboutUs -> {
                readyGo(AboutusActivity::class.java)
            }
            R.id.btn_switch -> {
                backDialog()
            }
        }
    }

    /**
     * Builds a fresh confirmation dialog on each tap and replaces cdaa. Any button first dismisses
     * it. Only the left "确定" button logs the user out and then moves to MainActivity through
     * readyGoThenKill, while "取消" just closes the dialog.
     */
    private fun backDialog() {
        cdaa = CustomDialogAsApple(context, object : DialogListener() {
            override fun onClick(v: View) {
                if (cdaa.isShowing) {
                    cdaa.dismiss()
                }
                when (v.id) {
                    R.id.dialog_btn_left -> {
                        UserManager.getInstance().userLogout()
                        readyGoThenKill(MainActivity::class.java)
                    }
                }
            }
        })
        cdaa.setContent("确定要退出登录吗？")
        cdaa.setLeft("确定")
        cdaa.setRight("取消")
        cdaa.show()
    }

    private fun submitInvitedCode() {
        val dialogEditLayout =
            LayoutInflater.from(this).inflate(R.layout.dialog_edit_invite, null)
        val etInput = dialogEditLayout.findViewById<EditText>(R.id.et_input)
        // With empty input, the positive button shows a toast. With any text, it dismisses the
        // dialog.
        val createDialog = AlertDialog.Builder(this).setTitle("请输入邀请码")
            .setPositiveButton("确定")
            { dialog, _ ->
                if (etInput.text.isEmpty()) {
                    showToast("请输入邀请码")
                } else {
                    dialog.dismiss()
                }
            }.setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }.create()
        // The keyboard is requested in the show listener because the EditText is attached to a
        // window only once the dialog is showing.
        createDialog.setOnShowListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT)
        }
        // The inflated layout is set as the dialog's content before show, so it is in place when
        // the dialog first appears.
        createDialog.setView(dialogEditLayout)
        createDialog.show()
    }

    /**
     * 清除缓存
     */
    private fun clearDialog() {
        // On confirm, the cache is cleared and the label is set to "0KB" directly, without
        // measuring again. If clearing throws, the trace is printed and the label stays as it was.
        // The finally block dismisses the dialog in both cases.
        val dialog = AlertDialog.Builder(this).setTitle("确定清除缓存吗?")
            .setPositiveButton("确定") { d, _ ->
                try {
                    CacheUtil.clearAllCache(context)
                    findViewById<View>(R.id.item_cleanCache).findViewById<TextView>(R.id.tv_right).text =
                        "0KB"
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    d.dismiss()
                }
            }.setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }.create()
        // Gravity and the animation style are applied to the window before show, so the first
        // appearance already uses them.
        val window = dialog.window
        window?.setGravity(Gravity.CENTER)
        //设置动画
        window?.setWindowAnimations(R.style.DialogAnimBottom)
        dialog.show()
    }

    /**
     * Each string field is built as "" + res[key], so a missing key becomes the text "null" rather
     * than a null value. The sex field is parsed as an Int: for example, 1 becomes "1" and then 1.
     * A missing sex gives "null", whose toInt() throws, and the catch then skips editUserMsg
     * entirely.
     */
    override fun onLogin(platform: String?, res: HashMap<String?, Any?>): Boolean {
        try {
            wxInfo = WXInfo()
            wxInfo?.unionid = "" + res["unionid"]
            wxInfo?.openid = "" + res["openid"]
            wxInfo?.province = "" + res["province"]
            wxInfo?.city = "" + res["city"]
            wxInfo?.country = "" + res["country"]
            wxInfo?.headimgurl = "" + res["headimgurl"]
            wxInfo?.nickname = "" + res["nickname"]
            wxInfo?.sex = "${res["sex"]}".toInt()
            // The profile is not sent once the activity is finishing, so presenter callbacks are
            // not aimed at a closing screen.
            if (!isFinishing) {
                settingsPresenter.editUserMsg(JsonUtil.toJson(wxInfo))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns false on every path, including after a caught exception.
        return false
    }

    /**
     * First callback of the upload chain. It confirms with a toast and then asks the presenter for
     * the user's task data, whose success handler updates the WeChat row.
     */
    override fun editUserMsgSuc() {
        showToast("微信授权成功")
        settingsPresenter.getUserTaskMsg()
    }

    /**
     * The WeChat row's value text is replaced with the nickname from the returned data. On this
     * path the row is not filled from userManager.wxName.
     */
    override fun getUserTaskMsgSuc(data: DrawcashBean) {
        findViewById<View>(R.id.item_wechat).findViewById<TextView>(R.id.tv_right).text =
            data?.nickName
    }

}
