/*
 * Event names sent as the "event" parameter of user and album reports; the wire string is value,
 * not the constant name.
 */
package com.draralio.sdk.reprotlib.body;

/**
 * 用户行为上报的事件名
 */
public enum UserEvent {
    CLICK_SHARE("click_share"),
    CLICK_CP("click_cp"),
    CLICK_COMMENT("click_comment"),
    CLICK_LIKE("click_like"),
    ALBUM_SHOW("album_show"),
    ALBUM_CLICK("album_click");

    public final String value;

    UserEvent(String value) {
        this.value = value;
    }
}
