package com.draralio.sdk.ylad.constant;

/**
 * 广告 SDK 常量
 */
public class YLAdConstants {

    /**
     * 广告位场景; value 为配置里的广告位名
     */
    public enum AdName {
        SPLASH("splash"),
        FEED("feed"),
        FEED_VERTICAL("feed_vertical"),
        BANNER("banner"),
        EXPRESS_BANNER("express_banner"),
        PRE_PLAYER("pre_player"),
        POST_PLAYER("post_player"),
        PAUSE_PLAYER("pause_player"),
        VERTICAL_INTERSTITIAL("vertical_interstitial"),
        PLAYER_INTERSTITIAL("player_interstitial"),
        H5_INTERSTITIAL("h5_interstitial"),
        FEED_INTERSTITIAL("feed_interstitial"),
        REWARD_VIDEO("reward_video"),
        FULL_SCREEN("full_screen"),
        VERTICAL_BOX("vertical_box"),
        MAGIC_CARD("magic_card");

        public final String value;

        AdName(String value) {
            this.value = value;
        }
    }
}
