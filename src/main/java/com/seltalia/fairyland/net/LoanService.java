/*
 * Declares the app's HTTP API as Retrofit POST methods that return RxJava Observables of
 * BaseResponse-wrapped models, together with a Factory that builds a working implementation.
 * Almost every path is relative to Constant.apiBaseUrl(); gameAdd instead takes its address at
 * call time. Map bodies are serialized to JSON by Gson. Every request then goes through
 * OkHttpInterceptor, which wraps and signs the body and adds session headers. In debug builds a
 * logging interceptor is registered ahead of it, so it records each request before that rewriting.
 */
package com.seltalia.fairyland.net;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.seltalia.fairyland.BuildConfig;
import com.seltalia.fairyland.mvp.model.BannerBean;
import com.seltalia.fairyland.mvp.model.BaseResponse;
import com.seltalia.fairyland.mvp.model.DrawcashBean;
import com.seltalia.fairyland.mvp.model.DrawcashRecordBean;
import com.seltalia.fairyland.mvp.model.FriendHallMsgBean;
import com.seltalia.fairyland.mvp.model.FriendsTaskBean;
import com.seltalia.fairyland.mvp.model.GameBean;
import com.seltalia.fairyland.mvp.model.GoldRecordBean;
import com.seltalia.fairyland.mvp.model.MainVedioMsgBean;
import com.seltalia.fairyland.mvp.model.MealBean;
import com.seltalia.fairyland.mvp.model.MorningClockBean;
import com.seltalia.fairyland.mvp.model.MyInfo;
import com.seltalia.fairyland.mvp.model.SignCardBean;
import com.seltalia.fairyland.mvp.model.UserBean;
import com.seltalia.fairyland.mvp.model.UserTaskMsgBean;
import com.seltalia.fairyland.mvp.model.Version;
import com.seltalia.fairyland.mvp.model.WalkBean;
import com.seltalia.fairyland.mvp.model.WaterBean;
import com.seltalia.fairyland.utils.AESUtils;
import com.orhanobut.logger.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Each method sends one POST only when its returned Observable is subscribed, through
 * RxJavaCallAdapterFactory. Gson parses the reply into BaseResponse, with the declared type as its
 * payload. Only checkUpgrade's path contains common/, so it is the one endpoint here whose body
 * the interceptor leaves unencrypted.
 */
public interface LoanService {

    //----检查更新
    @POST("common/checkUpgrade.do")
    Observable<BaseResponse<Version>> checkUpgrade(@Body Map<String, Object> body);


    //-----游客登录----
    @POST("api/visitorlogin")
    Observable<BaseResponse<UserBean>> visitorlogin(@Body Map<String, Object> body);


    //-----微信登录----
    @POST("api/wechatlogin")
    Observable<BaseResponse<UserBean>> wechatlogin(@Body Map<String, Object> body);


    //------获取个人主页信息----
    @POST("api/getAutoUserHallBaseMsg")
    Observable<BaseResponse<MyInfo>> getAutoUserHallBaseMsg();

    //------用户收集信息（离线收益、视频规则等）----
    @POST("api/getUserHallBaseMsg")
    Observable<BaseResponse<UserTaskMsgBean>> getHallBaseMsg();

    //------获取今日营养-----
    @POST("api/getMealMsg")
    Observable<BaseResponse<MealBean>> getMealMsg();

    //------获取体力和钻石相关数据-----
    @POST("api/getUserCoinMsg")
    Observable<BaseResponse<DrawcashBean>> getDrawcashUserTaskMsg();

    //------获取首页信息
    @POST("api/getHomeVedioBaseMsg")
    Observable<BaseResponse<MainVedioMsgBean>> getHomeVedioMsg();

    /**
     * Returns the same MainVedioMsgBean model as getHomeVedioMsg but calls a separate endpoint,
     * and it takes no body parameters.
     */
    @POST("api/getSmallHomeVedioBaseMsg")
    Observable<BaseResponse<MainVedioMsgBean>> getSmallHomeVedioBaseMsg();


    /**
     * 获取用户走路初始化任务
     */
    @POST("api/getWalkMsg")
    Observable<BaseResponse<WalkBean>> getWalkMsg();

    //-----获取用户浇水任务
    @POST("api/getWaterMsg")
    Observable<BaseResponse<WaterBean>> getWaterMsg();

    //悬浮球报连击数
    @POST("api/reportAddCoinMsg")
    Observable<BaseResponse<Object>> reportAddCoinMsg(@Body Map<String, Object> body);


    /**
     * 走路提交结果
     */
    @POST("api/clickForWalk")
    Observable<BaseResponse<JsonObject>> clickForWalk();

