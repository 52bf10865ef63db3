/*
 * Presenter for a chapter-selection screen that loads one book's chapter list, keeps the checked,
 * owned and downloaded state of each row in a DownloadDataManager, starts batch downloads or a
 * purchase flow, and keeps the view's pages and bubble count in step with download events.
 * onCreate reads the fragment arguments, filling any still-empty field from the "url" query
 * string, and then builds the loader from the final reqType and bookId. onActivityCreated
 * registers the download observers and then either restores the saved list or calls loadData. Its
 * results reach the view through listeners. A reqType of 28 goes through PaintListThread,
 * Callback2 and CartoonDownloadManager, while the other reqTypes go through AlbumLoader and the
 * chapter-load listener. Each new list replaces dataManager, so every callback null-checks it and
 * re-checks isViewAttached after hopping to the UI thread.
 */
package selections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDataManager;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import download.AlbumLoader;
import download.DownloadTask;
import download.DownloadTaskManager;
import download.LoaderFactory;

import app.util2.StringUtil;

import app.cartoon.Callback2;
import app.cartoon.CartoonBook;
import app.cartoon.CartoonUtils;
import app.cartoon.PageDownload;
import app.cartoon.PaintListThread;

import app.cartoon2.CacheEvent;
import app.cartoon2.CartoonAssetLoader;
import app.cartoon2.CartoonDownloadManager;
import app.cartoon2.ChapterPathCache;
import app.cartoon2.PaintDownloadTask;

import app.http.HttpRequest.CacheMode;

import thread.ExecutorManager;

import tracking.DownloadActions;

import app.callback.ActionCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * T is the row type held by dataManager; openCartoonBatchPage, downloadChapters and the
 * saved-state round trip read check status, ids and names through it.
 */
