package com.seltalia.fairyland.ui.activitys

import android.os.Bundle
import com.seltalia.fairyland.R
import com.seltalia.fairyland.common.AppConfig
import com.seltalia.fairyland.ui.activitys.base.TitleBarActivity
import com.seltalia.fairyland.ui.fragment.LiebaoGameFragment

/**
 * The mini-game page: hosts LiebaoGameFragment. While it is shown, the tab flag reads 3 (the game
 * tab) so the fragment refreshes its task progress; the previous flag comes back when the page
 * closes.
 */
class DhGameActivity : TitleBarActivity() {

    private var prevClickFlag = 0

    override fun getContentViewLayoutID(): Int = R.layout.activity_dh_game

    override fun initViewsAndEvents() {
        setTitleBar("玩游戏赚金币")
        prevClickFlag = AppConfig.fragmentClickFlag
        AppConfig.fragmentClickFlag = 3
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_game_container, LiebaoGameFragment())
            .commitAllowingStateLoss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("prevClickFlag", prevClickFlag)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        prevClickFlag = savedInstanceState.getInt("prevClickFlag", prevClickFlag)
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            AppConfig.fragmentClickFlag = prevClickFlag
        }
    }
}
