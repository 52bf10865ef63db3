/*
 * Shows a consent dialog that cannot be closed by touching outside it, by the back key or by
 * cancelling, so the "next" button is the only way out. The agreement and policy texts open
 * WebActivity with a title and a URL and leave the dialog open. The "back" button shows a toast
 * asking the user to agree and also leaves it open. "Next" dismisses the dialog and stores false
 * under "loan_permission_flag" in the AppPreferences passed in.
 */
package com.seltalia.fairyland.ui.widgets

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.common.Constant
import com.seltalia.fairyland.ui.activitys.WebActivity
import com.draralio.sdk.common.util.ToastUtil
import net.grandcentrix.tray.AppPreferences

class PowerDialog(context: Context, private val ps: AppPreferences) :
    Dialog(context, R.style.dialog),
    View.OnClickListener {

    private val lp: WindowManager.LayoutParams

    private val tv_dialogper_agreement: TextView
    private val tv_dialogper_policy: TextView
    private val btn_dialogper_back: TextView
    private val btn_dialogper_next: TextView

    init {
        setContentView(R.layout.dialog_power)
        val window = getWindow()!!
        lp = window.attributes
        lp.gravity = Gravity.CENTER
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.windowAnimations = R.style.DialogAnimBottom
        window.setAttributes(lp)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Returning true for KEYCODE_BACK consumes both the key-down and the key-up events, so
        // back never reaches the dialog's own handling.
        setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        tv_dialogper_agreement = findViewById<TextView>(R.id.tv_dialogper_agreement)
        tv_dialogper_policy = findViewById<TextView>(R.id.tv_dialogper_policy)
        btn_dialogper_back = findViewById<TextView>(R.id.btn_dialogper_back)
        btn_dialogper_next = findViewById<TextView>(R.id.btn_dialogper_next)

        tv_dialogper_policy.setOnClickListener(this)
        tv_dialogper_agreement.setOnClickListener(this)
        btn_dialogper_back.setOnClickListener(this)
        btn_dialogper_next.setOnClickListener(this)
    }


    /**
     * All four views share this handler, and the branch is chosen by view id; any other id does
     * nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_dialogper_policy -> {
                val bundle = Bundle()
                bundle.putString(
                    "web_title",
                    context.getString(R.string.privacy_name)
                )
                bundle.putString("web_url", Constant.PRIVACY_URL)
                readyGo(WebActivity::class.java, bundle)
            }
            R.id.tv_dialogper_agreement -> {
                val bundle = Bundle()
                bundle.putString(
                    "web_title",
                    context.getString(R.string.register_name)
                )
                bundle.putString(
                    "web_url", Constant.REGISTER_URL
                )
                readyGo(WebActivity::class.java, bundle)

            }
            R.id.btn_dialogper_back -> {
                // The isShowing guard ignores clicks that arrive once the dialog is no longer on
                // screen.
                if (isShowing) {
                    ToastUtil.show(context, "请您同意授权,否则将无法使用APP功能")
                }
            }
            R.id.btn_dialogper_next -> {
                // The guard keeps a late second click from dismissing the dialog twice or storing
                // the flag again.
                if (isShowing) {
                    dismiss()
                    // The flag is written only after the user accepts, so declining leaves the
                    // stored preference unchanged.
                    ps.put("loan_permission_flag", false)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Extras are added only for a non-null bundle, and the activity is started from the dialog's
     * context.
     */
    protected fun readyGo(clazz: Class<*>, bundle: Bundle?) {
        val intent = Intent(context, clazz)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        context.startActivity(intent)
    }
}
