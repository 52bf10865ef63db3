/*
 * A single password field gates its submit button on length, and a valid click hands the raw text
 * to a SetPwdListener. The button's enabled state is recomputed after every edit.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.ui.view.DeleteEditText;

/**
 * 设置密码表单（注册后或找回密码后）: 密码长度 MIN_LENGTH 到 MAX_LENGTH 时才能提交。
 */
public class LoginViewSetPwd extends LinearLayout {
    public static final int MIN_LENGTH = 8;
    public static final int MAX_LENGTH = 16;

    public interface SetPwdListener {
        void onSetPassword(String pwd);
    }

    public DeleteEditText passwordView;
    public Button submitButton;
    public SetPwdListener listener;

    public LoginViewSetPwd(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.account_setpwd, this);
        passwordView = findViewById(R.id.setpwd_password);
        passwordView.setInputHint("请设置密码");
        // Input stops at MAX_LENGTH characters, so the upper bound in isPasswordValid mostly holds
        // on its own.
        passwordView.setMaxInputLength(MAX_LENGTH);
        submitButton = findViewById(R.id.setpwd_submit);
        passwordView.addInputWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button only changes here, on text edits. A listener that is set later does
                // not affect whether it is enabled.
                submitButton.setEnabled(isPasswordValid());
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is checked again at click time, and with no listener set the click does
                // nothing.
                if (listener != null && isPasswordValid()) {
                    listener.onSetPassword(passwordView.getInputText().toString());
                }
            }
        });
    }

    private boolean isPasswordValid() {
        // Counts raw characters without trimming, so spaces count: "1234 678" is 8 long and valid,
        // "1234567" is 7 long and rejected.
        int length = passwordView.getInputText().length();
        return length >= MIN_LENGTH && length <= MAX_LENGTH;
    }

    public void setListener(SetPwdListener listener) {
        this.listener = listener;
    }
}
