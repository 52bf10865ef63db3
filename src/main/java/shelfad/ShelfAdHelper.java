package shelfad;

/**
 * 书架广告位辅助；书架页面只持有它的引用。
 */
public class ShelfAdHelper {
}
