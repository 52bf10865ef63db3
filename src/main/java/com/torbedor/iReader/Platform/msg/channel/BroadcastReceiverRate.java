/*
 * Reacts to a broadcast by logging it and calling onRateReceived on the BaseDatabase singleton;
 * the intent and its extras are not read.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.tools.LOG;

import task.BaseDatabase;

public class BroadcastReceiverRate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.I("LOG", "----onReceive-----");
        BaseDatabase.getInstance().onRateReceived();
    }
}
