/*
 * Shows a centered, full-width dialog with a title, a content text and a submit button, and sends
 * clicks on all three to the single listener passed in, which must tell them apart by view id. The
 * dialog can be closed by the back key or by touching outside it. The setters change the texts
 * after construction, and only setTitle also changes visibility.
 */
package com.seltalia.fairyland.ui.widgets

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.seltalia.fairyland.R

class BonusDialog(context: Context, private val listener: DialogListener) :
    Dialog(context, R.style.dialog) {

    /**
     * Taken from the window and changed in place, then written back with setAttributes so that
     * gravity, width and animation take effect.
     */
    private val lp: WindowManager.LayoutParams

    private val tv_dialogper_title: TextView
    private val tv_dialogper_content: TextView
    private val btn_dialogper_submit: Button

    init {
        setContentView(R.layout.dialog_friends)
        val window = getWindow()!!
        lp = window.attributes
        lp.gravity = Gravity.CENTER
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.windowAnimations = R.style.DialogAnimBottom
        window.setAttributes(lp)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // The title id comes from the SDK's resource class rather than the app's, so
        // dialog_friends must contain a view with that id.
        tv_dialogper_title = findViewById<TextView>(com.draralio.sdk.ui.R.id.tv_title)
        tv_dialogper_content = findViewById<TextView>(R.id.tv_content)
        btn_dialogper_submit = findViewById<Button>(R.id.btn_submit)

        tv_dialogper_content.setOnClickListener(listener)
        tv_dialogper_title.setOnClickListener(listener)
        btn_dialogper_submit.setOnClickListener(listener)
    }


    fun setTitle(title: String) {
        // Forces the title visible; without this call the title keeps whatever visibility the
        // layout gives it.
        tv_dialogper_title.visibility = View.VISIBLE
        tv_dialogper_title.text = title

    }

    fun setContent(content: String) {
        tv_dialogper_content.text = content
    }

    fun setBtnStr(btnStr: String) {
        btn_dialogper_submit.text = btnStr
    }

}
