/*
 * Serializable base that holds one audio URL, mUrl, for playable items.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

/**
 * 可播放条目的基类：mUrl 是播放用的音频地址
 */
public class PlayTasker implements Serializable {
    public String mUrl;
}
