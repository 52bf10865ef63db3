/*
 * Plain field holder pairing a numeric id with a name, with no behavior.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

/**
 * 发布器里的一个贴纸
 */
public class EmotInfo {
    public int id;
    public String name;
}
