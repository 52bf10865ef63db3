/*
 * Keeps track of what the floating now-playing entry views point at, and keeps every registered
 * PlayTrendsView in step with that target. The shared static state is the weak list of views, one
 * EntryState and one lazily built click listener. setPlayTarget, setBundleEntry and updateEntry
 * change the state and then call refreshViews, which shows each live view, starts or stops its
 * animation according to the active flag, and attaches the shared listener. updateEntry takes its
 * state from VoicePlayer while it is playing, and bundle entries (TYPE_BUNDLE) come only from
 * setBundleEntry. The methods that change state throw when called off the main thread, and the
 * static fields have no synchronization.
 */
package app.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.plugin2.PluginLauncher;
import app.stats.VoicePlayer;
import app.util2.StringUtil;

/**
 * 播放入口
 */
public class AudioPlayEntryUtils {

    /**
     * The type is a chapter type copied from the player, a type mapped by setPlayTarget, or
     * TYPE_BUNDLE. bookId applies only to the non-bundle types and bundle only to TYPE_BUNDLE.
     * active decides whether the views animate.
     */
    public static class EntryState {
        public static final int TYPE_BUNDLE = 99;
        public boolean active;
        public int type;
        public int bookId;
        public Bundle bundle;
    }

    /**
     * Weak references, so registering a view does not keep it alive. Cleared entries are skipped
     * by refreshViews and pruned by removeView.
     */
    public static List<WeakReference<PlayTrendsView>> views;
    public static EntryState entryState;

    public static View.OnClickListener clickListener;

    /**
     * A non-forced update, so it returns without touching the views when the player state already
     * matches entryState.
     */
    public static void refresh() {
        updateEntry(false);
    }

    public static EntryState getEntryState() {
        return entryState;
    }

    public static boolean isMainThread() {
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    public static void ensureEntryState() {
        if (entryState == null) {
            entryState = new EntryState();
        }
    }

    /**
     * 新语音入口 - 书籍
     */
    public static void setPlayTarget(int type, int bookId) {
        // The exception is handed to CrashHandler and then thrown, so a wrong-thread call fails at
        // the caller.
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        // External codes 1 and 2 become internal types 26 and 27, and other values pass through
        // unchanged. For example, setPlayTarget(1, 100) records type 26 for book 100.
        if (type == 1) {
            type = 26;
        } else if (type == 2) {
            type = 27;
        }
        // The recommendation record keyed by the book's file path is removed even when the entry
        // is active and nothing else changes below.
        if (26 == type || 27 == type) {
            FileDownloadManager.getInstance().removeRecommedDb(FileDownloadManager.getFilePath(type, String.valueOf(bookId)),
                    type, bookId);
        }

        ensureEntryState();
        // An active entry (a playing chapter or an enabled bundle) takes priority, so a target is
        // recorded only while idle, and the views then show it without animation.
        if (entryState.active) {
            return;
        }

        entryState.type = type;
        entryState.bookId = bookId;
        refreshViews();
    }


    public static void setBundleEntry(boolean enable, Bundle bundle) {
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        if (bundle == null) return;
        // Disabling applies only when the current state is a bundle entry. With no state at all
        // this check passes, the else branch below does nothing, and refreshViews still runs and
        // hides the views.
        if (!enable && (entryState != null && entryState.type != EntryState.TYPE_BUNDLE)) {
            return;
        }

        if (enable) {
            ensureEntryState();
            // Enabling overwrites any chapter target. Later calls to updateEntry with nothing
            // playing keep active set because of the TYPE_BUNDLE check there.
            entryState.type = EntryState.TYPE_BUNDLE;
            entryState.bundle = bundle;
            entryState.active = true;
        } else {
            if (entryState != null) {
                entryState.type = EntryState.TYPE_BUNDLE;
                entryState.bundle = bundle;
                entryState.active = false;
            }
        }

        refreshViews();
    }

    /**
     * A view is registered at most once, compared by identity. A new view triggers a forced
     * updateEntry so it shows the current state at once, and re-adding a known view does nothing.
     */
    public static void addView(PlayTrendsView view) {
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        if (view == null) return;

        if (views == null) {
            views = new ArrayList<>();
        }

        if (!containsView(view)) {
            views.add(new WeakReference<>(view));
            updateEntry(true);
        }
    }

    public static void removeView(PlayTrendsView view) {
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("AudioPlayEntryUtils.removeView method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        if (view == null || views == null || views.size() < 1) return;

        // Walks backwards so that remove(i) does not shift entries not yet visited. Cleared
        // references are dropped along with the matching view.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) == null || views.get(i).get() == null || views.get(i).get() == view) {
                views.remove(i);
            }
        }
    }

