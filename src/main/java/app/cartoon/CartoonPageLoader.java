/*
 * Loads cartoon pages into bitmaps on a background worker thread and reports each result to the
 * app as a CacheEvent message. Callers create tasks with createTask. Pages already in the shared
 * BitmapCache are answered at once. Pages already in flight only have their priority updated, and
 * all others go into cachedPages and the priority queue. The worker takes each task and reads it
 * from a local chapter file through cartcore, or waits on the shared static pauseState for network
 * permission and the download. It then handles DRM result codes, decodes the image, caches it and
 * sends it. setPaused, waitForPageReady and shutdown coordinate with the worker through
 * wait/notify on pauseState.
 */
package app.cartoon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.chaozh.iReaderFree.R;
import com.google.webp.libwebpJNI;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import app.cartoon2.CacheEvent;
import app.cartoon2.PageDownloadTask;
import app.drm.DrmPaths;
import app.memcache.BitmapCache;
import app.util2.BitmapUtil;
import app.util2.StringUtil;

public class CartoonPageLoader {
  /**
   * loadMode takes these values: setPaused(true) sets 1, setPaused(false) sets 2, and resetMode or
   * clearPauseMode return it to 0.
   */
  public static final int MODE_IDLE = 0;
  public static final int MODE_ENABLED = 1;
  public static final int MODE_DISABLED = 2;
  /**
   * In-flight tasks keyed by page path, so a page queued twice is merged rather than downloaded
   * twice. The worker removes each entry once its task has been handled.
   */
  public final LinkedHashMap<String, PageDownloadTask> cachedPages;
  public BitmapCache imageCache = VolleyLoader.getInstance().getImageLoader().getBitmapCache();
  /**
   * Tasks are taken in PageDownloadTask's natural ordering. shutdown also pushes an empty sentinel
   * task here to unblock take().
   */
  public final PriorityBlockingQueue<PageDownloadTask> pendingTasks;
  /**
   * Static, so every loader instance shares one monitor. Its success flag carries both the network
   * permission decision and the download outcome.
   */
  public static final PageDownloadTask.CompletionFlag pauseState = new PageDownloadTask.CompletionFlag();
  /**
   * Static status filled by CartoonDrm during online page decoding and reset before each decode.
   */
  public static final CartoonDrm.DrmState decodeStatus = new CartoonDrm.DrmState();
  public CartoonDiskCache taskExecutor;
  public final PageWorker worker;
  public boolean stopped;
  public int loadMode = 0;

  /**
   * Both threads start at once. The worker is created only after pendingTasks and cachedPages
   * exist, because its loop reads them immediately.
   */
  public CartoonPageLoader() {
    (this.taskExecutor = new CartoonDiskCache()).start();
    this.pendingTasks = new PriorityBlockingQueue<>();
    this.cachedPages = new LinkedHashMap<>();
    this.worker = new PageWorker();
    this.worker.start();
  }

  /**
   * Decodes only a sub-rectangle of the image, using pageInfo fields as the top, width and bottom
   * of the region. It returns null on any failure.
   */
  private final Bitmap decodeRegion(PageDownloadTask task, byte[] data, int offset, int length, String path) {
    BitmapRegionDecoder decoder = null;
    Bitmap bitmap = null;

    try {
      decoder = BitmapRegionDecoder.newInstance(data, 0, length, false);
      Rect region = new Rect(0, task.pageInfo.flags, task.pageInfo.width, task.pageInfo.retries);
      bitmap = decoder.decodeRegion(region, null);
    } catch (Exception e) {
      LOG.e(e);
    } catch (Throwable t) {
      if(VolleyLoader.getInstance().getImageLoader() != null) {
        VolleyLoader.getInstance().getImageLoader().onLowMemory();
      }
    } finally {
      // The region decoder holds native memory, so it is recycled whether decoding succeeded or
      // not.
      if(decoder != null && !decoder.isRecycled()) {
        decoder.recycle();
      }
    }

    return bitmap;
  }

