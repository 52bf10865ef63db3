/*
 * Feedback form built on the shared task-page layout. initViewsAndEvents reveals the hidden input
 * and action button, and the click handler sends the trimmed text through the presenter. The
 * presenter is attached here and detached in onDestroy.
 */
package com.seltalia.fairyland.ui.activitys

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.seltalia.fairyland.R
import com.seltalia.fairyland.mvp.presenters.PagePresenter
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity

/**
 * Feedback: the typed text goes to the feedback interface; the page closes once it is accepted.
 */
class FeedbackActivity : TitleBarActivity() {

    private val presenter by lazy { PagePresenter() }

    override fun getContentViewLayoutID(): Int = R.layout.activity_task_page

    override fun initViewsAndEvents() {
        setTitleBar("问题反馈")
        presenter.attachView(this)
        findViewById<TextView>(R.id.tv_page_info).text = "请描述您遇到的问题或建议"
        val input = findViewById<EditText>(R.id.et_input)
        input.visibility = View.VISIBLE
        input.minLines = 4
        val btn = findViewById<Button>(R.id.btn_page_action)
        btn.visibility = View.VISIBLE
        btn.text = "提交"
        btn.setOnClickListener {
            // Trimming first means input made only of spaces or line breaks counts as empty and
            // never reaches the server.
            val content = input.text.toString().trim()
            if (content.isEmpty()) {
                showToast("请输入反馈内容")
                return@setOnClickListener
            }
            // The body carries the trimmed text under the single key content, e.g. "  app freezes
            // " is sent as "app freezes".
            val body = HashMap<String, Any>()
            body["content"] = content
            presenter.request(presenter.service.feedback(body)) {
                showToast("感谢您的反馈")
                finish()
            }
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
