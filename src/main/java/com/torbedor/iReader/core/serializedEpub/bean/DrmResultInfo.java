package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * 取 DRM token 失败的结果: 服务端返回码和提示, 出错的书和章节, 以及 DRM 状态
 * (1 可开通会员, 3 只给一个"知道了"按钮, 其他为取消/重试)。
 */
public class DrmResultInfo {
    public int code;
    public String msg;
    public int bookId;
    public int chapterId;
    public int mStatus;

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int status) {
        this.code = code;
        this.msg = msg;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.mStatus = status;
    }
}
