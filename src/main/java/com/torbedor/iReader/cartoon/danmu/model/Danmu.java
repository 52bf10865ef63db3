package com.torbedor.iReader.cartoon.danmu.model;

/**
 * 一条漫画弹幕, filled by fastjson from the danmu list and publish answers.
 */
public class Danmu {
    public static final int MAX_LENGTH = 30;

    public String id;
    public String content;
    public String bookId;
    public String chapterId;
    public String bookPage;
    /** 弹道 0..5 */
    public int arc;
    public String userName;

    /**
     * Puts the text on one line: line breaks become spaces, ends are trimmed and the text is cut
     * to MAX_LENGTH characters.
     */
    public void formatContent() {
        if (content == null) {
            content = "";
            return;
        }
        String text = content.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').trim();
        if (text.length() > MAX_LENGTH) {
            text = text.substring(0, MAX_LENGTH);
        }
        content = text;
    }
}
