package app.cache;

import java.util.Map;

/**
 * 章末互动（打赏 + 关注作者）的附加数据来源。templateCode 选模板变体（"CAD4" 为关注作者样式），
 * getSubscribeParams 给出关注区的占位值（模板里的 SubscribeText、SubscribeURL）；返回空表示本章不显示关注区。
 */
public abstract class CacheListener {
    public String templateCode;

    public abstract Map<String, String> getSubscribeParams(String chapterId);
}
