/*
 * Prepares the chapter-end interaction template. It passes subscribe parameters through from the
 * listener, adds the author rank tag keys to a copy of the replacement map, and writes the default
 * avatar and gift images if they are missing.
 */
package app.cache;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.util.HashMap;
import java.util.Map;

import galvono.GalvoNoUtil;
import galvono.GiftResponse;

/**
 * 章末互动模板的参数与本地资源
 */
public class CacheHelper {

    public static Map<String, String> getSubscribeParams(String chapterId, CacheListener listener) {
        // A null listener gives null, which means no subscribe area.
        return listener == null ? null : listener.getSubscribeParams(chapterId);
    }

    /**
     * 在替换表上加作者等级标签：没有标签时 AuthorRankDisplay 为 none，模板据此隐藏标签；
     * 标签没有自己的跳转地址时用作者主页地址。
     */
    public static HashMap<String, String> buildTemplateParams(Map<String, String> map, String authorUrl, GiftResponse.AuthorRankTag rankTag) {
        // A copy, so the caller's map is never changed. A null map starts from an empty table.
        HashMap<String, String> params = new HashMap<>();
        if (map != null) {
            params.putAll(map);
        }
        if (rankTag == null) {
            params.put("AuthorRankDisplay", "none");
            return params;
        }
        params.put("AuthorRankDisplay", "inline");
        params.put("AuthorRank", String.valueOf(rankTag.rank));
        params.put("AuthorRankTitle", rankTag.title == null ? "" : rankTag.title);
        params.put("AuthorRankStyle", rankTag.style == null ? "" : rankTag.style);
        String url = TextUtils.isEmpty(rankTag.url) ? authorUrl : rankTag.url;
        params.put("AuthorRankURL", "iReaderGiftAuthor://" + (url == null ? "" : url));
        return params;
    }

    /**
     * 备好模板渲染时兜底用的默认头像和默认礼物图
     */
    public static void preloadResources() {
        String avatar = GalvoNoUtil.getDefaultAvatarPath();
        // Each file is written only when absent, after its directory is created, so repeated calls
        // do nothing once both exist.
        if (!FILE.isExist(avatar)) {
            FILE.createDirWithFile(avatar);
            GalvoNoUtil.saveDefaultAvatar(avatar);
        }
        String gift = GalvoNoUtil.getDefaultGiftPath();
        if (!FILE.isExist(gift)) {
            FILE.createDirWithFile(gift);
            GalvoNoUtil.saveErrorGiftImage(gift);
        }
    }
}
