/*
 * Builds the set-password screen from account_main_setpwd, with a SetPwdPresenter created in
 * onAttach. newInstance stores a pcodeSid and a forget-password flag in the arguments. The
 * LoginViewSetPwd inside reports the entered password through setPwdCallback to
 * mPresenter.submitPassword, and the title bar's back button calls mPresenter.goBack.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import helper.LoginHelper;

import app.presenter.SetPwdPresenter;

public class LoginSetpwdFragment extends BaseFragment<SetPwdPresenter>
{



    /**
     * The boolean is stored under "isForgetPwd", so true marks the forget-password path; the
     * bundle is always set, even for a null pcodeSid.
     */
    public static LoginSetpwdFragment newInstance(String pcodeSid, boolean from)
    {
        LoginSetpwdFragment setPwdFragment = new LoginSetpwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pcodeSid",pcodeSid);
        bundle.putBoolean("isForgetPwd", from);
        setPwdFragment.setArguments(bundle);
        return setPwdFragment;
    }

    @Override
    public int onCreateAnimation(boolean enter)
    {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.account_main_setpwd, null);
        LoginViewSetPwd view = rootView.findViewById(R.id.setpwd);
        // setPwdCallback is a field initializer, so it is already non-null when the view is wired
        // here.
        view.setListener(setPwdCallback);
        // Reports page 1 to LoginHelper each time the view is created, including when the view is
        // recreated.
        LoginHelper.onPageShown(1);
        TitleBar titleBar = rootView.findViewById(R.id.public_title);
        titleBar.setNavigationIconDefault();
        titleBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	mPresenter.goBack();
            }
        });
        titleBar.setTitle("设置密码");
        titleBar.setImmersive(getIsImmersive());
        return rootView;
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Created before onCreateView, so the back listener and password callback always find a
        // presenter.
        setPresenter(new SetPwdPresenter(this));
    }
    public LoginViewSetPwd.SetPwdListener setPwdCallback = new LoginViewSetPwd.SetPwdListener() {
		
		@Override
		public void onSetPassword(String pwd) {
			// Passes the password exactly as the view reports it.
			mPresenter.submitPassword(pwd);
		}
	};
}
