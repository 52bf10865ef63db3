package app.mine;

import com.torbedor.iReader.app.URL;

/**
 * Each page path is appended to URL.URL_BASE_PHP, so every URL follows that base. redPointKey is a
 * key, not a URL.
 */
public class MineUrls {

    public static final String redPointKey = "me_red_point";

    //新我的
    public static final String mytabUrl = URL.URL_BASE_PHP + "/zyapi/bookstore/user/mytab";

    //我的资产
    public static final String assetsUrl = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Assets";

    //我的礼包页
    public static final String giftCenterUrl = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_GiftCenter.Index";

    //VIP页面
    public static final String vipUrl = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Vip.Index";

    //充值界面
    public static final String rechargeUrl = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Recharge.Index";

    //口味偏好
    public static final String preferUrl = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Personality.Prefer";

    //等级奖励页面
    public static final String pointsToGradingUrl = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_Grading.PointsToGrading";

}
