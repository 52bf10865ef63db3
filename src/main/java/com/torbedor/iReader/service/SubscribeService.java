/*
 * Gives the shared audio-notification service its subscription identity: its own show, update and
 * clear actions, service type 1, a detail activity opened from the notification, and no start or
 * stop foreground actions.
 */
package com.torbedor.iReader.service;

import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;

public class SubscribeService extends AudioNotificationServiceBase {

    public static final String SHOW_ACTION = "com.torbedor.ireader.subscribe.shownotification";
    public static final String UPDATE_ACTION = "com.torbedor.ireader.subscribe.updatenotification";
    public static final String CLEAR_ACTION = "com.torbedor.ireader.subscribe.clearnotification";

    /**
     * Stored in the shared currentServiceType when this service shows its notification; it differs
     * from VoiceService's 2, so the base class can tell the two owners apart.
     */
    public static final int SERVICE_TYPE = 1;

    @Override
    public int getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    public String getStartForegroundAction() {
        // This type defines no start or stop foreground command; only show, update and clear are
        // its own actions.
        return null;
    }

    @Override
    public String getStopForegroundAction() {
        return null;
    }

    @Override
    public String getClearAction() {
        return CLEAR_ACTION;
    }

    @Override
    public String getShowAction() {
        return SHOW_ACTION;
    }

    @Override
    public String getUpdateAction() {
        return UPDATE_ACTION;
    }

    @Override
    public Class getActivityClass() {
        return SubscribeDetailActivity.class;
    }

    @Override
    public String getExitAction() {
        // The base class adds the app package name before these suffixes to form the broadcasts
        // fired by the notification's exit and play buttons.
        return "com.torbedor.iReader.subscribe.media.exit";
    }

    @Override
    public String getPlayAction() {
        return "com.torbedor.iReader.subscribe.media.play";
    }

}
