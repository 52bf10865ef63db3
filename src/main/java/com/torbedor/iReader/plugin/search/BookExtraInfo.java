package com.torbedor.iReader.plugin.search;

/**
 * One local shelf book as handed to plugins by the local book search.
 */
public class BookExtraInfo {
    public long id;
    public int bookId;
    public int type;
    public String name;
    public String author;
    public String filePath;
    public String coverPath;
    public float readPercent;
    public long readTime;
}
