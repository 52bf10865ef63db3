/*
 * Bottom-sheet fee page. Before ActivityOnline reads the "url" extra, this fills it from "feeUrl",
 * or with the recharge address plus appended URL parameters when neither is present. On closing,
 * the page slides out downward.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;

/**
 * 从底部弹出的付费/充值网页。地址取 extra "feeUrl"（或 "url"），都没有时打开充值页。
 * 调用方以 startActivityForResult 等待它关闭后刷新付费状态。
 */
public class ActivityFee extends ActivityOnline {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // An existing non-empty "url" is kept as it is. This step must run before super.onCreate,
        // because the parent loads "url" there.
        if (intent != null && TextUtils.isEmpty(intent.getStringExtra("url"))) {
            String feeUrl = intent.getStringExtra("feeUrl");
            intent.putExtra("url", TextUtils.isEmpty(feeUrl) ? URL.appendURLParam(URL.URL_RECHARGE) : feeUrl);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.push_bottom_out);
    }
    /**
     * 打开来源：1 为阅读页章节付费（intent extra "start_from"），0 为其他
     */
    public int getFeeType() {
        Intent intent = getIntent();
        return intent == null ? 0 : intent.getIntExtra("start_from", 0);
    }
}
