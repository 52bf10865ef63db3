/*
 * Wraps FragmentManager calls in a small builder. with() captures the manager and
 * bottomAnimation() optionally chooses slide animations. Each replace, show or hide then opens its
 * own transaction with those animations and commits it at once.
 */
package com.draralio.sdk.common.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draralio.sdk.ui.R;

public class YLUIUtil {

    /**
     * Fragment 切换的链式写法, 每个动作各自提交一个事务
     */
    public static class FragmentOperate {
        private final FragmentManager mManager;
        /**
         * Zero in mEnter means no animation was chosen, and begin() then leaves the transaction's
         * animations unset.
         */
        private int mEnter, mExit;

        private FragmentOperate(FragmentManager manager) {
            mManager = manager;
        }

        public static FragmentOperate with(FragmentManager manager) {
            return new FragmentOperate(manager);
        }

        /** 从底部滑入, 向底部滑出 */
        public FragmentOperate bottomAnimation() {
            mEnter = R.anim.yl_slide_in_bottom;
            mExit = R.anim.yl_slide_out_bottom;
            return this;
        }

        private FragmentTransaction begin() {
            FragmentTransaction ft = mManager.beginTransaction();
            // The same pair serves as the enter/exit and the pop enter/exit animations.
            if (mEnter != 0) ft.setCustomAnimations(mEnter, mExit, mEnter, mExit);
            return ft;
        }

        public void replace(int containerId, Fragment fragment) {
            // commitAllowingStateLoss lets the commit run after the host has saved its state; the
            // change may then be lost if that saved state is restored.
            begin().replace(containerId, fragment).commitAllowingStateLoss();
        }

        public void show(Fragment fragment) {
            begin().show(fragment).commitAllowingStateLoss();
        }

        public void hide(Fragment fragment) {
            begin().hide(fragment).commitAllowingStateLoss();
        }
    }
}
