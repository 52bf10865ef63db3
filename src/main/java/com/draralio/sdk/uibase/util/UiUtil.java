package com.draralio.sdk.uibase.util;

import android.content.Context;

import com.draralio.sdk.common.util.FSScreen;

public class UiUtil {

    public static int dip2px(Context context, float dp) {
        return FSScreen.dip2px(context, dp);
    }
}
