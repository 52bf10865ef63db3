/*
 * A form that collects a phone number and an SMS code, sends the code request to a CodeCallback
 * and the filled-in form to a PcodeCallback. Every text edit, every state change and every
 * countdown end goes through updateButtons, which recomputes the enabled state of both buttons
 * from three shared fields: state, canSend and the current input. The request flow runs in a fixed
 * order. requestCode clears canSend, the host asks for the code, and the host then reports the
 * result through setStatus, which starts or stops the countdown. The countdown ticks once a second
 * on this view's own message queue and pauses while the view is detached.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import account.login.LoginType;
import app.presenter.LoginPresenter2;
import callback.CodeCallback;
import callback.PcodeCallback;

/**
 * 手机号 + 验证码表单, 用于验证码登录、绑定手机、校验账号、找回 / 修改密码。
 * “获取验证码”交给 CodeCallback, 发送结果由 setStatus 回填（成功则倒计时 COUNTDOWN_SECONDS 秒后才能重发）;
 * 提交交给 PcodeCallback, 登录方式由 setupForXxx 决定。登录页（setPresenter）要先勾选用户协议, 未勾选时弹窗确认。
 */
public class LoginViewPcode extends LinearLayout {
    public static final int STATE_INPUT = 0;
    public static final int STATE_COUNTDOWN = 1;
    public static final int COUNTDOWN_SECONDS = 60;
    public static final int PHONE_LENGTH = 11;
    public static final int CODE_MIN_LENGTH = 4;

    public DeleteEditText phoneView;
    public DeleteEditText codeView;
    public TextView getCodeView;
    public TextView verifyView;
    public TextView tipView;
    public CheckBox agreementView;
    public Button submitButton;

    public PcodeCallback pcodeCallback;
    public CodeCallback codeCallback;
    /**
     * A non-null presenter marks this form as the login page: it shows the agreement checkbox and
     * makes confirmAgreement ask before any request or submit.
     */
    public LoginPresenter2 presenter;
    public LoginType loginType = LoginType.Phone;

    /**
     * Holds STATE_INPUT or STATE_COUNTDOWN. While it holds STATE_COUNTDOWN the get-code button
     * stays disabled whatever canSend says.
     */
    public int state = STATE_INPUT;
    /**
     * Seconds still shown on the get-code button. It is only meaningful while state is
     * STATE_COUNTDOWN.
     */
    public int secondsLeft;
    /** 服务端是否允许再次发送; 发出请求后到结果回来前为 false, 防止重复点击 */
    public boolean canSend = true;

    public LoginViewPcode(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors call this after super(), so every view field is bound before any public
     * setter can touch it.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.account_login_pcode, this);
        verifyView = findViewById(R.id.login_pcode_verify);
        phoneView = findViewById(R.id.login_pcode_phone);
        phoneView.setInputHint("请输入手机号");
        phoneView.setEditInputType(InputType.TYPE_CLASS_PHONE);
        phoneView.setMaxInputLength(PHONE_LENGTH);
        codeView = findViewById(R.id.login_pcode_code);
        codeView.setInputHint("请输入验证码");
        codeView.setEditInputType(InputType.TYPE_CLASS_NUMBER);
        // The code field takes at most 6 digits, and submit unlocks at CODE_MIN_LENGTH, so codes
        // of 4 to 6 characters can be submitted.
        codeView.setMaxInputLength(6);
        getCodeView = findViewById(R.id.login_pcode_getcode);
        getCodeView.setText(R.string.login_get_code);
        tipView = findViewById(R.id.login_pcode_tip);
        agreementView = findViewById(R.id.login_pcode_agreement);
        submitButton = findViewById(R.id.login_pcode_submit);

