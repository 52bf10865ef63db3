/*
 * Embeds the CmGameSdk game list, registers this fragment for the SDK's game-click, play-time and
 * ad callbacks, and forwards each event to GamePresenter.gameAdd. The name and id from the latest
 * game click are stored and attached to the later play-time and ad reports. A TIME reply from the
 * presenter, or a play session under 3 seconds, opens AwardActivity. gameInfo shows today's task
 * progress, which is fetched on resume while AppConfig.fragmentClickFlag equals 3.
 */
package com.seltalia.fairyland.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.cmcm.cmgame.CmGameSdk
import com.cmcm.cmgame.IAppCallback
import com.cmcm.cmgame.IGameAdCallback
import com.cmcm.cmgame.IGamePlayTimeCallback
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.seltalia.fairyland.R
import com.seltalia.fairyland.common.AppConfig
import com.seltalia.fairyland.mvp.presenters.GamePresenter
import com.seltalia.fairyland.mvp.views.GameView
import com.seltalia.fairyland.ui.activitys.AwardActivity
import com.seltalia.fairyland.ui.fragment.base.BaseFragment
import com.seltalia.fairyland.utils.SpanUtils
import com.seltalia.library.utils.json.JsonUtil

class LiebaoGameFragment : BaseFragment() ,GameView ,IAppCallback , IGamePlayTimeCallback ,IGameAdCallback{

    private val gamePresenter by lazy { GamePresenter() }

    /**
     * Empty until the first game click; play-time and ad reports sent before that carry empty name
     * and id.
     */
    private var gameName: String = ""

    private var gameID: String = ""

    /**
     * Endpoint for play-time reports; click and ad events go to STASTICIS_GAME_URL.
     */
    val AIP_GAME_URL = "api/gametime/add"

    val STASTICIS_GAME_URL = "stasticis/game/add"


    override fun getContentViewLayoutID(): Int {
        return R.layout.activity_liebao_game
    }

    override fun initViewsAndEvents() {
        gamePresenter.attachView(this)
        initListener()
    }

    /**
     * Hiding and showing are routed through onPause and onResume, so showing the fragment again
     * refetches game info.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        when(hidden){
            true -> onPause()
            else -> onResume()
        }

        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
        if (AppConfig.fragmentClickFlag == 3) {
              gamePresenter.getGameInfo();
            }

    }

    /**
     * Removes each SDK callback that initListener registered, and the move view.
     */
    override fun onDestroy() {
        super.onDestroy()
        CmGameSdk.removeGameClickCallback()
        CmGameSdk.setMoveView(null);
        CmGameSdk.removeGamePlayTimeCallback()
        CmGameSdk.removeGameAdCallback()
        gamePresenter.detachView()
    }

    private fun initListener() {
        // The SDK game view is inflated before the callbacks are set, since the callbacks fire
        // from interactions with it.
        requireView().findViewById<com.cmcm.cmgame.GameView>(R.id.gvGameLiebao).inflate(activity)
        CmGameSdk.setGameClickCallback(this);
        CmGameSdk.setGamePlayTimeCallback(this)
        CmGameSdk.setGameAdCallback(this);
    }

    /*
     * Shows today's game task progress; times are given in seconds.
     */
    override fun gameInfo(sumTime: Int, sumCoin: Int, gameTime: Int) {
        requireView().findViewById<TextView>(R.id.tvGameHint).visibility = View.VISIBLE
        // Once played time reaches the target, a fixed text replaces the progress line.
        if (gameTime >= sumTime) {
            requireView().findViewById<TextView>(R.id.tvGameHint).text = "今日游戏任务已完成"
        } else {
            // Minutes are whole-number seconds divided by 60. For example, sumTime 1800 and
            // gameTime 610 show 30 and 10, and anything under 60 seconds shows 0.
            requireView().findViewById<TextView>(R.id.tvGameHint).text =
                SpanUtils()
                    .append("畅玩")
                    .append((sumTime / 60).toString())
                    .setForegroundColor(mContext.resources.getColor(R.color.main_mints))
                    .append("分钟, ")
                    .append("奖励")
                    .append(sumCoin.toString())
                    .setForegroundColor(mContext.resources.getColor(R.color.red))
                    .append("金币, ")
                    .append("已玩")
                    .append((gameTime / 60).toString())
                    .setForegroundColor(mContext.resources.getColor(R.color.main_mints))
                    .append("分钟")
                    .create()
        }
    }