    /**
     * Expects views to be non-null, which holds when addView calls it because the list is created
     * just before.
     */
    public static boolean containsView(PlayTrendsView view) {
        for (WeakReference<PlayTrendsView> viewItem : views) {
            if (viewItem != null && viewItem.get() == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads VoicePlayer and, while it plays, takes its current chapter as the candidate target.
     * Without force it stops early in two cases: nothing plays and the entry is already inactive,
     * or the same type and book are already active. For example, with type 26 book 7 active and
     * book 7 still playing it returns, while book 8 playing moves the state to book 8 and
     * refreshes the views.
     */
    public static void updateEntry(boolean force) {
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        ChapterBean chapterBean = null;
        if (VoicePlayer.getInstance().getState() == VoicePlayer.STATE_PLAYING) {
            chapterBean = VoicePlayer.getInstance().currentChapter;
            // 删除推荐阅读
            if (26 == chapterBean.mType || 27 == chapterBean.mType) {
                FileDownloadManager.getInstance().removeRecommedDb(
                        FileDownloadManager.getFilePath(chapterBean.mType, String.valueOf(chapterBean.mBookId)),
                        chapterBean.mType, chapterBean.mBookId);
            }
        }

        if (!force) {
            if (entryState != null) {
                //do当前状态不修改
                if (chapterBean == null && !entryState.active) {
                    return;
                }
                if (chapterBean != null && entryState.active &&
                        chapterBean.mType == entryState.type && chapterBean.mBookId == entryState.bookId) {
                    return;
                }
            }
        }

        //do 更新状态值
        if (chapterBean != null) {
            ensureEntryState();
            entryState.type = chapterBean.mType;
            entryState.bookId = chapterBean.mBookId;
            entryState.active = true;
        } else {
            // With nothing playing, chapter entries become inactive, but a bundle entry keeps its
            // flag, so only setBundleEntry(false, ...) turns it off.
            if (entryState != null && EntryState.TYPE_BUNDLE != entryState.type) {
                entryState.active = false;
            }
        }

        refreshViews();
    }

    /**
     * A null entryState hides every view. Otherwise each view is shown, recoloured, animated or
     * stilled according to active, and given the shared listener.
     */
    public static void refreshViews() {
        if (views == null || views.size() < 1) return;
        for (WeakReference<PlayTrendsView> viewItem : views) {
            if (viewItem.get() == null) {
                continue;
            }
            if (entryState == null) {
                viewItem.get().setVisibility(View.GONE);
                continue;
            }
            viewItem.get().setVisible();
            viewItem.get().updateThemeColor();
            if (entryState.active) {
                viewItem.get().startAnim();
            } else {
                viewItem.get().endAnim();
            }
            viewItem.get().setOnClickListener(AudioPlayEntryUtils.getClickListener());
        }
    }

    /**
     * 页面切换动画期间停掉播放入口的跳动动画，动画结束后按当前状态恢复。
     */
    public static void onAnimation(boolean animating) {
        // Unlike the other methods, a call off the main thread is ignored instead of thrown. While
        // a page animation runs, only views that are animating are stopped, and afterwards
        // refreshViews restores them from the current state.
        if (!isMainThread() || views == null || views.size() < 1) return;
        if (!animating) {
            refreshViews();
            return;
        }
        for (WeakReference<PlayTrendsView> viewItem : views) {
            if (viewItem != null && viewItem.get() != null && viewItem.get().getIsAniming()) {
                viewItem.get().endAnim();
            }
        }
    }

    /**
     * A single instance is built on first use and shared by all views. A click is ignored when
     * Util.inQuickClick reports a repeat, and otherwise the view's own event listener is notified
     * before navigation.
     */
    public static View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.inQuickClick()) {
                        return;
                    }

                    if (v instanceof PlayTrendsView) {
                        PlayTrendsView.IEventListener listener = ((PlayTrendsView) v).getEventListener();
                        if (listener != null) {
                            listener.onClick();
                        }
                    }

                    Activity activity = null;
                    // The current activity from APP is preferred, and the view's context is used
                    // only when it is itself an Activity. With neither, the click does nothing
                    // more.
                    if (APP.getCurrActivity() != null) {
                        activity = APP.getCurrActivity();
                    } else if (v.getContext() instanceof Activity) {
                        activity = (Activity) v.getContext();
                    }

                    if (activity != null) {
                        // Views get this listener only from refreshViews, which requires a
                        // non-null entryState, and this class never sets it back to null. The
                        // jump_activity tag on the view chooses between a native activity and a
                        // plugin page.
                        if (EntryState.TYPE_BUNDLE == getEntryState().type) {
                            if (v.getTag(R.id.playentryview_jump_activity) != null) {
                                Intent intent = new Intent(activity, SubscribeDetailActivity.class);
                                intent.putExtras(getEntryState().bundle);
                                activity.startActivityForResult(intent, 8452);
                                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, 0);
                            } else {
                                // Without the tag, a bundle entry opens the plugin page at its
                                // "url" extra, and an empty url opens nothing.
                                if (getEntryState().bundle != null) {
                                    String url = getEntryState().bundle.getString("url");
                                    if (!StringUtil.isEmpty(url)) {
                                        PluginLauncher.startPage(activity, url, getEntryState().bundle);
                                    }
                                }
                            }
                        } else {
                            if (v.getTag(R.id.playentryview_jump_activity) != null) {
                                Intent intent = new Intent(activity, ClubPlayerActivity.class);
                                intent.putExtra(PlayConstants.KEY_REQ_TYPE, getEntryState().type);
                                intent.putExtra(PlayConstants.KEY_ALBUM_ID, getEntryState().bookId);
                                activity.startActivityForResult(intent, 8452);
                                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, 0);
                            } else {
                                // The plugin player page gets the same type and book as the native
                                // player, plus plugin_version set to 0.
                                Bundle bundle = new Bundle();
                                bundle.putInt(PlayConstants.KEY_ALBUM_ID, getEntryState().bookId);
                                bundle.putInt(PlayConstants.KEY_REQ_TYPE, getEntryState().type);
                                bundle.putInt("plugin_version", 0);
                                PluginLauncher.startPage(activity,
                                        PluginLauncher.getPluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment", bundle);
                            }

                        }

                    }
                }
            };
        }
        return clickListener;
    }

    /**
     * Acts only while the entry is active. Pausing stops the views whose animation is running, and
     * resuming starts only the views with no animation object, so running ones are not restarted.
     */
    public static void updateAnimation(boolean isPause) {
        if (views == null || views.size() < 1) {
            return;
        }
        if (entryState == null || !entryState.active) {
            return;
        }

        for (WeakReference<PlayTrendsView> viewItem : views) {
            if (viewItem == null || viewItem.get() == null) {
                continue;
            }
            if (isPause) {
                if (viewItem.get().getAnimation() != null && viewItem.get().getIsAniming()) {
                    viewItem.get().endAnim();
                }
            } else {
                if (viewItem.get().getAnimation() == null) {
                    viewItem.get().startAnim();
                }
            }
        }
    }

    // 上报曝光
    public static void reportExpose(String typeName, String name, String stationUid) {
        EventMapData data = new EventMapData();
        data.page_type = typeName;
        data.page_name = name;
        data.cli_res_type = "expose";

        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "正在播放";
        block.type = "player";
        block.pos = "";
        block.res = new ArrayList<>();

        data.blocks = new ArrayList<>();
        data.blocks.add(block);

        data.station_uid = stationUid;
        Util.showEvent(data);
    }

    // 上报点击
    public static void reportClick(String typeName, String name, String stationUid, boolean isMainPage) {
        EventMapData data = new EventMapData();
        data.page_type = typeName;
        data.page_name = name;
        data.cli_res_type = "player";
        data.cli_res_id = "";
        data.cli_res_name = "播放器入口";
        if (isMainPage) {
            data.cli_res_pos = "";
            data.block_type = "";
            data.block_name = "";
            data.block_id = "";
            data.block_pos = "";
        }
        data.station_uid = stationUid;
        Util.clickEvent(data);
    }

}
