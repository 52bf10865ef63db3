/*
 * Builds the About screen from a layout and wires up its rows. setupViews fills in the title bar,
 * the version texts, the pressed-state backgrounds and which rows show. bindClickListeners gives
 * each row its action: a hidden tap counter, a phone dial, and two debug pages. The tap counter
 * keeps its state in the tapCount and firstTapTime fields, which persist across clicks for the
 * life of the fragment.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import app.util2.DrawableUtils;

import app.core.ServerConfig;

import app.presenter.AboutPresenter;

/**
 * 关于
 */
public class AboutFragment extends BaseFragment<AboutPresenter> {

    public AboutFragment() {
        setPresenter(new AboutPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, so the framework adds the returned view
        // itself; the setup calls run before the view is shown.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        setupViews(view);
        bindClickListeners(view);
        return view;
    }

    /**
     * The feedback row still gets its pressed background before it may be hidden, so turning the
     * switch back on needs no other change.
     */
    private void setupViews(View view) {
        if (view == null) {
            return;
        }

        TitleBar titleBar = view.findViewById(R.id.public_title);
        titleBar.setTitle(R.string.about_sdk_title);
        titleBar.setNavigationIconDefault();
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the title bar's immersive layout in step with the host's setting from
        // getIsImmersive.
        titleBar.setImmersive(getIsImmersive());

        TextView tv = view.findViewById(R.id.tv_about_version);
        tv.setText("7.15.0");

        Util.showViews(view.findViewById(R.id.rl_slid_3),
                view.findViewById(R.id.rl_slid_4));

        TextView textView = view.findViewById(R.id.tv_dg);
        String versionMessage = ServerConfig.getEnvName() + ",173017";
        textView.setText(versionMessage);

        view.findViewById(R.id.rl_slid_2).setBackgroundDrawable(DrawableUtils.createPressedBackground());
        view.findViewById(R.id.rl_slid_3).setBackgroundDrawable(DrawableUtils.createPressedBackground());
        view.findViewById(R.id.rl_slid_4).setBackgroundDrawable(DrawableUtils.createPressedBackground());
        // Hides the phone row when the plugin feedback switch is off; its click listener is still
        // bound but cannot be reached.
        if (!PluginRely.getFeedBackSwitch()) {
            view.findViewById(R.id.rl_slid_2).setVisibility(View.GONE);
        }
    }

    private void bindClickListeners(View view) {
        if (view == null) {
            return;
        }

        view.findViewById(R.id.rl_slid_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is timed from the first tap of the current run;
                // firstTapTime is set only while it is still 0.
                if (firstTapTime == 0) {
                    firstTapTime = System.currentTimeMillis();
                }
                // The check runs before the increment, so the page opens on the 12th tap within
                // the window (tapCount 11 > 10), and again on every later tap until a reset.
                if (tapCount > 10) {
                    DgViewFragment fragment = new DgViewFragment();
                    getCoverFragmentManager().startFragment(fragment);
                }
                // A tap 15 seconds or more after firstTapTime resets both fields, and that tap
                // does not count; the next tap starts a new window.
                if (System.currentTimeMillis() - firstTapTime < 15 * 1000) {
                    tapCount++;
                } else {
                    tapCount = 0;
                    firstTapTime = 0;
                }
            }
        });

        //拨打售后
        view.findViewById(R.id.rl_slid_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the analytics event before the dial attempt, so it is recorded even when
                // dialling fails.
                ArrayMap<String, String> param = new ArrayMap<String, String>();
                param.put("set", "3");
                BEvent.event("mu0801", param);
                try {
                    Intent i = new Intent();
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    i.setAction(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone)));
                    startActivity(i);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                } catch (Exception ex) {
                    APP.showToast(R.string.telphone_null);
                }
            }
        });

        //调试页面
        view.findViewById(R.id.rl_slid_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DgConfigFragment fragment = new DgConfigFragment();
                getCoverFragmentManager().startFragment(fragment);
            }
        });

        view.findViewById(R.id.rl_slid_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DgViewFragment fragment = new DgViewFragment();
                getCoverFragmentManager().startFragment(fragment);
            }
        });

    }

    /**
     * Tap-counter state for the rl_slid_1 listener; both are 0 when idle.
     */
    public int tapCount;
    public long firstTapTime;

}
