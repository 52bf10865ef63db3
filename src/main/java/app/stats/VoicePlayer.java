/*
 * Drives audio playback of book chapters through one main-thread instance that owns the
 * AudioEngine, the chapter list and the current chapter. playChapter resolves the target chapter,
 * then seeks in place, opens it from a cached album asset, or asks ActionManager2 for a fee/token
 * through FeeActionCallback. Engine events arrive in engineCallback and are passed on to the
 * listener set. DRM errors go through notifyMediaError and handlePlayError, which may post a batch
 * fee request. Its BatchFeeCallback leads to TokenSavedRunnable or to a 412 message for
 * DrmMessageCallback. Fields such as state, tokenType, vipCode, quality and failedPlayKey are
 * shared with those helper classes.
 */
package app.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.OldPlayTask;
import com.torbedor.iReader.voice.exception.DrmException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import download.DownloadTaskManager;
import app.drm.DrmPathListener;
import app.event.EventTracker;
import app.event.EventType;
import app.http.HttpRequest;
import app.mine.MineUrls;
import app.pay.AutoBuyConfig;
import app.task2.ActionManager2;
import app.task2.FeeUrlBuilder;
import app.util2.StringUtil;
import app.voice.PlayConstants;
import web.WebNavigator;

import org.json.JSONObject;

public class VoicePlayer implements PlayerControl {

    /**
     * Values of state reported to listeners; notifyFeeLoading also stores 5, which has no named
     * constant.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_STOPPED = 0;          // 停止状态，当出错时状态也置为这个
    public static final int STATE_PREPARING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;           // 暂停
    /**
     * Created when the class initializes. Since the constructor throws off the main thread, the
     * class must first be used from the main thread.
     */
    public static VoicePlayer INSTANCE = new VoicePlayer();
    public final int maxPlayedKeys = 2000;
    /**
     * currentBookId and currentChapterId copy the ids of currentChapter in playChapter. The
     * callbacks, runnables and play-key strings read them.
     */
    public int currentBookId;
    public int currentChapterId;
    /**
     * Main-looper handler. Its DrmMessageCallback handles message 412 from BatchFeeCallback, and
     * the helper classes post their runnables here.
     */
    public Handler handler;
    public AudioEngine engine;
    public ChapterBean currentChapter;
    public List<ChapterBean> chapters;
    public int state;
    /**
     * Ordered by ListenerComparator; as a TreeSet it keeps only one of any listeners the
     * comparator ranks equal.
     */
    public TreeSet<PlaybackListener> listeners = new TreeSet<>(new ListenerComparator());
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    /**
     * Holds keys written by recordPlayKey, either userName_bookId_chapterId or bookId_chapterId,
     * capped at maxPlayedKeys by dropping the oldest.
     */
    public CopyOnWriteArrayList<String> playedKeys = new CopyOnWriteArrayList<>();
    public String pendingLabel;
    /**
     * Set to bookId_chapterId_play by BatchFeeCallback and cleared by playChapter; handlePlayError
     * compares against it to allow only one batch fee retry per chapter start.
     */
    public String failedPlayKey;
    public String bookName;
    /**
     * Turned off once the user accepts the no-wifi dialog, so later plays skip that prompt.
     */
    public boolean wifiPromptEnabled = true;
    /**
     * Sent as the type parameter of the batch fee request; handlePlayError restores "3" when it is
     * empty.
     */
    public String tokenType = "3";
    /**
     * Created on first play and cleared by every playChapter, so resolveQuality's retry limit
     * counts per chapter start.
     */
    public Set<Integer> retryQualities;
    public int quality;
    public String vipCode = "";
    public float speed = 1.0f;
    public boolean userPaused;
    /**
     * True while a chapter switch is under way; during that time setStateAndNotify stores the
     * state without telling listeners.
     */
    public boolean chapterChanging;
    /**
     * Stops playChapter from opening a second no-wifi dialog while one is showing.
     */
    public boolean wifiPromptShown;
    public int bookType;
    /**
     * Set by DrmMessageCallback for DRM status 3 and read by its dialog listener to choose between
     * re-requesting and resetting.
     */
    public boolean singleButtonMode;
    public PlayerEventCallback engineCallback = new PlayerEventCallback() {

        @Override
        public void onError(Exception e) {
            // Reports with the ids of the current chapter, not of the media the engine was
            // playing.
            ChapterBean chapterBean = currentChapter;
            notifyMediaError(chapterBean.mBookId, chapterBean.mChapterId, e);
        }

        @Override
        public void onPrepared(int duration) {
            PlayConstants.parseDuration("onParepared");
            // Audio type 0 takes the engine's duration. Type 1 keeps the chapter's stored duration
            // and passes that to listeners instead.
            if (engine.getAudioType() == 0) {
                currentChapter.mDuration = duration;
            } else if (engine.getAudioType() == 1) {
                duration = currentChapter.mDuration;
            }
            for (PlaybackListener playbackListener : listeners) {
                playbackListener.onMediaParepared(currentChapter, duration);
            }

        }

        @Override
        public void onStateChanged(int state) {
            setStateAndNotify(state);

        }

        @Override
        public void onBufferingUpdate(int percent) {
            currentChapter.mBufferingProgress = percent;
            for (PlaybackListener mListener : listeners) {
                mListener.onBufferingProgressChanged(currentChapter, percent);
            }

        }

        @Override
        public void onPositionChanged(int percent, int position, int duration) {
            // For type 1 the percent is recomputed against the stored full duration; for example,
            // position 30000 of 600000 gives 5.
            if (engine.getAudioType() == 1) {
                if (currentChapter != null) {
                    if (currentChapter.mDuration != 0) {
                        duration = currentChapter.mDuration;
                        percent = position * 100 / duration;
                    }
                }
            }
            currentChapter.mPosition = position;
            currentChapter.mDuration = duration;
            // Fraction of the chapter, e.g. 30000 / 600000 = 0.05. playChapter and
            // FeeActionCallback use this fraction as the start point.
            currentChapter.percent = (float) currentChapter.mPosition / (float) currentChapter.mDuration;
            for (PlaybackListener mListener : listeners) {
                mListener.onPlayPositionChanged(currentChapter, percent);
            }

        }

        @Override
        public void onCompletion() {
            // Computed before listeners run. It is true only when position has reached duration;
            // for example, 1000 - 999 = 1 is not below 1.
            boolean playToEnd = currentChapter != null && (currentChapter.mDuration - currentChapter.mPosition) < 1;

            for (PlaybackListener mListener : listeners) {
                mListener.onCompletion(currentChapter);
            }

            // Goes through setStateAndNotify, so listeners see STATE_STOPPED unless a chapter
            // switch is under way.
            onStateChanged(STATE_STOPPED);

            if (engine.getAudioType() == 1) {
                onLoadingStateChanged(STATE_PREPARING, false);
                ChapterBean chapterBean = currentChapter;
                if (chapterBean != null) {
                    // Moves the chapter to the end of its preview, e.g. 60000 / 300000 = 0.2. It
                    // then requests a token with reason 8, publishes that position and leaves the
                    // player paused.
                    currentChapter.percent = (float) currentChapter.preAudioDuration / currentChapter.mDuration;
                    requestPlayToken(chapterBean, chapterBean.percent, 8);
                    onPositionChanged((int) (currentChapter.percent * 100), currentChapter.preAudioDuration, currentChapter.mDuration);
                    pauseAndNotify(currentChapter.mBookId, currentChapter.mChapterId);
                }
            } else if (engine.getAudioType() == 0) {
                ChapterBean nextChapter = findNextChapter(currentChapter.mChapterId);
                // Advances only when a next chapter exists and the current one was played to its
                // end; otherwise the voice service is stopped.
                if (nextChapter != null && playToEnd) {
                    playBookChapter(nextChapter.mBookId, nextChapter.mChapterId, nextChapter.mType);
                    PlayRecorder.record(nextChapter);
                } else {
                    // On the last chapter of the list, that chapter's isEnd flag decides which
                    // loading state is reported.
                    if (nextChapter == null) {
                        List<ChapterBean> chapters = VoicePlayer.this.chapters;
                        if (chapters != null && !chapters.isEmpty()) {
                            ChapterBean chapterBean = chapters.get(chapters.size() - 1);
                            if (chapterBean != null && chapterBean.mChapterId == currentChapter.mChapterId) {
                                if (chapterBean.isEnd == 1) {
                                    onLoadingStateChanged(STATE_PLAYING, true);
                                } else {
                                    onLoadingStateChanged(STATE_BUFFERING, true);
                                }
                            }
                        }
                    }
                    stopVoiceService();
                }
            } else {
                stopVoiceService();
            }
        }
    };
    public ClockTimer.ClockTimerCallback clockCallback = new ClockTimer.ClockTimerCallback() {
        @Override
        public void clockTimerFinish() {
            // Only a playing engine is paused, with a toast; the timer ending while idle does
            // nothing.
            if (engine.isPlaying()) {
                VoicePlayer.this.pause();
                APP.showToast("定时结束，关闭语音朗读");
            }
        }

        @Override
        public void clockTimer(long milliseconds) {

        }
    };

