/*
 * Carries the default text, author and optional gift for one render from GalvoNoManager to
 * GalvoNoUtil; a null gift leads to a no-gift template.
 */
package galvono;

import galvono.GiftResponse.GiftAuthor;
import galvono.GiftResponse.ReceivedGift;

/**
 * 渲染及缓存模型
 */
public class GiftRenderData {
    public String defaultDesc;
    public GiftAuthor author;
    public ReceivedGift gift;

    public GiftRenderData(String defaultDesc, GiftAuthor author, ReceivedGift gift) {
        this.defaultDesc = defaultDesc;
        this.author = author;
        this.gift = gift;
    }
}
