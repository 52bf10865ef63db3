/*
 * Shows a home screen of three swipeable RecyclerView lists of game entries, one per tab index
 * (MAIN_WZ, MAIN_CJ, MAIN_MNSJ), each with its own data list, adapter and page counter.
 * Pull-to-refresh, load-more and first visits to a tab ask HomePresenter for a page of the
 * selected tab. The presenter answers through getAconfigListSuc or getAconfigListFail, which pick
 * the list by the pager's current item. The pager is locked from swiping while a list request is
 * pending, which keeps that current item fixed until the answer arrives. Tapping an item records
 * its id and asks the presenter for its status, and the answer shows a toast, a web page or a
 * reward screen.
 */
package com.seltalia.fairyland.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.seltalia.fairyland.R
import com.seltalia.fairyland.ad.video.VedioAdingManager
import com.seltalia.fairyland.common.AppConfig
import com.seltalia.fairyland.manager.UserManager
import com.seltalia.fairyland.mvp.model.GameBean
import com.seltalia.fairyland.mvp.model.UserTaskMsgBean
import com.seltalia.fairyland.mvp.model.VedioAdingBean
import com.seltalia.fairyland.mvp.presenters.HomePresenter
import com.seltalia.fairyland.mvp.views.HomeView
import com.seltalia.fairyland.ui.activitys.AwardActivity
import com.seltalia.fairyland.ui.activitys.AwardAgainActivity
import com.seltalia.fairyland.ui.activitys.WebActivity
import com.seltalia.fairyland.ui.adapter.FriendsPagerAdapter
import com.seltalia.fairyland.ui.adapter.InvitedAdapter
import com.seltalia.fairyland.ui.adapter.listener.OnItemClickListener
import com.seltalia.fairyland.ui.fragment.base.BaseFragment
import com.seltalia.fairyland.ui.widgets.PowerDialog
import com.seltalia.fairyland.utils.LogUtil
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.fragment_main_first.*
import net.grandcentrix.tray.AppPreferences

class MainFragment : BaseFragment(), HomeView, OnRefreshListener, OnLoadMoreListener, OnItemClickListener {

    private val TAG = MainFragment::class.java.simpleName
    private val homePresenter by lazy { HomePresenter() }
    private val userManager by lazy { UserManager.getInstance() }
    /**
     * Built lazily because the fragment's context is only reachable after attach. It stores the
     * flags read in uploadDeviceInfo and showPowerDialog.
     */
    private val ps by lazy { AppPreferences(context) }
    private var vedioAdingManager: VedioAdingManager? = null

    /**
     * Each list is handed by reference to its InvitedAdapter in initRecy, so it is changed in
     * place with addAll and clear, and the adapter is then notified.
     */
    private var wzData = mutableListOf<GameBean.ListBean>()
    private var cjData = mutableListOf<GameBean.ListBean>()
    private var mnsjData = mutableListOf<GameBean.ListBean>()
    private val recyList = mutableListOf<RecyclerView>()
    private var wzAdapter: InvitedAdapter? = null
    private var cjAdapter: InvitedAdapter? = null
    private var mnsjAdapter: InvitedAdapter? = null

    private var viewPagerAdapter: FriendsPagerAdapter? = null
    /**
     * Last page requested per tab, starting at 1. onLoadMore raises it before the request, and
     * getAconfigListFail lowers it again, so a failed request for page 3 leaves the counter at 2.
     */
    private var curWzPage = 1
    private var curCjPage = 1
    private var curMnsjPage = 1
    /**
     * Tab type sent with every list request; onPageSelected keeps it in step with the shown page.
     */
    private var curTabType: Int = MAIN_WZ
    /**
     * Id of the last tapped item; it goes to getAconfigStatus and later into the award screen
     * bundle.
     */
    private var curDataId: Int = 0
    private var curCoin: Int = 0
    /**
     * Counts failed ad loads for the retry rule in loadVedio.
     */
    private var loadVedioFailCount: Int = 0

    companion object {
        const val MAIN_WZ = 0      // 王者荣耀
        const val MAIN_CJ = 1      // 吃鸡
        const val MAIN_MNSJ = 2    // 迷你世界
    }

    override fun getContentViewLayoutID(): Int = R.layout.fragment_main_first

