package shelfedit;

/**
 * 书架编辑模式的辅助对象；书架页面只持有它的引用。
 */
public class ShelfEditHelper {
}