    /**
     * Handles the reply to a reported game event; a TIME reply opens the award screen.
     */

    override fun gameAddSuc(eventType: String?, data: Any?) {
        // Only TIME replies act here; GAMEINFO, CLICK, a null data object and other types do
        // nothing.
        when (eventType) {
            "GAMEINFO" -> {
            }
            "TIME" -> {
                if (data != null) {
                    // The reply object is serialized to JSON and parsed again, so that gameCoin
                    // can be read as an int whatever type the presenter returns.
                    val json = JsonUtil.toJson(data)
                    val element: JsonElement = JsonParser().parse(json)
                    val gameCoin = element.asJsonObject["gameCoin"].asInt
                    val arg = Bundle()
                    arg.putInt("main_cur_coin", gameCoin)
                    arg.putString("main_carrier_type", "GAME")
                    readyGo(AwardActivity::class.java, arg)
                }
            }
            "CLICK" -> {
            }

        }
    }


    /**
     * Saves the clicked game for later reports, then records one CLICK with num 1.
     */
    override fun gameClickCallback(gameName: String, gameID: String) {
        this.gameName = gameName
        this.gameID = gameID

        val eventTypeClick = "CLICK"
        val vo: HashMap<String, Any> = HashMap<String, Any>()
        vo["gameName"] = gameName
        vo["gameId"] = gameID
        vo["gameSource"] = "liebao"
        vo["carrierType"] = "GAME"
        vo["eventType"] = eventTypeClick
        vo["num"] = 1
        vo["pkg"] = "com.seltalia.fairyland"
        gamePresenter.gameAdd(STASTICIS_GAME_URL,eventTypeClick,vo)

    }


    override fun gamePlayTimeCallback(gameId: String?, playTimeInSeconds: Int) {
        val eventTypeTime = "TIME"
        // Sessions under 3 seconds are not reported and open the award screen with 0 coins. For
        // example, 2 seconds shows 0, while 3 seconds sends a TIME report and waits for
        // gameAddSuc.
        if (playTimeInSeconds < 3) {
            val arg = Bundle()
            arg.putInt("main_cur_coin", 0)
            arg.putString("main_carrier_type", "GAME")
            readyGo(AwardActivity::class.java, arg)
        } else {
            val vo: HashMap<String, Any> = HashMap<String, Any>()
            vo["gameName"] = gameName
            vo["gameId"] = gameID
            vo["gameSource"] = "liebao"
            vo["carrierType"] = "GAME"
            vo["eventType"] = eventTypeTime
            vo["playtimeinseconds"] = playTimeInSeconds
            vo["pkg"] = "com.seltalia.fairyland"
            gamePresenter.gameAdd(AIP_GAME_URL, eventTypeTime, vo)
        }
    }

    override fun onGameAdAction(
        gameId: String?,
        adType: Int,
        adAction: Int,
        adChannel: String
    ) {

        // Action code 1 is not reported. Codes 2, 3 and 4 map to CLICK, CLOSE and JUMP; any other
        // code keeps VIEW.
        if (adAction != 1) {

            val vo: HashMap<String, Any> = HashMap<String, Any>()
            vo["gameName"] = gameName
            vo["gameId"] = gameID
            vo["gameSource"] = "liebao"
            vo["carrierType"] = "GAME"
            // Map the ad action code to the reported event type
            var eventTypeView = "VIEW"
            when (adAction) {
                1 -> {
                    eventTypeView = "VIEW"
                }
                2 -> {
                    eventTypeView = "CLICK"
                }
                3 -> {
                    eventTypeView = "CLOSE"
                }
                4 -> {
                    eventTypeView = "JUMP"
                }
            }
            vo["adType"] = adType
            vo["adsource"] = adChannel
            vo["eventType"] = eventTypeView
            vo["pkg"] = "com.seltalia.fairyland"
            // The presenter always receives GAME_AD_CLICK as the event type, while the mapped
            // action travels in the eventType field of the map.
            gamePresenter.gameAdd(STASTICIS_GAME_URL, "GAME_AD_CLICK", vo)
        }


    }
}
