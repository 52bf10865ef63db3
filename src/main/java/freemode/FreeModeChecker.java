/*
 * Two static checks that defer to the FreeControl singleton; isFreeMode also requires a real book
 * id.
 */
package freemode;

import android.text.TextUtils;

import com.torbedor.iReader.free.FreeControl;

/**
 * 免费模式与免广告特权的判断, 都以 FreeControl 的状态为准.
 */
public class FreeModeChecker {

    /** 免广告特权在有效期内: 章末激励视频等广告不出 */
    public static boolean isAdBlocked() {
        return FreeControl.getInstance().isFreeAd();
    }

    /** 这本书按免费模式阅读(当前是免费模式且是一本书城的书) */
    public static boolean isFreeMode(String bookId) {
        // An empty or "0" bookId returns false without consulting FreeControl.
        return !TextUtils.isEmpty(bookId) && !"0".equals(bookId) && FreeControl.getInstance().isCurrentFreeMode();
    }
}
