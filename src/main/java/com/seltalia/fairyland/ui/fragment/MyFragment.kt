/*
 * Drives the personal-centre screen. On creation it attaches MyPresenter, wires the click
 * listeners and the task RecyclerView, then requests the user's task data, or logs in first when
 * no user ID is stored. Each successful task load chains more presenter requests: the sign-in
 * card, the hot activities (only once) and the hall messages. It then redraws the header and task
 * list from the cached MyInfo. Taps on tasks, header buttons and hot-activity tiles open other
 * activities, often passing a coin amount and carrier type in a Bundle to AwardActivity.
 * Rewarded-video tasks go through VedioAdingManager with one fallback load before giving up, and
 * the carrierType field decides which award follows a successful video.
 */
package com.seltalia.fairyland.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.component.dly.xzzq_ywsdk.YwSDK_WebActivity
import com.seltalia.fairyland.BuildConfig
import com.seltalia.fairyland.R
import com.seltalia.fairyland.ad.video.VedioAdingManager
import com.seltalia.fairyland.common.AppConfig
import com.seltalia.fairyland.common.Constant
import com.seltalia.fairyland.manager.BxmManager
import com.seltalia.fairyland.manager.UserManager
import com.seltalia.fairyland.manager.YwhzManager
import com.seltalia.fairyland.mvp.model.BannerBean
import com.seltalia.fairyland.mvp.model.MyInfo
import com.seltalia.fairyland.mvp.model.SignCardBean
import com.seltalia.fairyland.mvp.model.SignViewBean
import com.seltalia.fairyland.mvp.model.UserTaskMsgBean
import com.seltalia.fairyland.mvp.model.VedioAdingBean
import com.seltalia.fairyland.mvp.presenters.MyPresenter
import com.seltalia.fairyland.mvp.views.MyView
import com.seltalia.fairyland.ui.activitys.AwardActivity
import com.seltalia.fairyland.ui.activitys.CoinRecordActivity
import com.seltalia.fairyland.ui.activitys.DhGameActivity
import com.seltalia.fairyland.ui.activitys.DrawcashActivity
import com.seltalia.fairyland.ui.activitys.EraseActivity
import com.seltalia.fairyland.ui.activitys.FoodSubsidyActivity
import com.seltalia.fairyland.ui.activitys.LoginActivity
import com.seltalia.fairyland.ui.activitys.MorningClockActivity
import com.seltalia.fairyland.ui.activitys.SettingsActivity
import com.seltalia.fairyland.ui.activitys.WalkActivity
import com.seltalia.fairyland.ui.activitys.WaterActivity
import com.seltalia.fairyland.ui.activitys.WebActivity
import com.seltalia.fairyland.ui.adapter.GvMyAdapter
import com.seltalia.fairyland.ui.adapter.MainMyAdapter
import com.seltalia.fairyland.ui.adapter.listener.OnItemChildClickListener
import com.seltalia.fairyland.ui.fragment.base.BaseFragment
import com.seltalia.fairyland.ui.widgets.CircleImageView
import com.seltalia.fairyland.ui.widgets.ExpandableGridView
import com.seltalia.fairyland.ui.widgets.SignView
import com.seltalia.fairyland.utils.ImageUtil
import com.seltalia.fairyland.utils.SpanUtils
import com.seltalia.library.net.netstatus.NetUtils
import com.seltalia.library.utils.CommonUtils
import com.seltalia.library.utils.ConstantUtil
import com.seltalia.library.utils.GlideUtils
import com.seltalia.library.utils.nodoubleclick.AntiShake
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

/**
 * Serves as the presenter's MyView callback target and as the listener for pull-to-refresh, header
 * clicks, task-row child clicks and promotion-grid item clicks, so each handler below is entered
 * from a different UI source.
 */
