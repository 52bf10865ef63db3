/*
 * Provides a device id that stays stable across launches: it checks memory first, then Preference,
 * and only then creates a new one.
 */
package com.draralio.sdk.common.util;

import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识: 首次生成随机 UUID 并保存, 之后一直返回同一个
 */
public class FSUdid {
    private static final FSUdid INSTANCE = new FSUdid();
    private String mUdid;

    public static FSUdid getInstance() {
        return INSTANCE;
    }

    public synchronized String get() {
        // Preference returns an empty string for a missing key, so emptiness, not null, means "not
        // stored yet".
        if (TextUtils.isEmpty(mUdid)) {
            mUdid = Preference.instance().getString(Item.PREF_UDID);
            if (TextUtils.isEmpty(mUdid)) {
                // Removing the dashes leaves 32 hex characters. The method is synchronized, so
                // concurrent first calls cannot create two different ids.
                mUdid = UUID.randomUUID().toString().replace("-", "");
                Preference.instance().putString(Item.PREF_UDID, mUdid);
            }
        }
        return mUdid;
    }
}