    override fun initViewsAndEvents() {
        homePresenter.attachView(this)
        // The first page is loaded here only for a known user; without a user id, onResume calls
        // userLogin instead.
        if (!TextUtils.isEmpty(userManager?.userID)) {
            view_pager_main.setCanScroll(false)
            homePresenter.getAconfigList(curTabType, 1)
        }
        vedioAdingManager = VedioAdingManager.getInstance(activity)
        showPowerDialog()
        // initRecy must run before initListener: it creates the adapters, and the safe calls in
        // initListener would skip the click listeners on null adapters.
        initRecy()
        initListener()
    }

    private fun initListener() {
        srl_main.setOnRefreshListener(this)
        srl_main.setOnLoadMoreListener(this)
        wzAdapter?.setOnItemClickListener(this)
        cjAdapter?.setOnItemClickListener(this)
        mnsjAdapter?.setOnItemClickListener(this)
    }

    /**
     * Hiding or showing a fragment does not run onPause or onResume by itself, so they are called
     * here so that the requests made in onResume also run when the fragment is shown again.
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
        // Device upload and the user requests run only while AppConfig.fragmentClickFlag is 0.
        if (AppConfig.fragmentClickFlag == 0) {
            uploadDeviceInfo()
            if (!TextUtils.isEmpty(userManager?.userID)) {
                homePresenter.getHallBaseMsg()
            } else {
                homePresenter.userLogin()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        homePresenter.detachView()
    }

    /**
     * 点击领取
     */
    override fun onItemClick(view: View, position: Int) {
        // position indexes the data list of the page being shown.
        when (view_pager_main.currentItem) {
            MAIN_WZ -> {
                curDataId = wzData[position].id
            }
            MAIN_CJ -> {
                curDataId = cjData[position].id
            }
            MAIN_MNSJ -> {
                curDataId = mnsjData[position].id
            }
        }
        //获取当前是否能看视频
        homePresenter.getAconfigStatus(curDataId)
    }

    /**
     * 获取用户相关信息成功(如：视频播放规则等)
     */
    override fun getHallBaseMsgSuc(data: UserTaskMsgBean) {
        // Presenter callbacks can arrive after the activity is gone. Checking activity for null
        // first keeps requireActivity from throwing.
        if (activity == null || requireActivity().isFinishing) {
            return
        }
        ps.put("csj_vedio_appip", data.ip)
        // The two rates become ad weights in the video manager, and the two surplus counts are
        // kept in AppConfig globals.
        vedioAdingManager?.initAdWeight(data.vedioRules.csJ_VEDIO.rate, data.vedioRules.ylH_VEDIO.rate)
        LogUtil.d(TAG, "首页权重值：csjWeight:${data.vedioRules.csJ_VEDIO.rate}    ylhWeight:${data.vedioRules.ylH_VEDIO.rate}")
        AppConfig.csjVedioAdCount = data.vedioRules.csJ_VEDIO.surplus
        AppConfig.ylhAdCount = data.vedioRules.ylH_VEDIO.surplus
        LogUtil.d(TAG, "首页视频数：csjCount:${AppConfig.csjVedioAdCount}    ylhCount:${AppConfig.ylhAdCount}")
    }

    /**
     * 获取游戏列表数据成功
     */
    override fun getAconfigListSuc(data: GameBean) {
        // Unlocks swiping that onRefresh, onLoadMore, onPageSelected or initViewsAndEvents locked.
        view_pager_main.setCanScroll(true)
        when (view_pager_main.currentItem) {
            MAIN_WZ -> {
                wzData.addAll(data.list)
                // Page 1 is the refresh path, where the list was cleared in onRefresh, so the
                // whole list is redrawn. A later page that returns fewer than 15 items marks the
                // end. Worked example: with 20 rows already shown and 10 returned, the list holds
                // 30, and rows 20 to 29 are inserted.
                if (curWzPage == 1) {
                    srl_main.finishRefresh(true)
                    wzAdapter?.notifyDataSetChanged()
                } else {
                    if (data.list.size < 15) {
                        srl_main.finishLoadMoreWithNoMoreData()
                    } else {
                        srl_main.finishLoadMore()
                    }
                    wzAdapter?.notifyItemRangeInserted(wzData.size - data.list.size, data.list.size)
                }
            }
            MAIN_CJ -> {
                cjData.addAll(data.list)
                if (curCjPage == 1) {
                    srl_main.finishRefresh(true)
                    cjAdapter?.notifyDataSetChanged()
                } else {
                    if (data.list.size < 15) {
                        srl_main.finishLoadMoreWithNoMoreData()
                    } else {
                        srl_main.finishLoadMore()
                    }
                    cjAdapter?.notifyItemRangeInserted(cjData.size - data.list.size, data.list.size)
                }
            }
            MAIN_MNSJ -> {
                mnsjData.addAll(data.list)
                if (curMnsjPage == 1) {
                    srl_main.finishRefresh(true)
                    mnsjAdapter?.notifyDataSetChanged()
                } else {
                    if (data.list.size < 15) {
                        srl_main.finishLoadMoreWithNoMoreData()
                    } else {
                        srl_main.finishLoadMore()
                    }
                    mnsjAdapter?.notifyItemRangeInserted(mnsjData.size - data.list.size, data.list.size)
                }
            }
        }
    }

