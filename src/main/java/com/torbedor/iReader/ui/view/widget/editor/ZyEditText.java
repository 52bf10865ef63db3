/*
 * EditText that loads its text by parsing html into spans and saves it by converting the spans
 * back through HtmlConverter.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import editor.html.HtmlConverter;

/**
 * 发布器的输入框: 文字以 html 格式(表情、书籍、图片写成标签)读写.
 */
public class ZyEditText extends EditText {

    public ZyEditText(Context context) {
        super(context);
    }

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextFormated(String html) {
        // After parsing, span listeners are hooked so that changing blocks redraw this view, and
        // the cursor moves to the end.
        setText(ZyEditorHelper.fromHtml(html));
        ZyEditorHelper.initEmotDrawableCallback(getText(), this);
        setSelection(getText().length());
    }

    public String getTextFormated() {
        // Empty text returns "" without any conversion, and a null converted content also becomes
        // "".
        if (getText() == null || getText().length() == 0) {
            return "";
        }
        String content = HtmlConverter.fromSpanned(getText()).content;
        return content == null ? "" : content;
    }
}
