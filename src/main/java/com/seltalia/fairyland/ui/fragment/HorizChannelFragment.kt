/*
 * Hosts the video module's ChannelFragment and runs a reward countdown alongside it, driven by
 * player callbacks. The reward config (time needed, coins, whether rewards are on) comes from
 * HorizChannelPresenter, and its time is stored in AppPreferences so the countdown can read it
 * later. The first video start sets the countdown up. After that, player events pause and resume
 * it. When the countdown finishes, a red box appears; tapping it opens AwardActivity. All of the
 * resume and callback work runs only while AppConfig.fragmentClickFlag equals 1.
 */
package com.seltalia.fairyland.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import com.seltalia.fairyland.R
import com.seltalia.fairyland.common.AppConfig
import com.seltalia.fairyland.manager.UserManager
import com.seltalia.fairyland.mvp.model.MainVedioMsgBean
import com.seltalia.fairyland.mvp.presenters.HorizChannelPresenter
import com.seltalia.fairyland.mvp.views.HorizChannelView
import com.seltalia.fairyland.ui.activitys.AwardActivity
import com.seltalia.fairyland.ui.fragment.base.BaseFragment
import com.seltalia.fairyland.ui.widgets.CountDownVedioView
import com.draralio.sdk.data.user.YLUser
import com.draralio.sdk.player.ylplayer.YLPlayerConfig
import com.draralio.sdk.player.ylplayer.callback.OnPlayerCallBack
import com.draralio.sdk.ui.category.ChannelFragment
import net.grandcentrix.tray.AppPreferences

class HorizChannelFragment : BaseFragment() ,HorizChannelView ,View.OnClickListener {

    private val TAG :String =HorizChannelFragment::class.java.simpleName

    private val horizChannelPresenter by lazy { HorizChannelPresenter() }

    private val ps by lazy { AppPreferences(context) }

    /**
     * The child is created once and reused; initChannelFragment shows the existing instance
     * instead of adding a second one.
     */
    private var channelFragment: ChannelFragment? = null

    private var rewardCoin :Int = 0
    private var rewardDoubleCoin :Int = 0

    /**
     * Makes sure the tips ViewStub is inflated only on the first countdown finish.
     */
    private var isFirstWatchVideo = true

    /**
     * True from countdown finish until the red box is tapped; it blocks the countdown from
     * resuming or restarting and gates the award click.
     */
    private var isAward = false

    /**
     * Stays true until a video starts while rewards are enabled, so the countdown is set up lazily
     * on that first start.
     */
    private var isFirstLoadVideo = true

    /**
     * Updated from each reward-config reply. When false, a new countdown is not set up and the
     * award click is ignored.
     */
    private var isToCreateReward =true

    override fun getContentViewLayoutID(): Int {
        return R.layout.fragment_horiz_channel
    }

    override fun initViewsAndEvents() {
        horizChannelPresenter.attachView(this)
        initChannelFragment()
        initListener()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        channelFragment?.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Hiding and showing is mapped onto the pause and resume paths, so the countdown and player
     * callback follow visibility, not only the lifecycle. The child receives the hidden state as
     * well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        when(hidden){
            true -> onPause()
            else -> onResume()
        }
        super.onHiddenChanged(hidden)
        channelFragment?.onHiddenChanged(hidden)
    }


    override fun onResume() {
        super.onResume()
        // The host's logged-in user becomes the video module's user (likes, follows, comments).
        val user = UserManager.getInstance()
        // A logged-out host user clears the module's user by passing null.
        YLUser.getInstance().setUser(if (user.userIsLogin()) YLUser.User(user.userID, user.tokenID, user.mobile) else null)
        // Each resume refetches the reward config and registers the player callback again; onPause
        // unregisters it under the same flag check.
        if (AppConfig.fragmentClickFlag == 1) {
            horizChannelPresenter.getSmallHomeVedioBaseMsg()
            registerPlayerCallBack()
            channelFragment?.onResume()

        }
    }

