/*
 * Builds the forgot-password screen: a title bar and a LoginViewPcode inflated from
 * account_forgetpwd, with a LoginForgetpwdPresenter created in onAttach. The pcode view reports
 * user actions through two callbacks. A code request goes to mPresenter.requestCode, and a
 * phone-and-code submit goes to mPresenter.submit. The presenter drives the view back through
 * showPhoneVerify, setPcodeStatus and resetPcode. All three dereference pcodeView, so they need
 * onCreateView to have run first.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import account.login.LoginType;

import callback.CodeCallback;
import callback.PcodeCallback;

import app.presenter.LoginForgetpwdPresenter;

public class LoginForgetpwdFragment extends BaseFragment<LoginForgetpwdPresenter>
{

    public View                      rootView;
    public LoginViewPcode    		  pcodeView;

    /**
     * Ignores the loginType the view passes and always submits LoginType.Forget, so this screen
     * can only start the forget flow.
     */
    public PcodeCallback  pcodeCallback = new PcodeCallback(){

		@Override
		public void onSubmit(LoginType loginType, String phone, String code) {
			mPresenter.submit(LoginType.Forget, phone, code);
		}
    	
    };
    public CodeCallback codeCallback = new CodeCallback() {
		
		@Override
		public void onGetCode(String newPCodeSid, int Mode) {
			// The third argument is true here, whereas LoginFragment's code callback passes false
			// to loginWithCode.
			mPresenter.requestCode(newPCodeSid, Mode, true);
		}
	};
    @Override
    public int onCreateAnimation(boolean enter)
    {
        // The screen slides in from the bottom on entry and leaves with the options-panel exit
        // animation; LoginSetpwdFragment uses the same pair.
        if (enter)
        {
            return R.anim.push_bottom_in;
        } else
        {
            return R.anim.options_panel_exit;
        }
    }

    @Override
    public boolean enableGesture()
    {
        return false;
    }
    
    /**
     * Returns the pcode view to state 0; this throws NullPointerException if it is called before
     * onCreateView has assigned pcodeView.
     */
    public void resetPcode()
    {
    	pcodeView.setState(0);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the layout root's own layout params are not applied from a
        // container.
        rootView = inflater.inflate(R.layout.account_forgetpwd, null);
        TitleBar titleBar = rootView.findViewById(R.id.public_title);
        titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.setTitle("忘记密码");
        titleBar.setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
            	mPresenter.goBack();
            }
        });
        titleBar.setImmersive(getIsImmersive());
        pcodeView = rootView.findViewById(R.id.login_view);
        pcodeView.setPcodeCallback(pcodeCallback);
        pcodeView.setCodeCallback(codeCallback);
        pcodeView.setButtonText("提交");//修改pcode按钮文案
        pcodeView.setupForForget();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so mPresenter is already set when the callbacks and
        // the back listener can first fire.
        setPresenter(new LoginForgetpwdPresenter(this));
    }
    public void showPhoneVerify(String phone)
    {
    	pcodeView.setVerifyPhone(phone);
    	// Resets the status to not-successful, sending allowed and no error text before the verify
    	// step is shown.
    	pcodeView.setStatus(false,true,"");
    	pcodeView.showVerify();
    }
    public void setPcodeStatus(boolean isSuccess, boolean canSend, String errorTip) {
    	pcodeView.setStatus(isSuccess, canSend, errorTip);
    }
}
