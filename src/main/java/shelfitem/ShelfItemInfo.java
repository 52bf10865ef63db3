package shelfitem;

/**
 * 书架条目信息；书架页面只持有它的引用。
 */
public class ShelfItemInfo {
}
