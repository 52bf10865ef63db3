/*
 * Keeps one shared queue of book downloads and lets one download run at a time. getInstance
 * creates the manager lazily, and its constructor calls init, which rebuilds paused tasks from the
 * book rows in the database. New entries are BookDownloadTask2 objects built by buildTask, then
 * saved and started, queued, or handed to a fee request. startTask always goes through
 * restartTask, which queues a path instead of running it while another download is active.
 * Serialized books live in the ReadOrderManager tracker, which toggleTask and getDownloadInfo also
 * consult.
 */
package app.download2;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

import app.core.TipStrings;
import app.download.DownloadInfo2;
import app.download.DownloadTask;
import app.download.DownloadTaskManager;
import app.ebook.ReadOrderManager;
import app.pay.AutoBuyConfig;
import download.serialized.SerializedEpubDownloadTask;

public class BookDownloadManager
		extends DownloadTaskManager
{
	public static final int STATUS_IDLE = 0X0;
	public static final int STATUS_ACTIVE = 0X1;

	public boolean paused;

	@Override
	public int getMaxConcurrent()
	{
		// Start requests made through startTask are queued while another download runs. Cloud
		// tasks in addTaskFull call the base startTask directly instead.
		return 1;
	}

	public static BookDownloadManager instance;

	public static BookDownloadManager getInstance()
	{
		// Locking on the class means two first callers still get one instance. init runs inside
		// the lock through the constructor.
		synchronized( BookDownloadManager.class )
		{
			if( instance != null )
			{
				return instance;
			}
			instance = new BookDownloadManager();
			return instance;
		}
	}

	public BookDownloadManager() {
		// Loads the saved download queue from the database as soon as the manager exists.
		init();
	}

	public String getChapterFeeUrl( int bookId )
	{
		// For bookId 42 this is URL_CHAP_FEE followed by "42&rt=3", and then the app's common URL
		// parameters are appended.
		String url = URL.URL_CHAP_FEE + bookId + "&rt=3";
		return URL.appendURLParam( url );
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused( boolean paused )
	{
		this.paused = paused;
	}

	/**
	 * Starts the task of the given book if one is queued (e.g. after the login its order needed).
	 */
	public void startDownload( int bookId )
	{
		// Uses the first BookDownloadTask2 with a matching id and does nothing if none matches.
		// startTask may only queue that task.
		for( DownloadTask task : tasks.values() )
		{
			if( task instanceof BookDownloadTask2 && ((BookDownloadTask2) task).bookId == bookId )
			{
				startTask( task.mDownloadInfo.filePathName );
				return;
			}
		}
	}

	private String createTask( int bookId, String url, String path, int size, HashMap<String, Object> map )
	{
		// STATUS_STOP keeps the new task idle until a caller starts it.
		return createTaskWithStatus( bookId, url, path, size, DownloadTask.STATUS_STOP, map );
	}

	private String createTaskWithStatus( int bookId, String url, String path, int size, int status, HashMap<String, Object> map )
	{
		return buildTask( bookId, url, path, size, status, map, false, null );
	}

	private String buildTask( int bookId, String url, String path, int size, int status, HashMap<String, Object> map, boolean downFromCloud, String tmpFileName )
	{
		// The path is returned so callers can pass it to hasTask, saveTask and startTask.
		BookDownloadTask2 task = new BookDownloadTask2();
		task.mIsDownloadSyncBook = downFromCloud;
		task.mCloudTmpPath = tmpFileName;
		task.initTask( bookId, url, path, size, map );
		task.mDownloadInfo.status = status;
		addTask( task );
		return path;
	}

	public String addTask( int bookId, String path, int size, String feeUrl, String downurl, HashMap<String, Object> map ){
		// If a task already exists for this path, it is left unchanged and the same path is
		// returned.
		if ( hasTask( path ) ) return path;
		createTask( bookId, downurl, path, size, map );
		// When there is a fee URL, the task is neither saved nor started here. AutoBuyConfig
		// receives the fee URL together with the path.
		if( feeUrl != null && feeUrl.length() > 0 ){
			AutoBuyConfig.getInstance().requestFee( URL.appendURLParam( feeUrl ), path, 1 );
		} else {
			saveTask( path );
			startTask( path );
		}
		return path;
	}

	public String addTaskWithOptions( int bookId, String path, int size, String feeUrl, boolean start, HashMap<String, Object> map )
	{
		return addTaskFull( bookId, path, size, feeUrl, start, map, false, null );
	}

	public String addTaskFull( int bookId, String path, int size, String feeUrl, boolean start, HashMap<String
			, Object> map, boolean downFromCloud, String tmpFileName )
	{
		if( hasTask( path ) ) return path;

		// The feeUrl argument becomes the task's download URL, and status 2 is set directly.
		buildTask( bookId, feeUrl, path, size, 2, map, downFromCloud, tmpFileName );
		saveTask( path );
		// Cloud downloads start whatever the start flag says, and they skip the queue check in
		// restartTask.
		if( downFromCloud )
		{
			super.startTask( path );
		}
		else if ( start ) {
			startTask( path );
		}
		return path;
	}

	@Override
	public void toggleTask( String path )
	{
		super.toggleTask( path );
		// The tracker is toggled as well, so a serialized task under the same path follows the
		// same switch.
		ReadOrderManager.getInstance().getTracker().toggleTask( path );
	}

	@Override
	public void restartTask( String path, String newUrl )
	{
		// With one download running, the count is 1: a new URL is stored and the path waits in the
		// queue. With the count at 0, the base class restarts the task at once.
		if ( getDownloadingCount() >= 1 ) {
			if ( newUrl != null && newUrl.length() > 0 )
				updateUrl( path, newUrl );
			queueTask( path );
			return ;
		}

		super.restartTask( path, newUrl );
	}

	@Override
	public void startTask( String path )
	{
		restartTask( path, null );
	}

	public static void showLoadingDialog( final String path, String buyInfo )
	{
		APP.showProgressDialog( TipStrings.OPENING, new APP.ProgressCallback()
		{
			@Override
			public void onCancel( Object o )
			{
				// The callback's argument is cast to String and used as the path of the task to
				// cancel.
				BookDownloadManager.getInstance().cancelTask( (String) o );
			}
		}, buyInfo );
	}

	public void resumeTask( String path, String buyInfo, DownloadTask task ) {
		// Removing first lets the given task take over the path slot from any task already there.
		removeTask( path );
		addTask( task );
	}

	@Override
	public void init(){
		super.init();
		// Only rows with a book id and a nonzero download status are reloaded, with the most
		// recently read first.
		String condition = "bookid != 0 and downstatus <> 0 ";

		String order = "readlasttime desc";

		Cursor cursor = DBAdapter.getInstance().queryBooks( condition, order, null );
		int count = 0;
		if( cursor != null )
			count = cursor.getCount();

		// A null cursor and an empty result both give count 0, so nothing is rebuilt.
		if( count <= 0 ) {
			Util.close( cursor );
			return ;
		}
		cursor.moveToFirst();
		for( int i = 0; i < count; i++ ) {
			// 解析下载队列
			int bookId = cursor.getInt( cursor.getColumnIndex( "bookid" ) );
			int type = cursor.getInt( cursor.getColumnIndex( "type" ) );
			String url = cursor.getString( cursor.getColumnIndex( "downurl" ) );
			String path = cursor.getString( cursor.getColumnIndex( "path" ) );
			int size = cursor.getInt( cursor.getColumnIndex( "downtotalsize" ) );

			HashMap<String, Object> pMap = new HashMap<String, Object>();
			// With getDRMAuth false and no bookVersion, initTask gets false from isDrmSupported,
			// so reloaded tasks never wait for DRM.
			pMap.put( "getDRMAuth", false );
			long catalogId = cursor.getLong( cursor.getColumnIndex( "_id" ) );
			Cursor cur = null;
			try
			{
				cur = DBAdapter.getInstance().queryCatalogItemById( catalogId );
				if( cur != null && cur.moveToFirst() )
				{
					pMap.put( "resourceName", cur.getString( cur.getColumnIndex( "resource_name" ) ) );
					pMap.put( "resourceId", cur.getInt( cur.getColumnIndex( "resource_id" ) ) );
					pMap.put( "resourceType", cur.getInt( cur.getColumnIndex( "resource_type" ) ) );
					pMap.put( "resourceVersion", cur.getInt( cur.getColumnIndex( "resource_version" ) ) );
				}
			}
			catch( Exception e )
			{
				// If the catalog lookup fails, the task is still created, with only getDRMAuth in
				// its map.
				LOG.E( "log", e.getMessage() );
			}
			finally
			{
				Util.close( cur );
			}

			// Rows of type 24 go to the tracker as paused SerializedEpubDownloadTask entries, and
			// pMap is not used for them.
			if( type == 24 )
			{
				// 连载
				DownloadTask task = new SerializedEpubDownloadTask(false);
				task.init( URL.appendURLParam( url ), path, size, true );
				task.mDownloadInfo.status = DownloadTask.STATUS_PAUSE;
				ReadOrderManager.getInstance().getTracker().addTask( task );
			}
			else
			{
				// 普通下载
				createTaskWithStatus( bookId, url, path, size, DownloadTask.STATUS_PAUSE, pMap );
			}
			cursor.moveToNext();

		}
		cursor.close();
	}

	@Override
	public DownloadInfo2 getDownloadInfo( String path )
	{
		// The tracker's info is used when the base manager has no task for the path, or when the
		// tracker's task for it is running.
		DownloadInfo2 info = super.getDownloadInfo( path );
		DownloadTask epubTask = ReadOrderManager.getInstance().getTracker().getTask( path );
		if( info == null
				|| ( epubTask != null
				&& epubTask.mDownloadInfo.status == DownloadTask.STATUS_RUN ) )
		{
			info = ReadOrderManager.getInstance().getTracker().getDownloadInfo( path );
		}
		return info;
	}
}
