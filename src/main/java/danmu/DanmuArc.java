/*
 * One track of scrolling comments, driven by a play clock in ms that advances only while playing.
 * Items are queued with a launch time on that clock. addDanmu starts loaded items after startDelay
 * and spaces each one half a duration after the previous item. showDanmu launches the user's own
 * item at the current play time and draws it framed. draw places each live item by its elapsed
 * fraction, rewinds the clock once every item has passed, and keeps requesting frames from the
 * host view while playing. Nothing here removes items; stop only rewinds the clock.
 */
package danmu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;

import java.util.ArrayList;
import java.util.List;

import app.util.TimeUtils;

/**
 * 一条弹道: its danmu cross the track from right to left, each taking duration ms, launched one
 * after another; the run starts after startDelay ms and repeats when the last one has left.
 */
public class DanmuArc {
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;

    private static class Item {
        Danmu danmu;
        /**
         * Play-clock time in ms at which the item enters at the right edge.
         */
        long launch;
        /**
         * Marks the user's own item, which is drawn inside a rounded frame.
         */
        boolean own;
    }

    private View mView;
    private final long mDuration;
    private final long mStartDelay;
    private final List<Item> mItems = new ArrayList<>();
    private final List<Danmu> mDanmus = new ArrayList<>();
    private final Rect mBounds = new Rect();
    private final RectF mFrame = new RectF();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mState = STATE_STOPPED;
    /**
     * mPlayTime is the ms played in the current run. mLastFrame is the uptime of the previous
     * playing frame; 0 means the next frame only records the time and adds nothing.
     */
    private long mPlayTime;
    private long mLastFrame;

    public DanmuArc(View view, long duration, long startDelay) {
        mView = view;
        mDuration = duration;
        mStartDelay = startDelay;
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TimeUtils.itemHeight * 0.6f);
        mTextPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2);
    }

    public void setView(View view) {
        mView = view;
    }

    public List<Danmu> getDanmus() {
        return mDanmus;
    }

    public void layout(int l, int t, int r, int b) {
        mBounds.set(l, t, r, b);
    }

    /** Queues a loaded danmu after the ones already on this track. */
    public void addDanmu(Danmu danmu) {
        long launch = mStartDelay;
        if (!mItems.isEmpty()) {
            // With duration 8000 and startDelay 1000, items launch at 1000, 5000, 9000, so each
            // enters when the previous one is halfway across. An own item counts as the last one
            // too, so later queued items space themselves after its launch.
            launch = Math.max(launch, mItems.get(mItems.size() - 1).launch + mDuration / 2);
        }
        add(danmu, launch, false);
    }

    /** Shows the user's own danmu at once, framed. */
    public void showDanmu(Danmu danmu) {
        add(danmu, mPlayTime, true);
        if (mState != STATE_PLAYING) {
            // Clearing mLastFrame when coming from paused or stopped keeps the idle gap out of the
            // clock on the next frame.
            mLastFrame = 0;
        }
        mState = STATE_PLAYING;
        invalidate();
    }

    private void add(Danmu danmu, long launch, boolean own) {
        Item item = new Item();
        item.danmu = danmu;
        item.launch = launch;
        item.own = own;
        mItems.add(item);
        mDanmus.add(danmu);
    }

    /** Plays on from where the track stands. */
    public void release() {
        // Acts only when not already playing, so calling it during play does not clear mLastFrame
        // and drop a frame's worth of time.
        if (mState != STATE_PLAYING) {
            mState = STATE_PLAYING;
            mLastFrame = 0;
            invalidate();
        }
    }

    public void resume() {
        release();
    }

    /** Freezes the track where it is. */
    public void pause() {
        // Only the state changes. draw stops advancing the clock and stops requesting frames, and
        // mLastFrame is cleared later by release or showDanmu.
        mState = STATE_PAUSED;
    }

    /** Back to the start of the run, not moving. */
    public void stop() {
        // Items keep their launch times, so after playing again the run replays from startDelay.
        mState = STATE_STOPPED;
        mPlayTime = 0;
        mLastFrame = 0;
    }

    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        mFramePaint.setAlpha(alpha);
    }

    public void draw(Canvas canvas) {
        if (mItems.isEmpty() || mBounds.isEmpty()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mState == STATE_PLAYING) {
            if (mLastFrame != 0) {
                mPlayTime += now - mLastFrame;
            }
            mLastFrame = now;
        }
        boolean anyLeft = false;
        // Centres the text in the track: ascent is negative, so (height - ascent - descent) / 2
        // puts the middle of the glyph box at the middle of the track.
        float baseline = mBounds.top + (mBounds.height() - mTextPaint.ascent() - mTextPaint.descent()) / 2;
        for (Item item : mItems) {
            long elapsed = mPlayTime - item.launch;
            // Items past the duration are gone. Items not yet launched (elapsed < 0) are skipped
            // too, but they still count as remaining, so the run does not rewind early.
            if (elapsed > mDuration) {
                continue;
            }
            anyLeft = true;
            if (elapsed < 0) {
                continue;
            }
            String text = item.danmu.content == null ? "" : item.danmu.content;
            float width = mTextPaint.measureText(text);
            // x moves from the right edge at elapsed 0 to right - (width + text width) at the full
            // duration. For example, with a track 1000 wide, text 200 wide, duration 8000 and
            // elapsed 4000, x = right - 600.
            float x = mBounds.right - (mBounds.width() + width) * elapsed / mDuration;
            canvas.drawText(text, x, baseline, mTextPaint);
            if (item.own) {
                mFrame.set(x - 8, mBounds.top + 2, x + width + 8, mBounds.bottom - 2);
                canvas.drawRoundRect(mFrame, mBounds.height() / 2f, mBounds.height() / 2f, mFramePaint);
            }
        }
        // Once every item has passed, the clock goes back to 0 and the whole queue replays from
        // its launch times.
        if (!anyLeft) {
            // 一轮结束, 从头再来
            mPlayTime = 0;
        }
        // Frames are requested only while playing. A paused or stopped track redraws only when
        // something else invalidates the view.
        if (mState == STATE_PLAYING) {
            invalidate();
        }
    }

    private void invalidate() {
        if (mView != null) {
            mView.postInvalidateOnAnimation();
        }
    }
}
