package app.event;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 有声专辑加入书架的行为日志（云书架"有声"页）
 */
public class EventLogger {
    public static final String EVENT_ALBUM_ADD = "cloud_album_add";

    /**
     * Logs one album added to the shelf. The album type goes in with the caller's params, which
     * are copied, not changed.
     */
    public static void onAlbumAdded(int albumType, Map<String, String> params) {
        Map<String, String> data = new HashMap<>();
        if (params != null) {
            data.putAll(params);
        }
        data.put("albumType", String.valueOf(albumType));
        BEvent.event(EVENT_ALBUM_ADD, data);
    }
}
