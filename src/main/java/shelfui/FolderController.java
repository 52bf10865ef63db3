package shelfui;

/**
 * 分类面板控制；书架页面只持有它的引用。
 */
public class FolderController {
}
