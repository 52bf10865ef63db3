package com.dalralia.ireadersdk;

/**
 * 书架上的一本书，由 DataApi 从阅读器的 IreaderProvider 读出
 */
public class Book {
    public String bookId;
    public String bookName;
    public String bookCoverPath;
    public String bookType;
    public String bookPic; // 封面地址
}
