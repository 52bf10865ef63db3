package shelfedit;

/**
 * 分类（文件夹）操作的结果回调。
 */
public class FolderTaskHelper {

    public interface Callback {
        /** type 为操作类型，success 为是否成功 */
        void onComplete(int type, boolean success);
    }
}
