package com.torbedor.iReader.theme.base;

import androidx.fragment.app.Fragment;

/**
 * 主题相关的 Fragment 基类；页面的通用逻辑在 BaseFragment 中
 */
public class ThemeFragment extends Fragment {
}