public class SelectionsPresenter<T extends DownloadData> extends FragmentPresenter<SelectionsFragment>
        implements Serializable
{

    private String bookName;
    private int bookId;
    /**
     * Chooses the loading, download and tracking path: 28 takes the paint-list and
     * CartoonDownloadManager route, and every other value takes the AlbumLoader route; onCreate
     * may take it from the "reqType" query parameter when the argument is 0.
     */
    private int reqType;
    /**
     * Set only from the arguments or the "type" query parameter; nothing else in this class reads
     * it.
     */
    private int type;
    private int totalCount;
    /**
     * firstChapterId and lastChapterId stay 0 until onChaptersLoaded copies the first and last
     * chapter ids; queryAssets passes them to CartoonAssetLoader.setRange.
     */
    private int firstChapterId;
    private int lastChapterId;
    /**
     * Null until a chapter list is loaded or restored, and replaced wholesale on every new list,
     * so every reader null-checks it.
     */
    private DownloadDataManager dataManager;
    public static final String TAG = SelectionsPresenter.class.getSimpleName();
    private BatchDownloaderManager downloaderManager;
    /**
     * When non-empty, loadData parses chapters from this text instead of asking the loader, using
     * realCounts as the expected size.
     */
    private String programList;
    private String realCounts;
    /**
     * Created in onCreate by LoaderFactory from reqType and bookId; it may be null, and every use
     * is guarded.
     */
    private AlbumLoader downloadTask;
    /**
     * Filled by bookInfoListener, kept across recreation through onSaveInstanceState, and passed
     * to reportAlbumPlay; it stays empty until book info arrives.
     */
    private String author = "";

    public SelectionsPresenter(SelectionsFragment view)
    {
        super(view);
    }

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy, each only when an
     * activity is present; a login broadcast re-fetches owned chapters.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
                return;

            if (intent.getAction().equals("action_login"))
            {
                // A missing extra reads as false, so only an explicit successful login triggers
                // the asset refresh.
                boolean isLogin = intent.getBooleanExtra("isLogin", false);
                if (isLogin)
                    queryAssets();
            }
        }
    };

    /**
     * Registered through ActionManager in onCreate for the four actions below and removed in
     * onDestroy.
     */
    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch (action)
            {
                case "action_batch_download_add_bookshelf":
                    if (downloadTask != null) {
                        downloadTask.reportAlbumPlay(bookId, bookName ,reqType, author);
                    }
                    break;
                // Both check actions run dataManager.check() first and then ask the view to redraw
                // its selection state; the view update runs even before a list exists.
                case "action_batch_download_check":
                case "action_cartoon_check":
                    if (dataManager != null) {
                        dataManager.check();
                    }
                    if (isViewAttached()) {
                        getView().updateSelectionState();
                    }
                    break;
                case "action_batch_download_query_asset":
                    queryAssets();
                    break;

            }
        }
    };

    /**
     * Download-manager messages for the 28 path arrive here; only the listed codes are consumed,
     * and anything else goes to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean handled = false;
        switch (msg.what)
        {
            case 910003:
            {
                handled = true;
                // For 910003 and 910004 the manager state is updated first, so onDownloadEvent
                // refreshes against the new state.
                CacheEvent cacheEvent = (CacheEvent) msg.obj;
                CartoonDownloadManager.getInstance().resumeItem(cacheEvent);
                onDownloadEvent(cacheEvent);
                break;
            }
            case 910004:
            {
                handled = true;
                CacheEvent cacheEvent = (CacheEvent) msg.obj;
                CartoonDownloadManager.getInstance().setStatus(cacheEvent);
                onDownloadEvent(cacheEvent);
                break;
            }
            case 910005:
            case 910006:
            case 910007:
            {
                handled = true;
                onDownloadEvent((CacheEvent) msg.obj);
                break;
            }
            case 204:
            {
                handled = true;
                // Stores progress under the string key in the manager only; this message does not
                // refresh the view.
                String progressKey = (String) msg.obj;
                int progress = msg.arg1;
                CartoonDownloadManager.getInstance().setProgress(progressKey, progress);
                break;
            }

        }
        // A handled message never reaches super.handleMessage.
        return handled || super.handleMessage(msg);
    }

    /**
     * Needs an attached view with an activity.
     */
    public String getSelectionsTitle()
    {
        return getView().getActivity().getString(R.string.selections_title);
    }

    /**
     * Does nothing when detached; the new download list receives only reqType and is pushed
     * through the cover fragment manager.
     */
    public void openDownloadFragment()
    {
        if (!isViewAttached())
            return;
        DownloadActions.onOpenDownloadList(reqType, bookId);
        DownloadFragment downloadFragment = new DownloadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", reqType);
        downloadFragment.setArguments(bundle);

        getView().getCoverFragmentManager().startFragment(downloadFragment);
    }

    /**
     * Shows the loading state, then starts an asynchronous load whose results come back through
     * downloadCallback (28) or chapterLoadListener (26, 27). Any other reqType leaves the loading
     * state on with no request made.
     */
    public void loadData()
    {
        getView().setLoadingState(true, false);

        switch (reqType)
        {
            case 28:
                PaintListThread.ListRequest taskType;
                // The result arrives through downloadCallback after the thread finishes, not
                // through a return value.
                taskType = new PaintListThread.ListRequest(true, false, String.valueOf(bookId));
                PaintListThread listThread = new PaintListThread(taskType);
                listThread.setListener(downloadCallback);
                listThread.start();
                break;
            case 26:
            case 27:
                if (!StringUtil.isEmpty(programList)) {
                    if (downloadTask != null) {
                        // For example, realCounts "120" passes 120 as the size, and an empty
                        // realCounts passes -1.
                        int size = StringUtil.isEmpty(realCounts) ? -1 : Integer.parseInt(realCounts);
                        downloadTask.loadChaptersFromJson(CacheMode.CACHE_ELSE_NET.getValue(), size, programList, chapterLoadListener);
                    }
                } else {
                    if (downloadTask != null) {
                        downloadTask.loadChapters(CacheMode.CACHE_ELSE_NET.getValue(), chapterLoadListener);
                    }
                }
                // Depends on downloaderManager, which onActivityCreated assigns before it calls
                // loadData; the bubble is set at once and is not tied to the chapter load.
                int taskCount = downloaderManager.getNoneFinishTaskCount();
                getView().setBubbleCount(taskCount);
                break;

        }
    }

    /**
     * Observers are added before any load so that download events during loading are seen;
     * onDestroy removes the same two.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        downloaderManager = BatchDownloaderManager.instance();
        downloaderManager.addDownloadObserver(downloadStateListener);
        downloaderManager.addTaskEnqueuObserver(taskEnqueueListener);
        if (savedInstanceState != null)
        {
            // Reads back the ArrayList that onSaveInstanceState put under "data"; a manager is
            // built even when this is null.
            List<T> datas = (List<T>) savedInstanceState.getSerializable("data");
            dataManager = new DownloadDataManager<T>(datas);
            if (isViewAttached())
            {
                // A null or empty restored list shows the empty/error state rather than blank
                // pages.
                if (datas == null || datas.isEmpty())
                {
                    getView().setLoadingState(false, true);
                } else
                {
                    getView().setSelections(datas);
                    getView().refreshPages();
                }
            }
            // These values come from the keys written in onSaveInstanceState; a missing key yields
            // 0 from the Bundle getters.
            dataManager.setSelectCount(savedInstanceState.getInt("SelectCount"));
            dataManager.setNeedBuyCount(savedInstanceState.getInt("NeedBuyCount"));
            dataManager.setSelectStorageSpace(savedInstanceState.getLong("SelectStorageSpace"));
            author = savedInstanceState.getString("author");
        } else
        {
            loadData();
        }
    }


    /**
     * Arguments are read first, and the "url" query parameters only fill fields still 0 or empty.
     * For example, a reqType argument of 0 with "reqType=27&id=5" in the URL gives reqType 27 and,
     * when no id argument was set, bookId 5.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        if (getView() != null && getView().getArguments() != null)
        {
            Bundle bundle = getView().getArguments();
            bookName = bundle.getString("name");
            reqType = bundle.getInt("reqType");
            type = bundle.getInt("type");
            programList = bundle.getString("programList");
            totalCount = bundle.getInt("totalCount");
            realCounts = bundle.getString("realCounts");
            // For 28 the id argument is a string and is parsed only when non-empty; other reqTypes
            // pass it as an int.
            if (28 == reqType) {
                String id = bundle.getString("id");
                if (!StringUtil.isEmpty(id)) {
                    bookId = Integer.parseInt(id);
                }
            } else {
                bookId = bundle.getInt("id");
            }
            String url = bundle.getString("url");
            if (!TextUtils.isEmpty(url))
            {
                Uri uri = Uri.parse(url);
                if (reqType == 0)
                {
                    // This local String shadows the int field type only inside this block; the
                    // field is filled from "type" further down.
                    String type = uri.getQueryParameter("reqType");
                    if (!TextUtils.isEmpty(type))
                    {
                        reqType = Integer.parseInt(type);
                    }
                }
                if (bookId == 0)
                {
                    String id = uri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(id))
                    {
                        bookId = Integer.parseInt(id);
                    }
                }
                if (type == 0)
                {
                    String typeText = uri.getQueryParameter("type");
                    if (!TextUtils.isEmpty(typeText))
                    {
                        type = Integer.parseInt(typeText);
                    }
                }
                if (totalCount == 0)
                {
                    String totalCountText = uri.getQueryParameter("totalCount");
                    if (!TextUtils.isEmpty(totalCountText))
                    {
                        totalCount = Integer.parseInt(totalCountText);
                    }
                }
                if (TextUtils.isEmpty(bookName))
                {
                    bookName = uri.getQueryParameter("name");  // 书名
                }
                if (TextUtils.isEmpty(programList))
                {
                    programList = uri.getQueryParameter("programList");   // 章节列表
                }
                if (TextUtils.isEmpty(realCounts)) {
                    realCounts = uri.getQueryParameter("realCounts");
                }
            }
        }
        // Built after every fallback so that the URL values for reqType and bookId count; the
        // result may be null.
        downloadTask = LoaderFactory.createLoader(reqType, bookId);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_batch_download_check");
        filter.addAction("action_batch_download_query_asset");
        filter.addAction("action_batch_download_add_bookshelf");
        filter.addAction("action_cartoon_check");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);

        // Tracking uses a separate call for 28 so that path is not reported as a normal selection
        // open.
        if (28 != reqType) {
            DownloadActions.onOpenSelections(reqType, bookId);
        } else {
            DownloadActions.onOpenCartoonSelections(bookId);
        }
        // Registration is skipped without an activity, and onDestroy unregisters under the same
        // check.
        if (getView() != null && getView().getActivity() != null)
        {
            IntentFilter loginFilter = new IntentFilter("action_login");
            getView().getActivity().registerReceiver(loginReceiver, loginFilter);
        }
    }

    /**
     * Assumes onActivityCreated already assigned downloaderManager, because the observer removal
     * uses it unconditionally.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (getView() != null && getView().getActivity() != null)
            getView().getActivity().unregisterReceiver(loginReceiver);
        downloaderManager.removeDownloadObserver(downloadStateListener);
        downloaderManager.removeTaskEnqueuObserver(taskEnqueueListener);
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    /**
     * Loader downloads are stopped while paused and resumed in onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (downloadTask != null)
            downloadTask.stopDownloads();
    }

    /**
     * Each resume refreshes the cartoon bubble for 28, re-derives download status for an existing
     * list, and re-fetches owned chapters.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (downloadTask != null)
            downloadTask.resumeDownloads();
        if (28 == reqType)
        { //获取下载数量
            refreshCartoonTaskCount();
        }
        if (dataManager != null)
        {
            dataManager.updateDownloadStatusOnResume();
            getView().refreshPages();
        }

        queryAssets();
    }


    /**
     * Receives the AlbumLoader chapter list. Each raw entry is cast to ChapterBean, given
     * bookName, and marked FINISH with mCheckStatus 2 when BatchDownloaderManager already has it.
     * A null list shows the error state; a non-empty list also triggers loadBookInfo for the
     * author.
     */
    private PluginRely.OnChapterLoadListener chapterLoadListener =
            new PluginRely.OnChapterLoadListener()
            {
                @Override
                public void onFinish(int cmd, int code, String msg, List chapterList)
                {
                    if (!isViewAttached())
                        return;

                    if (chapterList != null)
                    {
                        for (Object object : chapterList)
                        {
                            ChapterBean bean = (ChapterBean) object;
                            bean.mBookName = bookName;

                            boolean isDownloaded = BatchDownloaderManager.instance().isDownloaded(bean.mBookId, bean.mChapterId, bean.mType);
                            if (isDownloaded) {
                                bean.mStatus = DownloadStatus.FINISH;
                                bean.mCheckStatus = 2;
                            }
                        }
                        // The manager is replaced before queryAssets runs, so the fetched owned
                        // ids merge into this list rather than the old one.
                        dataManager = new DownloadDataManager(chapterList);
                        getView().setSelections(chapterList);
                        getView().setLoadingState(false, false);
                        queryAssets();

                        // Book info is requested with the first chapter's id; an empty list skips
                        // it and keeps author as it was.
                        if (chapterList.size() > 0 && null != downloadTask)
                        {
                            int chapterId = ((ChapterBean) chapterList.get(0)).mChapterId;
                            downloadTask.loadBookInfo(chapterId, bookInfoListener);
                        }
                    } else
                    {
                        getView().setLoadingState(false, true);
                    }

                }

                @Override
                public void onError(Exception e)
                {
                    if (isViewAttached())
                        getView().setLoadingState(false, true);
                }
            };

    /**
     * Only the author field of the parsed info is kept; a parse failure or load error leaves
     * author unchanged.
     */
    private PluginRely.OnLoadBookInfoListener bookInfoListener = new PluginRely.OnLoadBookInfoListener()
    {
        @Override
        public void onFinish(int cmd, int code, String msg)
        {
            try
            {
                VoiceAlbumInfo voiceAlbumInfo = PluginRely.jsonToObject(msg, VoiceAlbumInfo.class);
                author = voiceAlbumInfo.mAuthor;
            } catch (JSONCodeException | JSONException e)
            {
                return;
            }
        }

        @Override
        public void onError(Exception e)
        {

        }
    };

    /**
     * Builds a comma-separated id list of checked chapters that are neither queued in
     * CartoonDownloadManager nor present on disk, then opens the batch page with bid and chapters.
     * For example, checked 11, 12 and 13 with 12 already queued gives "11,13".
     */
    private void openCartoonBatchPage()
    {
        List<T> chapterList = dataManager.getChapterList();
        StringBuilder chapterIds = new StringBuilder();
        for (T chapter : chapterList)
        {
            // 跳过未选中、已在下载列表或已下载的章节
            if (chapter.getCheckedStatus() != 1
                    || CartoonDownloadManager.getInstance().hasPage(chapter.getBookId(), chapter.getChapterId())
                    || FILE.isExist(DownloadTaskManager.getInstance().getPathProvider(28).getChapterPath(chapter.getBookId(), chapter.getChapterId())))
                continue;
            chapter.isAsset();
            chapterIds.append(chapter.getChapterId());
            chapterIds.append(",");
        }
        // Drops the trailing comma; when no chapter qualifies the length is 0 and chapters stays
        // empty.
        int length = chapterIds.length();
        if (length > 0)
            chapterIds.deleteCharAt(length - 1);
        if (isViewAttached() && getView() != null && getView().getActivity() != null)
        {
            CartoonUtils.openReFee(getView().getActivity(),
                    URL.appendURLParam(URL.URL_CARTOON_BATCH + "&bid=" + bookId + "&chapters=" + chapterIds.toString()));
        }
    }

    /**
     * A net type of -1 shows a toast and stops. Any other type except 3, unless wifiAllowed is
     * set, waits for runAfterWifiConfirm before opening the page.
     */
    private void downloadCartoon()
    {
        if (dataManager == null || dataManager.getChapterList() == null)
            return;
        int netType = Device.getNetType();
        if (netType == -1)
        {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netType != 3 && !CartoonDownloadManager.wifiAllowed)
        {
            CartoonDownloadManager.getInstance().runAfterWifiConfirm(new Runnable()
            {
                @Override
                public void run()
                {
                    openCartoonBatchPage();
                }
            });
            return;
        }
        openCartoonBatchPage();
    }

    /**
     * The first pass over checked rows marks owned ChapterBeans canDownload and collects unowned
     * ids. Any unowned id sends the whole list to multiFeeWithCheckNetwork, and no tasks are
     * queued here. Otherwise one batch DownloadTask is built per checked row. For example, checked
     * A (owned) and B (unowned) goes to the fee call with [B].
     */
    private void downloadChapters()
    {
        if (null == dataManager) return;
        List<T> taskList = dataManager.getChapterList();
        if (null == taskList) return;
        DownloadActions.onBatchDownload(reqType, bookId);
        ArrayList<Integer> buyArray = new ArrayList<>();
        for (int i = 0, count = taskList.size(); i < count; i++)
        {
            T chapter = taskList.get(i);
            // Only rows whose checked status is exactly 1 take part.
            if (chapter.getCheckedStatus() != 1)
                continue;
            if (chapter.isAsset()) // 已购的章节
            {
                if (chapter instanceof ChapterBean) {
                    ((ChapterBean) chapter).canDownload = true;
                }
            } else // 未购章节
                buyArray.add(chapter.getChapterId());
        }
        if (!buyArray.isEmpty() && downloadTask != null)   // 一键下载未购买章节
        {
            downloaderManager.multiFeeWithCheckNetwork(downloadTask, buyArray, dataManager.getChapterList());
        } else
        {
            List<DownloadTask> tasks = new ArrayList<>();
            for (int i = 0, count = taskList.size(); i < count; i++)
            {
                T chapter = taskList.get(i);
                if (chapter.getCheckedStatus() != 1)
                    continue;
                DownloadTask task = new DownloadTask(bookId, bookName, chapter.getChapterId(), chapter.getChapterName(), reqType);
                // Marks each task as part of a batch; downloadChapters sets this on every task it
                // creates.
                task.isBatch = true;
                tasks.add(task);
            }
            // The toast shows only for net type 3; the start call checks the network itself.
            if (Device.getNetType() == 3) {
                PluginRely.showToast(R.string.response_download_task_added);
            }
            downloaderManager.startDownloadListWithCheckNetwork(tasks);
            if (downloadTask != null) {
                downloadTask.reportAlbumPlay(bookId, bookName, reqType, author);
            }
        }
    }

    /**
     * The bubble shows the CartoonDownloadManager count keyed by the string book id, not the
     * BatchDownloaderManager count.
     */
    private void refreshCartoonTaskCount()
    {
        if (!isViewAttached())
            return;
        int count = CartoonDownloadManager.getInstance().getTaskProgress(String.valueOf(bookId));
        getView().setBubbleCount(count);
    }

    public void download()
    {
        if (28 == reqType)
        {
            downloadCartoon();
        } else
        {
            downloadChapters();
        }
    }

    /**
     * Fetches owned chapter ids from the loader and merges them into dataManager. A result that
     * arrives before any list exists is dropped, which is why both list-loaded paths call this
     * again after building the manager.
     */
    private void queryAssets()
    {
        if (downloadTask != null) {
            // The cartoon loader is limited to the loaded id range; before onChaptersLoaded both
            // bounds are 0.
            if (downloadTask instanceof CartoonAssetLoader) {
                ((CartoonAssetLoader)downloadTask).setRange(firstChapterId, lastChapterId);
            }
            downloadTask.fetchAssetList(new ActionCallback<List<Integer>>()
            {
                @Override
                public void onActionSuccess(List<Integer> result)
                {
                    if (!isViewAttached())
                        return;
                    if (dataManager != null)
                    {
                        dataManager.updateAsset(result);
                        getView().refreshPages();
                    }
                }

                @Override
                public void onActionFailed(List<Integer> result)
                {
                    if (!isViewAttached())
                        return;
                    // A failure is only logged; owned state stays as it was.
                    LOG.E(TAG, "onActionFailed ");
                }

                @Override
                public void onActionCancel(List<Integer> result)
                {
                    if (!isViewAttached())
                        return;
                }
            });
        }
    }

    /**
     * Called from download-observer threads, so the update is posted to the UI thread. Attachment
     * is checked again inside because the view can detach before the runnable runs.
     */
    private void refreshTaskCount()
    {
        if (!isViewAttached())
            return;
        getView().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isViewAttached())
                    return;
                getView().setBubbleCount(downloaderManager.getNoneFinishTaskCount());
            }
        });
    }

    /**
     * On an executor, it loads ChapterPathCache for this book and creates a manager item for each
     * chapter that has a cached path and is not already queued, then adds them in one addItems
     * call. A null book gives size 0 and adds nothing.
     */
    private void cacheChapters(CartoonBook book)
    {
        ExecutorManager.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // This string copy of the field is compared with the cache and manager keys, which
                // are strings.
                String bookId = String.valueOf(SelectionsPresenter.this.bookId);
                List<PageDownload> chapters = book == null ? null : book.getChapters();
                int size = chapters == null ? 0 : chapters.size();
                ArrayList<PaintDownloadTask> list = new ArrayList<>();
                ChapterPathCache cache = ChapterPathCache.getInstance();
                cache.load(bookId);
                for (int i = 0; i < size; i++)
                {
                    PageDownload page = chapters.get(i);
                    if (CartoonDownloadManager.getInstance().hasPage(bookId, page.chapterId))
                    {// 已在下载列表
                        continue;
                    }
                    String key = cache.getPath(bookId, page.chapterId);
                    if (!TextUtils.isEmpty(key))
                    {
                        list.add(CartoonDownloadManager.getInstance().createItem(bookId, page.chapterId, "", key));
                    }
                }
                if (list.size() > 0)
                {
                    CartoonDownloadManager.getInstance().addItems(bookId, list, 2);
                }
            }
        });
    }

    /**
     * Returns 0 while no list is loaded.
     */
    public int getCheckedStatus(int index)
    {
        if (dataManager != null)
        {
            return dataManager.getCheckedStatus(index);
        }
        return 0;
    }


    /**
     * A null outState returns before super is called. The author is always saved; the list and the
     * three counts only when a manager exists. onActivityCreated reads these same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }
        super.onSaveInstanceState(outState);
        outState.putString("author", author);
        if (dataManager != null)
        {
            if (dataManager.getChapterList() != null)
            {
                // The cast assumes the manager's list is an ArrayList so it can go into the
                // Bundle.
                outState.putSerializable("data", (ArrayList<? extends Serializable>) dataManager.getChapterList());
            }
            outState.putInt("SelectCount", dataManager.getSelectCount());
            outState.putInt("NeedBuyCount", dataManager.getNeedBuyCount());
            outState.putLong("SelectStorageSpace", dataManager.getSelectStorageSpace());
        }
    }


    public int getBookId()
    {
        return bookId;
    }

    public int getReqType()
    {
        return reqType;
    }

    public String getBookName()
    {
        return bookName;
    }


    public int getNeedBuyCount() {
        if (dataManager != null) {
            return dataManager.getNeedBuyCount();
        }
        return 0;
    }

    /**
     * Reports getHotFixSelectStorageSpace, whereas onSaveInstanceState saves
     * getSelectStorageSpace.
     */
    public long getSelectStorageSpace() {
        if (dataManager != null) {

            return dataManager.getHotFixSelectStorageSpace();
        }
        return 0;
    }

    /**
     * Reads the manager field mSelectCount directly and returns 0 while no list is loaded.
     */
    public int getSelectCount() {
        if (dataManager != null) {
            return dataManager.mSelectCount;
        }
        return 0;
    }

    /**
     * Falls back to a two-element zero array while no list is loaded.
     */
    public int[] getSelectCounts() {
        if (dataManager != null) {
            return dataManager.getHotFixSelectCount();
        } else {
            return new int[]{0,0};
        }
    }

    /**
     * 订阅章节列表加载完成回调
     */
    private Callback2 downloadCallback = new Callback2()
    {
        // Only results 2, 3 and 4 proceed; other values return and leave the loading state
        // showing. The UI update is posted to the UI thread, and cacheChapters starts right away
        // without waiting for it.
        @Override
        public void onResult(int success, CartoonBook book, String msg)
        {
            if (success != 2
                    && success != 3
                    && success != 4)
            {
                return;
            }
            if (!isViewAttached())
                return;

            getView().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewAttached())
                        return;
                    onChaptersLoaded(book);
                }
            });

            cacheChapters(book);
        }
    };


    /**
     * Marks chapters whose paint path already exists as downloaded, records the first and last ids
     * for setRange, replaces dataManager, and then fills the view, bubble and owned state. A null
     * or empty list switches to the error state instead.
     */
    private void onChaptersLoaded(CartoonBook book)
    {
        if (!isViewAttached())
            return;
        getView().setLoadingState(false, false);
        List<PageDownload> chapters = book == null ? null : book.getChapters();
        if (chapters != null && !chapters.isEmpty())
        {    // 判断已下载漫画章节
            for (PageDownload chapter : chapters)
            {
                if (FILE.isExist(PATH.getPaintPath(String.valueOf(bookId), String.valueOf(chapter.chapterId))))
                {
                    chapter.setDownloaded();
                }
            }
            firstChapterId = chapters.get(0).getChapterId();
            lastChapterId = chapters.get(chapters.size() - 1).getChapterId();
            dataManager = new DownloadDataManager<>(chapters);
            dataManager.updateDownloadStatusOnResume();
            getView().setSelections(chapters);
            refreshCartoonTaskCount();
            queryAssets();

        } else
        {
            getView().setLoadingState(false, true);
        }

    }

    /**
     * All four callbacks post to the UI thread and check attachment both before and after the hop.
     */
    private BatchDownloaderManager.TaskObserver taskEnqueueListener = new BatchDownloaderManager.TaskObserver()
    {
        @Override
        public void onTaskStatusChanged(int bookId, int state)
        {
            if (!isViewAttached())
                return;
            getView().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewAttached())
                        return;
                    if (dataManager != null)
                    {
                        dataManager.updateSelectionStatus(bookId, state);
                        getView().refreshPages();
                    }
                    getView().setBubbleCount(downloaderManager.getNoneFinishTaskCount());
                }
            });
        }

        @Override
        public void onTasksPrepared(List<DownloadTask> taskList)
        {
            if (!isViewAttached())
                return;
            getView().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewAttached())
                        return;
                    // Prepared tasks only reset the buy button; selection state is left alone.
                    getView().resetBuyButton();
                }
            });
        }

        @Override
        public void onTasksFailed(List<DownloadTask> taskList)
        {
            if (!isViewAttached())
                return;
            getView().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewAttached())
                        return;
                    if (dataManager != null)
                    {
                        // The boolean separates failed tasks (true) from added ones (false) in
                        // updateSelectionStatus.
                        dataManager.updateSelectionStatus(taskList, true);
                        getView().refreshPages();
                    }
                }
            });
        }

        @Override
        public void onTasksAdded(ArrayList<DownloadTask> tasks)
        {
            if (!isViewAttached())
                return;
            getView().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewAttached())
                        return;
                    if (dataManager != null)
                    {
                        dataManager.updateSelectionStatus(tasks, false);
                        getView().refreshPages();
                    }
                    // After tasks are added the bubble is recounted.
                    getView().setBubbleCount(downloaderManager.getNoneFinishTaskCount());
                }
            });
        }
    };

    /**
     * Most events only recount the bubble and are not filtered by book. onCompleted also updates
     * the row with the given id, and onCancelFee reacts only to this book.
     */
    private PluginRely.OnDownloadStateChangedListener downloadStateListener = new PluginRely.OnDownloadStateChangedListener()
    {
        @Override
        public void onStart(int bookId, int type)
        {
            refreshTaskCount();
        }

        @Override
        public void onWait(int bookId, int type)
        {
            refreshTaskCount();
        }

        @Override
        public void onCompleted(final int id, final int status)
        {
            refreshTaskCount();
            if (!isViewAttached())
                return;
            getView().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isViewAttached())
                        return;
                    if (dataManager != null)
                    {
                        // The manager matches the row by the id in string form.
                        dataManager.updateDownloadStatus(String.valueOf(id), status);
                        getView().refreshPages();
                    }
                }
            });
        }

        @Override
        public void onError(int bookId, int type, Exception e)
        {
            refreshTaskCount();
        }

        @Override
        public void onStop(int bookId, int type)
        {
            refreshTaskCount();
        }

        @Override
        public void onProgressChanged(int bookId, int type, int progress)
        {
            refreshTaskCount();
        }

        @Override
        public void onLoadTasker(int bookId, int type)
        {
            refreshTaskCount();
        }

        @Override
        public void onCancelFee(int bookId, int taskCount)
        {
            // Compares with the outer field, because the parameter shadows it.
            if (bookId != SelectionsPresenter.this.bookId)
                return;
            refreshTaskCount();
        }
    };

    /**
     * Events are ignored when null, for another book (string compare), before a list exists,
     * without downloadInfo, or with status 1. Status 4 updates the chapter row before the adapter
     * refresh and the book timestamp after it; other statuses only refresh the adapter and bubble.
     */
    private void onDownloadEvent(CacheEvent event)
    {
        if (event == null)
            return;
        if (!String.valueOf(bookId).equals(event.bookId))
        {
            return;
        }
        if (dataManager == null)
            return;
        if (event.downloadInfo == null)
        {
            return;
        }
        if (event.downloadInfo.status == 1)
        {
            return;
        }
        if (event.downloadInfo.status == 4)
        {
            dataManager.updateDownloadStatus(event.bookId, event.chapterId);
        }

        if (isViewAttached())
            getView().refreshPagerAdapter();

        refreshCartoonTaskCount();

        if (event.downloadInfo.status == 4)
        {
            dataManager.updateTimeStamp(event.bookId);
        }
    }

    /**
     * Does nothing until a list exists; after checkAll the whole list is pushed back to the pager
     * and its adapter is refreshed.
     */
    public void setAllChecked(int selectStatus, boolean needAddBookShelf)
    {
        if (dataManager != null)
        {
            dataManager.checkAll(selectStatus, needAddBookShelf);
            getView().setPagerData(dataManager.getChapterList());
            getView().refreshPagerAdapter();
        }
    }

}