class MyFragment : BaseFragment(), MyView, OnItemChildClickListener,
        OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created lazily; attached in initViewsAndEvents before any request is made and detached in
     * onDestroyView.
     */
    private val myPresenter by lazy { MyPresenter() }
    private val userManager:UserManager by lazy { UserManager.getInstance() }

    //广告
    private lateinit var vedioAdingManager:VedioAdingManager

    private var mainMyAdapter: MainMyAdapter? = null

    /**
     * Last successful task response. It is null after a failed or empty load; the withdraw and
     * coin-record buttons then refetch instead of navigating, and the gold label shows 0.00.
     */
    private var userConfig: MyInfo? = null

    /**
     * Starts empty, so onItemClick returns early until getMyHotActivitySuc replaces it with the
     * server list.
     */
    private var hotList: List<BannerBean.ListBean>? = ArrayList()
    /**
     * Set once a hot-activity response has been accepted. getUserTaskMsgSuc then stops requesting
     * it on later refreshes, and getMyHotActivitySuc ignores any further deliveries.
     */
    private var bannerFlag = false

    override fun getContentViewLayoutID(): Int {
        return R.layout.fragment_main_my
    }

    /**
     * Views and the adapter are prepared before any request, because the success callbacks write
     * into them. With a stored user ID the task data is fetched directly; without one userLogin
     * runs, and userLoginSuc then fetches the task data.
     */
    override fun initViewsAndEvents() {
        myPresenter.attachView(this)

        requireView().findViewById<SmartRefreshLayout>(R.id.srl_my).setOnRefreshListener(this)

        vedioAdingManager  = VedioAdingManager.getInstance(activity)

        initView()
        initRecy()

        if (!TextUtils.isEmpty(userManager.userID)) {
            myPresenter.getAutoUserHallBaseMsg()

            // Only a logged-in user initialises YwhzManager; a guest that merely has an ID skips
            // it.
            if (userManager.userIsLogin()) {
                YwhzManager.init(baseApplication)
            }
        } else {
            myPresenter.userLogin()
        }
    }

    /**
     * Sets the fixed titles and sends every header button to onClick and the promotions grid to
     * onItemClick; the footer shows "v" followed by the app's version name.
     */
    private fun initView() {
        requireView().findViewById<TextView>(R.id.tv_title).text = "个人中心"
        requireView().findViewById<TextView>(R.id.view_title).text = "每日任务"

        requireView().findViewById<ImageView>(R.id.iv_right_icon).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_right_icon).setImageResource(R.mipmap.ic_settings)
        requireView().findViewById<TextView>(R.id.item_title_id).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_right_icon).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_withdraw).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_coinRecord).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.item_title_invitecode).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.item_title_invitecode_copy).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_my_login).setOnClickListener(this)
        requireView().findViewById<ExpandableGridView>(R.id.item_promotions_egv).setOnItemClickListener(this)

        requireView().findViewById<TextView>(R.id.item_bottom_version).text = "v" + ConstantUtil.getVersionName(mContext)
    }

    /**
     * Passed to MainMyAdapter once. handleRecyData refills this same instance and notifies the
     * adapter, and onItemChildClick indexes it by row position, so rows and entries must stay
     * aligned.
     */
    private val dataList: MutableList<MyInfo.AutoListBean> = mutableListOf<MyInfo.AutoListBean>()
    private fun initRecy() {
        requireView().findViewById<RecyclerView>(R.id.recy_my).addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        // Keeps up to 10 off-screen rows bound, so scrolling back to them does not rebind.
        requireView().findViewById<RecyclerView>(R.id.recy_my).setItemViewCacheSize(10)
        mainMyAdapter = MainMyAdapter(mContext, dataList)
        requireView().findViewById<RecyclerView>(R.id.recy_my).adapter = mainMyAdapter
        mainMyAdapter?.setOnItemChildClickListener(this)
    }

    /**
     * When the fragment is hidden or shown by a transaction, its own pause/resume callbacks do not
     * fire, so they are called here by hand; showing it again therefore reruns the refresh in
     * onResume.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            onPause()
        } else {
            onResume()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only while AppConfig.fragmentClickFlag equals 4; any other value makes
        // resuming issue no request.
        if (AppConfig.fragmentClickFlag == 4) {
            if (!TextUtils.isEmpty(userManager.userID)) {
                myPresenter.getAutoUserHallBaseMsg()
            } else {
                myPresenter.userLogin()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the BxmManager and sign-view resources before the presenter is detached.
        BxmManager.onDestory()

        requireView().findViewById<com.seltalia.fairyland.ui.widgets.SignView>(R.id.item_clock_signview).onDestory()

        myPresenter.detachView()
    }

    /**
     * Ends the pull-to-refresh as a success even when data is null, which clears the cache and
     * skips every follow-up.
     */
    override fun getUserTaskMsgSuc(data: MyInfo?) {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_my).finishRefresh(true)

        if (data == null) {
            userConfig = null
            return
        }

        //签到
        myPresenter.getSignInHomePageMsg()

        //热门活动
        if (!bannerFlag) {
            myPresenter.myHotActivity()
        }
        //新人签到、离线
        myPresenter.getHallBaseMsg()

        // Must be assigned before handleRecyData, which dereferences userConfig.autoList, and
        // before setUserLoginStatus reads the invite code and coins.
        userConfig = data

        handleRecyData()
        setUserLoginStatus()
    }

    /**
     * Clears the cache and hides the promotions grid; setUserLoginStatus then shows 0.00 coins and
     * leaves the invite-code text unchanged.
     */
    override fun getUserTaskMsgFail() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_my).finishRefresh(false)

        userConfig = null

        requireView().findViewById<ExpandableGridView>(R.id.item_promotions_egv).visibility = View.GONE

        setUserLoginStatus()
    }

    /**
     * Ignored once the host activity is gone or finishing, and after the first accepted delivery.
     * bannerFlag is set before the null check, so a null response also counts as delivered.
     */
    override fun getMyHotActivitySuc(data: BannerBean?) {
        if(activity!=null) {
            if (requireActivity().isFinishing) return
            if (bannerFlag) return
            bannerFlag = true

            data?.let {
                requireView().findViewById<ExpandableGridView>(R.id.item_promotions_egv).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.divider_hot).visibility = View.VISIBLE

                hotList = data.list
                requireView().findViewById<ExpandableGridView>(R.id.item_promotions_egv).adapter = GvMyAdapter(mContext, requireActivity(), hotList)

            }
        }
    }

    /**
     * Latest sign-in card. signInHomePageSuc treats null here as a reason to refetch instead of
     * showing the award.
     */
    private var signCardBean:SignCardBean? = null
    override fun getSignInHomePageMsgSuc(signBean: SignCardBean?) {
        if(signBean==null) {
            this.signCardBean = null
            return
        }

        this.signCardBean = signBean

        setSignDayLayout(signBean)
    }

    /**
     * Today's sign-in coin, 50 until setSignDayLayout finds the entry matching nowDate.
     * vedioAdingSuccess doubles it for SIGNIN_HOMEPAGE_CARD, so 30 becomes 60.
     */
    private var curSignCoin:Int = 50
    /**
     * Success callback of the sign-in request: shows AwardActivity with curSignCoin under
     * SIGNIN_HOMEPAGE_AWARD, unless no card is cached yet.
     */
    override fun signInHomePageSuc() {
        if (signCardBean == null) {
            showToast("网络异常,请检测网络！")
            myPresenter.getSignInHomePageMsg()
            return
        }

        val bundle = Bundle()
        bundle.putInt("main_cur_coin", curSignCoin)//今日签到
        bundle.putString("main_carrier_type", "SIGNIN_HOMEPAGE_AWARD")
        readyGo(AwardActivity::class.java, bundle)
    }

    /**
     * Completes the no-ID path; the task load that follows chains the remaining requests.
     */
    override fun userLoginSuc() {
        myPresenter.getAutoUserHallBaseMsg()
    }

    /**
     * Opens at most one award screen per call. The new-user gift takes priority and returns, so
     * with firstGiveCoin 100 and offlineIncome 20 only CARRIER_NEW_USER with 100 is shown. An
     * award is opened only for a value above 0.
     */
    override fun getHallBaseMsgSuc(data: UserTaskMsgBean) {
        if(activity==null) return
        if (requireActivity().isFinishing) return


        //新人礼
        val newGiveBean = data.userMsg
        if (newGiveBean.firstGiveCoin > 0) {
            val bundle = Bundle()
            bundle.putInt("main_cur_coin", newGiveBean.firstGiveCoin)//新手红包
            bundle.putString("main_carrier_type", "CARRIER_NEW_USER")
            readyGo(AwardActivity::class.java, bundle)
            return
        }

        //离线奖励
        val offlineBean = data.offlineBean
        if (offlineBean.offlineIncome > 0) {
            val bundle = Bundle()
            bundle.putInt("main_cur_coin", offlineBean.offlineIncome)
            bundle.putString("main_carrier_type", "OFFLINE_DOUBLE")
            readyGo(AwardActivity::class.java, bundle)
            return
        }
    }

    /**
     * Takes the same branch as initViewsAndEvents; the refresh animation ends in getUserTaskMsgSuc
     * or getUserTaskMsgFail.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (userManager.userID.length>0) {
            myPresenter.getAutoUserHallBaseMsg()
        } else {
            myPresenter.userLogin()
        }
    }

    /**
     * Builds the seven-cell sign-in strip. Entries whose d is 1 to 7 add their coin to
     * signGoldList, in server-list order rather than sorted by d, and set the matching cell
     * status. Entries with other d values are left out of the strip but can still match nowDate.
     */
    private fun setSignDayLayout(signCardBean: SignCardBean) {
        requireView().findViewById<LinearLayout>(R.id.ll_my_sign).visibility = View.VISIBLE
        val nowDate = signCardBean.nowDate
        var signStatus = 0
        val signList = signCardBean.list
        if (signList != null && signList.size > 0) {
            val signGoldList = ArrayList<Int>()
            val signViewBean = SignViewBean()
            for (i in signList.indices) {
                val signBean = signList[i]
                val signDays = signBean.d
                when (signDays) {
                    1 -> {
                        signGoldList.add(signBean.coin)
                        signViewBean.setFirstStatus(signBean.status)
                    }

                    2 -> {
                        signGoldList.add(signBean.coin)
                        signViewBean.setTwoStatus(signBean.status)
                    }

                    3 -> {
                        signGoldList.add(signBean.coin)
                        signViewBean.setThreeStatus(signBean.status)
                    }

                    4 -> {
                        signGoldList.add(signBean.coin)
                        signViewBean.setFourStatus(signBean.status)
                    }

                    5 -> {
                        signGoldList.add(signBean.coin)
                        signViewBean.setFiveStatus(signBean.status)
                    }

                    6 -> {
                        signGoldList.add(signBean.coin)
                        signViewBean.setSixStatus(signBean.status)
                    }

                    7 -> {
                        signGoldList.add(signBean.coin)
                        signViewBean.setSevenStatus(signBean.status)
                    }
                }
                // The entry matching nowDate fixes today's status and coin. If none matches,
                // signStatus stays 0 and curSignCoin keeps its earlier value.
                if (nowDate == signDays) {
                    signStatus = signBean.status
                    curSignCoin = signBean.coin
                }
            }
            requireView().findViewById<com.seltalia.fairyland.ui.widgets.SignView>(R.id.item_clock_signview).initSignViewGoldLayout(signGoldList)//设置每一天对应的金币数
            requireView().findViewById<com.seltalia.fairyland.ui.widgets.SignView>(R.id.item_clock_signview).setSignViewLayout(signViewBean)//设置每一天的状态
            requireView().findViewById<com.seltalia.fairyland.ui.widgets.SignView>(R.id.item_clock_signview).setCurDaysSignViewLayout(nowDate, signStatus)//设置当前一天的状态

            // Today is not yet signed in, so the sign-in is submitted at once, without a tap.
            if (signStatus == 0) myPresenter.signInHomePage()
        }

        // A status of 0 means today does not count yet: nowDate 3 shows 2 days when unsigned and 3
        // when signed. With a null or empty list the text is always nowDate - 1.
        val alwaysSignDay: Int
        if (signStatus == 0) {//没有签到
            alwaysSignDay = nowDate - 1
        } else {
            alwaysSignDay = nowDate
        }

        requireView().findViewById<TextView>(R.id.item_clock_signday).text = SpanUtils()
                .append("  已连续签到").setForegroundColor(mContext.resources.getColor(R.color.product_text))
                .append(" " + alwaysSignDay + " ").setForegroundColor(mContext.resources.getColor(R.color.versus_sign_day))
                .append("天").setForegroundColor(mContext.resources.getColor(R.color.product_text))
                .create()

        // Copied to a val so the listener keeps today's status as computed here. Tapping today's
        // cell while the status is 1 only sets carrierType to SIGNIN_HOMEPAGE_CARD, which
        // vedioAdingSuccess checks before any task award.
        val finalSignStatus = signStatus
        requireView().findViewById<com.seltalia.fairyland.ui.widgets.SignView>(R.id.item_clock_signview).setSignViewListener(object : SignView.SignViewListener {
            override fun clickDays(day: Int) {
                if (nowDate == day) {
                    if (finalSignStatus == 1) {
                        carrierType = "SIGNIN_HOMEPAGE_CARD"//今日签到(双倍)
                    }
                }
            }
        })

    }

    /**
     * Field read by vedioAdingSuccess. The carrierType parameter of awardVedio shadows it and only
     * goes into the VedioAdingBean.
     */
    private var carrierType = ""

    /**
     * Header priority: a login with a WeChat openid shows the WeChat avatar and name; any other
     * login shows a masked phone number; a guest shows a login prompt.
     */
    private fun setUserLoginStatus() {
        if (userConfig != null) {
            requireView().findViewById<TextView>(R.id.item_title_invitecode).text = "邀请码：" + userConfig!!.userMsg.idcode
        }

        if (userManager.userIsLogin()) {
            if (userManager.wxOpenid.length > 0) {
                GlideUtils.loadImageViewLoding(context, userManager.wxHeader, requireView().findViewById(R.id.item_title_avatar), R.mipmap.ic_my, R.mipmap.ic_my)
                requireView().findViewById<TextView>(R.id.item_title_id).text = userManager.wxName
            } else {
                var mobile = userManager.mobile
                if (mobile.length > 0) {
                    // Keeps the first 3 and last 4 characters with four asterisks between, so
                    // 12345678901 becomes 123****8901.
                    mobile = mobile.substring(0, 3) + "****" + mobile.substring(mobile.length - 4, mobile.length)
                }
                requireView().findViewById<TextView>(R.id.item_title_id).text = "手机:$mobile"
                requireView().findViewById<CircleImageView>(R.id.item_title_avatar).setImageResource(R.mipmap.ic_my)
            }

        } else {
            var userId = userManager.userID
            // Only IDs longer than 11 characters show a number, namely their last 10 characters;
            // shorter IDs get the bare guest prompt.
            if (userId.length > 0 && userId.length > 11) {
                userId = userId.substring(userId.length - 10)
                requireView().findViewById<TextView>(R.id.item_title_id).text = "游客$userId 去登录"
            } else {
                requireView().findViewById<TextView>(R.id.item_title_id).text = "游客 去登录"
            }
            requireView().findViewById<CircleImageView>(R.id.item_title_avatar).setImageResource(R.mipmap.ic_my)
        }

        // Runs after the invite code is set, so in debug builds the dash goes in front of whatever
        // the label holds at that moment.
        if (BuildConfig.DEBUG) {
            requireView().findViewById<TextView>(R.id.item_title_invitecode).text = "-" + requireView().findViewById<TextView>(R.id.item_title_invitecode).text
        }


        var userGold: String
        // Without data the gold label reads 0.00; otherwise CommonUtils.formatString formats the
        // coin value.
        if (userConfig == null) {
            userGold = "0.00"
        } else {
            userGold = CommonUtils.formatString(userConfig!!.userMsg.coin.toString())
        }
        requireView().findViewById<TextView>(R.id.item_title_gold_count).text = userGold

    }

    /**
     * Called only from getUserTaskMsgSuc after userConfig is set. It replaces the list contents in
     * place and redraws every row.
     */
    private fun handleRecyData() {
        this.dataList.clear()
        val data = userConfig?.autoList!!
        this.dataList.addAll(data)
        mainMyAdapter?.notifyDataSetChanged()
    }

    /**
     * AntiShake drops repeated taps on the same view id, and nothing happens while offline. Only
     * the row's item_task_click child is handled, and that row's taskId picks the action.
     */
    override fun onItemChildClick(view: View?, position: Int) {
        if (AntiShake.check(view?.id)) return

        if (!NetUtils.isNetworkConnected(getContext())) {
            showToast("网络异常,请检测网络")
            return
        }

        when (view?.id) {
            R.id.item_task_click -> {
                val autoListBean = dataList[position]
                val baseConfigBean = autoListBean.baseConfig

                when (baseConfigBean.taskId) {
                    "TO_LIEBAO" -> {
                        // A status of 0 or 2 opens DhGameActivity, 1 claims the GAME_ONLINE award
                        // with otherConfig.coin, and any other value does nothing.
                        if (autoListBean.otherConfig != null) {
                            val otherConfig = autoListBean.otherConfig
                            if (otherConfig.status == 0 || otherConfig.status == 2) {
                                readyGo(DhGameActivity::class.java)
                            } else if (otherConfig.status == 1) {
                                val bundle = Bundle()
                                bundle.putInt("main_cur_coin", otherConfig.coin)//在线奖励
                                bundle.putString("main_carrier_type", "GAME_ONLINE")
                                readyGo(AwardActivity::class.java, bundle)
                            }
                        }
                    }

                    "TO_HOME" ->{

                    }

                    "TO_YWHZ" -> {
                        // This task needs a full login; guests are sent to LoginActivity.
                        if(!userManager.userIsLogin()) {
                            readyGo(LoginActivity::class.java)
                            return
                        }

                        // A failure opening YwSDK_WebActivity is caught, and the user is asked to
                        // log out and log in again.
                        try {
                            activity?.let { YwSDK_WebActivity.open(it) }
                        } catch (e:Exception) {
                            e.printStackTrace()
                            showToast("请重新退出账号登录")
                        }
                    }

                    "APP_VEDIO" -> {
                        if (autoListBean.otherConfig != null) {
                            val otherConfig = autoListBean.otherConfig
                            // Stops once the daily count is reached, for example when complete and
                            // max are both 5.
                            if (otherConfig.complete >= otherConfig.max) {
                                showToast("看福利视频赚金币任务已完成，请明日再来")
                                return
                            }
                            // Clearing carrierType keeps an earlier tap on the sign-in cell from
                            // turning this video into the doubled sign-in award.
                            carrierType = ""
                            awardVedio(otherConfig.coin,"CHALLENGE_VEDIO")
                        }
                    }

                    "APP_SHAREFRIEND" -> {
                        if (autoListBean.otherConfig != null) {
                            val otherConfig = autoListBean.otherConfig
                            val status = otherConfig.status
                            // A status of 1 claims the share award, with doubleCoin passed as a
                            // string extra. A status of 0 or 2 shares a webpage, using the
                            // launcher icon as its image, through WeChat.
                            if (status == 1) {
                                val bundle = Bundle()
                                bundle.putInt("main_cur_coin", otherConfig.coin)//分享任务
                                bundle.putString("main_carrier_type", "CHALLENGE_SHAREFRIEND")
                                bundle.putString("main_extra_id", otherConfig.doubleCoin.toString())
                                readyGo(AwardActivity::class.java, bundle)
                            } else if (status == 0 || status == 2) {
                                val sp = Platform.ShareParams()
                                sp.setShareType(Platform.SHARE_WEBPAGE)
                                sp.setTitle("当下流行的赚钱模式，边看边玩边赚钱")
                                sp.setText(Constant.SHARE_CONTENT)
                                val drawable = ContextCompat.getDrawable(requireContext(),R.mipmap.ic_launcher)
                                val bitmap = ImageUtil.drawableToBitmap(drawable)
                                sp.setImageData(bitmap);
                                sp.setUrl(Constant.SHARE_URL)
                                val wechat = ShareSDK.getPlatform(Wechat.NAME)
                                // The share status is submitted as soon as the WeChat client is
                                // found, ahead of the share call itself; without the client
                                // nothing is sent.
                                if (wechat.isClientValid()) {
                                    myPresenter.cmtShareStatus()
                                    wechat.share(sp)
                                } else {
                                    showToast("请先安装微信")
                                    return
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Uses the same AntiShake and network gate as onItemChildClick, so even the settings icon does
     * nothing while offline.
     */
    override fun onClick(v: View?) {
        if (AntiShake.check(v?.id)) return

        if (!NetUtils.isNetworkConnected(getContext())) {
            showToast("网络异常,请检测网络")
            return
        }

        when (v?.id) {
            R.id.ll_my_login -> {
                if (!userManager.userIsLogin()) {
                    readyGo(LoginActivity::class.java)
                }
            }

            R.id.item_title_id -> {
                if (!userManager.userIsLogin()) {
                    readyGo(LoginActivity::class.java)
                }
            }

            R.id.iv_right_icon -> {
                readyGo(SettingsActivity::class.java)
            }

            R.id.btn_withdraw -> {
                // Without cached data the tap refetches and shows a toast instead of navigating;
                // the coin-record button below does the same.
                if (userConfig == null) {
                    showToast("网络异常,请检测网络！")
                    myPresenter.getAutoUserHallBaseMsg()
                    return
                }
                readyGo(DrawcashActivity::class.java)
            }

            R.id.btn_coinRecord -> {
                if (userConfig == null) {
                    showToast("网络异常,请检测网络！")
                    myPresenter.getAutoUserHallBaseMsg()
                    return
                }
                readyGo(CoinRecordActivity::class.java)
            }

            // Both invite-code views copy the same code to the clipboard, and only when it is
            // non-empty; the toast is shown before the copy.
            R.id.item_title_invitecode -> {
                if (userConfig != null) {
                    val mInviteCode = userConfig!!.userMsg.idcode
                    if (!TextUtils.isEmpty(mInviteCode)) {
                        showToast("复制成功")
                        //获取剪贴板管理器
                        val cm = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // 创建普通字符型ClipData
                        val mClipData = ClipData.newPlainText("invitecode_copy", mInviteCode)
                        // 将ClipData内容放到系统剪贴板里。
                        cm!!.setPrimaryClip(mClipData)
                    }
                }
            }

            R.id.item_title_invitecode_copy -> {
                if (userConfig != null) {
                    val mInviteCode = userConfig!!.userMsg.idcode
                    if (!TextUtils.isEmpty(mInviteCode)) {
                        showToast("复制成功")
                        //获取剪贴板管理器
                        val cm = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // 创建普通字符型ClipData
                        val mClipData = ClipData.newPlainText("invitecode_copy", mInviteCode)
                        // 将ClipData内容放到系统剪贴板里。
                        cm!!.setPrimaryClip(mClipData)
                    }
                }
            }
        }
    }

    /**
     * The grid adapter is built from hotList, so the position indexes it directly. The tile's
     * toUrl picks the screen. "liebao" acts only when logged in, "bianxianmao" does nothing, and
     * any unlisted value opens WebActivity with the tile's title and url.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (hotList!!.isEmpty()) return
        val hotBean = hotList!![position]

        when (hotBean.toUrl) {
            "eat" -> {
                readyGo(FoodSubsidyActivity::class.java)
            }

            "water" -> {
                readyGo(WaterActivity::class.java)
            }

            "walk" -> {
                readyGo(WalkActivity::class.java)
            }

            "card" -> {
                readyGo(EraseActivity::class.java)
            }

            "morningclock" -> {
                readyGo(MorningClockActivity::class.java)
            }

            "liebao" -> {
                if(userManager.userIsLogin()) {
                    readyGo(DhGameActivity::class.java)
                }
            }
            "bianxianmao" -> {

            }
            else -> {
                val bundle = Bundle()
                bundle.putString("web_title", hotBean.title)
                bundle.putString("web_url", hotBean.url)
                readyGo(WebActivity::class.java, bundle)
            }
        }
    }

    /**
     * Reset by each awardVedio call; a second failure callback ends the attempt.
     */
    private var loadVedioFailCount:Int = 0

    /**
     * Refuses when the manager reports today's videos are used up. Otherwise it shows the loading
     * dialog and starts the first load with a bean carrying the coin and carrier type.
     */
    private fun awardVedio(coin:Int,carrierType:String) {
        if(vedioAdingManager.vedioFinishFlag) {
            showToast("今日视频已看完，请明天再来吧")
            return
        }

        showLoading("加载中...")
        loadVedioFailCount = 0
        var bean = VedioAdingBean()
        bean.carrierType = carrierType
        bean.curCoin = coin
        loadVedio(vedioAdingManager,bean,true)
    }

    /**
     * Sets the listener again on each attempt. The first failure retries once through
     * loadFailAding with the same bean; the second failure hides the loading dialog and stops. An
     * error callback stops at once without a retry, and success hands off to vedioAdingSuccess.
     */
    private fun loadVedio(vedioAdingManager: VedioAdingManager,bean:VedioAdingBean,isFirstLoad:Boolean){
        vedioAdingManager.setVedioAdingListener(object: VedioAdingManager.VedioAdingListener{
            override fun vedioAdingListenerError(adType: String) {
                showToast("加载超时，请休息一下")
                hideLoading()
            }
            override fun vedioAdingListenerFail(adType: String) {
                loadVedioFailCount++
                if(loadVedioFailCount>=2) {
                    hideLoading()
                    showToast("加载失败，请稍后重试!")
                    return
                }
                loadVedio(vedioAdingManager,bean,false)
            }
            override fun vedioAdingListenerSuccess(adType: String) {
                hideLoading()
                vedioAdingSuccess(adType)
            }
        })

        if(isFirstLoad) {
            vedioAdingManager.loadAding(activity,bean)
        } else {
            vedioAdingManager.loadFailAding(activity,bean)
        }
    }

    /**
     * adType is not used. For the sign-in card the award is curSignCoin doubled, so 50 gives 100.
     * Otherwise the first APP_VEDIO task with an otherConfig supplies the coin from userConfig,
     * not from the bean, under CHALLENGE_VEDIO. If no such task exists, no award screen opens.
     */
    private fun vedioAdingSuccess(adType: String) {
        val bundle = Bundle()

        if(TextUtils.equals(carrierType,"SIGNIN_HOMEPAGE_CARD")) {
            bundle.putInt("main_cur_coin", curSignCoin*2)
            bundle.putString("main_carrier_type", "SIGNIN_HOMEPAGE_CARD")
            readyGo(AwardActivity::class.java, bundle)
            return
        }

        for (i in userConfig!!.autoList.indices) {
            val autoListBean = userConfig!!.autoList[i]
            val baseConfigBean = autoListBean.baseConfig
            if (baseConfigBean.taskId == "APP_VEDIO") {
                if (autoListBean.otherConfig != null) {
                    val otherConfig = autoListBean.otherConfig
                    bundle.putInt("main_cur_coin", otherConfig.coin)
                    bundle.putString("main_carrier_type", "CHALLENGE_VEDIO")
                    readyGo(AwardActivity::class.java, bundle)
                    break;
                }
            }
        }
    }
}
