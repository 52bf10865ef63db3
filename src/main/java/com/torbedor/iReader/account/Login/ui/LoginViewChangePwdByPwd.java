/*
 * Form for changing a password by typing the old and the new one. initView inflates the layout,
 * caps input lengths and connects one text watcher, one click listener and one focus listener to
 * the fields. The watcher enables submit only while the old password is non-empty and the new one
 * has at least 8 characters. A submit click passes both raw strings to the PasswordCallback set
 * through setListener.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.DeleteEditText;

import callback.PasswordCallback;

public class LoginViewChangePwdByPwd extends LinearLayout {
    public DeleteEditText oldPasswordView;
    public DeleteEditText newPasswordView;

    public Button submitButton;

    public PasswordCallback listener;

    public LoginViewChangePwdByPwd(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewChangePwdByPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.account_changepwd_bypwd, this);

        oldPasswordView = findViewById(R.id.account_block_password_change_oldpwd);
        // The old password accepts up to 20 characters. The new one is capped at 16, so together
        // with isInputValid a new password must be 8 to 16 characters long.
        oldPasswordView.setMaxInputLength(20);
        oldPasswordView.setInputHint("输入原密码");

        newPasswordView = findViewById(R.id.account_block_password_change_newpwd);
        newPasswordView.setMaxInputLength(16);
        newPasswordView.setInputHint("输入新密码");

        submitButton = findViewById(R.id.account_block_password_change_submit);

        // Both fields share the watcher, so editing either one re-checks the pair. Until the first
        // edit, the button keeps whatever enabled state the layout gives it.
        newPasswordView.addInputWatcher(textWatcher);
        oldPasswordView.addInputWatcher(textWatcher);
        submitButton.setOnClickListener(submitClickListener);

        oldPasswordView.setOnFocusChangeListener(focusChangeListener);
        newPasswordView.setOnFocusChangeListener(focusChangeListener);

        submitButton.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.login_submit_selector));
    }

    private boolean isInputValid() {
        String oldPwd = oldPasswordView.getInputText().toString();
        String newPwd = newPasswordView.getInputText().toString();
        // For example, new "1234567" (7 characters) is rejected, while new "12345678" with any
        // non-empty old password is accepted.
        return !(TextUtils.isEmpty(newPwd) || newPwd.length() < 8 || TextUtils.isEmpty(oldPwd));
    }

    public void setListener(PasswordCallback listener) {
        this.listener = listener;
    }

    /**
     * submit() does not consult isInputValid. It forwards whatever text is present, including
     * empty strings.
     */
    public void submit() {
        if (listener != null) {
            listener.onChangePassword(oldPasswordView.getInputText().toString(), newPasswordView.getInputText().toString());
        }
    }

    public TextWatcher textWatcher = new TextWatcher() {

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
            if (isInputValid()) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    };

    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checking the view means the listener acts only for submitButton, even if it is
            // attached elsewhere.
            if (v.equals(submitButton)) {
                if (listener != null) {
                    listener.onChangePassword(oldPasswordView.getInputText()
                            .toString(), newPasswordView.getInputText().toString());
                }
            }
        }
    };

    public View.OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        // Marks the field's parent container as selected only while the field is both enabled and
        // focused, which lets the container style highlight the active row.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ((ViewGroup) v.getParent()).setSelected(v.isEnabled() && hasFocus);
        }
    };

}
