/*
 * Static utilities for the editor. Html is parsed into spanned text through HtmlConverter, and
 * spanned text is reduced to clipboard text by skipping EditorSpan ranges. EditorSpan changes are
 * wired to view redraws. The fromHtml overloads default the mode to MODE_FULL and the emoticon
 * size to -1 before delegating.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.content.res.Configuration;
import android.text.Spanned;
import android.view.View;

import com.torbedor.iReader.app.APP;

import editor.html.HtmlConverter;
import editor.span.EditorSpan;

/**
 * 发布器(想法/弹幕编辑)的公共方法: html 与带表情/书籍/图片 span 的文本互转, 以及编辑器的回调接口.
 * 解析模式: 1 完整解析(表情按固定大小画), 3 只处理表情(输出简单文本).
 */
public class ZyEditorHelper {

    public static final int MODE_FULL = 1;
    public static final int MODE_ONLY_EMOT = 3;

    /** 编辑器里的操作: 插入书籍/图片, 发布 */
    public interface IInteractListener {
        void insertImg(ZyEditorView editorView);

        void insertBook(ZyEditorView editorView, String bookId);

        void submit(ZyEditorView editorView, String content);
    }

    /** 编辑器面板的显示/隐藏 */
    public interface IUIListener {
        void hide();

        void show(int top, int height);
    }

    public static boolean isLandscape() {
        // False when the application context is not available.
        return APP.getAppContext() != null
                && APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Spanned fromHtml(String source) {
        return fromHtml(source, MODE_FULL);
    }

    public static Spanned fromHtml(String source, int mode) {
        return fromHtml(source, mode, -1);
    }

    public static Spanned fromHtml(String source, int mode, int emotSize) {
        return HtmlConverter.parseHtml(source, mode, emotSize);
    }

    public static String fromHtmlOnlyHandleEmot(String source) {
        // Parses in MODE_ONLY_EMOT and drops the span objects by keeping only the plain string.
        return fromHtml(source, MODE_ONLY_EMOT).toString();
    }

    /** 表情在简单文本里写作 [名称] */
    public static String getEmotSimpleFormat(String emot) {
        if (emot == null) {
            return "";
        }
        // Trims, then wraps in brackets unless already wrapped: " smile " becomes "[smile]", and
        // "[smile]" stays as it is.
        String name = emot.trim();
        if (name.startsWith("[") && name.endsWith("]")) {
            return name;
        }
        return "[" + name + "]";
    }

    /** 复制到剪贴板的文字: 书籍卡片和图片块不带出去, 表情保留其文字 */
    public static String getClipTextFromSpanned(CharSequence s) {
        if (s == null) {
            return "";
        }
        if (!(s instanceof Spanned)) {
            return s.toString();
        }
        Spanned spanned = (Spanned) s;
        StringBuilder sb = new StringBuilder();
        // Walks the text from one EditorSpan boundary to the next and appends only the stretches
        // that no EditorSpan covers. For example, "ab" plus a block over "X" plus "cd" gives
        // "abcd". nextSpanTransition returns the end when no boundary remains, so i always
        // advances and the loop ends.
        int i = 0;
        while (i < spanned.length()) {
            int next = spanned.nextSpanTransition(i, spanned.length(), EditorSpan.class);
            EditorSpan[] blocks = spanned.getSpans(i, next, EditorSpan.class);
            if (blocks.length == 0) {
                sb.append(spanned.subSequence(i, next));
            }
            i = next;
        }
        return sb.toString();
    }

    /** 让文本里的块(图片进度等)变化时刷新显示它的 View */
    public static void initEmotDrawableCallback(CharSequence s, final View v) {
        if (!(s instanceof Spanned) || v == null) {
            return;
        }
        Spanned spanned = (Spanned) s;
        // Only spans already in the text are hooked. postInvalidate can be called from any thread.
        EditorSpan[] spans = spanned.getSpans(0, spanned.length(), EditorSpan.class);
        for (EditorSpan span : spans) {
            span.setListener(new EditorSpan.SpanListener() {
                @Override
                public void onSpanChanged(EditorSpan changed) {
                    v.postInvalidate();
                }
            });
        }
    }
}
