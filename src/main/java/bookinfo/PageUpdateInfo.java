package bookinfo;

/**
 * 在线阅读接口(book/read)对一章的回答: status 为 1 时 content/link 可显示;
 * detail 为章节详情页, 其 status 为 1 时优先显示.
 */
public class PageUpdateInfo {
    public int code = -1;
    public String msg;
    public int status;
    public String content;
    public String link;
    public Detail detail;

    public static class Detail {
        public int status;
        public String content;
        public String link;
    }
}
