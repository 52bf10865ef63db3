package shelfui;

/**
 * 书架拖动控制；书架页面只持有它的引用。
 */
public class DragController {
}