        phoneView.addInputWatcher(inputWatcher);
        codeView.addInputWatcher(inputWatcher);
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // With both fields empty on creation, this first pass leaves both buttons disabled.
        updateButtons();
    }

    /**
     * Field initializers run after super() returns but before the rest of the constructor, so this
     * watcher is already set when initView registers it.
     */
    public TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateButtons();
        }
    };

    /**
     * The check trims only the ends. "12345678901" passes, a 10-digit entry fails on length, and
     * "1234567 901" fails isDigitsOnly.
     */
    private boolean isPhoneValid() {
        String phone = getPhone();
        return phone.length() == PHONE_LENGTH && TextUtils.isDigitsOnly(phone);
    }

    private String getCode() {
        return codeView.getInputText().toString().trim();
    }

    private void updateButtons() {
        // The get-code button needs all three conditions. Valid input alone does not re-enable it
        // after a send until canSend comes back true.
        getCodeView.setEnabled(state == STATE_INPUT && canSend && isPhoneValid());
        submitButton.setEnabled(isPhoneValid() && getCode().length() >= CODE_MIN_LENGTH);
    }

    /**
     * 登录页要求先同意用户协议: 已勾选返回 true; 否则弹窗, 用户确认后勾选并执行 next, 返回 false
     */
    private boolean confirmAgreement(final Runnable next) {
        if (presenter == null || agreementView.isChecked()) {
            return true;
        }
        presenter.showAgreementDialog(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventCode, Object extend) {
                if (eventCode == EVENT_OK) {
                    agreementView.setChecked(true);
                    next.run();
                }
            }
        });
        return false;
    }

    private void requestCode() {
        // Short-circuit order means the agreement dialog only appears once the phone number is
        // valid.
        if (!isPhoneValid() || !confirmAgreement(new Runnable() {
            @Override
            public void run() {
                requestCode();
            }
        })) {
            return;
        }
        // This is cleared before the callback, so a second tap can't send again. Only setStatus or
        // setState(STATE_INPUT) set canSend back to true.
        canSend = false;
        updateButtons();
        if (codeCallback != null) {
            codeCallback.onGetCode(getPhone(), 0);
        }
    }

    private void submit() {
        if (!confirmAgreement(new Runnable() {
            @Override
            public void run() {
                submit();
            }
        })) {
            return;
        }
        // Input is not rechecked here; the click can only arrive while updateButtons has the
        // submit button enabled.
        if (pcodeCallback != null) {
            pcodeCallback.onSubmit(loginType, getPhone(), getCode());
        }
    }

    /**
     * Reposts itself every 1000 ms. The state guard makes a tick that is already queued harmless
     * after stopCountdown.
     */
    private Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_COUNTDOWN) {
                return;
            }
            // When the count reaches zero, the get-code button re-enables only if canSend is also
            // true. If the host reported that no resend is allowed, the button stays off after the
            // countdown.
            if (--secondsLeft <= 0) {
                state = STATE_INPUT;
                getCodeView.setText(R.string.login_get_code);
                updateButtons();
            } else {
                getCodeView.setText(getResources().getString(R.string.login_get_code_again, secondsLeft));
                postDelayed(this, 1000);
            }
        }
    };

    private void startCountdown() {
        // Dropping any queued tick first keeps a restart during a running countdown from producing
        // two ticks per second.
        removeCallbacks(countdown);
        state = STATE_COUNTDOWN;
        // The count starts at 61 because run() decrements before showing the value. The button
        // then shows 60 down to 1, once a second, and the tick after "1" restores the button 60
        // seconds after the start.
        secondsLeft = COUNTDOWN_SECONDS + 1;
        countdown.run();
        updateButtons();
        codeView.requestFocus();
    }

    private void stopCountdown() {
        removeCallbacks(countdown);
        state = STATE_INPUT;
        getCodeView.setText(R.string.login_get_code);
        updateButtons();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ticks were removed on detach, so the countdown resumes where it stopped; time spent
        // detached is not counted.
        if (state == STATE_COUNTDOWN) {
            removeCallbacks(countdown);
            postDelayed(countdown, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(countdown);
    }

    public void setPhone(String phone) {
        // A null phone becomes an empty field, and the cursor moves to the end of the text.
        String text = phone == null ? "" : phone;
        phoneView.setInputText(text);
        phoneView.setInputSelection(text.length());
    }

    public String getPhone() {
        return phoneView.getInputText().toString().trim();
    }

    /** 修改密码: 手机号为已绑定的号码时不可改 */
    public void setupForChangePwd() {
        loginType = LoginType.ChangePwd;
        // The lock depends on the phone already shown, so call setPhone before this. An empty
        // phone leaves the field editable.
        setEditable(TextUtils.isEmpty(getPhone()));
        setButtonText("下一步");
    }

    public void setupForForget() {
        loginType = LoginType.Forget;
    }

    public void setPcodeCallback(PcodeCallback callback) {
        pcodeCallback = callback;
    }

    public void setCodeCallback(CodeCallback callback) {
        codeCallback = callback;
    }

    /** 登录页: 显示用户协议勾选框 */
    public void setPresenter(LoginPresenter2 presenter) {
        this.presenter = presenter;
        // A null presenter hides the checkbox and turns the agreement check off.
        agreementView.setVisibility(presenter == null ? View.GONE : View.VISIBLE);
    }

    /** 页面被切回时, 焦点放到第一个待填的输入框 */
    public void onSelected() {
        // An empty but disabled phone field is skipped, so focus goes to the code field instead.
        if (TextUtils.isEmpty(getPhone()) && phoneView.isEnabled()) {
            phoneView.requestFocus();
        } else {
            codeView.requestFocus();
        }
    }

    public void setEditable(boolean editable) {
        phoneView.setEnabled(editable);
    }

    public void setButtonText(String text) {
        submitButton.setText(text);
    }

    public void setVerifyPhone(String text) {
        verifyView.setText(text);
    }

    public void showVerify() {
        verifyView.setVisibility(View.VISIBLE);
        onSelected();
    }

    /**
     * 验证码发送结果
     *
     * @param sent    已发出: 开始倒计时; 否则停止倒计时
     * @param canSend 是否允许再次获取
     * @param tip     提示文字, 为空时隐藏
     */
    public void setStatus(boolean sent, boolean canSend, String tip) {
        // canSend is stored before the countdown starts or stops, so the updateButtons call inside
        // either branch already uses the new value.
        this.canSend = canSend;
        tipView.setText(tip);
        // A null or empty tip hides the tip line.
        tipView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
        if (sent) {
            startCountdown();
        } else {
            stopCountdown();
        }
    }

    /**
     * STATE_INPUT: 回到初始状态（停止倒计时, 清空验证码和提示, 允许获取）; STATE_COUNTDOWN: 开始倒计时
     */
    public void setState(int newState) {
        // Any value other than STATE_COUNTDOWN takes the reset path below.
        if (newState == STATE_COUNTDOWN) {
            startCountdown();
            return;
        }
        canSend = true;
        codeView.setInputText("");
        tipView.setVisibility(View.GONE);
        stopCountdown();
    }
}
