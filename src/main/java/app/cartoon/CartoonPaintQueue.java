/*
 * Queues page-header requests and serves them one at a time on a single worker thread that the
 * constructor starts. enqueue registers each task in tasksByKey, dropping duplicate keys, and adds
 * it to a priority queue. For each task, the worker sends a local header file or cached head info
 * straight to the app; otherwise it hands a HeadDownloadTask to CartoonHeadManager and blocks on
 * the shared waitLock until it is woken. The worker frees each task's key when it is done, so that
 * key can be queued again. stop sets the flag, wakes the waiter and enqueues an empty task so that
 * take() returns.
 */
package app.cartoon;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import app.cartoon2.CartoonCallback;
import app.cartoon2.CartoonHeadManager;
import app.cartoon2.HeadDownloadTask;
import app.cartoon2.PageDownloadTask;
import app.drm.DrmPaths;
import app.pay.AutoBuyConfig;
import app.util2.StringUtil;

/**
 * 漫画页面请求队列
 */
public class CartoonPaintQueue {
	/**
	 * 请求队列
	 */
	public final PriorityBlockingQueue<PaintTask> taskQueue = new PriorityBlockingQueue<>();
	
	/**
	 * 章节工作
	 */
	public final HeadWorkThread headWorker = new HeadWorkThread();
	
	/**
	 * 请求任务
	 */
	public final ConcurrentHashMap<String, PaintTask> tasksByKey = new ConcurrentHashMap<>();
	
	/**
	 * 线程状态
	 */
	public boolean stopped;
	
	/**
	 * Static, so every queue instance shares it. It is reset before each task and passed to the
	 * download task through setWaiter; stop() also wakes it.
	 */
	public static final PageDownloadTask.CompletionFlag waitLock = new PageDownloadTask.CompletionFlag();
	
	public CartoonPaintQueue() {
		headWorker.start();
	}
	
	/**
	 * 章节处理线程
	 */
	public class HeadWorkThread extends Thread {
		public HeadWorkThread() {
			super("---Cartoon HeadWork Thread");
		}
		
		@Override
		public void run() {
			CartoonPaintQueue.PaintTask task = null;
			while (true) {
				try {
					if (stopped) {
						return;
					}
					// 处理任务
					task = taskQueue.take();
					// Resetting here keeps a done flag left by the previous task from skipping
					// this task's wait.
					waitLock.reset();
					if (task == null) {
						continue;
					}
					// The empty task enqueued by stop() has an empty bookId and paintId 0, so it
					// is skipped rather than requested.
					boolean skip = StringUtil.isEmpty(task.bookId) && task.paintId == 0;
					if (skip) {
						if(stopped) {
							return;
						}
						continue;
					}
					// 图片头部存储路径
					PATH.getCartoonPaintHeadPath(task.bookId, String.valueOf(task.paintId));
					boolean headPending = CartoonHeadManager.getInstance().pendingIds.contains(task.paintId);
					// The local file is used only when CartoonHeadManager does not list this
					// paintId as pending.
					if (FILE.isExist(task.headPath) && !headPending) { // 图片信息已存在，直接返回
						sendHeader(task);
					} else {
						// 构造请求参数
						String executePath = URL.appendURLParam(buildFeeUrl(task.bookId, task.paintId));
						HeadDownloadTask item = new HeadDownloadTask(executePath, task);
						BookCache headInfo = CartoonHeadManager.getInstance().loadHead(task.taskKey);
						if(headInfo != null && !headPending) {
                            CartoonHeadManager.getInstance().sendHeadMessage(task.priority, task, headInfo);
                        } else {
                            item.setWaiter(waitLock);
                            CartoonHeadManager.getInstance().addTask(item);
                            CartoonHeadManager.getInstance().setCurrentKey(task.taskKey);
                            // Because done is checked under the lock, the thread does not wait
                            // forever when the download finished before this point.
                            synchronized (waitLock) {
                                if(!waitLock.done) {
                                    waitLock.wait();
                                }
                            }
                        }
						if(stopped) {
							return;
						}
					}
				} catch (InterruptedException e) {
					// An interrupt that does not come from stopping is ignored, and the loop goes
					// on to the next task.
					if(stopped) {
						return;
					}
				} finally {
					// This runs on every path, including continue and return, so each taken task's
					// key leaves tasksByKey.
					if(task != null) {
						removeTask(task.taskKey);// 处理完成后移除任务
					}
				}
			}
		}
		
		/**
		 * 从本地头文件解析并发送页面信息
		 *
		 * @param task 请求任务
		 */
		private void sendHeader(CartoonPaintQueue.PaintTask task) {
			BookCache headInfo = CartoonUtils.parseChapterHeader(cartcore.getEpubHeader(task.headPath));
			CartoonCallback callback = new CartoonCallback(task.priority, task, headInfo);
			// The callback carries the task's priority together with the head info parsed from the
			// local file.
			APP.sendMessage(910012, callback);
		}
	}
	
