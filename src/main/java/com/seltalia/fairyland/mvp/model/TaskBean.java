/*
 * Describes one task row: an image value, a title, progress and button texts, and an int type, all
 * given to the single constructor and changeable through setters.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

public class TaskBean implements Serializable {
    private int imageSrc;
    private String title;
    private String progressStr;
    private String btnStr;
    private int type;


    /**
     * The only constructor, so every TaskBean starts with all five values set by the caller; no
     * argument is checked, and null strings are stored as given.
     */
    public TaskBean(int imageSrc, String title, String progressStr, String btnStr, int type) {
        this.imageSrc = imageSrc;
        this.title = title;
        this.progressStr = progressStr;
        this.btnStr = btnStr;
        this.type = type;
    }


    public int getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(int imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProgressStr() {
        return progressStr;
    }

    public void setProgressStr(String progressStr) {
        this.progressStr = progressStr;
    }

    public String getBtnStr() {
        return btnStr;
    }

    public void setBtnStr(String btnStr) {
        this.btnStr = btnStr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
