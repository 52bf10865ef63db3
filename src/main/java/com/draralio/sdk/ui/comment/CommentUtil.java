/*
 * Compares the comment level from PlayerConfig with a required minimum, shows or hides the view to
 * match, and returns the result.
 */
package com.draralio.sdk.ui.comment;

import android.view.View;

import com.draralio.sdk.ui.configs.PlayerConfig;

public class CommentUtil {

    /**
     * 评论级别不低于 minType 时显示 view, 否则隐藏
     */
    public static boolean check(View view, int minType) {
        // Equal levels count as enabled, for example level 2 with minType 2 shows the view. A null
        // view still gets the result returned.
        boolean enable = PlayerConfig.getInstance().getCommentType().getValue() >= minType;
        if (view != null) view.setVisibility(enable ? View.VISIBLE : View.GONE);
        return enable;
    }
}
