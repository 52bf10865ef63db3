/*
 * Handles connectivity broadcasts in three steps, in this order: update the stored network type
 * and announce a type change, possibly show a toast about mobile playback, then restart the batch
 * download list with a network check. All three run inside one catch of Throwable, so a failure
 * skips the remaining steps for that broadcast without escaping onReceive.
 */
package com.torbedor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.LOG;

import download.AutoDownloadFlags;

import app.stats.VoicePlayer;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handleConnectivityChange(context, intent);

            showMobileToast(context, intent);
            restartDownloads(context, intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Reads the stored last type before setNetType overwrites it, then derives the new type from
     * the NetworkInfo extra, which stays null when the intent carries no extras. Only a real
     * change triggers the download flags, the app message and the change broadcast carrying
     * lastType and newType; other actions are ignored here.
     */
    private void handleConnectivityChange(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            int lastType = DeviceInfor.getLastNetType(context);
            
            NetworkInfo info = null;
            if (intent.getExtras() != null) {
                info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            }
            
            int newType = DeviceInfor.getNetTypeImmediately(APP.getAppContext(), info);
            DeviceInfor.setNetType(newType);
            DeviceInfor.setURL(APP.getAppContext());
            LOG.E("LOG", "New Type:" + newType + " lastType: " + lastType);
            
            if (lastType != newType) { // 发生网络切换
                AutoDownloadFlags.onNetworkChanged();
                APP.sendMessage(910026, lastType, newType);

                Intent changeIntent = new Intent("com.torbedor.iReader.net.change");
                changeIntent.putExtra("lastType", lastType);
                changeIntent.putExtra("newType", newType);
                context.sendBroadcast(changeIntent);
            }
        }
    }

    private boolean isMobileNetworkPlaying(){
    	int playerState = VoicePlayer.getInstance().getState();
    	// Counts as playing only when the engine is preparing and the player is neither stopped
    	// nor paused.
    	if (VoicePlayer.getInstance().getEngineState() == VoicePlayer.STATE_PREPARING && playerState != VoicePlayer.STATE_STOPPED && playerState != VoicePlayer.STATE_PAUSED) {
    		return true;
    	}
		return false;
    }
    
    /**
     * Shows the toast only while connected and, as isMobileOnly returns false, only when
     * isMobileNetworkPlaying holds.
     */
    private void showMobileToast(Context context, Intent intent) {
    	if (isNetworkConnected() && (isMobileOnly() || isMobileNetworkPlaying())) {
				APP.showToast("已切换为移动网络播放");
		}
	}
    
    /**
     * Runs on every broadcast received, whether or not the network type changed.
     */
    private void restartDownloads(Context context, Intent intent) {
    	  BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(true);
    }
    private boolean isNetworkConnected() {
        int type = Device.getNetType();
        return type != -1 && type != 3;
    }
    private boolean isMobileOnly() {
        return false;
    }
}