	/**
	 * 停止
	 */
	public void stop(){
		this.stopped = true;
		try {
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		}catch (Exception e){

		}
		// The empty task wakes a worker blocked in take(); clearing the map afterwards also drops
		// this task's registration.
		enqueueTask(new PaintTask("", 0, 0, "", -1, ""));
		clearTasks();
	}

	/**
	 * 清空队列缓存
	 */
	private void clearTasks() {
		synchronized (tasksByKey) {
			tasksByKey.clear();
		}
	}

	/**
	 * 入队操作
	 * @param path 文件路径
	 * @param taskKey 任务key(用于缓存)
	 * @param bookId 书籍Id
	 * @param paintId 页码
	 * @param feeType 充值类型
	 * @param priority 优先级
	 */
	public void enqueue(String path, String taskKey, String bookId, int paintId, int feeType, int priority) {
		enqueueTask(new PaintTask(bookId, paintId, feeType, path, priority, taskKey));
	}
	
	/**
	 * 入队操作
	 * @param task 请求任务
     */
	private void enqueueTask(PaintTask task) {
		synchronized (tasksByKey) {
			// For a duplicate key, only a change to a cartoon-type priority updates the existing
			// task. Because the queue does not re-sort entries changed in place, the task is
			// removed and added back, and only if it was still queued rather than already taken.
			if (tasksByKey.containsKey(task.taskKey)) {
				PaintTask duplicate = tasksByKey.get(task.taskKey);
				boolean refresh = task.priority != duplicate.priority && CartoonUtils.isCartoonType(task.priority);
				if (refresh) {
					boolean queued = taskQueue.remove(duplicate);
					duplicate.priority = task.priority;
					PaintTask.refreshTime(duplicate);
					if (queued) {
						taskQueue.add(duplicate);
					}
				}
				return;
			}
			// Locks on tasksByKey are reentrant, so this nested check runs under the same lock.
			if (!registerTask(task)) {
				return;
			}
			taskQueue.add(task);
		}
	}
	
	/**
	 * 删除任务
	 * @param key 任务key
     */
	private void removeTask(String key) {
		synchronized (tasksByKey) {
			if (tasksByKey.containsKey(key)) {
				tasksByKey.remove(key);
			}
		}
	}
	
	/**
	 * 注册任务
	 * @param task 请求任务
	 * @return 是否注册成功
     */
	private boolean registerTask(PaintTask task) {
		synchronized (tasksByKey) {
			if (tasksByKey.containsKey(task.taskKey)) {
				return false;
			} else {
				LOG.I("LOG", "PaintId:" + task.paintId + " Path:" + task.taskKey);
				tasksByKey.put(task.taskKey, task);
				return true;
			}
		}
	}
	
	/**
	 * 构造解析请求
	 * @return 请求地址
     */
	private String buildFeeUrl(String bookId, int paintId) {
		// Example: bookId "12" and paintId 5 give URL_CHAP_FEE + "12&cp=5&rt=3", followed by the
		// auto-buy parameters.
		return URL.URL_CHAP_FEE + bookId + "&cp=" + paintId + "&rt=3" + AutoBuyConfig.getInstance().getUrlParams();
	}
	
	/**
	 * 请求任务
	 */
	public static class PaintTask implements Comparable<PaintTask> {
		/**
		 * 任务key
		 */
		public String taskKey;
		
		/**
		 * 图书Id
		 */
		public String bookId;
		
		/**
		 * 页码Id
		 */
		public int paintId;
		
		/**
		 * 充值类型
		 */
		public int feeType;
		
		/**
		 * 文件路径
		 */
		public String headPath;
		
		/**
		 * 请求优先级
		 */
		public int priority;

		/**
		 * 章节唯一标识
		 */
		public String chapterKey;
		
		/**
		 * 入队时间
		 */
		public long enqueueTime;
		
		public PaintTask(String bookId, int paintId, int feeType, String headPath, int priority, String taskKey) {
			this.bookId = bookId;
			this.paintId = paintId;
			this.feeType = feeType;
			this.headPath = headPath;
			// 章节的全局路径
			this.chapterKey = StringUtil.isEmpty(bookId) ? "" : DrmPaths.getPageFilePath(Integer.parseInt(bookId), paintId);
			this.priority = priority;
			this.taskKey = taskKey;
			refreshTime(this);
		}
		
		public static void refreshTime(PaintTask task) {
			task.enqueueTime = System.currentTimeMillis();
		}
		
		@Override
		public int compareTo(PaintTask another) {
			// When the priorities differ and exactly one is a cartoon type, the cartoon task comes
			// first. Otherwise the newer task comes first: a task with enqueueTime 200 gets
			// Long.compare(100, 200) = -1 against one with 100, so it sorts ahead.
			boolean anotherCartoon = CartoonUtils.isCartoonType(another.priority);
			if (another.priority != this.priority && anotherCartoon != CartoonUtils.isCartoonType(this.priority)) {
                return anotherCartoon ? 1 : -1;
            }
			return Long.compare(another.enqueueTime, this.enqueueTime);
		}
	}
}
