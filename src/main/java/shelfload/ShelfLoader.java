package shelfload;

/**
 * 书架数据加载器；书架页面只持有它的引用。
 */
public class ShelfLoader {
}