    public VoicePlayer() {
        // Every player is bound to the main looper; creating one from any other thread throws.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke methods in main thread");
        }
        handler = new Handler(Looper.getMainLooper(), new DrmMessageCallback());
        engine = new AudioEngine(engineCallback);
        // PlayRecorder and PlaybackLogger are in the set before any caller adds listeners.
        listeners.add(new PlayRecorder());
        listeners.add(new PlaybackLogger());
        ClockTimer.getInstance().addTimerCallback(clockCallback);
        // Field initializers run before this body, so accountCallback is already set here although
        // it is declared below.
        Account.getInstance().registerAccountChangeCallback(accountCallback);
    }

    public final IAccountChangeCallback accountCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            // Posted so that stop and token clearing run on the main thread. Clearing each
            // chapter's URL and token forces a new fee request under the new account.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VoicePlayer.this.stop();
                    // clear token
                    if (chapters != null) {
                        for (ChapterBean chapterBean : chapters) {
                            chapterBean.mMediaUrl = null;
                            chapterBean.mToken = null;
                        }
                    }
                }
            });
            return false;
        }
    };

    public static VoicePlayer getInstance() {
        return INSTANCE;
    }

    public void onLoadingStateChanged(int loadingState, boolean isPlayToEnd) {

    }

    /**
     * -2 章节列表为空
     * -1 当前没有播放章节
     * 0 成功
     * 1 没有下一章
     * 2 已完结
     *
     * @return
     */
    public int playNext() {
        if (chapters == null || chapters.isEmpty()) {
            return -2;
        }
        if (currentChapter == null) {
            return -1;
        }
        ChapterBean chapterBean = findNextChapter(currentChapter.mChapterId);
        if (chapterBean != null) {
            //播放下一张
            playBookChapter(chapterBean.mBookId, chapterBean.mChapterId, chapterBean.mType);
            PlayRecorder.record(chapterBean);
            return 0;
        } else {
            //播放停止
            stopVoiceService();
            ChapterBean lastChapter = chapters.get(chapters.size() - 1); // 最后一章
            if (lastChapter != null) {
                if (lastChapter.isEnd == 1) { // 完结
                    return 2;
                }
            }
            return 1;
        }
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * True only while state is STATE_PLAYING; a paused or loading chapter with the same ids gives
     * false.
     */
    public boolean isPlayingChapter(int bookId, int chapterId) {
        if (this.currentChapter == null) {
            return false;
        }
        return currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId && getState() == STATE_PLAYING;
    }

    /**
     * -2 章节列表为空
     * -1 当前没有播放章节
     * 0 成功
     * 1 没有上一章
     *
     * @return
     */
    public int playPrevious() {
        if (chapters == null || chapters.isEmpty()) {
            return -2;
        }
        if (currentChapter == null) {
            return -1;
        }
        ChapterBean chapterBean = findPreviousChapter();
        if (chapterBean != null) {
            playBookChapter(chapterBean.mBookId, chapterBean.mChapterId, chapterBean.mType);
            PlayRecorder.record(chapterBean);
            return 0;
        } else {
            stopVoiceService();
            return 1;
        }
    }

    /**
     * Returns the entry after the first one with this id. For ids [5, 7, 9], 7 gives 9, while 9 or
     * a missing id gives null.
     */
    public ChapterBean findNextChapter(int chapterId) {
        if (chapters != null) {
            boolean found = false;
            for (ChapterBean chapter : chapters) {
                if (found) {
                    return chapter;
                }
                if (chapter.mChapterId == chapterId) {
                    found = true;
                }
            }
        }
        return null;
    }

    /**
     * Returns the entry before the current chapter. For ids [5, 7, 9], 7 gives 5 and 5 gives null.
     * A current id not in the list gives the last entry, 9.
     */
    public ChapterBean findPreviousChapter() {
        ChapterBean result = null;
        if (chapters != null && currentChapter != null) {
            int currentChapterId = currentChapter.mChapterId;
            for (ChapterBean chapter : chapters) {
                if (chapter.mChapterId == currentChapterId) {
                    break;
                }
                result = chapter;
            }
        }
        return result;
    }

    /**
     * Starts playback only when nothing is loaded; otherwise the engine seeks by this chapter's
     * seekBy, whichever chapter it names.
     */
    public void seekOrPlay(ChapterBean chapter) {
        if (currentChapter == null) {
            playChapter(chapter);
        } else {
            engine.seekBy(chapter.seekBy);
        }
    }

    public synchronized void removeListener(AudioPlayerBase listener) {
        listeners.remove(listener);
    }

    /**
     * Both service methods send an intent with an action string to VoiceService through the
     * application context.
     */
    public synchronized void stopVoiceService() {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.stopforground");
        APP.getAppContext().startService(intent);
    }

    public synchronized void startVoiceService(Context context) {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.startforground");
        APP.getAppContext().startService(intent);
    }

    @Override
    public void pause() {
        // Set first, so a fee reply still in flight makes FeeActionCallback reset the player
        // instead of starting playback.
        userPaused = true;
        if (currentChapter == null) {
            resetAndNotify(currentBookId, currentChapterId);
        } else {
            engine.pause();
        }
    }

    public void seekEngine(int cur) {
        engine.seekTo(cur);
    }

    @Override
    public void stop() {
        userPaused = true;
        // With no chapter, or with the current book already stopped, only the listeners are reset.
        if (currentChapter == null || getStateOfBook(currentBookId) == STATE_STOPPED) {
            resetAndNotify(currentBookId, currentChapterId);
        } else {
            engine.stop();
        }
        stopVoiceService();
    }

    private boolean isCurrentChapter(int bookId, int chapterId) {
        return currentChapter != null && currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId;
    }

    /**
     * Checks both key forms that recordPlayKey writes; for user u, book 12 and chapter 34 these
     * are u_12_34 and 12_34.
     */
    private boolean isNotRecentlyPlayed(int bookId, int chapterId) {
        return !playedKeys.contains(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId)
                && !playedKeys.contains(bookId + "_" + chapterId);
    }

    /**
     * Quality for the batch fee retry. Book types other than 26 always get 0. With no error it
     * switches away from the current quality (0 becomes 1, anything else becomes 0), and returns
     * -1 once that quality has already been tried. With an error it reads the quality from the
     * cached file's AAC info JSON, falling back to the current quality.
     */
    private int resolveQuality(ZLError zlError) {
        if (26 != bookType) {
            return 0;
        }

        if (null == zlError) {
            // 限制自动请求token的次数
            if (retryQualities.size() > 2) {
                return -1;
            }

            int result;
            if (0 == quality) {
                result = 1;
            } else {
                result = 0;
            }
            if (!retryQualities.add(result)) {
                return -1;
            }
            return result;
        }

        // Reads up to 10240 bytes of info from the downloaded file, and the returned count sizes
        // the copy that is parsed as JSON. Any exception, including one from a negative count, is
        // logged and the current quality is used.
        if (FILE.isExist(currentChapter.mFilePath)) {
            byte[] contents = new byte[10 * 1024];
            try {
                int ret = aac.getAacInfo(currentChapter.mFilePath, contents, contents.length);
                byte[] res = new byte[ret];
                System.arraycopy(contents, 0, res, 0, ret);
                return new JSONObject(new String(res)).optInt("quality");
            } catch (Exception e1) {
                LOG.e(e1);
            }
            return quality;
        } else {
            return quality;
        }
    }

    /**
     * Each listener gets cancel for the given ids, and a state change only while a chapter is
     * loaded. Callbacks and runnables in this package call this to end a play attempt.
     */
    synchronized void resetAndNotify(int bookId, int chapterId) {
        state = STATE_STOPPED;
        for (PlaybackListener mListener : listeners) {
            mListener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                mListener.onPlayerStateChanged(currentChapter, bookName, state);
            }
        }
    }

    /**
     * Works like resetAndNotify but leaves the state at STATE_PAUSED; type-1 completion uses it.
     */
    private synchronized void pauseAndNotify(int bookId, int chapterId) {
        state = STATE_PAUSED;
        for (PlaybackListener mListener : listeners) {
            mListener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                mListener.onPlayerStateChanged(currentChapter, bookName, state);
            }
        }
    }

    private ChapterBean findChapter(int bookId, int chapterId) {
        if (chapters == null) {
            return null;
        }

        // The current chapter is returned without a scan and without updating its mNextId.
        if (currentChapter != null) {
            if (bookId == currentChapter.mBookId
                    && chapterId == currentChapter.mChapterId) {
                return currentChapter;
            }
        }

        for (int i = 0; i < chapters.size(); i++) {
            ChapterBean chapter = chapters.get(i);
            if (bookId == chapter.mBookId
                    && chapterId == chapter.mChapterId) {
                // Records the following chapter's id, which requestPlayToken passes to
                // ActionManager2; the last entry keeps its previous mNextId.
                if (i + 1 < chapters.size()) {
                    chapter.mNextId = chapters.get(i + 1).mChapterId;
                }
                return chapter;
            }
        }
        return null;
    }

    void loadCurrentMedia() {
        ChapterBean chapterBean = currentChapter;
        // Works out to position / duration, e.g. 30000 of 120000 gives 0.25.
        float percent = (float) chapterBean.mPosition * 100f / (float) chapterBean.mDuration * 0.01F;
        // Plays only with a token, preferring the downloaded file over the media URL; otherwise
        // nothing happens.
        if (!StringUtil.isEmptyOrNull(chapterBean.mToken)) {
            if (FILE.isExist(chapterBean.mFilePath)) {
                engine.play(
                        chapterBean.mFilePath, chapterBean.mToken, percent);
            } else if (!StringUtil.isEmpty(chapterBean.mMediaUrl)) {
                engine.play(
                        chapterBean.mMediaUrl, chapterBean.mToken, percent);
            }
        }

    }

    public void playChapter(ChapterBean chapter) {
        Activity currentActivity = APP.getCurrActivity();
        // No playback starts while the login or fee activity is in front.
        if (currentActivity != null && (currentActivity.getClass() == LoginActivity.class
                || currentActivity.getClass() == ActivityFee.class)) {
            return;
        }

        startVoiceService(APP.getAppContext());
        if (chapters == null) {
            chapters = new ArrayList<>();
        }
        if (retryQualities == null) {
            retryQualities = new HashSet<>();
        }
        retryQualities.clear();
        bookType = chapter.mType;
        // -1 comes from playChapterWithGuide and means resume. Example: last position 60000,
        // seekBy 15000 and duration 300000 give (75000 * 100 / 300000) * 0.01 = 0.25.
        if (chapter.percent == -1.0f) {
            if (isCurrentChapter(chapter.mBookId, chapter.mChapterId)
                    && engine.getMediaState() == AudioEngine.MEDIA_STARTED) {
                return;
            }

            chapter.percent = 0.0f;
            ChapterBean lastOpenedChapter = loadChapter(chapter.mBookId);
            if (lastOpenedChapter != null
                    && lastOpenedChapter.mChapterId == chapter.mChapterId) {
                chapter.percent = (float) (lastOpenedChapter.mPosition + chapter.seekBy)
                        * 100.0f / (float) lastOpenedChapter.mDuration * 0.01F;
            }

            // A resume point at or past the end restarts at 0, unless a seek was asked for, which
            // puts it at 1.
            if (chapter.percent >= 1) {
                chapter.percent = chapter.seekBy != 0 ? 1 : 0;
            }
        }

        // When switching away from an engine that is paused, started or preparing, the engine is
        // stopped. Otherwise it is paused later, unless the audio type is 2.
        chapterChanging = !isCurrentChapter(chapter.mBookId, chapter.mChapterId);
        boolean engineReseted = chapterChanging && (engine.getMediaState() == AudioEngine.MEDIA_PAUSED
                || engine.getMediaState() == AudioEngine.MEDIA_STARTED || engine.getMediaState() == AudioEngine.MEDIA_PREPARING);
        boolean needPause;
        if (engineReseted) {
            engine.stop();
            needPause = false;
        } else {
            needPause = engine.getAudioType() != 2;
        }

        // A known entry is reused and only the per-request flags are copied onto it; an unknown
        // chapter is appended to the list.
        ChapterBean target = findChapter(chapter.mBookId, chapter.mChapterId);
        if (target == null) {
            chapters.add(chapter);
            target = chapter;
        } else {
            target.percent = chapter.percent;
            target.checkNet = chapter.checkNet;
            target.playFree = chapter.playFree;
            target.needPlayFeeGuide = chapter.needPlayFeeGuide;
        }

        // Moving to another chapter of the same book after a bought chapter sets the fee guide
        // flag for the request.
        if (currentChapter != null && currentChapter.mBookId == target.mBookId && currentChapter.mChapterId != target.mChapterId) {
            if (currentChapter.isBuy == 1) {
                target.needPlayFeeGuide = true;
            }
        }

        // The path is set even when no file exists; the FILE.isExist checks below decide whether
        // it is used.
        target.mFilePath = DownloadTaskManager.getInstance().getPathProvider(target.mType).getChapterPath(
                target.mBookId + "", target.mChapterId);
        // The book name is copied in whichever direction is needed, so the chapter and the player
        // both have one.
        if (!TextUtils.isEmpty(target.mBookName)) {
            bookName = target.mBookName;
        } else if (!TextUtils.isEmpty(bookName)) {
            target.mBookName = bookName;
        }

        userPaused = false;
        currentBookId = target.mBookId;
        currentChapterId = target.mChapterId;
        currentChapter = target;
        // Position in the chapter's units, e.g. 300000 * 0.25 = 75000.
        currentChapter.mPosition = (int) (target.mDuration * target.percent);
        // currentChapter is already target here, so notifyChapterLoaded copies the position onto
        // the same object.
        notifyChapterLoaded(target);
        // Cleared so that the first DRM error on this chapter gets a batch fee retry rather than
        // being treated as repeated.
        failedPlayKey = null;

        int mediaState = engine.getMediaState();
        float seekPercent;
        // For type 1 the fraction is rescaled to the preview length, e.g. 0.1 * 600000 / 120000 =
        // 0.5. Values above 1 rule out seeking in place.
        if (engine.getAudioType() == 1 && target.preAudioDuration != 0) {
            seekPercent = target.percent * (target.mDuration) / target.preAudioDuration;
        } else {
            seekPercent = target.percent;
        }
        // There are three paths. The first seeks within the loaded media. The second requests a
        // token, possibly after the no-wifi dialog, when no file is downloaded and the chapter is
        // not in playedKeys. The third opens the chapter through openChapter.
        if (isCurrentChapter(target.mBookId, target.mChapterId) && seekPercent <= 1 && (mediaState == AudioEngine.MEDIA_STARTED || mediaState == AudioEngine.MEDIA_PAUSED) && !engine.isLoading()) {
            engine.seekToPercent(seekPercent);
        } else if (!FILE.isExist(target.mFilePath)
                && isNotRecentlyPlayed(target.mBookId, target.mChapterId)) {
            if (Device.getNetType() != -1) {
                // When the net type is not -1, the engine is stopped only if the resume point lies
                // past the end of a preview.
                if (currentChapter.isPreview) {
                    int currentChapterPosition = (int) (currentChapter.percent * currentChapter.mDuration);
                    if (currentChapter.preAudioDuration > 0 && currentChapterPosition >= currentChapter.preAudioDuration && engine.getAudioType() != 2) {
                        engine.stop();
                    }
                }
            } else {
                engine.stop();
            }
            // chapterChanging is cleared after the reset so later engine states reach listeners.
            engine.reset();
            chapterChanging = false;

            // The token request uses reason 7, which lets FeeActionCallback start a preview.
            if (!wifiPromptEnabled || Device.getNetType() == -1
                    || Device.getNetType() == 3) {
                requestPlayToken(target, target.percent, 7);
            } else {
                if (!wifiPromptShown) {
                    APP.showDialog(
                            APP.getString(R.string.play_tip),
                            APP.getString(R.string.no_wifi_tip),
                            new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int what, Object msg) {
                                    // The dialog reads currentChapter when clicked, which may
                                    // differ from target if another chapter started meanwhile.
                                    wifiPromptShown = false;
                                    if (what == IDefaultFooterListener.EVENT_CANCEL) {
                                        resetAndNotify(
                                                currentChapter.mBookId,
                                                currentChapter.mChapterId);
                                    } else if (what == IDefaultFooterListener.EVENT_OK) {
                                        wifiPromptEnabled = false;
                                        requestPlayToken(
                                                currentChapter,
                                                currentChapter.percent,
                                                7);
                                    } else {
                                        resetAndNotify(
                                                currentChapter.mBookId,
                                                currentChapter.mChapterId);
                                    }
                                }
                            }, null);
                    // Set after the dialog is shown; any button clears it.
                    wifiPromptShown = true;
                }
            }
        } else {
            if (needPause) {
                engine.pause();
            }

            chapterChanging = false;


            // Fee reason is 2 for free play and 1 otherwise; it is used only if openChapter finds
            // no usable cached token.
            int reason = target.playFree ? 2 : 1;

            if (target.checkNet) {
                promptWifiAndOpen(currentChapter, target.percent, reason);
            } else {
                openChapter(currentChapter, target.percent, reason);
            }
        }

    }

    private void requestPlayToken(final ChapterBean chapter, float percent, int reason) {
        // Listeners learn of the fee load on the UI thread. The callback captures chapter, reason
        // and percent so the reply can be matched and playback resumed at that point.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyFeeLoading(chapter);
            }
        });

        FeeActionCallback feeCallback = new FeeActionCallback(this, chapter, reason, percent);
        ActionManager2.getInstance().requestFee(chapter.mType, chapter.mBookId,
                chapter.mChapterId, "play", reason, chapter.mNextId, feeCallback, chapter.needPlayFeeGuide);
    }

    public int getStateOfBook(int bookId) {
        // Any book other than the current one reports STATE_STOPPED.
        return currentChapter != null && currentChapter.mBookId == bookId ? state : STATE_STOPPED;
    }

    public int getStateOfChapter(int bookId, int chapterId) {
        if (currentChapter != null
                && currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId) {
            return state;
        }
        return STATE_STOPPED;
    }

    public int getEngineState() {
        return engine.getState();
    }

    private void openChapter(ChapterBean chapter, float percent, int feeReason) {
        // A saved album asset restores tokenType, vipCode and quality, and fills token and URL
        // only where the chapter has none.
        AlbumAssetBean assetBean = DownloadTaskManager.getInstance()
                .getFileManager(chapter.mType).getAlbumAsset(chapter.mBookId, chapter.mChapterId);
        notifyFeeLoading(chapter);
        if (assetBean != null) {
            tokenType = assetBean.mTokenType;
            vipCode = assetBean.mVipCode;
            quality = assetBean.mQuality;
            if (StringUtil.isEmptyOrNull(chapter.mToken)) {
                chapter.mToken = assetBean.mToken;
            }

            if (StringUtil.isEmpty(chapter.mMediaUrl)) {
                chapter.mMediaUrl = assetBean.mUrl;
            }
        }
        // With a token, a downloaded file wins over the URL and the chapter is marked bought.
        // Without a token, or with neither source, a fee request is made.
        if (!StringUtil.isEmptyOrNull(chapter.mToken)) {
            if (FILE.isExist(chapter.mFilePath)) {
                chapter.isBuy = 1;
                engine.play(
                        chapter.mFilePath, chapter.mToken, percent);
                return;
            } else if (!StringUtil.isEmpty(chapter.mMediaUrl)) {
                chapter.isBuy = 1;
                engine.play(
                        chapter.mMediaUrl, chapter.mToken, percent);
                return;
            }
        }
        requestPlayToken(chapter, percent, feeReason);
    }

    public boolean handlePlayError(ZLError zlError) {
        // Same format that BatchFeeCallback stores in failedPlayKey, e.g. 12_34_play.
        String playKey = currentBookId + "_" + currentChapterId + "_play";
        boolean ignore = playKey.equals(failedPlayKey);
        // A second error after a batch fee retry is sent as an event, and the downloaded file is
        // deleted so the next play fetches again.
        if (ignore) {
            //错误上报
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", String.valueOf(currentBookId));
            map.put("chapter_id", String.valueOf(currentChapterId));
            map.put("res_type", "bookClub");
            if (zlError != null) {
                map.put("scene_reason_code", String.valueOf(zlError.code));
                map.put("error_msg", zlError.toString());
            }
            map.put("scene_reason", String.valueOf(3));
            EventTracker.track(EventType.OPEN_BOOK, map);

            String audioPath = DownloadTaskManager.getInstance()
                    .getPathProvider(bookType).getChapterPath(currentBookId + "",
                            currentChapterId);
            FILE.delete(audioPath);
        } else if (zlError != null && zlError.code == 406) {
            DRMHelper drmHelper = new DRMHelper();
            drmHelper.setListener(new DrmPathListener() {
                @Override
                public void onPathReady(String path) {
                    long time = System.currentTimeMillis() / 1000;
                    aac.setPhoneCurtTime(time);
                }

                @Override
                public void onPathError(String path) {
                    core.setMemTime(path);
                    aac.setMemTime(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCurrentMedia();
                        }
                    });
                }
            });
            drmHelper.requestTimeStamp();
        } else {
            // A negative quality means no further retry, so the caller goes on to report the
            // error.
            int quality = resolveQuality(zlError);
            if (quality < 0) {
                return false;
            }
            // 重新取FEE
            HttpRequest request = new HttpRequest();
            request.setListener(new BatchFeeCallback(this, playKey, quality));

            if (StringUtil.isEmpty(tokenType)) {
                tokenType = "3";
            }
            StringBuilder urlBuilder = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
            // The URL carries book, chapter, token type and an optional vip code. The POST body is
            // built for the chosen quality, which BatchFeeCallback passes on to
            // TokenSavedRunnable.
            urlBuilder.append("&reqType=").append(currentChapter.mType)
                    .append("&id=").append(currentBookId)
                    .append("&programId=").append(currentChapterId)
                    .append("&fromType=").append("single")
                    .append("&onlyToken=").append(1)
                    .append("&type=").append(tokenType);
            if (!StringUtil.isEmptyOrNull(vipCode)) {
                urlBuilder.append("&vipCode=").append(vipCode);
            }
            urlBuilder.append("&plug=").append(PluginManager.getBookStoreVersion());
            byte[] assetBytes = FeeUrlBuilder.buildSingleParams(
                    currentChapter.mType, currentBookId, currentChapterId, quality).getBytes();
            request.postBytes(urlBuilder.toString(), assetBytes);

        }
        // True while a retry or DRM step is under way, which makes notifyMediaError skip its
        // listeners; false in the repeat case.
        return !ignore;
    }

    public void setState(int state) {
        this.state = state;
    }

    public synchronized void addListener(AudioPlayerBase listener) {
        // A listener still at weight 1 gets a fresh weight from ListenerComparator.nextWeight()
        // before insertion.
        if (listener.getWeight() == 1) {
            listener.setWeight(ListenerComparator.nextWeight());
        }
        listeners.add(listener);
    }

    public void setChapters(List chapters, String bookName) {
        // Keeps the given list itself; playChapter may append to it and clearChaptersOf empties
        // it.
        this.chapters = chapters;
        this.bookName = bookName;
    }

    public List<ChapterBean> getChapters() {
        return chapters;
    }

    public void clearChaptersOf(int type, int bookId) {
        if (currentChapter != null) {
            // Clears only when the current chapter belongs to this book and type.
            if (currentChapter.mBookId == bookId
                    && currentChapter.mType == type) {
                if (chapters != null) {
                    chapters.clear();
                }
            }
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public ChapterBean getCurrentChapter() {
        return currentChapter;
    }

    public void refreshBook(int bookId) {
        if (currentChapter != null && bookId == currentChapter.mBookId) {
            // Re-requests a token with reason 9 for the current chapter unless the audio type is
            // 0.
            if (engine.getAudioType() != 0) {
                requestPlayToken(currentChapter, currentChapter.percent, 9);
            }
        }
    }

    synchronized void notifyMediaError(int bookId, int chapterId, Exception e) {
        // The state is set to stopped first. A DrmException that handlePlayError takes on returns
        // early, leaving listeners uninformed and the voice service running.
        state = STATE_STOPPED;
        if (e instanceof DrmException) {
            if (((DrmException) e).getError() != null && handlePlayError(((DrmException) e).getError().mZLError)) {
                return;
            }
        }
        for (PlaybackListener mListener : listeners) {
            mListener.onMediaError(bookId, chapterId, e);
        }
        stopVoiceService();
    }

    private synchronized void setStateAndNotify(int state) {
        // Audio type 2 stores STATE_PAUSED, while listeners still receive the state passed in.
        if (engine.getAudioType() == 2) {
            this.state = STATE_PAUSED;
        } else {
            this.state = state;
        }

        if (chapterChanging) {
            return;
        }

        for (PlaybackListener mListener : listeners) {
            mListener.onPlayerStateChanged(currentChapter, bookName, state);
        }
    }

    public int getStateCode() {
        return state;
    }

    void recordPlayKey(int bookId, int chapterId, int token_type) {
        // Token type 1 is keyed per user, so isNotRecentlyPlayed matches it only for the same
        // account.
        if (token_type == 1) {
            playedKeys.add(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId);
        } else {
            playedKeys.add(bookId + "_" + chapterId);
        }


        // Each call adds one key, so removing index 0 keeps the list at 2000 entries at most.
        if (playedKeys.size() > maxPlayedKeys) {
            playedKeys.remove(0);
        }
    }

    /**
     * Handles message 412 from BatchFeeCallback on the main looper; every other message returns
     * false.
     */
    public class DrmMessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 412) {

                final ChapterBean chapterBean = currentChapter;
                float percent = (float) chapterBean.mPosition * 100f / (float) chapterBean.mDuration * 0.01F;
                // With auto-buy on, no dialog is shown and a new token is requested with reason 1.
                if (!AutoBuyConfig.isAutoBuy(currentBookId)) {
                    Resources resources = APP.getAppContext().getResources();

                    boolean tokenInvalid = false;
                    String msg_detail = resources.getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    int drmStatus = 0;
                    // The bundle's message, login flag and DRM status replace the defaults.
                    if (msg.getData() != null) {
                        msg_detail = msg.getData().getString("KEY_TOKEN_INVALID_MSG");
                        tokenInvalid = msg.getData().getBoolean("KEY_TOKEN_UN_LOGIN");
                        drmStatus = msg.getData().getInt("KEY_DRM_STATUS");
                    }

                    final ActivityBase activity = (ActivityBase) APP.getCurrActivity();
                    // Without a current activity the message is consumed and the player state is
                    // left unchanged.
                    if (activity == null) {
                        return true;
                    }

                    String neutral = "";
                    String negative = resources.getString(R.string.btn_cancel);
                    String positive = resources.getString(tokenInvalid ? R.string.btn_login : R.string.drm_error_dialog_positive);
                    singleButtonMode = false;
                    // Status 1 adds a neutral button. Status 3 leaves a single button, turns on
                    // singleButtonMode and logs an exposure event.
                    if (1 == drmStatus) {
                        neutral = resources.getString(R.string.drm_error_dialog_neutral);
                    } else if (2 == drmStatus) {
                    } else if (3 == drmStatus) {
                        negative = "";
                        positive = resources.getString(R.string.drm_error_dialog_single_btn);

                        singleButtonMode = true;
                        String tBizType = bookType == 27 ? "knowledge_pay" : "treader";

                        ArrayMap<String, String> zyParams = new ArrayMap<>();
                        zyParams.put("page_type", "detail");
                        zyParams.put("biz_type", tBizType);
                        zyParams.put("page_key", String.valueOf(currentBookId));
                        zyParams.put("page_name", bookName);
                        zyParams.put("cli_res_type", "expose");
                        zyParams.put("cli_res_id", tokenType);
                        zyParams.put("cli_res_name", "drm弹窗");
                        BEvent.showEvent(zyParams, true, null);
                    }

                    activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int what, Object msg) {
                            Boolean playInner = false;
                            // Event 13 opens the VIP page. Event 11 deletes the downloaded file
                            // and requests a token, or in single-button mode logs a click and
                            // resets. Any other event resets.
                            if (what == 13) {
                                String url = Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.vipUrl), "pk=CLI_my_vip&pca=reading");
                                WebNavigator.open(activity, url, false, false);
                            } else {
                                playInner = what == 11;
                                if (playInner && singleButtonMode == false) {
                                    String audioPath = DownloadTaskManager.getInstance()
                                            .getPathProvider(bookType).getChapterPath(currentBookId + "",
                                                    currentChapterId);
                                    FILE.delete(audioPath);
                                    requestPlayToken(currentChapter, percent, 1);
                                } else if (playInner && singleButtonMode == true) {
                                    String tBizType = bookType == 27 ? "knowledge_pay" : "treader";

                                    ArrayMap<String, String> zyParams = new ArrayMap<>();
                                    zyParams.put("page_type", "detail");
                                    zyParams.put("biz_type", tBizType);
                                    zyParams.put("page_key", String.valueOf(currentBookId));
                                    zyParams.put("page_name", bookName);
                                    zyParams.put("cli_res_type", "know");
                                    zyParams.put("cli_res_id", tokenType);
                                    zyParams.put("cli_res_name", "drm弹窗");
                                    BEvent.clickEvent(zyParams, true, null);

                                    resetAndNotify(currentBookId, currentChapterId);
                                } else {
                                    resetAndNotify(currentBookId, currentChapterId);
                                }
                            }

                        }
                    });
                    activity.getAlertDialogController().showDialog(
                            APP.getCurrActivity(),
                            msg_detail,
                            resources.getString(R.string.tts_dlg_restmind_title),
                            negative,
                            neutral,
                            positive,
                            true,
                            false);

                    return true;
                } else {
                    requestPlayToken(currentChapter, percent, 1);
                }

                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the current chapter for this book, or rebuilds the last play position from older
     * stored records and migrates them.
     */
    public ChapterBean loadChapter(int bookId) {
        ChapterBean bean = null;

        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return currentChapter;
        }
        BookItem vItem = DBAdapter.getInstance().queryBookID(bookId);
        if (vItem != null) {
            try {
                if (vItem.mType == 26) {
                    // 阅读位置格式：章节Id_位置_时长
                    if (!StringUtil.isEmpty(vItem.mReadPosition)
                            && vItem.mReadPosition.contains("_")) {
                        // Example: 12_3000_60000 gives chapter 12, position 3000 and duration
                        // 60000. A non-numeric part throws and is logged.
                        String tmps[] = vItem.mReadPosition.split("_");
                        bean = new ChapterBean();
                        bean.mBookId = vItem.mBookID;
                        bean.mBookName = vItem.mName;
                        bean.mChapterId = Integer.parseInt(tmps[0]);
                        bean.mPosition = Integer.parseInt(tmps[1]);
                        bean.mDuration = Integer.parseInt(tmps[2]);
                        bean.mType = vItem.mType;

                        // Storing 12#3000#60000 means the record no longer contains an underscore
                        // and is not parsed again.
                        vItem.mReadPosition = vItem.mReadPosition.replace("_", "#");
                        DBAdapter.getInstance().updateBook(vItem);
                    }
                } else {
                    String jstring = FILE.read(DownloadTaskManager.getInstance()
                            .getPathProvider(vItem.mType).getBasePath(bookId));
                    // Other book types read a JSON play task from the book's base path.
                    OldPlayTask task = JSON.parseObject(jstring, OldPlayTask.class);
                    if (task != null) {
                        bean = new ChapterBean();
                        bean.mBookId = task.bookId;
                        bean.mChapterId = task.chapterId;
                        bean.mDuration = task.duration;
                        bean.mPosition = task.position;
                        bean.mBookName = task.bookName;
                        bean.mChapterName = task.chapterName;
                        bean.mType = vItem.mType;
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                //删除读取旧数据的文件
                String path = DownloadTaskManager.getInstance().getPathProvider(vItem.mType)
                        .getBasePath(bookId);
                // Runs for every book found in the database, including type 26 and parses that
                // failed.
                FILE.delete(path);
            }
        }

        try {
            // If no bean was built or it lacks a chapter name, PlayRecorder's saved record is
            // used; otherwise the migrated bean is recorded for next time.
            if (bean == null || StringUtil.isEmpty(bean.mChapterName)) {
                if (vItem != null) {
                    String jstring = FILE.read(PlayRecorder.getRecordPath(vItem.mType, bookId));
                    ChapterBean saved = JSON.parseObject(jstring, ChapterBean.class);
                    if (saved != null) {
                        bean = saved;
                    }
                }
            } else {
                PlayRecorder.record(bean);
            }

        } catch (Exception e) {
            LOG.e(e);
        }


        return bean;
    }

    private void promptWifiAndOpen(final ChapterBean chapter, final float percent, final int reason) {
        final int bookId = chapter.mBookId;
        final int chapterId = chapter.mChapterId;
        final boolean localExist = FILE.isExist(DownloadTaskManager.getInstance()
                .getPathProvider(chapter.mType).getChapterPath(bookId + "", chapterId));
        // Opens directly when the chapter is downloaded, the prompt is off, or the net type is -1
        // or 3; otherwise the no-wifi dialog decides.
        if (localExist || !wifiPromptEnabled || Device.getNetType() == -1
                || Device.getNetType() == 3) {
            openChapter(chapter, percent, reason);
        } else {
            APP.showDialog(
                    APP.getString(R.string.play_tip),
                    APP.getString(R.string.no_wifi_tip),
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int what, Object msg) {
                            if (what == IDefaultFooterListener.EVENT_CANCEL) {
                                resetAndNotify(
                                        chapter.mBookId,
                                        chapter.mChapterId);
                            } else if (what == IDefaultFooterListener.EVENT_OK) {
                                wifiPromptEnabled = false;
                                openChapter(chapter, percent, reason);
                            } else {
                                resetAndNotify(
                                        chapter.mBookId,
                                        chapter.mChapterId);
                            }
                        }
                    }, null);
        }
    }

    private synchronized void notifyChapterLoaded(ChapterBean chapter) {
        // ActionManager2 learns the current chapter before the listeners run.
        ActionManager2.getInstance().setCurrentChapter(chapter.mBookId, chapter.mChapterId);

        if (currentChapter != null && currentChapter.equals(chapter)) {
            chapter.mPosition = currentChapter.mPosition; // 阅读位置覆盖
            chapter.mDuration = currentChapter.mDuration;
        }

        for (PlaybackListener listener : listeners) {
            listener.loadPlayTaskerFinish(chapter, bookName);
        }
    }

    public synchronized void notifyFeeLoading(ChapterBean currentChapter) {
        PlayConstants.parseDuration("onLoadFeeTasker");
        // The parameter hides the field, so listeners get loadFeeTasker with the argument but the
        // state change with the player's current chapter.
        state = 5;
        for (PlaybackListener listener : listeners) {
            listener.loadFeeTasker(currentChapter);
            if (engine != null) {
                listener.onPlayerStateChanged(this.currentChapter, bookName, state);
            }

        }
    }

    public synchronized void notifyFeeLoaded(ChapterBean chapter) {
        PlayConstants.parseDuration("onLoadFeeTaskerFinish");
        for (PlaybackListener listener : listeners) {
            listener.loadFeeTaskerFinish(chapter);
        }
    }


    public void setSpeed(float speed) {
        this.speed = speed;
        // The speed is kept on the player and also passed to the engine.
        engine.setSpeed(speed);
    }

    @Override
    public void playBookChapter(int bookId, int vipId, int bookType) {
        playChapterWithGuide(bookId, vipId, bookType, false);
    }

    /**
     * Builds a fresh bean with percent -1, so playChapter resumes from the saved position.
     */
    public void playChapterWithGuide(int bookId, int vipId, int bookType, boolean guide) {
        ChapterBean chapterBean = new ChapterBean();
        chapterBean.mBookId = bookId;
        chapterBean.mChapterId = vipId;
        chapterBean.mType = bookType;
        chapterBean.percent = -1.0F;
        chapterBean.needPlayFeeGuide = guide;
        playChapter(chapterBean);
    }
}
