package download;

/**
 * 知识付费节目(类型 27)已下载文件的管理, 与有声书相同(见 ShelfCursorData), 路径取类型 27 的 PathProvider。
 */
public class DigestCallback extends ShelfCursorData {

    @Override
    protected int getType() {
        return 27;
    }
}
