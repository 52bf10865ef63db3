/*
 * Immutable record of the download waiting on payment; startOrder reuses its saved request path
 * and type to send a new charge request through AutoBuyConfig.
 */
package pay;

import com.torbedor.iReader.app.URL;

import app.pay.AutoBuyConfig;

/**
 * 等待付费的那次下载: 书、章节, 以及计费请求的保存路径和类型。
 */
public class AutoBuyInfo {
    private final int mBookId;
    private final int mChapterId;
    private final String mPath;
    private final int mType;

    public AutoBuyInfo(int bookId, int chapterId, String path, int type) {
        mBookId = bookId;
        mChapterId = chapterId;
        mPath = path;
        mType = type;
    }

    public int getBookId() {
        return mBookId;
    }

    public int getChapterId() {
        return mChapterId;
    }

    public String getPath() {
        return mPath;
    }

    public int getType() {
        return mType;
    }

    /**
     * 登录或付费完成后, 用订购地址为同一下载重新计费
     */
    public void startOrder(String orderUrl, int bookId, int chapterId) {
        // The order URL gets the common parameters from appendURLParam before the request is made.
        AutoBuyConfig.getInstance().request(URL.appendURLParam(orderUrl), mPath, mType);
    }
}
