/*
 * Downloads one cartoon paint and reports each stage to the CartoonDownloadManager singleton. When
 * built with a save path, start first queues a head request on CartoonHeadManager; the listener
 * then loads the head and downloads the file named in it. When built with a URL, start downloads
 * directly. The inner Downloader maps DownloadTask callbacks to notifyFailed, notifyStarted or
 * notifyCancelled. Completion also requests a DRM token when the page file is absent.
 */
package app.cartoon2;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.cartoon.BookCache;
import app.cartoon.CartoonDrm;
import app.cartoon.CartoonPaintQueue;
import app.cartoon.CartoonUtils;
import app.download.DownloadInfo2;
import app.download.DownloadTask;
import app.drm.DrmPaths;
import app.util2.StringUtil;

public class PaintDownloadTask
{
	public String bookId;
	public int paintId;
	public String savePath;
	public Downloader downloader;
	public boolean waiting;
	public String cartoonTitle;
	public String cartoonName;
	public String url;
	/**
	 * Set only when start takes the head-request path; cancel cancels it if present.
	 */
	public HeadDownloadTask task;
	/**
	 * Keeps the paint URL in url and gives the downloader an empty one, so start requests the
	 * paint head first and downloads afterwards.
	 */
	public PaintDownloadTask(String bookId, int paintId, String savePath, String url)
	{
		this.bookId = bookId;
		this.paintId = paintId;
		this.savePath = savePath;
		this.url = url;
		downloader = new Downloader();
		downloader.init("", PATH.getPaintPath(bookId, paintId + ""), 0, true);
		waiting = false;
	}

	/**
	 * Hands the URL to the downloader, so start skips the head request; the url field stays null
	 * and savePath is empty.
	 */
	public PaintDownloadTask(String bookId, int paintId, String url)
	{
		this.bookId = bookId;
		this.paintId = paintId;
		this.savePath = "";
		downloader = new Downloader();
		downloader.init(URL.appendURLParam(url), PATH.getPaintPath(bookId, paintId + ""), 0, true);
		waiting = false;
	}

	/**
	 * Each hook runs the base behaviour first: errors and info changes report failure, completion
	 * calls complete, and start, waiting, pause and both cancel paths report cancellation.
	 */
	public class Downloader extends DownloadTask
	{
		@Override
		public void onError()
		{
			super.onError();
			enqueue();
		}

		@Override
		public void onComplete()
		{
			super.onComplete();
			complete();
		}

		@Override
		public void cancel()
		{
			super.cancel();
			cancelTask();
		}

		@Override
		public void cancelDownload()
		{
			super.cancelDownload();
			cancelTask();
		}

		@Override
		public void notifyInfoChanged()
		{
			super.notifyInfoChanged();
			fail();
		}

		@Override
		public void pause()
		{
			super.pause();
			cancelTask();
		}

		@Override
		public void save()
		{
			// After the base save, the head file is reloaded so that a book item titled from the
			// head can be created; a missing head skips this.
			super.save();
			String path = PATH.getCartoonPaintHeadPath(bookId, paintId + "");
			BookCache book = CartoonHeadManager.getInstance().loadHead(path);
			if (book != null)
			{
				CartoonUtils.getOrCreateBookItem(bookId, paintId, 1, book.title);
			}
		}
		@Override
		public void start()
		{
			// Exceptions from the base start are logged and swallowed, so the cancellation report
			// is skipped if the base start throws.
			try
			{
				super.start();
				cancelTask();
			} catch (Exception e)
			{
				LOG.e(e);
			}
		}

		@Override
		public void waiting()
		{
			super.waiting();
			cancelTask();
		}
	}

	/**
	 * Reports through notifyFailed. This is reached on download errors, on an empty remote path
	 * and on head requests that yield no head.
	 */
	private void enqueue()
	{
		CartoonDownloadManager.getInstance().notifyFailed(this);
	}

