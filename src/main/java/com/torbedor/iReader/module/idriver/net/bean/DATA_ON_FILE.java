/*
 * Plain holder for a written file's path, sizes and last-modified string.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * 事件 7: 请求写入的文件
 */
public class DATA_ON_FILE {
    public String filePathName;
    public int fileSize;
    public int fileWriteLength;
    public String lastModified;
}
