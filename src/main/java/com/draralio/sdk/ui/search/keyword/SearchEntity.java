/*
 * Pairs a suggestion's plain title with its SpannableString for display. Both fields are final and
 * set only by the constructor, so an entity never changes after creation.
 */
package com.draralio.sdk.ui.search.keyword;

import android.text.SpannableString;

/**
 * 一条搜索联想: title 为原文, spannableText 为关键字着色后的文本
 */
public class SearchEntity {
    private final String title;
    private final SpannableString spannableText;

    public SearchEntity(String title, SpannableString spannableText) {
        this.title = title;
        this.spannableText = spannableText;
    }

    public String getTitle() {
        return title;
    }

    public SpannableString getSpannableText() {
        return spannableText;
    }
}