    override fun onPause() {
        super.onPause()
        if (AppConfig.fragmentClickFlag == 1) {
            YLPlayerConfig.config().unRegisterPlayerCallback();
        }

        // Runs whatever the flag is, so the countdown always halts when the fragment pauses or is
        // hidden.
        pauseDownloadTime()
        channelFragment?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tears down the countdown view and drops its listener, so the finish callback no longer
        // reaches this fragment.
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.onDestory();
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.setCountDownVedioListener(null)
        horizChannelPresenter.detachView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cdvvDraralioTime -> {
                if (isAward && isToCreateReward) {
                    // Cleared before navigating so that a second tap cannot open the award screen
                    // again.
                    isAward = false
                    val arg = Bundle()
                    arg.putInt("main_cur_coin", rewardCoin)
                    arg.putString("main_carrier_type", "SMALLHOMEVEDIO")
                    // The double-coin amount travels as a string under the extra-id key.
                    arg.putString("main_extra_id", rewardDoubleCoin.toString())
                    readyGo(AwardActivity::class.java, arg)
                }
            }
        }

    }


    /**
     * Applies a new reward config. Once the countdown has been set up, it restarts only when the
     * countdown is not running and no reward is waiting. When rewards are disabled, the countdown
     * stops.
     */
    override fun getHomeVedioMsgSuc(data: MainVedioMsgBean) {
        // Returns early when the reply arrives after the host activity is gone or finishing,
        // because the view lookups below would then fail.
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        // Stored for initTimeView, which may run later on the first video start.
        ps.put("main_vedio_time",data.createRewardNeedTime)
        rewardCoin =data.rewardCoin
        rewardDoubleCoin = data.rewardDoubleCoin
        isToCreateReward = data.isToCreateReward
        if(isToCreateReward){
            if(!isFirstLoadVideo){
                if (!requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime).isPlaying() && !isAward) {
                    requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.stopRedbox();
                    requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.reset()
                    requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.start()
                }
            }
        }else{
            stopDownloadTime()
        }

    }

    /**
     * Starts the reward countdown; when it finishes the red box is shown.
     */
    private fun initTimeView() {
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)
            .setCountDownVedioListener(object : CountDownVedioView.CountDownVedioListener {
                override fun finish() {

                    // The first finish inflates the tips stub and hides it again 3000 ms later. A
                    // ViewStub can be inflated only once, which is why this runs a single time.
                    if(isFirstWatchVideo){
                        val vs: View = requireView().findViewById<ViewStub>(R.id.vs_tips).inflate()
                        Handler(Looper.getMainLooper()).postDelayed({
                            vs.visibility = View.GONE
                        }, 3000)
                        isFirstWatchVideo = false
                    }

                    isAward = true
                    requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.showRedbox();
                    // The countdown stays stopped until getHomeVedioMsgSuc restarts it, and that
                    // happens only after isAward has been cleared by the click.
                    stopDownloadTime()
                }

            })
        // Falls back to 30 when no reward config has been stored yet.
        val time =  ps.getInt("main_vedio_time",30)
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime).setTime(time);
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime).start();
    }

    private fun initListener() {
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)
            .setOnClickListener(this)
    }

    /**
     * Adds the child fragment with its class name as tag on the first call and only shows it
     * afterwards. State loss is allowed so the commit does not fail after state has been saved.
     */
    private fun initChannelFragment(){
        val ft = childFragmentManager.beginTransaction()
        if(channelFragment == null){
            channelFragment = ChannelFragment()
            ft.add(R.id.draralio_fragment_frame_container,channelFragment!!,ChannelFragment::class.java.simpleName)
        }else{
            ft.show(channelFragment!!)
        }

        ft.commitAllowingStateLoss()
    }


    /**
     * Pauses the reward countdown.
     */
    private fun pauseDownloadTime() {
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.pause()
    }

    /**
     * Resumes the countdown while a video is playing and no reward is pending.
     */

    private fun resumeDownloadTime(videoid : String?){
        // A null or empty video id, or a pending reward, leaves the countdown paused.
        if (!TextUtils.isEmpty(videoid) && !isAward) {
            requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.resume()
        }
    }

    /**
     * Stops the reward countdown.
     */
    private fun stopDownloadTime() {
        requireView().findViewById<CountDownVedioView>(R.id.cdvvDraralioTime)?.stop()
    }

    /**
     * Drives the countdown from the player's callbacks.
     */
    private fun registerPlayerCallBack() {
        YLPlayerConfig.config().registerPlayerCallBack(object : OnPlayerCallBack {
            override fun onStart(pager: String?, videoid: String, taskID: String?) {
                // If rewards are off on the first start, the flag stays true and set-up is tried
                // again on the next start.
                if (isFirstLoadVideo) {
                    if (isToCreateReward) {
                        isFirstLoadVideo = false
                        initTimeView()
                    }
                } else {
                    // On every later start, the countdown resumes rather than being set up again.
                    resumeDownloadTime(videoid)
                }
            }

            override fun onStuckStart(pager: String?, videoid: String?, taskID: String?) {

            }

            override fun onPause(pager: String?, videoid: String?, taskID: String?) {
                pauseDownloadTime()
            }

            override fun onStuckEnd(pager: String?, videoid: String?, taskID: String?) {

            }

            override fun onResume(pager: String?, videoid: String, taskID: String?) {
                resumeDownloadTime(videoid)

            }

            override fun onError(pager: String?, videoid: String?, taskID: String?) {
                pauseDownloadTime()
            }

            override fun onComplete(pager: String?, videoid: String, taskID: String?) {

            }

            // A finished loop, an error, or a player pause each halts the countdown; a start or
            // resume continues it.
            override fun onLoopComplete(pager: String?, videoID: String, taskID: String?, num: Int) {
                pauseDownloadTime()

            }

            override fun onStop(pager: String?, videoid: String?, taskID: String?) {

            }
        })
    }


}