    /**
     * 获取游戏列表数据失败
     */
    override fun getAconfigListFail() {
        // Both indicators are finished because this one callback serves both refresh and
        // load-more.
        srl_main.finishRefresh(false)
        srl_main.finishLoadMore(false)
        view_pager_main.setCanScroll(true)
        when (view_pager_main.currentItem) {
            MAIN_WZ -> {
                // Steps back the page that onLoadMore raised, but never below 1; a failed request
                // for page 2 leaves the counter at 1.
                curWzPage = if (curWzPage != 1) curWzPage - 1 else 1
            }
            MAIN_CJ -> {
                curCjPage = if (curCjPage != 1) curCjPage - 1 else 1
            }
            MAIN_MNSJ -> {
                curMnsjPage = if (curMnsjPage != 1) curMnsjPage - 1 else 1
            }
        }
    }

    /**
     * 获取当前游戏看视频状态
     */
    override fun getAconfigStatusSuc(status: Int, coin: Int, url: String) {
        // Status 0 shows the daily-limit toast, 1 opens WebActivity with url, and 2 opens
        // AwardActivity with a carrier type; any other value does nothing.
        when (status) {
            0 -> {
                showToast("今日视频已达上限，请明日再来")
            }
            1 -> {
                //跳转至网页
                val bundle = Bundle()
                bundle.putString("web_title", "福利领取")
                bundle.putString("web_url", url)
                readyGo(WebActivity::class.java, bundle)
            }
            2 -> {
                //跳转至奖励页
                val bundle = Bundle()
                bundle.putString("main_carrier_type", "CARRIER_MAIN_VEDIO_FINISH")
                readyGo(AwardActivity::class.java, bundle)
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Locks swiping until a list callback unlocks it.
        view_pager_main.setCanScroll(false)
        when (view_pager_main.currentItem) {
            // Clears the rows and resets the page to 1 before the request, so the success callback
            // takes its page-1 branch and no stale rows mix with fresh ones.
            MAIN_WZ -> {
                curWzPage = 1
                wzData.clear()
                wzAdapter?.notifyDataSetChanged()
            }
            MAIN_CJ -> {
                curCjPage = 1
                cjData.clear()
                cjAdapter?.notifyDataSetChanged()
            }
            MAIN_MNSJ -> {
                curMnsjPage = 1
                mnsjData.clear()
                mnsjAdapter?.notifyDataSetChanged()
            }
        }
        homePresenter.getAconfigList(curTabType, 1)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        view_pager_main.setCanScroll(false)
        when (view_pager_main.currentItem) {
            MAIN_WZ -> {
                // Pre-increment sends the next page and stores it at once: with curWzPage at 1,
                // page 2 is requested and the counter becomes 2.
                homePresenter.getAconfigList(curTabType, ++curWzPage)
            }
            MAIN_CJ -> {
                homePresenter.getAconfigList(curTabType, ++curCjPage)
            }
            MAIN_MNSJ -> {
                homePresenter.getAconfigList(curTabType, ++curMnsjPage)
            }
        }
    }

    /**
     * 上传设备信息（只需一次）
     */
    private fun uploadDeviceInfo() {
        // Sends terminal info while the stored first_device_flag is false or missing; the
        // preferences object goes to the presenter with the call.
        if (!ps.getBoolean("first_device_flag", false)) {
            homePresenter.comSaveTerminalInfo(ps)
        }
    }

    private fun showPowerDialog() {
        // The flag defaults to true, so the dialog shows until a false value is stored.
        if (ps.getBoolean("loan_permission_flag", true)) {
            PowerDialog(requireActivity(), ps).show()
        }
    }

    /**
     * 初始化recyclerView
     */
    private fun initRecy() {
        // Three unattached RecyclerViews from one layout become the pager's pages in the order WZ,
        // CJ, MNSJ. That order must match the constants 0, 1 and 2, because currentItem is
        // compared against them everywhere.
        val recyWz = View.inflate(mContext, R.layout.item_main_recy, null) as RecyclerView
        val recyCj = View.inflate(mContext, R.layout.item_main_recy, null) as RecyclerView
        val recyMnsj = View.inflate(mContext, R.layout.item_main_recy, null) as RecyclerView
        recyWz.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        recyCj.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        recyMnsj.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        wzAdapter = InvitedAdapter(mContext, wzData)
        cjAdapter = InvitedAdapter(mContext, cjData)
        mnsjAdapter = InvitedAdapter(mContext, mnsjData)
        recyWz.adapter = wzAdapter
        recyCj.adapter = cjAdapter
        recyMnsj.adapter = mnsjAdapter
        recyList.add(recyWz)
        recyList.add(recyCj)
        recyList.add(recyMnsj)
        // Titles follow the same order as recyList.
        val titleList = arrayListOf("王者荣耀", "吃鸡", "迷你世界")
        viewPagerAdapter = FriendsPagerAdapter(titleList, recyList)
        view_pager_main.adapter = viewPagerAdapter
        view_pager_main.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Clears the no-more-data state left by the previous tab, so load-more works again
                // on the new one.
                srl_main.resetNoMoreData()
                when (view_pager_main.currentItem) {
                    MAIN_WZ -> {
                        curTabType = MAIN_WZ
                        // Page 1 is fetched only when this tab's list is empty; returning to a
                        // loaded tab keeps its rows and page counter.
                        if (wzData.size == 0) {
                            view_pager_main.setCanScroll(false)
                            homePresenter.getAconfigList(curTabType, 1)
                        }
                    }
                    MAIN_CJ -> {
                        curTabType = MAIN_CJ
                        if (cjData.size == 0) {
                            view_pager_main.setCanScroll(false)
                            homePresenter.getAconfigList(curTabType, 1)
                        }
                    }
                    MAIN_MNSJ -> {
                        curTabType = MAIN_MNSJ
                        if (mnsjData.size == 0) {
                            view_pager_main.setCanScroll(false)
                            homePresenter.getAconfigList(curTabType, 1)
                        }
                    }
                }
            }
        })
        tab_main_title.setupWithViewPager(view_pager_main)
    }

    private fun awardVedio(coin: Int, carrierType: String) {
        if (vedioAdingManager?.vedioFinishFlag!!) {
            showToast("今日视频已看完，请明天再来吧")
            return
        }
        //开始加载广告
        showLoading("加载中...")
        val vedioAdingBean = VedioAdingBean()
        vedioAdingBean.carrierType = carrierType
        vedioAdingBean.curCoin = coin
        loadVedio(vedioAdingManager!!, vedioAdingBean, true)
    }

    /**
     * 加载视频
     */
    private fun loadVedio(vedioAdingManager: VedioAdingManager, vedioAdingBean: VedioAdingBean, isFirstLoad: Boolean) {
        // Each call replaces the listener. A retry calls loadVedio again with isFirstLoad false,
        // which switches the request to loadFailAding.
        vedioAdingManager.setVedioAdingListener(object : VedioAdingManager.VedioAdingListener {
            override fun vedioAdingListenerError(adType: String) {
                showToast("加载超时，请休息一下")
                hideLoading()
            }

            override fun vedioAdingListenerFail(adType: String) {
                loadVedioFailCount++
                if (loadVedioFailCount >= 2) {
                    hideLoading()
                    showToast("加载失败，请稍后重试!")
                } else {
                    loadVedio(vedioAdingManager, vedioAdingBean, false)
                }
            }

            override fun vedioAdingListenerSuccess(adType: String) {
                // The loading view is hidden before the award screen opens.
                hideLoading()
                vedioAdingSuccess(adType)
            }
        })
        if (isFirstLoad) {
            vedioAdingManager.loadAding(activity, vedioAdingBean)
        } else {
            vedioAdingManager.loadFailAding(activity, vedioAdingBean)
        }
    }

    /**
     * 视频广告播放成功
     */
    private fun vedioAdingSuccess(adType: String) {
        // The award screen gets curCoin, a fixed carrier type and curDataId as a string under
        // main_extra_id.
        val bundle = Bundle()
        bundle.putInt("main_cur_coin", curCoin)
        bundle.putString("main_carrier_type", "EXCHANGEMAIL_GETCOIN")
        bundle.putString("main_extra_id", curDataId.toString())
        readyGo(AwardAgainActivity::class.java, bundle)
    }
}
