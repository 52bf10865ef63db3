package sync.model;

import java.util.List;

/**
 * 云书架列表拉取结果
 */
public interface BookListCallback<T>
{
    /**
     * @param total     服务端书籍总数
     * @param books     本次返回的书籍
     * @param unchanged 未变化的书籍数
     * @param added     新增书籍数
     */
    void onSuccess(int total, List<T> books, int unchanged, int added);

    void onFail(String failReason);
}
