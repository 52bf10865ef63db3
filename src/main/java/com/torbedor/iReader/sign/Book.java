/*
 * Serializable holder for a recommended book's name, author, image, id, url and an integer type.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

/**
 * 日历卡片推荐的书
 */
public class Book implements Serializable {
    public String name;
    public String author;
    public String image;
    public String id;
    public String url;
    public int type;
}