  /**
   * A length of 0 means no image data was read, so null is returned without attempting a decode.
   */
  private final Bitmap decodeImage(byte[] data, int offset, int length, String path) {
    if(length == 0) {
      return null;
    } else {
      Bitmap bitmap = null;

      try {
        if(this.isWebP(data)) {
          int[] width = new int[]{0};
          int[] height = new int[]{0};
          // The one-element arrays act as out-parameters filled with the image width and height by
          // the native call.
          libwebpJNI.webPGetInfo(data, length, width, height);
          bitmap = Bitmap.createBitmap(width[0], height[0], Bitmap.Config.RGB_565);
          // Fast path that decodes straight into the preallocated RGB_565 bitmap. On failure that
          // bitmap is recycled and the RGBA pixel decode is used as a fallback.
          if(!libwebpJNI.webPDecodeRGB565ToBitmap(data, length, width, height, bitmap)) {
            if(!BitmapUtil.isBitmapInvalid(bitmap)) {
              bitmap.recycle();
            }
            bitmap = null;

            int[] pixels = libwebpJNI.webPDecodeRGBA(data, length, width, height);
            if(pixels != null && pixels.length > 0) {
              bitmap = Bitmap.createBitmap(pixels, width[0], height[0], Bitmap.Config.RGB_565);
            }
          }
        } else {
          bitmap = BitmapFactory.decodeByteArray(data, offset, length, CartoonUtils.getDecodeOptions());
        }

        boolean enableBitmapEdger = ConfigMgr.getInstance().getReadConfig().mEnableBitmapEdger;
      } catch (OutOfMemoryError e) {
        Activity activity = APP.getCurrActivity();
        if(activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              APP.showToast(APP.getResources().getString(R.string.low_memory_tip));
              activity.finish();
            }
          });
        }
      } catch (Throwable e) {
        LOG.e(e);
      }

      return bitmap;
    }
  }

  // "RIFF" header with "WEBP" form type
  private final boolean isWebP(byte[] data) {
    // The length check above 12 keeps indexes 0 to 11 within the array before any byte is
    // compared.
    return data != null && data.length > 12 && data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70 && data[8] == 87 && data[9] == 69 && data[10] == 66 && data[11] == 80;
  }

  /**
   * Only inserts when the key is absent, so the first task for a path stays the registered one. A
   * null task maps to the empty-string key.
   */
  private void addToCache(PageDownloadTask task) {
    String pagePath;
    if(task == null) {
      pagePath = "";
    } else {
      pagePath = task.getPagePath();
    }

    synchronized(this.cachedPages) {
      if(!this.cachedPages.containsKey(pagePath)) {
        this.cachedPages.put(pagePath, task);
      }
    }
  }

  /**
   * Clears the in-flight map and the queue under the same lock, so cacheOrQueue-style callers
   * holding it see both emptied together.
   */
  public void clearAll() {
    synchronized(this.cachedPages) {
      this.cachedPages.clear();
      this.pendingTasks.clear();
    }
  }

  /**
   * The entry is attached as pageInfo because the decode paths read owner, offset and region
   * bounds from it. The task is returned even when it was answered from cache or merged into an
   * existing task.
   */
  public PageDownloadTask createTask(BookCache.PageEntry entry, String path, int priority) {
    PageDownloadTask task = new PageDownloadTask(entry.filePath, entry.owner.bookId, entry.owner.chapterCount, entry.index, entry.height, priority, path);
    task.pageInfo = entry;
    this.cacheOrQueue(task);
    return task;
  }

  public static CartoonDrm.DrmState getDecodeStatus() {
    return decodeStatus;
  }

  public static PageDownloadTask.CompletionFlag getPauseState() {
    return pauseState;
  }

  public static final boolean isPauseFlagSet() {
    return pauseState.success;
  }

  private void removeFromCache(String pagePath) {
    synchronized(this.cachedPages) {
      this.cachedPages.remove(pagePath);
    }
  }

  /**
   * Invalid bitmaps and empty paths are silently skipped, so a failed decode never replaces a
   * cached page.
   */
  private void saveBitmap(String pagePath, Bitmap bitmap) {
    synchronized(this.imageCache) {
      if(BitmapUtil.isBitmapInvalid(bitmap) || StringUtil.isNullOrEmpty(pagePath)) {
        return;
      }

      this.imageCache.put(pagePath, bitmap);
    }

  }

  /**
   * Only events whose resultCode is 20708 reach the UI handler. The message carries chapterId in
   * arg1, the status in arg2, the result message as obj and the event's drmStatus in the bundle.
   */
  private void sendDrmStatusMessage(int chapterId, CacheEvent event, int status) {
    if(20708 == event.resultCode) {
      Handler handler = APP.getCurrHandler();
      if(handler != null) {
        Message message = handler.obtainMessage();
        message.what = 412;
        message.arg1 = chapterId;
        message.arg2 = status;
        message.obj = event.resultMessage;
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_DRM_STATUS", event.drmStatus);
        message.setData(bundle);
        handler.sendMessage(message);
      }
    }
  }

  /**
   * Also wakes a worker blocked in waitForPageReady. Paused true lets loading proceed with
   * loadMode 1, and false refuses it with loadMode 2.
   */
  public final void setPaused(boolean paused) {
    synchronized(pauseState) {
      pauseState.success = paused;
      if(paused) {
        this.loadMode = 1;
      } else {
        this.loadMode = 2;
      }

      pauseState.notify();
    }
  }

  /**
   * Errors during teardown are swallowed so every step after the failing one is skipped without
   * propagating.
   */
  public void shutdown() {
    this.stopped = true;

    try {
      // queues an empty task so the worker wakes up from take()
      this.cacheOrQueue(new PageDownloadTask("", "", 0, 0, 0, 0, ""));
      // Resetting and notifying both monitors releases a worker blocked in wait(), which then sees
      // stopped and returns.
      synchronized(pauseState) {
        pauseState.reset();
        pauseState.notifyAll();
      }

      synchronized(decodeStatus) {
        decodeStatus.reset();
        decodeStatus.notifyAll();
      }

      synchronized(this.cachedPages) {
        this.cachedPages.clear();
      }

      if(this.taskExecutor != null) {
        this.taskExecutor.shutdown();
      }
    } catch (Exception e) {
    }

  }

  /**
   * Only a refusal (mode 2) is cleared, so the next waitForPageReady re-evaluates the
   * mobile-network prompt. An accepted mode 1 is kept.
   */
  public final void clearPauseMode() {
    if(this.loadMode == 2) {
      this.loadMode = 0;
    }

  }

  private void cacheOrQueue(PageDownloadTask task) {
    String pagePath;
    if(task == null) {
      pagePath = "";
    } else {
      pagePath = task.getPagePath();
    }

    if(task != null) {
      // The cache is read twice when the first lookup gives an invalid bitmap. The worker loop
      // repeats the same double read.
      Bitmap bitmap = this.imageCache.get(pagePath);
      if(BitmapUtil.isBitmapInvalid(bitmap)) {
        bitmap = this.imageCache.get(pagePath);
      }

      if(!BitmapUtil.isBitmapInvalid(bitmap)) {
        // Cached hits are only reported for cartoon-type priorities. Other tasks are dropped here
        // without being queued.
        if(!CartoonUtils.isCartoonType(task.priority)) {
          return;
        }

        CacheEvent event = new CacheEvent(task.bookId, task.chapterId, task.pageIndex);
        event.bitmap = bitmap;
        APP.sendMessage(910015, event);
      } else if(this.cachedPages.containsKey(pagePath)) {
        PageDownloadTask existing = this.cachedPages.get(pagePath);
        // A duplicate request only raises or changes the existing task's priority and timestamp;
        // no second task is queued.
        if(existing != null && existing.priority != task.priority && CartoonUtils.isCartoonType(task.priority)) {
          existing.setPriority(task.priority);
          existing.updateTime();
        }
      } else {
        this.addToCache(task);
        this.pendingTasks.add(task);
      }
    }

  }

  public final void resetMode() {
    this.loadMode = 0;
  }

  /**
   * Decides whether the current task may download, leaving the answer in pauseState. For example,
   * netType -1 resets the flag so the worker reports failure, while netType 3 marks it done.
   * Otherwise loadMode decides, and in mode 0 with a prompt needed, a delayed handler message is
   * posted and this thread blocks until setPaused or shutdown notifies.
   */
  public final void waitForPageReady() {
    synchronized(pauseState) {
      int netType = Device.getNetType();
      if(netType == -1) {
        pauseState.reset();
      } else if(netType == 3) {
        pauseState.markDone();
      } else if(this.loadMode == 1) {
        pauseState.markDone();
      } else if(this.loadMode == 2) {
        pauseState.reset();
      } else if(this.loadMode == 0) {
        if(CartoonHelper.needsMobileNetworkPrompt()) {
          pauseState.success = false;

          try {
            Handler handler = APP.getCurrHandler();
            if(handler != null) {
              handler.sendEmptyMessageDelayed(910025, 1000L);
              pauseState.wait();
            } else {
              // With no handler to show the prompt, the request is treated as refused rather than
              // waiting forever.
              pauseState.reset();
            }
          } catch (InterruptedException e) {
            LOG.e(e);
          }
        } else {
          pauseState.markDone();
        }
      }

    }
  }

  public class PageWorker extends Thread {
    /**
     * Counts decode attempts for the current task. run resets it to 0, and each attempt increments
     * it. With a retry after DRM states 2 or 3 it goes 0 then 1 then 2, and the third entry sees a
     * count above 1 and reports failure, so each task gets at most two attempts.
     */
    public int pageCount;


    public PageWorker() {
      super("---Cartoon PageWork Thread");
    }

    /**
     * Decodes downloaded page bytes through the chapter's online cartcore instance, cached under
     * the key built with true. Native result codes are mapped to DrmState before the image is
     * decoded.
     */
    private void decodeAndSend(PageDownloadTask task, byte[] data) {
      LOG.I("LOG", "onPageFinish:" + task.pageIndex + " FeeType:" + task.priority);
      CacheEvent event = new CacheEvent(task.bookId, task.chapterId, task.pageIndex);
      if(this.pageCount > 1) {
        if(CartoonUtils.isCartoonType(task.priority)) {
          APP.sendMessage(910016, event);
        }

      } else {
        ++this.pageCount;
        cartcore core = PageEventSink.CartoonCache.get(PageEventSink.CartoonCache.buildKey(task.bookId, task.chapterId, true));
        if(core == null) {
          core = new cartcore(PATH.getPaintPath(String.valueOf(task.bookId), String.valueOf(task.chapterId)));
          PageEventSink.CartoonCache.put(PageEventSink.CartoonCache.buildKey(task.bookId, task.chapterId, true), core);
        }

        String token = DrmPaths.getPageFilePath(Integer.parseInt(task.bookId), task.chapterId);
        core.setToken(token);

        try {
          task.getPagePath();
          int result = core.decodeOnlinePage(Integer.parseInt(task.bookId), task.chapterId, data);

          // The shared static status is reset before each decode so values from an earlier page
          // cannot leak into this event.
          CartoonPageLoader.getDecodeStatus().reset();
          switch(result) {
            case 0:
              CartoonPageLoader.getDecodeStatus().state = 1;
              break;
            case 405:
              // Codes 405 and 407 both request a token, with 407 passing true. Code 406 fetches
              // DRM data instead, and 408 marks the page as failed with state 5.
              new CartoonDrm(task.bookId, task.chapterId, false, CartoonPageLoader.getDecodeStatus()).requestToken();
              break;
            case 406:
              new CartoonDrm(task.bookId, task.chapterId, false, CartoonPageLoader.getDecodeStatus()).fetchDrm();
              break;
            case 407:
              new CartoonDrm(task.bookId, task.chapterId, true, CartoonPageLoader.getDecodeStatus()).requestToken();
              break;
            case 408:
              CartoonPageLoader.getDecodeStatus().state = 5;
          }

          event.resultCode = CartoonPageLoader.getDecodeStatus().resultCode;
          event.resultMessage = CartoonPageLoader.getDecodeStatus().resultMessage;
          event.drmStatus = CartoonPageLoader.getDecodeStatus().extra;
          switch(CartoonPageLoader.getDecodeStatus().state) {
            case 1:
              core.setTokenStatus(true);
              Bitmap bitmap;
              if(task.pageInfo.owner.isCompleted()) {
                bitmap = CartoonPageLoader.this.decodeRegion(task, data, 0, data.length, task.localPath);
              } else {
                bitmap = CartoonPageLoader.this.decodeImage(data, 0, data.length, task.localPath);
              }

              saveBitmap(task.getPagePath(), bitmap);
              event.bitmap = bitmap;
              this.sendResult(task, event);
              break;
            // States 2 and 3 refresh the token and retry the same bytes, bounded by pageCount.
            case 2:
            case 3:
              core.setToken(token);
              decodeAndSend(task, data);
              break;
            case 4:
              sendDrmStatusMessage(task.chapterId, event, CartoonPageLoader.getDecodeStatus().status);
              if(CartoonUtils.isCartoonType(task.priority)) {
                APP.sendMessage(910016, event);
              }
              break;
            case 5:
              if(CartoonUtils.isCartoonType(task.priority)) {
                APP.sendMessage(910016, event);
              }
          }
        } catch (Exception e) {
          if(CartoonUtils.isCartoonType(task.priority)) {
            APP.sendMessage(910016, event);
          }

          LOG.e(e);
        }

      }
    }

    /**
     * Reads a page from a local chapter file through a cartcore instance cached under the key
     * built with false, separate from the online instance. The token is set only when that
     * instance is first created.
     */
    private void openCartoonPage(PageDownloadTask task) {
      String key = PageEventSink.CartoonCache.buildKey(task.bookId, task.chapterId, false);
      cartcore core = PageEventSink.CartoonCache.get(key);
      if(core == null) {
        core = new cartcore(PATH.getPaintPath(task.bookId, String.valueOf(task.chapterId)));
        PageEventSink.CartoonCache.put(key, core);
        core.setToken(DrmPaths.getPageFilePath(Integer.parseInt(task.bookId), task.chapterId));
      }

      CacheEvent event = new CacheEvent(task.bookId, task.chapterId, task.pageIndex);
      if(this.pageCount > 1) {
        if(CartoonUtils.isCartoonType(task.priority)) {
          APP.sendMessage(910016, event);
        }

      } else {
        ++this.pageCount;
        // The book is opened only until the token is confirmed. Later pages of the same chapter
        // skip straight to reading image data.
        if(!core.isTokenStatus()) {
          int result = core.openBook();
          // Uses a fresh local DrmState rather than the shared static one, so concurrent online
          // decoding status is not overwritten.
          CartoonDrm.DrmState drmState = new CartoonDrm.DrmState();
          switch(result) {
            case 0:
              drmState.state = 1;
              break;
            case 405:
              new CartoonDrm(task.bookId, task.chapterId, false, drmState).requestToken();
              break;
            case 406:
              new CartoonDrm(task.bookId, task.chapterId, false, drmState).fetchDrm();
              break;
            case 407:
              new CartoonDrm(task.bookId, task.chapterId, true, drmState).requestToken();
              break;
            case 408:
              drmState.state = 5;
          }

          event.resultCode = drmState.resultCode;
          event.resultMessage = drmState.resultMessage;
          event.drmStatus = drmState.extra;
          switch(drmState.state) {
            case 1:
              core.setTokenStatus(true);
              break;
            case 2:
            case 3:
              core.setToken(DrmPaths.getPageFilePath(Integer.parseInt(task.bookId), task.chapterId));
              openCartoonPage(task);
              return;
            case 4:
              CartoonPageLoader.this.sendDrmStatusMessage(task.chapterId, event, drmState.status);
              if(CartoonUtils.isCartoonType(task.priority)) {
                APP.sendMessage(910016, event);
              }
              break;
            case 5:
              if(CartoonUtils.isCartoonType(task.priority)) {
                APP.sendMessage(910016, event);
              }
          }
        }

        if(core.isTokenStatus()) {
          // bookType is used as the read buffer size. When it is 0 the size falls back to 512000
          // bytes.
          int bufferSize = task.bookType;
          if(bufferSize == 0) {
            bufferSize = 512000;
          }

          byte[] buffer = new byte[bufferSize];
          Bitmap bitmap;
          // Locking on the cartcore class serializes native reads across all instances and
          // threads.
          synchronized(cartcore.class) {
            // Completed owners read by pageInfo.offset and decode only a region, while others read
            // by pageIndex and decode the whole image.
            if(task.pageInfo.owner.isCompleted()) {
              int imageLength = core.getImageData(task.pageInfo.offset, bufferSize, buffer);
              bitmap = CartoonPageLoader.this.decodeRegion(task, buffer, 0, imageLength, task.localPath);
            } else {
              int imageLength = core.getImageData(task.pageIndex, bufferSize, buffer);
              bitmap = CartoonPageLoader.this.decodeImage(buffer, 0, imageLength, task.localPath);
            }
          }

          CartoonPageLoader.this.saveBitmap(task.getPagePath(), bitmap);
          if(CartoonUtils.isCartoonType(task.priority)) {
            event.bitmap = bitmap;
            this.sendResult(task, event);
          }

        }
      }
    }

    private void sendBitmap(PageDownloadTask task, Bitmap bitmap) {
      if(!CartoonUtils.isCartoonType(task.priority)) {
        return;
      }

      CacheEvent event = new CacheEvent(task.bookId, task.chapterId, task.pageIndex);
      event.bitmap = bitmap;
      APP.sendMessage(910015, event);
    }

    private void sendLoadFailed(PageDownloadTask task) {
      if(CartoonUtils.isCartoonType(task.priority)) {
        APP.sendMessage(910016, new CacheEvent(task.bookId, task.chapterId, task.pageIndex));
      }

    }

    private void sendResult(PageDownloadTask task, CacheEvent event) {
      if(!CartoonUtils.isCartoonType(task.priority)) {
        return;
      }

      APP.sendMessage(910015, event);
    }

    @Override
    public void run() {
      PageDownloadTask task = null;

      // every pass drops the last taken task from the in-flight map, also on errors and on stop
      while(true) {
        try {
          if(CartoonPageLoader.this.stopped) {
            break;
          }

          // Blocks until a task arrives, and PriorityBlockingQueue.take never returns null.
          task = CartoonPageLoader.this.pendingTasks.take();
          // The shutdown sentinel has an empty bookId and chapterId 0, so it skips loading and
          // only checks stopped.
          if(task == null || !StringUtil.isEmpty(task.bookId) || task.chapterId != 0) {
            // pauseState is reset for every new task, so a previous download's outcome cannot
            // decide this one.
            CartoonPageLoader.getPauseState().reset();
            this.pageCount = 0;
            String pagePath = task.getPagePath();
            Bitmap bitmap = CartoonPageLoader.this.imageCache.get(pagePath);
            if(BitmapUtil.isBitmapInvalid(bitmap)) {
              bitmap = CartoonPageLoader.this.imageCache.get(pagePath);
            }

            if(!BitmapUtil.isBitmapInvalid(bitmap)) {
              LOG.I("LOG", "onPageFinish Cache:" + pagePath);
              this.sendBitmap(task, bitmap);
              continue;
            }

            // A chapter file at the paint path means the page is read locally through cartcore,
            // with no network or waiting involved.
            if(FILE.isExist(PATH.getPaintPath(task.bookId, String.valueOf(task.chapterId)))) {
              openCartoonPage(task);
              continue;
            }

            if(task != null) {
              if(FILE.isExist(task.getLocalPath())) {
                // An already downloaded local file needs no download, so the flag is marked at
                // once and the wait below is skipped.
                CartoonPageLoader.getPauseState().markDone();
              } else {
                CartoonPageLoader.this.waitForPageReady();
                // A refused or unavailable network reports failure for cartoon-type tasks and
                // moves on to the next task.
                if(!CartoonPageLoader.isPauseFlagSet()) {
                  if(CartoonUtils.isCartoonType(task.priority)) {
                    APP.sendMessage(910016, new CacheEvent(task.bookId, task.chapterId, task.pageIndex));
                  }
                  continue;
                }

                if(CartoonPageLoader.this.stopped) {
                  return;
                }

                CartoonPageLoader.getPauseState().reset();
                // The task signals pauseState when its download ends, which releases the wait
                // below.
                task.setWaiter(CartoonPageLoader.getPauseState());
                task.download();
              }

              synchronized(CartoonPageLoader.getPauseState()) {
                if(!CartoonPageLoader.getPauseState().done) {
                  CartoonPageLoader.getPauseState().wait();
                }
              }

              if(CartoonPageLoader.this.stopped) {
                return;
              }

              if(CartoonPageLoader.getPauseState().success) {
                // Each successful download queues a CleanTask on the disk-cache thread before the
                // downloaded bytes are decoded.
                CartoonPageLoader.this.taskExecutor.enqueue(new CartoonDiskCache.CleanTask());
                this.decodeAndSend(task, task.readBytes());
              } else {
                this.sendLoadFailed(task);
              }
            }
          } else if(CartoonPageLoader.this.stopped) {
            return;
          }
        } catch(InterruptedException e) {
          // An interrupt ends the worker only after shutdown; otherwise the loop continues with
          // the next task.
          if(CartoonPageLoader.this.stopped) {
            return;
          }
        } finally {
          if(task != null) {
            CartoonPageLoader.this.removeFromCache(task.getPagePath());
          }
        }
      }
    }
  }

}
