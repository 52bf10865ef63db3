// Stand-in for the Cheetah mini-game SDK (cmgame): no game list, no ads; it keeps the callbacks the host sets.
package com.cmcm.cmgame;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** 游戏列表视图: 替身 SDK 没有游戏, 列表为空 */
public class GameView extends FrameLayout {
    public GameView(Context context) {
        super(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void inflate(Activity activity) {
        removeAllViews();
    }
}