    //------浇水结果
    @POST("api/clickForWater")
    Observable<BaseResponse<JsonObject>> clickForWater();


    //------广告曝光接口----
    @POST("stasticis/adCall/add")
    Observable<BaseResponse<Object>> addCallImp(@Body Map<String, Object> body);


    //------添加提现请求
    @POST("api/addCashoutReq")
    Observable<BaseResponse<Object>> addCashoutReq(@Body Map<String, Object> body);

    /**
     * Takes no parameters; the coin records come back parsed as a GoldRecordBean.
     */
    @POST("api/getCoinRecords")
    Observable<BaseResponse<GoldRecordBean>> getCoinRecords();

    /**
     * Takes no parameters and returns the cash-out history as a DrawcashRecordBean.
     */
    @POST("api/getCashOutRecords")
    Observable<BaseResponse<DrawcashRecordBean>> getCashOutRecords();

    //----好友宝箱----
    @POST("api/friendHallMsg")
    Observable<BaseResponse<FriendHallMsgBean>> friendHallMsg();


    //-----一级好友
    @POST("api/directFriends")
    Observable<BaseResponse<FriendHallMsgBean>> directFriends();

    //-----二级好友
    @POST("api/indirectFriends")
    Observable<BaseResponse<FriendHallMsgBean>> indirectFriends();

    //-----显示提示窗口
    @POST("api/checkCoinRecordByTid")
    Observable<BaseResponse<Object>> checkCoinRecordByTid(@Body Map<String, Object> body);


    //绑定手机号
    @POST("api/bindingMobile")
    Observable<BaseResponse<UserBean>> bindingMobile(@Body Map<String, Object> body);

    //绑定微信号
    @POST("api/bindingWechat")
    Observable<BaseResponse<UserBean>> bindingWechat(@Body Map<String, Object> body);

    //手机号登录
    @POST("api/mobilelogin")
    Observable<BaseResponse<UserBean>> login(@Body Map<String, Object> body);

    //发送手机验证码
    @POST("api/sendMobileCode")
    Observable<BaseResponse<Object>> sendMobileCode(@Body Map<String, Object> body);

    /**
     * 获取温馨提示视频
     * @return
     */
    @POST("api/getReadMsg")
    Observable<BaseResponse<JsonObject>> getReadInfo();

    /**
     * 阅读视频积攒金额
     * @return
     */
    @POST("api/addReadSeconds")
    Observable<BaseResponse<JsonObject>> addReadSeconds(@Body Map<String, Object> body);

    /**
     * 游戏广告获取奖励
     * @param url
     * @param body
     * @return
     */
    @POST
    Observable<BaseResponse<Object>> gameAdd(@Url String url,@Body Map<String,Object> body);

    /**
     * 获取游戏初始信息
     * @return
     */
    @POST("api/game/baseMsg")
    Observable<BaseResponse<JsonObject>> getGameInfo();

    /**
     * 获取金币信息
     * @return
     */
    @POST("api/getCoinMsg")
    Observable<BaseResponse<JsonObject>> getCoinMsg();

    /**
     * 设置禁用精确定位
     * @param body
     * @return
     */
    @POST("api/setStatusInOneDayByCarrierType")
    Observable<BaseResponse<Object>> setStatusInOneDayByCarrierType(@Body Map<String,Object> body);
    /**
     * Takes the same body shape as comSaveTerminalInfo, and the two differ only in path prefix,
     * api/ versus na/. Neither path contains common/, so both bodies are AES-encrypted by the
     * interceptor.
     */
    @POST("api/saveTerminalInfo")
    Observable<BaseResponse<Object>> saveTerminalInfo(@Body Map<String,Object> body);
    @POST("na/saveTerminalInfo")
    Observable<BaseResponse<Object>> comSaveTerminalInfo(@Body Map<String,Object> body);
    /**
     * The result is an untyped Gson JsonObject with no model class, so its fields must be read by
     * name.
     */
    @POST("api/registerDevice")
    Observable<BaseResponse<JsonObject>> registerDevice(@Body Map<String,Object> body);

    /**
     * 签到首页弹框
     * @return
     */
    @POST("api/getSignInHomePageMsg")
    Observable<BaseResponse<SignCardBean>> getSignInHomePageMsg();
    /**
     * 签到首页提交
     * @return
     */
    @POST("api/signInHomePage")
    Observable<BaseResponse<Object>> signInHomePage();
    /**
     * 获取早起信息
     * @return
     */
    @POST("api/getUpEarlySignMsg")
    Observable<BaseResponse<MorningClockBean>> getUpEarlySignMsg();

