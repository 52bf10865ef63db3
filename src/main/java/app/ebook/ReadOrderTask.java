package app.ebook;

import task.Task;

/**
 * 串版阅读的一个任务(下单、鉴权、下载等), 由 ReadOrderManager 按 key 调度;
 * order 为排序号, cancelAllBackgroundTask(order) 按它批量取消。
 */
public abstract class ReadOrderTask extends Task {
    protected String mKey;
    protected int mOrder;

    public ReadOrderTask(String key, int order) {
        mKey = key;
        mOrder = order;
    }

    public String getKey() {
        return mKey;
    }

    public int getOrder() {
        return mOrder;
    }
}
