package stats;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * 点击统计: one named event with one value, passed on to the behaviour collector.
 */
public class EventTracker {
    private static final EventTracker sInstance = new EventTracker();

    public static EventTracker getInstance() {
        return sInstance;
    }

    public void onEvent(String eventId, String value) {
        BEvent.event(eventId, value);
    }
}
