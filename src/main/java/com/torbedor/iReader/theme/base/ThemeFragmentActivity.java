package com.torbedor.iReader.theme.base;

import androidx.fragment.app.FragmentActivity;

/**
 * 主题相关的 Activity 基类；阅读器页面的通用逻辑在 ActivityBase 中
 */
public class ThemeFragmentActivity extends FragmentActivity {
}