    /**
     * 提交早起信息
     * @return
     */
    @POST("api/getUpEarlyClickButton")
    Observable<BaseResponse<Object>> getUpEarlyClickButton(@Body Map<String,Object> body);
    /**
     * 获取活动信息
     * @return
     */
    @POST("api/aconfigList")
    Observable<BaseResponse<GameBean>> getAconfigList(@Body Map<String,Object> body);
    /**
     * 修改相应击败
     * @return
     */
    @POST("api/clickZZyxListButton")
    Observable<BaseResponse<JsonObject>> getAconfigStatus(@Body Map<String,Object> body);
    /**
     * 获取页面信息
     * @return
     */
    @POST("api/getFriendsMsg")
    Observable<BaseResponse<FriendsTaskBean>> getFriendsMsg();

    /**
     * 获取好友任务排行榜
     * @return
     */
    @POST("api/getLeaders")
    Observable<BaseResponse<FriendsTaskBean.FriendsBean>> getLeaders();

    /**
     * 吃瓜返利
     * @return
     */
    @POST("api/contributionOutToCash")
    Observable<BaseResponse<JsonObject>> contributionOutToCash();

    /**
     * 小铺TOP10
     * @return
     */
    @POST("api/contributionLeaders")
    Observable<BaseResponse<FriendHallMsgBean>> contributionLeaders();

    /**
     * 大铺TOP10
     * @return
     */
    @POST("api/contributionBigLeaders")
    Observable<BaseResponse<FriendHallMsgBean>> contributionBigLeaders();

    /**
     * 今日铺满数量
     * @return
     */
    @POST("api/getFriendsGiveTodayList")
    Observable<BaseResponse<FriendHallMsgBean>> getFriendsGiveTodayList();
    /**
     * The feedback fields go in the map, which is encrypted like every body whose URL lacks
     * common/.
     */
    @POST("api/feedback")
    Observable<BaseResponse<Object>> feedback(@Body Map<String,Object> body);

    /**
     * 退出登录
     * @return
     */
    @POST("api/offline")
    Observable<BaseResponse<Object>> offline();

    /**
     * Unlike most of the query calls above, this one takes a body map, and it returns a
     * BannerBean.
     */
    @POST("api/myHotActivity")
    Observable<BaseResponse<BannerBean>>  myHotActivity(@Body Map<String,Object> body);

    /**
     * Each create() call builds a new OkHttpClient and a new Retrofit, so no connection pool or
     * state is shared between the services it returns.
     */
    class Factory {
        public static LoanService create() {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp retries after connection-level failures. Application interceptors run once
            // per call, so a retry resends the already signed request with the same timestamp.
            builder.retryOnConnectionFailure(true);

            // The three limits apply to separate phases, so one call can run up to 20 + 20 + 20 =
            // 60 seconds before every phase has timed out.
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);

            // Only debug builds get HTTP logging; release builds carry the signing interceptor
            // alone.
            if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> {
                    // Blank lines are dropped, which also keeps the substring calls below from
                    // failing on an empty message.
                    if (TextUtils.isEmpty(message)) {
                        return;
                    }
                    String substring = message.substring(0, 1);
                    String methodEx = message.length() >= 4 ? message.substring(0, 4) : message;
                    // Lines that start with { or [ are treated as JSON bodies and pretty-printed.
                    if ("{".equals(substring) || "[".equals(substring)) {
                        //json数据
                        Logger.json(message);
                    } else if (methodEx.contains("-->") || methodEx.contains("<--")) {
                        // OkHttp begins its request and response boundary lines with --> or <--,
                        // and these lines get a Method prefix.
                        Logger.d("Method" + message);
                    } else {
                        // Everything else, such as header lines and non-JSON bodies, is logged
                        // with a params prefix.
                        Logger.d("params:" + message);
                    }
                });
                // BODY level logs headers and whole bodies. Because this interceptor sits before
                // OkHttpInterceptor, the request bodies it shows are Gson's plain JSON, not the
                // encrypted wrapper, and the session headers added later do not appear.
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.interceptors().add(logging);
            }
            // Added last, so it rewrites each request just before it goes to the network. The key
            // is read once, when the client is built, and that same key is used for every request
            // this client sends.
            OkHttpInterceptor okHttpInterceptor = new OkHttpInterceptor(AESUtils.getDefaultKey());
            builder.interceptors().add(okHttpInterceptor);

            // Retrofit requires the base URL to end with a slash so that relative paths such as
            // api/getWalkMsg append to it. gameAdd's @Url can replace the whole address.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(builder.build())
                    .baseUrl(com.seltalia.fairyland.common.Constant.apiBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
            // Returns a proxy that turns each annotated method into a call on the client built
            // above.
            return retrofit.create(LoanService.class);
        }
    }
}
