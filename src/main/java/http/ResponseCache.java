/*
 * A stateless writer that TaskDispatcher hands to each task. put writes the body to a path,
 * creating parent folders as needed.
 */
package http;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 把 HttpTask 的应答体写入缓存文件(未解压的原始字节)。
 */
public class ResponseCache {

    /**
     * 写入 path, 已有文件被覆盖; 失败时删除写了一半的文件
     */
    public void put(String path, HttpResponse response) {
        if (path == null || response == null || response.data == null) {
            return;
        }
        File file = new File(path);
        FileOutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(response.data);
            out.flush();
        } catch (Exception e) {
            LOG.e(e);
            FILE.close(out);
            // Closed and nulled here, so the file is closed before delete and the finally block
            // doesn't close it a second time.
            out = null;
            file.delete();
        } finally {
            FILE.close(out);
        }
    }
}
