/*
 * Hosts the login screen and the variants that reuse it: code/password login, password change, and
 * phone bind or identity checks. onCreateView inflates only a shell with a title bar. One show
 * method (showLoginMain, showChangePwd or showPhoneBind) then fills the account_stub ViewStub with
 * its own layout. A ViewStub can be inflated only once, so at most one of these may run per
 * created view. The show methods wire the input views to callback fields that forward to
 * LoginPresenter2. The presenter calls back into public methods such as setPcodeStatus and
 * resetPagerHeight. Those methods rely on the fields the show method assigned.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.ArrayList;

import app.util2.TelephonyUtils;

import account.login.LoginType;

import callback.PasswordCallback;
import callback.NextStepCallback;
import callback.CodeCallback;
import callback.PcodeCallback;

import helper.LoginHelper;

import app.presenter.LoginPresenter2;

/** 
 * @ClassName:com.torbedor.iReader.ui.fragment.LoginFragment.java
 * @Description:登录页fragment
 */
public class LoginFragment extends BaseFragment<LoginPresenter2>{
    
	//总容器
    public View rootView;
    //标题控件
    public TitleBar titleBar;
    //切换登录方式按钮
    public TextView switchTypeButton;
    
    //验证码输入
    public LoginViewPcode pcodeView; 
    //密码输入（登录）
    public LoginViewPassword passwordView;
    //修改密码页面
	public LoginViewChangePwdByPwd  changePwdView;
    //第三方登录容器
    public RelativeLayout threePlatformLayout;
    
    //验证码登录
    public static final int MODE_PASSWORD = 0;
    //密码登录
    public static final int MODE_PCODE = 1;
    //当前登录方式
    public int loginMode = 0;
    
    //是否启用gesture功能
    public boolean gestureEnabled = false;
    
    //发现新设备提示
    public TextView tipNewDevice;
    //验证提示
    public TextView tipVerify;
    //手机丢失链接
    public TextView lostPhoneLink;
    
    //底部布局
    public LinearLayout bottomLayout;
    
    //ZYViewPager
    public ZYViewPager contentPager;
    
