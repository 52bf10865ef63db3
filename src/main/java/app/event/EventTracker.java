package app.event;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a scene event (e.g. a chapter that failed to append when a book opens) into the
 * behaviour log, with the scene code and message added to the caller's params.
 */
public class EventTracker {
    public static final String EVENT_PREFIX = "scene_";

    private static final EventTracker sInstance = new EventTracker();

    public static EventTracker getInstance() {
        return sInstance;
    }

    /**
     * 点击统计: one named event with one value.
     */
    public void onEvent(String eventId, String value) {
        BEvent.event(eventId, value);
    }

    public static void track(EventType scene, Map<String, String> params) {
        if (scene == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        if (params != null) {
            data.putAll(params);
        }
        data.put("scene", String.valueOf(scene.getCode()));
        data.put("scene_message", scene.getMessage());
        BEvent.event(EVENT_PREFIX + scene.name().toLowerCase(), data);
    }
}
