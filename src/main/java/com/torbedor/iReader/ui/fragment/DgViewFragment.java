/*
 * A screen that lists information about loaded plugins, one text row per PluginConfig, with a thin
 * divider after each row. Once the content layout is bound, onViewCreated asks the presenter to
 * show the loaded plugins, and appendItem adds a row for a given config. A long press on a row
 * copies its text to the clipboard, vibrates briefly and shows a toast.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import app.plugin3.PluginConfig;

import app.presenter.DgViewPresenter;

public class DgViewFragment extends BaseFragment<DgViewPresenter> implements View.OnLongClickListener {

    public int mPaddingPx;
    public int mDividerHeight;
    public LinearLayout mContentLayout;

    public DgViewFragment() {
        super();
        setPresenter(new DgViewPresenter(this));
    }

    /**
     * Converts a 5dp padding and a 0.5dp divider height to pixels. This runs in onCreate, so the
     * values are ready before any row is added.
     */
    private void initDimens() {
        mPaddingPx = Util.dipToPixel(getActivity(), 5);
        mDividerHeight = Util.dipToPixel(getActivity(), 0.5f);
    }

    /**
     * Adds the config's toString text as a padded, long-pressable row, followed by a full-width
     * divider. mContentLayout must already be bound, which happens in onViewCreated.
     */
    public void appendItem(PluginConfig pluginConfig) {
        TextView textView = new TextView(getActivity());
        textView.setPadding(mPaddingPx, mPaddingPx, mPaddingPx, mPaddingPx);
        textView.setText(pluginConfig.toString());
        textView.setOnLongClickListener(this);
        mContentLayout.addView(textView);

        View divider = new View(getActivity());
        divider.setBackgroundResource(R.drawable.drawable_common_divide_line);
        mContentLayout.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDividerHeight));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDimens();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dg_view, null);
    }

    @Override
    public boolean onLongClick(View v) {
        String content = ((TextView)v).getText().toString();
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);

        Vibrator vibrator = (Vibrator) APP.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A 30 ms vibration confirms the copy.
        vibrator.vibrate(30L);
        APP.showToast("文本已复制到粘贴板");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout is bound before showLoadedPlugins runs, because appendItem adds rows to it.
        mContentLayout = (LinearLayout) findViewById(R.id.dg_view_content_layout);
        mPresenter.showLoadedPlugins();

        TitleBar titleBar = (TitleBar) view.findViewById(R.id.public_title);
        titleBar.setNavigationIconDefault();
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setImmersive(getIsImmersive());
        titleBar.setTitle("插件信息");

    }
}
