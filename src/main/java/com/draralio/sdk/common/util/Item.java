/*
 * Key names shared by the classes that read and write Preference.
 */
package com.draralio.sdk.common.util;

/**
 * Preference 的键
 */
public class Item {
    public static final String PREF_HISTORY_JSON = "pref_history_json";
    public static final String PREF_UDID = "pref_udid";
    public static final String PREF_USER_JSON = "pref_user_json";
}
