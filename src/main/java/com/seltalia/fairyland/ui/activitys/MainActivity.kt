/*
 * Hosts a bottom tab bar whose taps swap fragments inside content_layout, starting with
 * MainFragment as the shown fragment. onClick sends each tab tap to a clickTabNLayout method. That
 * method creates its fragment on first use, stores a tab index in AppConfig.fragmentClickFlag,
 * calls addOrShowFragment and updates which tab icons and labels look selected. addOrShowFragment
 * hides the current fragment and adds or shows the target in one transaction, and it keeps
 * currentFragment in step. The activity also handles key presses: volume keys change the music
 * stream, and Back exits the app only when pressed twice within 2000 ms.
 */
package com.seltalia.fairyland.ui.activitys

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.dalralia.ireadersdk.IreaderApi
import com.seltalia.fairyland.R
import com.seltalia.fairyland.ad.video.VedioAdingManager
import com.seltalia.fairyland.common.AppConfig
import com.seltalia.fairyland.mvp.views.MainView
import com.seltalia.fairyland.ui.activitys.base.BaseActivity
import com.seltalia.fairyland.ui.fragment.HorizChannelFragment
import com.seltalia.fairyland.ui.fragment.LiebaoGameFragment
import com.seltalia.fairyland.ui.fragment.MainFragment
import com.seltalia.fairyland.ui.fragment.MyFragment
import com.seltalia.fairyland.ui.fragment.PanFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), MainView, View.OnClickListener {

    // Time in milliseconds of the last Back press that showed the toast. Its start value of 0
    // means the first press always shows the toast, because the current time minus 0 is far above
    // 2000.
    var oldTime: Long = 0

    // The fragment now on screen. addOrShowFragment hides it with a non-null assertion, so it must
    // be set before any tab switch happens.
    private var currentFragment: Fragment? = null
    private var mainFragment: Fragment? = null
    private var channelFragment: Fragment? = null
    private var liebaoGameFragment: Fragment? = null
    private var panFragment: Fragment? = null
    private var myFragment: Fragment? = null

    override fun getContentViewLayoutID(): Int {
        return R.layout.activity_main
    }

    override fun initViewsAndEvents() {
        if (mainFragment == null)
            mainFragment = MainFragment()
        // The isAdded check keeps MainFragment from being added twice. currentFragment is set only
        // in this branch.
        if (!mainFragment!!.isAdded) {
            supportFragmentManager.beginTransaction().add(R.id.content_layout, mainFragment!!).commitAllowingStateLoss()
            currentFragment = mainFragment
        }
        tab_iv_main.isSelected = true
        tab_tv_main.isSelected = true

        tab_rl_main.setOnClickListener(this)
        tab_rl_pan.setOnClickListener(this)
        tab_rl_channel.setOnClickListener(this)
        tab_rl_friends.setOnClickListener(this)
        tab_rl_my.setOnClickListener(this)

    }

    override fun isApplyKitKatTranslucency(): Boolean {
        return false
    }

    // IreaderApi.onAppExit runs before super.onDestroy. The ad manager's listener is cleared
    // before the manager's onDestory is called.
    override fun onDestroy() {
        IreaderApi.onAppExit()
        super.onDestroy()
        VedioAdingManager.getInstance(this).setVedioAdingListener(null)
        VedioAdingManager.getInstance(this).onDestory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // super is not called, so no fragment state is saved
    }

    // Lazy, so the audio service is looked up only on the first volume key press.
    private val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Every key code returns true, including ones this method does not match. The default Back
    // handling never runs, so the only way out is exitApp.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI)
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI)
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                val newTime = System.currentTimeMillis()
                // For example, presses at 10000 and 11500 ms differ by 1500, so the app exits.
                // Presses at 10000 and 12500 differ by 2500, so the toast shows again and oldTime
                // becomes 12500.
                if (newTime - oldTime < 2000) {
                    baseApplication.exitApp()
                } else {
                    showToast("再次点击退出" + getString(R.string.app_name))
                    oldTime = newTime
                }
            }
        }
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tab_rl_channel -> clickTab2Layout()
            // This tab opens DhGameActivity instead of switching fragments, so currentFragment and
            // the tab selection states stay as they are.
            R.id.tab_rl_friends -> readyGo(DhGameActivity::class.java)
            R.id.tab_rl_main -> clickTab1Layout()
            R.id.tab_rl_my -> clickTab5Layout()
            R.id.tab_rl_pan -> clickTab3Layout()

        }
    }

    fun clickTab1Layout() {
        // The flag values 0 to 4 follow the order of tabs 1 to 5.
        AppConfig.fragmentClickFlag = 0
        if (mainFragment == null)
            mainFragment = MainFragment()

        addOrShowFragment(supportFragmentManager.beginTransaction(), mainFragment!!)

        tab_iv_main.isSelected = true
        tab_tv_main.isSelected = true

        tab_iv_channel.isSelected = false
        tab_tv_channel.isSelected = false

        tab_iv_friends.isSelected = false
        tab_tv_friends.isSelected = false

        tab_iv_my.isSelected = false
        tab_tv_my.isSelected = false
    }

    private fun clickTab2Layout() {
        AppConfig.fragmentClickFlag = 1
        if (channelFragment == null)
            channelFragment = HorizChannelFragment()

        addOrShowFragment(supportFragmentManager.beginTransaction(), channelFragment!!)

        tab_iv_main.isSelected = false
        tab_tv_main.isSelected = false

        tab_iv_channel.isSelected = true
        tab_tv_channel.isSelected = true

        tab_iv_friends.isSelected = false
        tab_tv_friends.isSelected = false

        tab_iv_my.isSelected = false
        tab_tv_my.isSelected = false
    }

    // After this call, all four icon and label pairs handled here are set unselected, so none of
    // them shows as selected.
    private fun clickTab3Layout() {
        AppConfig.fragmentClickFlag = 2
        if (panFragment == null)
            panFragment = PanFragment()

        addOrShowFragment(supportFragmentManager.beginTransaction(), panFragment!!)

        tab_iv_main.isSelected = false
        tab_tv_main.isSelected = false

        tab_iv_channel.isSelected = false
        tab_tv_channel.isSelected = false

        tab_iv_friends.isSelected = false
        tab_tv_friends.isSelected = false

        tab_iv_my.isSelected = false
        tab_tv_my.isSelected = false
    }

    // Shows LiebaoGameFragment and marks the friends icon and label as selected. onClick here does
    // not call this method.
    fun clickTab4Layout() {
        AppConfig.fragmentClickFlag = 3
        if (liebaoGameFragment == null)
            liebaoGameFragment = LiebaoGameFragment()

        addOrShowFragment(supportFragmentManager.beginTransaction(), liebaoGameFragment!!)

        tab_iv_main.isSelected = false
        tab_tv_main.isSelected = false

        tab_iv_channel.isSelected = false
        tab_tv_channel.isSelected = false

        tab_iv_friends.isSelected = true
        tab_tv_friends.isSelected = true

        tab_iv_my.isSelected = false
        tab_tv_my.isSelected = false
    }

    private fun clickTab5Layout() {
        AppConfig.fragmentClickFlag = 4
        if (myFragment == null)
            myFragment = MyFragment()

        addOrShowFragment(supportFragmentManager.beginTransaction(), myFragment!!)

        tab_iv_main.isSelected = false
        tab_tv_main.isSelected = false

        tab_iv_channel.isSelected = false
        tab_tv_channel.isSelected = false

        tab_iv_friends.isSelected = false
        tab_tv_friends.isSelected = false

        tab_iv_my.isSelected = true
        tab_tv_my.isSelected = true
    }

    // Hides the current fragment and, in the same transaction, adds the target on its first use or
    // shows it if it is already added. The fragment is kept, not replaced, so its state survives
    // switching tabs.
    private fun addOrShowFragment(transaction: FragmentTransaction, fragment: Fragment) {
        // Tapping the tab that is already shown returns early, so a fragment is never hidden and
        // shown in the same step. The transaction from the caller is then left uncommitted.
        if (currentFragment == fragment)
            return
        if (!fragment.isAdded) {
            // commitAllowingStateLoss lets the switch go through even after state saving.
            // onSaveInstanceState stores nothing, so no fragment state is kept across recreation
            // anyway.
            transaction.hide(currentFragment!!).add(R.id.content_layout, fragment).commitAllowingStateLoss()
        } else {
            transaction.hide(currentFragment!!).show(fragment).commitAllowingStateLoss()
        }
        // Updated after the commit call, so the next switch hides this fragment.
        currentFragment = fragment
    }


}
