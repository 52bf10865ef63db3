/*
 * Plain field holder for a sticker pack: a numeric id plus a name, with no behavior.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

/**
 * 发布器里的一个贴纸包
 */
public class EmotPackInfo {
    public int id;
    public String name;
}
