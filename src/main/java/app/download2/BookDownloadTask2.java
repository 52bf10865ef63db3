/*
 * Downloads one book file, records it in the book database, and finishes only when every required
 * step is done. requiredFlags and doneFlags form a bit mask: onComplete sets the download bit, and
 * for tasks that need DRM authorization, prepareDrmAuth sets a second bit once authorization is
 * found or answered. updateFlags checks the mask, and when it is complete it marks the book row
 * done, sends the completion messages and starts the next waiting task in BookDownloadManager.
 * Lifecycle overrides keep the database row and the web download broadcast in step with each state
 * change.
 */
package app.download2;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;

import app.download.DownloadTask;
import app.bookshelf.CloudSyncManager;
import app.core.TipStrings;
import app.drm.DrmPaths;
import app.ebook.DrmAuthRequest;
import app.ebook.ReadOrderManager;
import app.jsbridge.BookJsHandler;
import app.jsbridge.WebActionHandler;
import app.resource.BookResourceUpdater;
import app.util2.StorageUtils;
import book.LocalBook;
import task.Observable2;
import task.Observer;

public class BookDownloadTask2
		extends DownloadTask
{
	/**
	 * STATE_DONE and STATE_FINISH are both 2, so both name the DRM bit, while STATE_START is the
	 * download bit.
	 */
	public static final int STATE_START = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_FINISH = 2;

	/**
	 * Starts as 1, which is the download bit alone. A task needing DRM becomes 1 | 2 = 3.
	 */
	public int requiredFlags = STATE_START;
	public int doneFlags = 0;
	/**
	 * Set when resourceType is 1. It stays set until a notification finds the book row and updates
	 * its resource.
	 */
	public boolean needDbSave;
	public boolean needDrmAuth;
	/**
	 * A one-shot copy of needDrmAuth, cleared by the first notifyInfoChanged so that authorization
	 * is prepared once.
	 */
	public boolean pendingDrmAuth;
	public int bookId;

	public void initTask( int bookId, String url, String path, int size, HashMap<String, Object> map )
	{
		// 初始化 (cloud books join the shelf with no params)
		if( map == null ) map = new HashMap<String, Object>();
		super.init( URL.appendURLParam( url ), path, size, true );
		setParamsMap( map );
		BookDownloadTask2.this.bookId = bookId;
		// A non-null resourceType must be an Integer, or the cast in isTypeOne throws.
		needDbSave = isTypeOne( map.get( "resourceType" ) );

		// 是否要进行DRM鉴权？
		if( map != null && map.get( "getDRMAuth" ) != null && 5 == LocalBook.getTypeFromPath( path ) ) {
			// Example: getDRMAuth true, path type 5 and bookVersion 3 set both flags and make
			// requiredFlags 3. A bookVersion of 1 leaves requiredFlags at 1.
			needDrmAuth = pendingDrmAuth = isDrmSupported(
					map.get( "bookVersion" ), ((Boolean) map.get( "getDRMAuth" )).booleanValue());
			if ( needDrmAuth ) requiredFlags |= STATE_FINISH;
		}
	}

	private boolean isDrmSupported(Object rawVersion, boolean auth) {
		// rawVersion must be an Integer when non-null, or the cast throws.
		return rawVersion != null && (Integer) rawVersion >= 2 && auth;
	}

	@Override
	public void onFileSizeReceived()
	{
		// Stores the server-reported size on the book row. If there is no row, it only logs.
		BookItem book = DBAdapter.getInstance().queryBook( mDownloadInfo.filePathName );

		if( book == null )
		{
			LOG.E( "ebk3", "onFileTotalSize db error" );
			return;
		}
		book.mDownTotalSize = mDownloadInfo.fileSize;
		LOG.E( "onFileTotalSize:", "onFileTotalSize:" + book.mDownTotalSize );
		DBAdapter.getInstance().updateBook( book );
	}

	public static void updateFlagsOf( BookDownloadTask2 task, int f) {
		// Static entry point that lets the anonymous DRM observer reach the private updateFlags.
		task.updateFlags( f );
	}

	@Override
	public void onComplete(){
		// Sets only the download bit, so a task needing DRM still waits for the second bit.
		updateFlags( STATE_START );
	}

	private boolean isTypeOne( Object value )
	{
		return value != null && (int) value == 1;
	}

	@Override
	public void notifyInfoChanged()
	{
		// Message 121 carries the serialized DownloadInfo. A progress broadcast goes out only
		// while the task is running.
		Message msg = new Message();
		msg.what = 121;
		Bundle b = new Bundle();
		b.putSerializable( "downloadInfo", mDownloadInfo );
		msg.setData( b );
		if (mDownloadInfo.status == DownloadTask.STATUS_RUN) {
			reportProgress( (float) mDownloadInfo.progress );
		}
		APP.sendMessage( msg );
		if (pendingDrmAuth) {
			pendingDrmAuth = false;
			prepareDrmAuth();
		}
		// needDbSave is cleared only after the row is found, so later notifications retry until
		// the row exists.
		if( needDbSave )
		{
			BookItem book = DBAdapter.getInstance().queryBook(
					mDownloadInfo.filePathName, String.valueOf( bookId ) );
			if( book != null )
			{
				book.mResourceType = 1;
				new BookResourceUpdater().update( book, null, 0 );
				needDbSave = false;
			}

		}
	}

	@Override
	public void cancel()
	{
		super.cancel();
		reportCanceled();
		// Deleting the book row after cancelling also removes it from the set that init reloads.
		DBAdapter.getInstance().deleteBook(	mDownloadInfo.filePathName );
	}

	@Override
	public void start()
	{
		// notifyInfoChanged runs after the base start, so the first start is what triggers DRM
		// preparation.
		reportStarted();
		super.start();
		notifyInfoChanged();
	}

	@Override
	public void waiting()
	{
		LOG.I("ebk3", "waiting");
		super.waiting();
		reportQueued();
	}

	@Override
	public void pause()
	{
		super.pause();
		reportPaused();
		// startNextWaiting is posted to the application handler, so it runs after this pause
		// returns.
		IreaderApplication.getInstance().getHandler().post( new Runnable()
		{
			@Override
			public void run()
			{
				BookDownloadManager.getInstance().startNextWaiting();
			}
		} );
	}

	@Override
	public void save()
	{
		String fileName = mDownloadInfo.filePathName;

		// 查找书籍信息
		BookItem book = DBAdapter.getInstance().queryBook( mDownloadInfo.filePathName, String.valueOf( bookId ) );
		// A row whose file lies outside the cache directory is treated as absent, and a new row is
		// built instead.
		if( book != null && book.mFile != null )
		{
			if( !book.mFile.startsWith( StorageUtils.getCacheDir() ) )
			{
				book = null;
			}
		}

		boolean isExistingBook = false;

		// Type-24 rows are also rebuilt rather than updated.
		if( book != null && book.mType != 24 )
		{
			if( mIsDownloadSyncBook )
			{
				book.mFile = mDownloadInfo.filePathName;
				CloudSyncManager.getInstance().updateBook( book );
			}
			else
			{
				// If the stored file differs from this path, the task is cancelled and re-added
				// under the stored file's path when that path is in the cache directory, then
				// started.
				if( !(book.mFile.equals( fileName )) )
				{
					BookDownloadManager.getInstance().cancelTask( mDownloadInfo.filePathName );
					if( book.mFile.startsWith( StorageUtils.getCacheDir() ) )
					{
						mDownloadInfo.filePathName = book.mFile;
					}
					BookDownloadManager.getInstance().addTask( this );
					BookDownloadManager.getInstance().startTask( mDownloadInfo.filePathName );
				}
			}
			isExistingBook = true;
		}
		else
		{
			book = new BookItem();
			book.mFile = mDownloadInfo.filePathName;
		}

		book.mName = FILE.getNameNoPostfix( mDownloadInfo.filePathName );
		book.mBookID = bookId;
		book.mDownUrl = mDownloadInfo.url;
		book.mReadTime = System.currentTimeMillis();
		String ext = FILE.getExt( book.mFile );

		if( "epub".equalsIgnoreCase( ext ) )
		{
			book.mType = 5;
		}
		else
		{
			book.mType = 9;
		}

		// A nonzero download status keeps the row in init's reload query until updateFlags sets it
		// to 0.
		book.mDownStatus = 3;
		book.mDownTotalSize = 0;
		if( mIsDownloadSyncBook )
		{
			String url = CloudSyncManager.buildCoverUrl( book.mType, book.mBookID );
			book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode( url );
		}
		else
		{
			book.mCoverPath = PATH.getCoverPathName( mDownloadInfo.filePathName );
		}

		Object obj = params.get( "resourceId" );
		// A missing or wrongly typed parameter falls back to 0, or to an empty name.
		book.mResourceId = (obj == null || !(obj instanceof Integer)) ? 0 : (Integer) obj;
		obj = params.get( "resourceName" );
		book.mResourceName = (obj == null || !(obj instanceof String)) ? "" : (String) obj;
		obj = params.get( "resourceType" );
		book.mResourceType = (obj == null || !(obj instanceof Integer)) ? 0 : (Integer) obj;
		obj = params.get( "resourceVersion" );
		book.mResourceVersion = (obj == null || !(obj instanceof Integer)) ? 0 : (Integer) obj;

		// 提交数据库
		long ret;
		// Cloud books use insert-or-update, existing rows are updated, and only new rows get
		// bookSrc and the current shelf class.
		if( mIsDownloadSyncBook )
		{
			ret = DBAdapter.getInstance().insertUpdateBook( book, 0 );
		}
		else if( isExistingBook )
		{
			ret = DBAdapter.getInstance().updateBook( book );
		}
		else
		{
			obj = params.get( "bookSrc" );
			book.mBookSrc = (obj == null || !(obj instanceof Integer)) ? 0 : (Integer) obj;

			book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;

			ret = DBAdapter.getInstance().insertBook( book );
		}

		// Cloud-sync saves always take the else branch, whatever ret is. A toast appears unless
		// notShowToast is true.
		if( ret >= 0 && !mIsDownloadSyncBook )
		{
			obj = params.get( "notShowToast" );
			if( obj == null || !(obj instanceof Boolean) || !((Boolean) obj) )
			{
				APP.showToast( FILE.getNameNoPostfix( mDownloadInfo.filePathName ) + TipStrings.ADD_SHELF_SUCCESS );
			}
			BookJsHandler.notifyBookSaved( bookId, true );
		}
		else
		{
			BookJsHandler.notifyBookSaved( bookId, false );
		}
	}

	private void prepareDrmAuth() {
		if( needDrmAuth) {
			// An existing zip for the book counts as authorization, and the DRM bit is set at
			// once.
			if( FILE.isExist(DrmPaths.getBookZipPath(bookId)) ) {
				updateFlags( STATE_DONE );
			} else {
				DrmAuthRequest drm = new DrmAuthRequest(bookId, -9527, false);
				// Both observer outcomes set the same DRM bit, so the task can complete whichever
				// way the request ends.
				ReadOrderManager.getInstance().setFrontTaskWithObserver(drm, new Observer() {
					@Override
					public void onEvent(Observable2 observable, boolean b, Object o) {
						if( b ) {
							updateFlagsOf(
									BookDownloadTask2.this, STATE_DONE);
						} else {
							updateFlagsOf(
									BookDownloadTask2.this, STATE_DONE);
						}
					}
				});
			}
		}
	}

	@Override
	public void onError()
	{
		// pause also broadcasts a paused state and schedules the next waiting task before the
		// failure report.
		pause();
		reportFailed();
		Bundle b = new Bundle();
		b.putString( "alreBexPathTmp", mCloudTmpPath );
		APP.sendMessage( 124, mDownloadInfo.filePathName, b );
		APP.sendMessage( 120, mDownloadInfo.filePathName );
	}

	/**
	 * synchronized, so each flag merge and completion check runs as one step. Example: when
	 * requiredFlags is 3, onComplete gives 1 & 3 = 1 and waits, then the DRM bit gives 3 and
	 * completes.
	 */
	private synchronized void updateFlags(int flag) {
		doneFlags |= flag;
		if( (doneFlags & requiredFlags) == requiredFlags ) {
			BookDownloadManager.getInstance().removeTask( mDownloadInfo.filePathName );
			BookItem book = DBAdapter.getInstance().queryBook( mDownloadInfo.filePathName );
			// If the row is gone, the task is already removed from the manager, so only a failure
			// is reported.
			if (book == null){
				reportFailed();
				APP.sendMessage(120, mDownloadInfo.filePathName);// 下载失败
				return;
			}
			book.mDownStatus = 0;
			DBAdapter.getInstance().updateBook( book );
			reportFinished();
			APP.sendMessage( 122, mDownloadInfo.filePathName );// 下载成功
			if( Boolean.TRUE.equals( params.get( "openBook" ) ) )
			{
				ChapDownloadManager.sendBookUpdate( mDownloadInfo.filePathName );// 读书命令: 下好即打开
			}
			Object obj = params.get( "notShowToast" );
			if ( obj == null || !(obj instanceof Boolean) || ! ( (Boolean) obj )){
				APP.sendMessage( 123, mDownloadInfo.filePathName );// 下载成功,显示添加到书架
			}
			// A cloud download finishes its temporary-path task rather than starting the next
			// waiting one.
			if( mIsDownloadSyncBook && BookDownloadManager.getInstance().getTask(
					mCloudTmpPath ) != null )
			{
				BookDownloadManager.getInstance().getTask( mCloudTmpPath ).finish();
			}
			else
			{
				BookDownloadManager.getInstance().startNextWaiting();
			}
		}
	}

	/**
	 * Each report method sends the same broadcast with the book id, its own status code and the
	 * current progress.
	 */
	private void reportCanceled(){
		WebActionHandler.sendDownloadBroadcast(bookId,
				0,
				(float) mDownloadInfo.progress);
	}

	private void reportFailed(){
		WebActionHandler.sendDownloadBroadcast(bookId,
				-1,
				(float) mDownloadInfo.progress);
	}

	private void reportFinished(){
		WebActionHandler.sendDownloadBroadcast(bookId,
				4,
				(float) mDownloadInfo.progress);
	}

	private void reportPaused() {
		WebActionHandler.sendDownloadBroadcast(bookId,
				2,
				(float) mDownloadInfo.progress);
	}

	private void reportStarted() {
		WebActionHandler.sendDownloadBroadcast(bookId,
				-2,
				(float)mDownloadInfo.progress);
	}

	private void reportQueued()
	{
		WebActionHandler.sendDownloadBroadcast(
				bookId,
				3,
				(float) mDownloadInfo.progress);
	}

	private void reportProgress(float progress)
	{
		WebActionHandler.sendDownloadBroadcast(
				bookId,
				1,
				(float) mDownloadInfo.progress);
	}
}
