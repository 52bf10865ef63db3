/*
 * A debug settings screen for choosing the server environment, the topic environment, a set of
 * on/off feature switches and a three-way fee mode. The feature switches are read from SPHelper
 * when the views are set up and are written back as soon as a radio button is checked. The
 * environment and topic choices only change fields on the presenter, and are applied when the
 * commit button passes the four text fields to saveConfig; the reset button calls clearConfig
 * instead. onViewCreated runs initViews before refreshData, because refreshData checks buttons
 * through fields and listeners that initViews sets up. The more-config tip's visibility serves as
 * the flag for whether the advanced section has been opened.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import app.core.ServerConfig;

import app.presenter.DgConfigPresenter;

public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    public TitleBar mTitleBar;

    public TextView mUrlTypeText;
    public TextView mInfoText;
    public TextView mPhpBaseText;

    public View mResetButton;
    public View mCommitButton;
    /**
     * Tapping this tip hides it and opens the advanced section. onCheckedChanged treats its being
     * GONE as meaning the section is open.
     */
    public View mMoreConfigTip;
    public RadioButton mHuiduRadio;
    public RadioButton mSimulateRadio;
    public RadioButton mFormalRadio;
    public RadioButton mTopicDebugRadio;
    public RadioButton mTopicFormalRadio;

    /**
     * Shown only while the simulate environment is checked; its text goes to saveConfig as the
     * first argument.
     */
    public View mSimulateConfigLayout;
    public EditText mSimulateConfigEdit;
    public View mChannelConfigLayout;
    public EditText mChannelConfigEdit;
    public View mInnerVersionLayout;
    public EditText mInnerVersionEdit;
    /**
     * Shown only when the advanced section is open and the environment is not the formal one.
     */
    public View mCustomHostLayout;
    public EditText mCustomHostEdit;
    public View mTopicLayout;
    public View mVoiceLayout;
    public View mCategoryLayout;
    public View mCartoonLayout;
    public View mMineLayout;
    public View mUgcLayout;
    public View mPayLayout;
    public View mLoginLayout;
    public View mDispatchActionLayout;
    public View mAccountLayout;
    public View mVipLayout;
    public View mRechargeLayout;
    public View mFeedbackLayout;
    public View mSelectCategoryLayout;
    public View mBindPhoneLayout;
    public View mAppFeeModeLayout;

    /**
     * The presenter is created here and given this fragment. refreshData and onCheckedChanged read
     * and write its fields directly.
     */
    public DgConfigFragment() {
        super();
        setPresenter(new DgConfigPresenter(this));
    }

    /**
     * Binds the views and attaches the listeners, then checks one button in each feature group
     * from its stored value. Every boolean switch defaults to on when nothing is stored.
     */
    private void initViews() {
        mUrlTypeText = (TextView) findViewById(R.id.current_urltype);
        mPhpBaseText = (TextView) findViewById(R.id.current_php_base);
        // Underline and dithering are added to the paint's existing flag set, so flags the layout
        // or theme had set, such as anti-aliasing, are kept.
        mPhpBaseText.getPaint().setFlags(mPhpBaseText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.DITHER_FLAG);
        mInfoText = (TextView) findViewById(R.id.current_info);
        mMoreConfigTip = findViewById(R.id.more_config_tip);
        mResetButton = findViewById(R.id.reset_commit);
        mCommitButton = findViewById(R.id.dg_commit);
        mCommitButton.setOnClickListener(this);
        mMoreConfigTip.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.switch_group);
        mHuiduRadio = (RadioButton) findViewById(R.id.switch_huidu);
        mSimulateRadio = (RadioButton) findViewById(R.id.switch_simulate);
        mFormalRadio = (RadioButton) findViewById(R.id.switch_formal);
        // This listener is attached before refreshData checks the current environment. That check
        // therefore goes through onCheckedChanged, which sets mPresenter.urlType and the layout
        // visibility.
        radioGroup.setOnCheckedChangeListener(this);

        mSimulateConfigLayout = findViewById(R.id.simulate_confiture_layout);
        mSimulateConfigEdit = (EditText) findViewById(R.id.simulate_configure_edit);
        mChannelConfigLayout = findViewById(R.id.channel_confiture);
        mChannelConfigEdit = (EditText) findViewById(R.id.channnel_configure_edit);
        mInnerVersionLayout = findViewById(R.id.inner_version_config);
        mInnerVersionEdit = (EditText) findViewById(R.id.inner_version_edit);
        mCustomHostLayout = findViewById(R.id.custom_host);
        mCustomHostEdit = (EditText) findViewById(R.id.custom_host_edit);
        mTopicLayout = findViewById(R.id.check_topic_layout);
        mVoiceLayout = findViewById(R.id.check_voice_layout);
        mCategoryLayout = findViewById(R.id.check_category_layout);
        mCartoonLayout = findViewById(R.id.check_cartoon_layout);
        mMineLayout = findViewById(R.id.check_mine_layout);
        mUgcLayout = findViewById(R.id.check_ugc_layout);
        mPayLayout = findViewById(R.id.check_pay_layout);
        mLoginLayout = findViewById(R.id.check_login_layout);
        mDispatchActionLayout = findViewById(R.id.check_dispatch_actoin_layout);
        mAccountLayout = findViewById(R.id.check_account_layout);
        mVipLayout = findViewById(R.id.check_vip_layout);
        mRechargeLayout = findViewById(R.id.check_recharge_layout);
        mFeedbackLayout = findViewById(R.id.check_feedback_layout);
        mSelectCategoryLayout = findViewById(R.id.check_select_category_layout);
        mBindPhoneLayout = findViewById(R.id.check_bind_phone_layout);
        mAppFeeModeLayout = findViewById(R.id.check_app_fee_mode_layout);

        mTopicDebugRadio = (RadioButton) findViewById(R.id.check_topic_debug);
        mTopicFormalRadio = (RadioButton) findViewById(R.id.check_topic_fomal);
        // Every group shares this fragment as its listener and is registered before the seeding
        // below. Each setChecked call there therefore fires onCheckedChanged, which writes the
        // value just read back to SPHelper.
        RadioGroup debugRadioGroup = (RadioGroup) findViewById(R.id.check_topic_group);
        debugRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup voiceRadioGroup = (RadioGroup) findViewById(R.id.check_voice);
        voiceRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup categoryRadioGroup = (RadioGroup) findViewById(R.id.check_category);
        categoryRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup cartoonRadioGroup = (RadioGroup) findViewById(R.id.check_cartoon);
        cartoonRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup mineRadioGroup = (RadioGroup) findViewById(R.id.check_mine);
        mineRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup ugcRadioGroup = (RadioGroup) findViewById(R.id.check_ugc);
        ugcRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup payRadioGroup = (RadioGroup) findViewById(R.id.check_pay);
        payRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup dispatchRadioGroup = (RadioGroup) findViewById(R.id.check_dispatch_action);
        dispatchRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup accountRadioGroup = (RadioGroup) findViewById(R.id.check_account);
        accountRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup vipRadioGroup = (RadioGroup) findViewById(R.id.check_vip_action);
        vipRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup rechargeRadioGroup = (RadioGroup) findViewById(R.id.check_recharge_action);
        rechargeRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup feedbackRadioGroup = (RadioGroup) findViewById(R.id.check_feedback_action);
        feedbackRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup selectCategoryRadioGroup = (RadioGroup) findViewById(R.id.check_select_category_action);
        selectCategoryRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup bindPhoneRadioGroup = (RadioGroup) findViewById(R.id.check_bind_phone_action);
        bindPhoneRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup loginRadioGroup = (RadioGroup) findViewById(R.id.check_login);
        loginRadioGroup.setOnCheckedChangeListener(this);
        RadioGroup appFeeModeGroup = (RadioGroup) findViewById(R.id.check_app_fee_mode);
        appFeeModeGroup.setOnCheckedChangeListener(this);

        // A missing key reads as true, so the first button ("on") is checked; after the check,
        // voice_switch is stored as true.
        if (SPHelper.getInstance().getBoolean("voice_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_voice1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_voice2);
            radioButton.setChecked(true);
        }
        if (SPHelper.getInstance().getBoolean("category_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_category1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_category2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("cartoon_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_cartoon1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_cartoon2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("mine_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_mine1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_mine2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("ugc_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_ugc1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_ugc2);
            radioButton.setChecked(true);
        }

        // The VIP state comes from PluginRely rather than SPHelper. The check that follows still
        // goes through onCheckedChanged, which stores vip_switch to match.
        if (PluginRely.getVipSwitch()) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_vip1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_vip2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("pay_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_pay1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_pay2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("action_dispatch_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_dispatch_action1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_dispatch_action2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("account_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_account1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_account2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("recharge_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_recharge1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_recharge2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("feedback_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_feedback1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_feedback2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("select_category_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_select_category1);
            radioButton.setChecked(true);
        } else {
            // This id is also tested in onCheckedChanged, so a rename must cover both places.
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_select_gategory2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("bind_phone_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_bind_phone1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_bind_phone2);
            radioButton.setChecked(true);
        }

        if (SPHelper.getInstance().getBoolean("login_switch", true)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_login1);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_login2);
            radioButton.setChecked(true);
        }
        // Unlike the other switches, the fee mode is stored as an int and defaults to
        // APP_DEF_TYPE. A stored value that matches none of the three constants leaves all three
        // buttons unchecked and writes nothing.
        int appFeeType = SPHelper.getInstance().getInt("app_fee_type_switch", PluginRely.APP_DEF_TYPE);
        if (appFeeType == PluginRely.APP_DEF_TYPE) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_app_fee_mode1);
            radioButton.setChecked(true);
        } else if (appFeeType == PluginRely.APP_FREE_TYPE) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_app_fee_mode2);
            radioButton.setChecked(true);
        } else if (appFeeType == PluginRely.APP_FEE_TYPE) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.check_app_fee_mode3);
            radioButton.setChecked(true);
        }
    }

    /**
     * Fills in the summary texts and checks the current environment and topic buttons from the
     * presenter and ServerConfig. It must run after initViews, because it uses the fields bound
     * there.
     */
    private void refreshData() {
        // A null or empty baseUrl hides the line. Nothing in this code shows the line again once
        // it is hidden.
        if (TextUtils.isEmpty(mPresenter.baseUrl)) {
            mPhpBaseText.setVisibility(View.GONE);
        } else {
            mPhpBaseText.setText(mPresenter.baseUrl);
        }
        // The channel and the inner version number are joined into one label. A null field shows
        // as the text "null", because of Java string concatenation.
        mInfoText.setText("渠道：" + mPresenter.device + "，内部版本号：" + mPresenter.appUpdateVersion);

        // The label is looked up in envNames by urlType. For the simulate type (2) the
        // channel-number suffix is added. For example, a configValue of 5 gives the label followed
        // by "，通道号：5".
        String type = mPresenter.envNames.get(mPresenter.urlType);
        // A urlType other than 1, 2 or 3 leaves all three environment buttons unchecked. The label
        // is still set from envNames.
        switch (mPresenter.urlType) {
            case 1:
                mHuiduRadio.setChecked(true);
                break;

            case 2:
                mSimulateRadio.setChecked(true);
                type = type + "，通道号：" + mPresenter.configValue;
                break;
            case 3:
                mFormalRadio.setChecked(true);
                break;

        }
        mUrlTypeText.setText(type);

        // Only topic environments 1 and 3 have a button. Checking one fires onCheckedChanged,
        // which copies the same value into mPresenter.topic.
        switch (ServerConfig.topicEnv) {
            case 1:
                mTopicDebugRadio.setChecked(true);
                break;
            case 3:
                mTopicFormalRadio.setChecked(true);
                break;
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.switch_huidu) {
            mPresenter.urlType = 1;
            mSimulateConfigLayout.setVisibility(View.GONE);
            // The custom host field appears only when the advanced section is already open.
            // Otherwise the later tap on the tip reveals it.
            if (mMoreConfigTip.getVisibility() == View.GONE) {
                mCustomHostLayout.setVisibility(View.VISIBLE);
            }
        } else if (checkedId == R.id.switch_simulate) {
            mPresenter.urlType = 2;
            mSimulateConfigLayout.setVisibility(View.VISIBLE);
            if (mMoreConfigTip.getVisibility() == View.GONE) {
                mCustomHostLayout.setVisibility(View.VISIBLE);
            }
        } else if (checkedId == R.id.switch_formal) {
            mPresenter.urlType = 3;
            mSimulateConfigLayout.setVisibility(View.GONE);
            // The formal environment hides the custom host field even when the advanced section is
            // open.
            mCustomHostLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.check_topic_debug) {
            // The debug topic button maps to 1 and the formal topic button to 3, as in refreshData.
            mPresenter.topic = 1;
        } else if (checkedId == R.id.check_topic_fomal) {
            mPresenter.topic = 3;
        } else if (checkedId == R.id.check_voice1) {
            SPHelper.getInstance().setBoolean("voice_switch", true);
        } else if (checkedId == R.id.check_voice2) {
            SPHelper.getInstance().setBoolean("voice_switch", false);
        } else if (checkedId == R.id.check_category1) {
            SPHelper.getInstance().setBoolean("category_switch", true);
        } else if (checkedId == R.id.check_category2) {
            SPHelper.getInstance().setBoolean("category_switch", false);
        } else if (checkedId == R.id.check_cartoon1) {
            SPHelper.getInstance().setBoolean("cartoon_switch", true);
        } else if (checkedId == R.id.check_cartoon2) {
            SPHelper.getInstance().setBoolean("cartoon_switch", false);
        } else if (checkedId == R.id.check_ugc1) {
            SPHelper.getInstance().setBoolean("ugc_switch", true);
        } else if (checkedId == R.id.check_ugc2) {
            SPHelper.getInstance().setBoolean("ugc_switch", false);
        }else if (checkedId == R.id.check_vip1) {
            SPHelper.getInstance().setBoolean("vip_switch", true);
        }else if (checkedId == R.id.check_vip2) {
            SPHelper.getInstance().setBoolean("vip_switch", false);
        }else if (checkedId == R.id.check_pay1) {
            SPHelper.getInstance().setBoolean("pay_switch", true);
        }else if (checkedId == R.id.check_pay2) {
            SPHelper.getInstance().setBoolean("pay_switch", false);
        }else if (checkedId == R.id.check_dispatch_action1) {
            SPHelper.getInstance().setBoolean("action_dispatch_switch", true);
        }else if (checkedId == R.id.check_dispatch_action2) {
            SPHelper.getInstance().setBoolean("action_dispatch_switch", false);
        }else if (checkedId == R.id.check_account1) {
            SPHelper.getInstance().setBoolean("account_switch", true);
        }else if (checkedId == R.id.check_account2) {
            SPHelper.getInstance().setBoolean("account_switch", false);
        }else if (checkedId == R.id.check_recharge1) {
            SPHelper.getInstance().setBoolean("recharge_switch", true);
        }else if (checkedId == R.id.check_recharge2) {
            SPHelper.getInstance().setBoolean("recharge_switch", false);
        }else if (checkedId == R.id.check_feedback1) {
            SPHelper.getInstance().setBoolean("feedback_switch", true);
        }else if (checkedId == R.id.check_feedback2) {
            SPHelper.getInstance().setBoolean("feedback_switch", false);
        }else if (checkedId == R.id.check_select_category1) {
            SPHelper.getInstance().setBoolean("select_category_switch", true);
        }else if (checkedId == R.id.check_select_gategory2) {
            SPHelper.getInstance().setBoolean("select_category_switch", false);
        }else if (checkedId == R.id.check_bind_phone1) {
            SPHelper.getInstance().setBoolean("bind_phone_switch", true);
        }else if (checkedId == R.id.check_bind_phone2) {
            SPHelper.getInstance().setBoolean("bind_phone_switch", false);
        }else if (checkedId == R.id.check_mine1) {
            SPHelper.getInstance().setBoolean("mine_switch", true);
        }else if (checkedId == R.id.check_mine2) {
            SPHelper.getInstance().setBoolean("mine_switch", false);
        }else if (checkedId == R.id.check_login1) {
            SPHelper.getInstance().setBoolean("login_switch", true);
        }else if (checkedId == R.id.check_login2) {
            SPHelper.getInstance().setBoolean("login_switch", false);
        }else if (checkedId == R.id.check_app_fee_mode1) {
            SPHelper.getInstance().setInt("app_fee_type_switch", PluginRely.APP_DEF_TYPE);
        }else if (checkedId == R.id.check_app_fee_mode2) {
            SPHelper.getInstance().setInt("app_fee_type_switch", PluginRely.APP_FREE_TYPE);
        }else if (checkedId == R.id.check_app_fee_mode3) {
            SPHelper.getInstance().setInt("app_fee_type_switch", PluginRely.APP_FEE_TYPE);
        }


    }

    @Override
    public void onClick(View v) {
        if (v == mCommitButton) {
            // The raw text of all four fields is passed on, and any of them may be empty. The
            // simulate and custom host fields are read even while their layouts are hidden.
            mPresenter.saveConfig(
                    mSimulateConfigEdit.getText().toString(),
                    mChannelConfigEdit.getText().toString(),
                    mInnerVersionEdit.getText().toString(),
                    mCustomHostEdit.getText().toString());
            // The screen closes right after saving, so nothing here refreshes the displayed
            // values.
            finish();

        } else if (v == mResetButton) {
            // Clears the presenter's config and closes the screen without reading any of the text
            // fields.
            mPresenter.clearConfig();
            finish();
        } else if (v == mMoreConfigTip) {
            // Hiding the tip is what onCheckedChanged later checks to decide whether the custom
            // host field may be shown.
            mMoreConfigTip.setVisibility(View.GONE);
            mChannelConfigLayout.setVisibility(View.VISIBLE);
            mInnerVersionLayout.setVisibility(View.VISIBLE);
            // The custom host field is shown here whatever the environment is. A later check of
            // the formal environment hides it again.
            mCustomHostLayout.setVisibility(View.VISIBLE);
            mTopicLayout.setVisibility(View.VISIBLE);
            mVoiceLayout.setVisibility(View.VISIBLE);
            mCategoryLayout.setVisibility(View.VISIBLE);
            mCartoonLayout.setVisibility(View.VISIBLE);
            mMineLayout.setVisibility(View.VISIBLE);
            mUgcLayout.setVisibility(View.VISIBLE);
            mPayLayout.setVisibility(View.VISIBLE);
            mDispatchActionLayout.setVisibility(View.VISIBLE);
            mAccountLayout.setVisibility(View.VISIBLE);
            mVipLayout.setVisibility(View.VISIBLE);
            mRechargeLayout.setVisibility(View.VISIBLE);
            mFeedbackLayout.setVisibility(View.VISIBLE);
            mSelectCategoryLayout.setVisibility(View.VISIBLE);
            mBindPhoneLayout.setVisibility(View.VISIBLE);
            mAppFeeModeLayout.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent. Android therefore ignores the layout_* attributes
        // of its root and lets the fragment attach the view.
        return inflater.inflate(R.layout.activity_dgconfig, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must come first, because refreshData uses the views it binds and relies on the
        // listeners it attaches.
        initViews();
        refreshData();

        mTitleBar = (TitleBar) view.findViewById(R.id.public_title);
        // The navigation icon only closes the screen. Nothing is saved, though feature switches
        // already toggled remain stored.
        mTitleBar.setNavigationIconDefault();
        mTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setImmersive(getIsImmersive());
        mTitleBar.setTitle("DG环境配置");
    }

}
