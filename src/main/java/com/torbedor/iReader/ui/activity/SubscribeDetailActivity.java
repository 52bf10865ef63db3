/*
 * Shows the title and message that a notification put in the launch extras. When a url extra is
 * present, it offers a button that opens that page with all the extras. onNewIntent rebinds, so a
 * reused instance shows the latest notification.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.service.AudioNotificationServiceBase;

import app.plugin2.PluginLauncher;

/**
 * 订阅(付费专栏)播放的详情页, 由播放入口和订阅通知打开: 显示通知带来的标题与内容,
 * 启动参数里有 url 时可打开专栏页(PluginLauncher.startPage, 参数原样带过去)。
 */
public class SubscribeDetailActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_detail_activity);
        bind(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so finish returns the newest intent rather than the
        // first one.
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        // Missing extras become an empty bundle, so the lookups below return their defaults
        // instead of failing on null.
        final Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        ((TextView) findViewById(R.id.subscribe_detail_title))
                .setText(extras.getString(AudioNotificationServiceBase.EXTRA_TITLE, ""));
        ((TextView) findViewById(R.id.subscribe_detail_message))
                .setText(extras.getString(AudioNotificationServiceBase.EXTRA_MESSAGE, ""));
        final String url = extras.getString("url");
        View open = findViewById(R.id.subscribe_detail_open);
        // The button is hidden when the url is null or empty; the listener is set either way but
        // cannot be tapped while hidden.
        open.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PluginLauncher.startPage(SubscribeDetailActivity.this, url, extras);
            }
        });
    }

    @Override
    public void finish() {
        // The intent that opened or last refreshed the screen is returned as the result data.
        setResult(RESULT_OK, getIntent());
        super.finish();
        overridePendingTransition(0, R.anim.push_left_out);
    }
}