	/**
	 * 任务完成
	 */
	private void complete()
	{
		// Reports the task as started, then requests a DRM token only if the page file is not on
		// disk yet.
		CartoonDownloadManager.getInstance().notifyStarted(this);
		if (!FILE.isExist(DrmPaths.getPageFilePath(Integer.parseInt(bookId), paintId)))
		{
			new CartoonDrm(bookId, paintId, false, new CartoonDrm.DrmState()).requestToken();
		}
	}

	private void fail()
	{
		LOG.I("1Tasker", " Status:" + getDownloadInfo().status + " PaintId:" + paintId);
		CartoonDownloadManager.getInstance().notifyFailed(this);
	}
	/**
	 * 取消任务
	 */
	private void cancelTask()
	{
		CartoonDownloadManager.getInstance().notifyCancelled(this);
	}

	public DownloadInfo2 getDownloadInfo()
	{
		// Null when there is no downloader.
		return downloader == null ? null : downloader.mDownloadInfo;
	}
	public void pause()
	{
		if (downloader != null)
		{
			downloader.pause();
		}
	}
	public void start()
	{

		// A non-empty downloader URL means the second constructor was used, so the paint is
		// fetched directly; otherwise the head is requested first.
		if (!StringUtil.isEmpty(downloader.mDownloadInfo.url))
		{
			fetch(PATH.getPaintPath(bookId, paintId + ""), downloader.mDownloadInfo.url);
		} else
		{
			// 请求画片头信息, 请求成功后再开始下载
			String headPath = PATH.getCartoonPaintHeadPath(bookId, paintId + "");
			String paintPath = PATH.getPaintPath(bookId, String.valueOf(paintId));
			CartoonPaintQueue.PaintTask desTask = new CartoonPaintQueue.PaintTask(bookId, paintId, 0, paintPath, 11, headPath);
			task = new HeadDownloadTask(savePath, desTask);
			task.setDownloadUrl(url);
			CartoonHeadManager.getInstance().addTask(task);
			// The listener is attached after the task is added, and the task's path becomes the
			// head manager's current key.
			task.setListener(listener);
			CartoonHeadManager.getInstance().setCurrentKey(task.getPath());
		}
	}

	public void markWaiting()
	{
		if (downloader != null)
		{
			downloader.waiting();
		}
	}
	public void setWaiting(boolean waiting)
	{
		this.waiting = waiting;
	}

	public void cancel()
	{
		if (task != null)
		{
			task.cancel();
		}
		if (downloader != null)
		{
			downloader.cancel();
		}
	}
	private void fetch(final String localPath, String remotePath)
	{
		// An empty remote path reports failure; an existing local file counts as done without
		// downloading.
		if (StringUtil.isEmpty(remotePath))
		{
			enqueue();
			return;
		}
		if (FILE.isExist(localPath))
		{
			// 直接下载完成
			complete();
			return;
		}

		if (downloader != null)
		{
			downloader.setURL(remotePath);
			downloader.start();
		}
	}

	public RequestListener listener = new RequestListener()
	{
		@Override
		public void onTaskEvent(int action, CartoonPaintQueue.PaintTask result)
		{
			switch (action)
			{
			case 1:
				// Action 1 loads the head named by taskKey, and a missing head reports failure.
				// Action 2 reports failure, and action 3 updates progress for this book and the
				// result's paintId.
				BookCache book = CartoonHeadManager.getInstance().loadHead(result.taskKey);
				if (book == null)
				{
					enqueue();
					return;
				}
				// The head path from the result is used as the local path to check, while the
				// head's own path is the download source.
				fetch(result.headPath, book.path);
				// While the waiting flag is set, the loaded head is also forwarded with the task's
				// priority.
				if (waiting)
				{
					CartoonHeadManager.getInstance().sendHeadMessage(result.priority, result, book);
				}
				break;
			case 2:
				enqueue();
				break;
			case 3:
				CartoonDownloadManager.getInstance().setProgress(bookId, result.paintId);
				break;
			}
		}
	};
}
