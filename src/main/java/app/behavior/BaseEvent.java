/*
 * Abstract behavior event with a category and a sequence number taken from a static counter at
 * construction, so numbers start at 1 and never repeat within one process, even across threads.
 */
package app.behavior;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 一条行为事件. sn 为本进程内递增的序号, 在创建时分配.
 */
public abstract class BaseEvent {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public final String category;
    public final long sn;

    public BaseEvent(String category) {
        this.category = category;
        this.sn = SEQUENCE.incrementAndGet();
    }

    public abstract String toJsonString();

    public abstract JSONObject toJson();
}