	/**
	 * Copies the caller's bundle into a new one, so later changes to args do not reach the
	 * fragment; with null args no arguments are set at all.
	 */
	public static LoginFragment newInstance(Bundle args) {
		LoginFragment fragment = new LoginFragment();
		if (args!= null) {
			Bundle bundle = new Bundle();
			bundle.putAll(args);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

    @Override
    public boolean onBackPress() {
		// The presenter decides whether the back press is consumed.
		return mPresenter.confirmExit();
    }
    
    @Override
    public boolean enableGesture() {
    	// Starts false; only showPhoneIdentify and showPhoneBindVerify switch it on.
    	return gestureEnabled;
    }
    
    /**
     * 切换到修改页面
     * @param phone
     */
    public void showChangePwd(String phone) {
    	titleBar.setTitle("修改密码");
        // The stub is removed from the hierarchy once inflated, so calling this after another show
        // method finds no stub and fails.
        ViewStub viewStub = rootView.findViewById(R.id.account_stub);
        viewStub.setLayoutResource(R.layout.account_main_changepwd);
        viewStub.inflate();
        viewStub.requestFocus();
		pcodeView = new LoginViewPcode(getActivity());
		changePwdView = new LoginViewChangePwdByPwd(getActivity());
		contentPager = rootView.findViewById(R.id.login_content);
		contentPager.setCanScroll(false);
		ArrayList<View> views = new ArrayList<View>();
		views.add(pcodeView);
		views.add(changePwdView);
		PageAdapter adapter = new PageAdapter(views);
		// Page 0 is the code view and page 1 the password-change view; swipes are disabled, so
		// only the switch button changes pages.
		contentPager.setAdapter(adapter);
		switchTypeButton = rootView.findViewById(R.id.account_main_switchlogintype);
		pcodeView.setPhone(phone);
		pcodeView.setupForChangePwd();
		pcodeView.setPcodeCallback(pcodeCallback);
		pcodeView.setCodeCallback(codeCallback);
		changePwdView.setListener(changePwdCallback);
		switchTypeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between the two pages with animation, which triggers PageChangeListener
				// to update the button text.
				contentPager.setCurrentItem(contentPager.getCurrentItem()==0?1:0, true);
			}
		});
		// Constructed with false, so the listener uses the password-change texts rather than the
		// login ones.
		contentPager.setOnPageChangeListener(new PageChangeListener(false));
		switchTypeButton.setText("通过验证原密码修改");
    }
    
    /**
     * Serves a fixed list of views in list order. The view itself is returned from instantiateItem
     * as the page key, which is why isViewFromObject compares by identity.
     */
    public class PageAdapter extends PagerAdapter {
		public ArrayList<View> views;
		
		public PageAdapter(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views.get(position);
			container.addView(view);
			return view;
		}
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		/**
		 * Chooses the text set: true for the login pager (code/password), false for the
		 * password-change pager.
		 */
		public boolean isLoginTab = false;
		
		public PageChangeListener(boolean isLogin) {
			isLoginTab = isLogin;
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int currentPage) {
			if (isLoginTab) {
		        // The button always names the other mode, and the title names the current one. For
		        // example, on page 0 the title reads the code-login string and the button offers
		        // account-password login.
		        switchTypeButton.setText(currentPage==0?"账号密码登录":getResources().getString(R.string.login_with_pcode));
		        titleBar.setTitle(currentPage==0?getResources().getString(R.string.login_with_pcode) : "账号密码登录");
				if (currentPage == 0) {
					// Only the code page gets onSelected, each time the login pager lands on page
					// 0.
					pcodeView.onSelected();
				}
			}else {
				switchTypeButton.setText(currentPage==0?"通过验证原密码修改":"手机号找回密码"); 
				if (currentPage == 1) {
					// Reports page 2 to LoginHelper when the original-password page appears;
					// LoginSetpwdFragment reports 1 for its screen.
					LoginHelper.onPageShown(2);
				}
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
	}
	
	//是否待定状态切换
	public boolean pending = false;
	
	/**
	 * 展示登录主页面
	 */
    public void showLoginMain()
    {
        titleBar.setTitle(R.string.login_with_pcode);//设置TitleBar的标题
        ViewStub viewStub = rootView.findViewById(R.id.account_stub);
        viewStub.setLayoutResource(R.layout.account_main_login);//导入页面布局
        viewStub.inflate();
        viewStub.requestFocus();
		pcodeView = new LoginViewPcode(getActivity());
		// Only this login layout hands the presenter to the pcode view directly; the other show
		// methods wire it through callbacks only.
		pcodeView.setPresenter(mPresenter);
		passwordView = new LoginViewPassword(getActivity());
		contentPager = rootView.findViewById(R.id.login_content);
		contentPager.setCanScroll(false);//切换验证方式 禁止viewPager滑动切换
		ArrayList<View> views = new ArrayList<View>();
		views.add(pcodeView);
		views.add(passwordView);
		PageAdapter adapter = new PageAdapter(views);
		contentPager.setAdapter(adapter);//初始化viewPager的内容
		switchTypeButton = rootView.findViewById(R.id.account_main_switchlogintype);
		pcodeView.setPcodeCallback(pcodeCallback);//验证码登录回调
		pcodeView.setCodeCallback(codeCallback);//验证码 获取回调
		// Password login submits through the same pcodeCallback as code login, so both reach
		// submitLogin and differ only by the loginType the view passes.
		passwordView.setPrimaryCallback(pcodeCallback);//密码登录回调
		passwordView.setSecondaryCallback(passwordCallback);//密码登录二次回调 点击忘记密码时 回调
		switchTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loginMode mirrors the target page index: 0 for the code page and 1 for the
				// password page. Clicking on page 0 sets it to 1.
				loginMode = contentPager.getCurrentItem()==0?1:0;
			    contentPager.setCurrentItem(loginMode, true);
			    if(pcodeView!=null){
			    	String phone = pcodeView.getPhone();
			    	// Carries the phone typed on the code page over to the account field of the
			    	// password page before it shows.
			    	fillPasswordPhone(phone);//专门为密码登录初始化手机号码
			    }
			    updateBottomLayout();//更换登录相应视图的底部视图
			    LoginHelper.onLoginModeChanged(loginMode);//跟随切换
			}
		});//登录方式切换监听
		contentPager.setOnPageChangeListener(new PageChangeListener(true));
		switchTypeButton.setText("账号密码登录");
		// Reports the initial mode 0 to match the pager starting on the code page.
		LoginHelper.onLoginModeChanged(0);
		bottomLayout = rootView.findViewById(R.id.bottom_layout);
		threePlatformLayout = rootView.findViewById(R.id.threeplatform_layout);
		TextView useAgreement = rootView.findViewById(R.id.useAgreement);
		useAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		useAgreement.getPaint().setAntiAlias(true);//抗锯齿
		TextView privacyPolicy = rootView.findViewById(R.id.privacyPolicy);
		privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		privacyPolicy.getPaint().setAntiAlias(true);//抗锯齿
		useAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.onUserAgreementClick(loginMode);
				mPresenter.openUserAgreement();
			}
		});
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginHelper.onPrivacyPolicyClick(loginMode);
				mPresenter.openPrivacyPolicy();
			}
		});
		// Runs once here so the bottom area matches loginMode 0 before any switch; bottomLayout is
		// null until this method has run.
		updateBottomLayout();
    } 
    
    /**
     * 根据当前视图切换登录方式 更换相应视图的底部布局
     */
    public void updateBottomLayout() {
		switch (loginMode) {
		case MODE_PASSWORD:
			// Case MODE_PASSWORD (0) is the code page. When the bottom is hidden, the third-party
			// block is also pinned to the parent's bottom with a 23dp margin. The MODE_PCODE case
			// only toggles visibility.
			if (LoginHelper.shouldHideBottom()) {
				//隐藏底部布局
				bottomLayout.setVisibility(View.GONE);
				
				//更改位置
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) threePlatformLayout.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.bottomMargin = Util.dipToPixel2(getActivity(), 23);
				threePlatformLayout.setLayoutParams(lp);
			} else {
				//显示底部布局
				bottomLayout.setVisibility(View.VISIBLE);
			}
			break;
		case MODE_PCODE:
			if (LoginHelper.shouldHideBottom()) {
				bottomLayout.setVisibility(View.GONE);
			} else {
				bottomLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
    
 
    
    //自动填充手机号
    public void autoFillPhone() {
    	String phone = TelephonyUtils.getPhoneNumber(getActivity());
    	// Skips empty numbers and the literal "Unknown" in any letter case.
    	if (!TextUtils.isEmpty(phone) && !phone.equalsIgnoreCase("Unknown")) {
    		if (pcodeView!=null) {
    			// Fills only an empty field, so a number the user already typed is never
    			// overwritten.
    			if (TextUtils.isEmpty(pcodeView.getPhone())) {
    				pcodeView.setPhone(phone);
    			}
    		}
    	}
    }
    
    
    /**
     * 填充密码页面手机号
     * @param phone
     */
    public void fillPasswordPhone(String phone) {
    	if (passwordView!=null) {
			passwordView.fillAccount(phone);
		}
    }
    
    
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    	// Any non-null result with a password view fills the account from the "phone" extra.
    	// Intent.getStringExtra gives null when that extra is absent.
    	if (data!=null) {
    		if (passwordView!=null) {
    			String phone = data.getStringExtra("phone");
    			passwordView.fillAccount(phone);
			}
		}
    }
    
    
    
  //保存并恢复当前页面index
  	@Override
  	public void onSaveInstanceState(Bundle outState) {
  		super.onSaveInstanceState(outState);
  		if (contentPager!=null) {
  			// Saves the pager index only when a show method has created the pager.
  			outState.putInt("index", contentPager.getCurrentItem());
  		}
  	}
  	
  	@Override
  	public void onViewStateRestored(Bundle savedInstanceState) {
  		super.onViewStateRestored(savedInstanceState);
  		if (savedInstanceState!=null) {
  			if (contentPager!=null) {
  				// Bundle.getInt yields 0 when "index" is missing. This restores only the pager
  				// page, not loginMode or the bottom layout.
  				contentPager.setCurrentItem(savedInstanceState.getInt("index"), false);
  			}
  		}
  	}

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        setPresenter(new LoginPresenter2(this));
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The shell holds only the title bar and the stub; all content comes later from a show
        // method.
        rootView = inflater.inflate(R.layout.account_main, null);
        titleBar = rootView.findViewById(R.id.public_title);
        titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	mPresenter.goBack();
            }
        });
        titleBar.setImmersive(getIsImmersive());
        return rootView;
    }
    
    //手机号登录回调
     public PcodeCallback pcodeCallback = new PcodeCallback(){

		@Override
		public void onSubmit(LoginType loginType, String phone, String code) {
			  // The empty fourth argument is passed for every submit from the code and password
			  // views.
			  mPresenter.submitLogin(loginType,phone,code,"");
		}
		
	};
	
	 //使用密码登录 的回调（点击忘记密码使用）
    public NextStepCallback passwordCallback = new NextStepCallback() {
		
		@Override
		public void onNext() {
			// Forget-password taps on the password view open the forgot-password flow through the
			// presenter.
			mPresenter.openForgetPassword();
		}
	};
	
	//验证码回调
	public CodeCallback codeCallback = new CodeCallback() {
		
		@Override
		public void onGetCode(String newPCodeSid, int Mode) {
			// Passes false as the third argument, where LoginForgetpwdFragment passes true to
			// requestCode.
			mPresenter.loginWithCode(newPCodeSid, Mode, false);
		}
	};
	
	//修改密码回调
	public PasswordCallback changePwdCallback = new PasswordCallback() {
		
		@Override
		public void onChangePassword(String oldPassword, String newPassword) {
			// Forwards the old and new passwords from the change view unchanged.
			mPresenter.submitCode(oldPassword, newPassword);
		}
	};
    
	/**
	 * 展示手机校验
	 */
    public void showPhoneIdentify(String phone) {
    	//修改布局
    	showPhoneBind();
    	// Overrides the bind title that showPhoneBind just set; this needs showPhoneBind to have
    	// assigned pcodeView and the tip views first.
    	titleBar.setTitle(getResources().getString(R.string.account_phone_identify));
    	// Maps a null or empty phone to an empty string before it reaches the view.
    	pcodeView.setPhone(TextUtils.isEmpty(phone)?"":phone);
    	// Locks the phone field so only the given number can be verified.
    	pcodeView.setEditable(false);
    	gestureEnabled = true;
    	tipNewDevice.setVisibility(View.VISIBLE);
    	tipVerify.setVisibility(View.VISIBLE);
    	tipVerify.setText(getResources().getString(R.string.account_safe_identify_tip));
    	lostPhoneLink.setVisibility(View.VISIBLE);
    	lostPhoneLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPresenter.openUnbindPage();
			}
		});
    	// Logs a show event tagged account_code for this identity-check page.
    	EventMapData map = new EventMapData();
    	map.page_type = "account_code";
    	map.page_name = "验证码校验账号";
    	map.cli_res_type = "show";
    	Util.showEvent(map);
    }
    
    //展示手机绑定的验证
    public void showPhoneBindVerify() {
    	// Inflates the bind layout and assigns the tip views, which stay null until this call.
    	showPhoneBind();
    	//显示绑定说明
    	tipNewDevice.setVisibility(View.VISIBLE);
    	tipVerify.setVisibility(View.VISIBLE);
    	tipVerify.setText(getResources().getString(R.string.account_safe_bind_tip));
    	gestureEnabled = true;
    	EventMapData map = new EventMapData();
    	map.page_type = "account_phone";
    	map.page_name = "手机号校验账号";
    	map.cli_res_type = "show";
    	Util.showEvent(map);
    }
    
    
    /**
     * 展示手机绑定页面
     */
    public void showPhoneBind () {
    	//修改文案
    	titleBar.setTitle(getResources().getString(R.string.account_phone_bind));
    	//展示绑定页面
    	ViewStub viewStub = rootView.findViewById(R.id.account_stub);
    	viewStub.setLayoutResource(R.layout.account_main_bindphone);
    	viewStub.inflate();
    	
    	// Unlike the pager-based layouts, the pcode view here is found in the inflated layout
    	// rather than constructed in code.
    	pcodeView = rootView.findViewById(R.id.login_pcode);
    	pcodeView.setPcodeCallback(pcodeCallback);
    	pcodeView.setCodeCallback(codeCallback);
    	pcodeView.setButtonText(getResources().getString(R.string.btn_ok));
    	
    	tipNewDevice = rootView.findViewById(R.id.login_new_divice_tip);
    	tipVerify = rootView.findViewById(R.id.login_new_divice_verify_tip);
    	lostPhoneLink = rootView.findViewById(R.id.login_phone_lost);
    }
    
    
    /**
     * pcode展示验证码校验
     */
    public void showPcodeVerify(String phone) {
    	pcodeView.setVerifyPhone(phone);
    	pcodeView.setStatus(false,true,"");
    	// Same sequence as LoginForgetpwdFragment.showPhoneVerify: set the phone, reset the
    	// status, then show the verify step.
    	pcodeView.showVerify();
    }
    
    /**
     * 设置pcodelayout的状态
     * @param isBind
     * @param canSend
     * @param errorTip
     */
    public void setPcodeStatus(boolean isBind, boolean canSend, String errorTip) {
    	pcodeView.setStatus(isBind, canSend, errorTip);
    }
    
    public void resetPagerHeight() {
    	// Resets the pcode view to state 0 whether or not the height changes.
    	pcodeView.setState(0);
    	//重置
    	if (LoginHelper.shouldHideBottom()) {
			if (contentPager!=null) {
				// The cast requires the pager's parent to be a LinearLayout; otherwise it throws
				// ClassCastException.
				LinearLayout.LayoutParams  lp = (LinearLayout.LayoutParams) contentPager.getLayoutParams();
				// 260 is in dp; Util.dipToPixel2 converts it to pixels before it becomes the fixed
				// pager height.
				lp.height = Util.dipToPixel2(260);
				contentPager.setLayoutParams(lp);
			}
		}
    }
    
}
