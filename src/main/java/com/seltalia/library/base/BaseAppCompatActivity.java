package com.seltalia.library.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seltalia.fairyland.MintsApplication;
import com.seltalia.fairyland.R;

/**
 * Activity 基类：子类给出布局和初始化，统一处理传入参数、切换动画、跳转和沉浸式状态栏。
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    public enum TransitionMode {
        LEFT, RIGHT, BOTTOM
    }

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (toggleOverridePendingTransition()) {
            switch (getOverridePendingTransitionMode()) {
                case LEFT:
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case RIGHT:
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    break;
                case BOTTOM:
                    overridePendingTransition(R.anim.push_bottom_in, 0);
                    break;
            }
        }
        super.onCreate(savedInstanceState);
        mContext = this;
        MintsApplication.addActivity(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            getBundleExtras(extras);
        }
        if (isApplyKitKatTranslucency()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (getContentViewLayoutID() != 0) {
            setContentView(getContentViewLayoutID());
        }
        initViewsAndEvents();
    }

    @Override
    protected void onDestroy() {
        MintsApplication.removeActivity(this);
        super.onDestroy();
    }

    protected abstract int getContentViewLayoutID();

    protected abstract void initViewsAndEvents();

    protected void getBundleExtras(Bundle extras) {
    }

    protected boolean toggleOverridePendingTransition() {
        return false;
    }

    protected TransitionMode getOverridePendingTransitionMode() {
        return TransitionMode.RIGHT;
    }

    protected boolean isApplyKitKatTranslucency() {
        return true;
    }

    public Context getContext() {
        return mContext;
    }

    protected void readyGo(Class<?> clazz) {
        readyGo(clazz, null);
    }

    protected void readyGo(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void readyGoThenKill(Class<?> clazz) {
        readyGo(clazz);
        finish();
    }

    public void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
