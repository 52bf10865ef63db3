package com.torbedor.iReader.ui.view.widget.editor.bean;

/**
 * A book inserted into an idea: shown as a card (cover, name, author), sent as its id.
 */
public class BookInsertInfo {
    public String bookId;
    public String bookName;
    public String author;
    public String pic;
}
