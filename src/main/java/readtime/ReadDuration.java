/*
 * Measures how long a book or audio program is used by adding up uptime-clock spans between start
 * and pause, and on stop reports the total once it reaches 30 seconds. Chained setters fill in
 * book, chapter, type and play details. start registers the instance in the shared INSTANCES list
 * and stop removes it, so stopAll can flush every timer that was started and not yet stopped,
 * marking each as a crash. After stop, clear wipes the counters and the book identity so the
 * object can time a new session.
 */
package readtime;

import android.app.AlarmManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.DATE;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadDuration implements ReadTimer {
    /**
     * Sessions shorter than 30,000 ms produce no report from stop.
     */
    public static final int MIN_DURATION_MS = 1000 * 30;

    public static final String TYPE_READ = "read";  // 阅读
    public static final String TYPE_TTS = "TTS"; // TTS播放
    public static final String TYPE_LISTEN = "listen"; // 听书
    public static final String TYPE_CLUB = "club"; // 知识店铺课程
    public static final String TYPE_ONLINE = "online"; // 在线阅读
    public static final String TYPE_LOCAL = "local"; // 本地阅读

    /**
     * Holds timers that were started and not yet stopped. start adds each instance at most once
     * and stop removes it.
     */
    public static List<ReadDuration> INSTANCES = new ArrayList<>();

    /**
     * Set from DATE.getFixedTimeStamp at the first start after a clear. Zero means no session
     * began, and then stop reports nothing.
     */
    public long mOpenBookBeginTime;
    public String mBookId;
    public String mProgramId;
    public String mBookType;
    public String mReadType;
    public String mPlayType;
    /**
     * Uptime of the current running span, or zero while paused or stopped. A nonzero value is what
     * isRunning tests.
     */
    public long mBeginTime;
    public long mSavedDuration;
    /**
     * Set by buildEvent to the final total; stop converts it to whole seconds for the read task.
     */
    public long mReadDuration;
    /**
     * Uptime of the last pause call. start uses it to end sessions that have been idle for more
     * than an hour.
     */
    public long mPauseTime;
    public Set<String> mChapterSet;
    /**
     * -1 means unset, and then the src key is left out of the report.
     */
    public int source;

    public static ReadDuration create() {
        return new ReadDuration();
    }

    public ReadDuration() {
        mBookId = "0";
        mChapterSet = new LinkedHashSet<>();
        mBookType = "";
        mReadType = "";
        mPlayType = "";
        mProgramId = "";
        source = -1;
        mOpenBookBeginTime = 0;
        mBeginTime = 0;
        mSavedDuration = 0;
        mReadDuration = 0;
        mPauseTime = 0;
        reset();
    }

    //处理chapter
    private String handleChapterId() {
        // Joins chapter ids with commas in insertion order; adding 12 and then 15 gives 12,15.
        if (mChapterSet.size() == 0) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        int size = mChapterSet.size();
        String[] ids = mChapterSet.toArray(new String[size]);
        for (int i = 0; i < size; i++) {
            String str = ids[i];
            if (i != 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }

    private long now() {
        return SystemClock.uptimeMillis();
    }

    private long computeDuration() {
        if (mBeginTime == 0) {
            return mSavedDuration;
        }
        // While running, the live span is added: with 20,000 ms saved, a begin at uptime 50,000
        // and now at 65,000, the result is 35,000.
        return mSavedDuration + now() - mBeginTime;
    }

    private boolean isMinDuration(long duration) {
        return duration >= MIN_DURATION_MS;
    }

    private void sendEvent(String type, Map data) {

    }

    private boolean isExpired(long timeStamp) {
        // A zero stamp means there was never a pause. Otherwise the session expires once more than
        // AlarmManager.INTERVAL_HOUR (one hour) of uptime has passed since the pause.
        return timeStamp != 0 && now() - timeStamp > AlarmManager.INTERVAL_HOUR;
    }

    private boolean isRunning() {
        return mBeginTime != 0;
    }

    public ReadDuration setBookInfo(String id, String chapterId) {
        setBookId(id);
        addChapter(chapterId);
        return this;
    }

    public ReadDuration setBookId(String id) {
        this.mBookId = id;
        return this;
    }

    public ReadDuration setReadType(String readType) {
        this.mReadType = readType;
        return this;
    }

    public ReadDuration setPlayInfo(String playType, String id) {
        this.mPlayType = playType;
        this.mProgramId = id;
        return this;
    }

    public ReadDuration setBookType(String bookType) {
        this.mBookType = bookType;
        return this;
    }

    public ReadDuration addChapter(String chapterId) {
        if (!TextUtils.isEmpty(chapterId))
            this.mChapterSet.add(chapterId);
        return this;
    }

    public ReadDuration setSource(int source) {
        this.source = source;
        return this;
    }

    /**
     * Resets the counters, book id, book type, source and chapters. mReadType, mPlayType,
     * mProgramId and mReadDuration keep their values into the next session.
     */
    public synchronized void clear() {
        sendEvent("clear", null);
        mOpenBookBeginTime = 0;
        mBeginTime = 0;
        mSavedDuration = 0;
        mPauseTime = 0;
        mBookId = "0";
        mBookType = "";
        source = -1;
        mChapterSet.clear();
    }

    @Override
    public void reset() {
        clear();
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        // After a pause of more than an hour, the old session is reported and cleared first. That
        // also sets the book id back to 0 and drops the chapters, so the setters must be called
        // again.
        if (isExpired(mPauseTime)) {
            stop(false);
        }
        if (mOpenBookBeginTime == 0) {
            mOpenBookBeginTime = DATE.getFixedTimeStamp();
        }

        mBeginTime = SystemClock.uptimeMillis();
        if (TextUtils.isEmpty(mBookId)) {
            mBookId = "0";
        }

        if (!INSTANCES.contains(this)) {
            INSTANCES.add(this);
        }

        sendEvent("start", null);
    }

    @Override
    public void pause() {
        // The pause time is recorded even when the timer is not running, so repeated pauses push
        // the expiry window forward.
        mPauseTime = now();

        if (mBeginTime == 0) {
            return;
        }
        // Example: a start at uptime 10,000 and a pause at 40,000 add 30,000 ms, which is exactly
        // the minimum for a report.
        mSavedDuration += mPauseTime - mBeginTime;
        mBeginTime = 0;
        sendEvent("pause", null);
    }

    @Override
    public void stop(boolean crash) {
        // buildEvent returns null when no session began or the total is under 30 seconds. In both
        // cases nothing is sent, but the instance is still unregistered and cleared.
        ArrayMap<String, String> event = buildEvent(crash);
        if (event != null) {
            BEvent.event("reading_time", event, false);
            // The division truncates, so 45,900 ms becomes 45 seconds.
            TaskMgr.getInstance().addReadTask(mBookId, mBookType, (int) (mReadDuration / 1000), mReadType);

            sendEvent("event", event);
        }

        INSTANCES.remove(this);
        clear();
    }

    public static void stopAll() {
        // stop() removes the instance from INSTANCES, so iterate over a copy
        for (ReadDuration rd : new ArrayList<>(INSTANCES)) {
            if (rd != null) {
                rd.stop(true);
            }
        }
    }

    /**
     * Besides building the map, it stores the total in mReadDuration. When a play type is set, it
     * also sends a separate click event through BEvent.clickEvent.
     */
    private ArrayMap<String, String> buildEvent(boolean crash) {
        if (mOpenBookBeginTime == 0) {
            return null;
        }

        mReadDuration = computeDuration();

        if (!isMinDuration(mReadDuration)) {
            return null;
        }
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("begintime", String.valueOf(mOpenBookBeginTime));
        map.put("readtime", String.valueOf(mReadDuration));
        map.put("bookid", mBookId);
        map.put("tg", mBookType);
        map.put("type", mReadType);
        map.put("cid", handleChapterId());
        if (source != -1) {
            map.put("src", String.valueOf(source));
        }
        if (crash) {
            map.put("crash_mark", "true");
        }

        if (!TextUtils.isEmpty(mPlayType)) {
            map.put("play_type", mPlayType);

            ArrayMap<String, String> event = new ArrayMap<>();
            // biz_type is added only for the club and listen read types; other types send the
            // click event without it.
            if (TYPE_CLUB.equals(mReadType)) {
                event.put("biz_type", "knowledge_pay");
            } else if (TYPE_LISTEN.equals(mReadType)) {
                event.put("biz_type", "treader");
            }
            event.put("page_type", "detail");
            event.put("page_key", mBookId);
            event.put("cli_res_type", "eff_play");
            event.put("play_mode", mPlayType);
            event.put("cli_res_id", mProgramId);
            BEvent.clickEvent(event, true, null);
        }

        return map;
    }

    @Override
    public String toString() {
        return "ReadDuration{" +
                "mOpenBookBeginTime=" + mOpenBookBeginTime +
                ", mBookId='" + mBookId + '\'' +
                ", mProgramId='" + mProgramId + '\'' +
                ", mBookType='" + mBookType + '\'' +
                ", mReadType='" + mReadType + '\'' +
                ", mPlayType='" + mPlayType + '\'' +
                ", mBeginTime=" + mBeginTime +
                ", mSavedDuration=" + mSavedDuration +
                ", mReadDuration=" + mReadDuration +
                ", mPauseTime=" + mPauseTime +
                ", mChapterSet=" + mChapterSet +
                '}';
    }
}
