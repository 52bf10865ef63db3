/*
 * Account-and-password login form. initView inflates the layout, sets hints, input types and
 * length caps, and connects the watchers and click listeners. Each edit in either field re-runs
 * updateSubmitState, which enables submit only when both fields pass their checks. Clicks notify
 * LoginHelper first and then the matching callback if one is set. fillAccount lets the host
 * prefill the account and move focus to the next field to type.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.ui.view.DeleteEditText;

import app.util2.StringUtil;

import account.login.LoginType;

import helper.LoginHelper;

import callback.NextStepCallback;
import callback.PcodeCallback;

/**
 * Account-and-password login form. Submit goes to primaryCallback as a TorbedorId login, and the
 * forgot-password link goes to secondaryCallback.
 */
public class LoginViewPassword extends LinearLayout {
    public DeleteEditText accountView;
    public DeleteEditText passwordView;

    public TextView forgetPasswordView;
    public Button submitButton;

    public PcodeCallback primaryCallback;
    public NextStepCallback secondaryCallback;

    public LoginViewPassword(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_login_pwd, this);

        accountView = findViewById(R.id.account_block_phonenum_login_name);
        accountView.setInputHint("手机号 / 账号");
        accountView.setEditInputType(InputType.TYPE_CLASS_TEXT);
        // The account is capped at 16 characters and the password at 18. The text is sent
        // unchanged on submit, without trimming.
        accountView.setMaxInputLength(16);

        passwordView = findViewById(R.id.account_block_phonenum_login_password);
        passwordView.setInputHint("密码");
        // The password variation masks the typed characters.
        passwordView.setEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setMaxInputLength(18);

        forgetPasswordView = findViewById(R.id.account_block_phonenum_login_forget);
        submitButton = findViewById(R.id.account_block_phonenum_login_submit);

        accountView.addInputWatcher(accountWatcher);
        passwordView.addInputWatcher(passwordWatcher);
        forgetPasswordView.setOnClickListener(forgetClickListener);
        submitButton.setOnClickListener(submitClickListener);

    }

    private boolean isAccountValid() {
        String accout = accountView.getInputText().toString();
        // Evaluates to true whenever the text is non-empty and false when it is empty.
        return !TextUtils.isEmpty(accout) || accout.length() >= 6;
    }

    private boolean isPasswordValid() {
        String password = passwordView.getInputText().toString();
        return !TextUtils.isEmpty(password) || password.length() >= 6;
    }

    private void updateSubmitState() {
        boolean accountValid = isAccountValid();
        boolean passwordValid = isPasswordValid();
        // Submit is enabled only when both fields are valid. Both watchers call this method after
        // every change.
        submitButton.setEnabled(accountValid && passwordValid);
    }

    public void setPrimaryCallback(PcodeCallback primaryCallback) {
        this.primaryCallback = primaryCallback;
    }

    public void setSecondaryCallback(NextStepCallback secondaryCallback) {
        this.secondaryCallback = secondaryCallback;
    }

    public TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    public TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };
    public View.OnClickListener forgetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // LoginHelper is told first, so it runs even when no secondaryCallback has been set.
            LoginHelper.onForgetPassword();
            if (secondaryCallback != null) {
                secondaryCallback.onNext();
            }
        }
    };
    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // LoginHelper receives "1" before the callback runs, so it is called even without a
            // primaryCallback.
            LoginHelper.onLoginSubmit("1");
            if (primaryCallback != null) {
                // The login type is always TorbedorId here, and the raw account and password
                // strings are passed in that order.
                primaryCallback.onSubmit(LoginType.TorbedorId, accountView.getInputText().toString(),
                        passwordView.getInputText().toString());
            }
        }
    };

    /**
     * A non-empty name fills the account and moves focus to a cleared password field. An empty
     * name clears both fields and focuses the account.
     */
    public void fillAccount(String userName) {
        if (!StringUtil.isEmpty(userName)) {
            accountView.setInputText(userName);
            // Puts the cursor after the last character; for "reader01" the selection is 8.
            accountView.setInputSelection(userName.length());
            passwordView.setInputText("");
            passwordView.requestFocus();
        } else {
            accountView.setInputText("");
            accountView.requestFocus();
            passwordView.setInputText("");
        }
    }
}
