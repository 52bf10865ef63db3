package web;

/**
 * 网页会话的待处理标记: 非 0 时有网页发起、还没完成的加书架请求; 发出新请求前清零
 */
public class WebSession {
    public static int pendingFlag;
}
