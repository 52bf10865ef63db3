/*
 * Reads packed behavior logs with the parent's blank-line skipping.
 */
package app.behavior;

import java.io.InputStream;

/**
 * 打包行为日志时读取 .sjbd 文件的流, 与事件缓存相同按行读取并略去空行
 */
public class LogInputStream extends FilterInputStream {
    public LogInputStream(InputStream in) {
        super(in);
    }
}
