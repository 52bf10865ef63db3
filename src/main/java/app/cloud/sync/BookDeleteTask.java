/*
 * Posts a delete request for the book ids held in one string and passes the outcome to a
 * BookDeleteCallback. execute must follow construction, and cancel stops the request in flight.
 */
package app.cloud.sync;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 书籍删除类
 */
public class BookDeleteTask {
	/**
	 * Receives the request's event code as result, with the ids and tag from the constructor
	 * echoed back.
	 */
	public interface BookDeleteCallback {
		public void onResult(int result,String bookIds,String tag);
	}
	
	private BookDeleteCallback	mListener;
	private HttpRequest	mTask;
	private String mBookIds;
	private String mTag;
	
	public BookDeleteTask(String bookIds,String tag)
	{
		mBookIds = bookIds;
		mTag = tag;
	}

	public void execute(BookDeleteCallback listener) {
		mListener = listener;
		
		LOG.I("tryDelete", "tryDelete mBookIds:" + mBookIds);
		// Null or empty ids skip the network and report 0 at once.
		if (mBookIds == null || mBookIds.length() == 0) {
			if (mListener != null) {
				mListener.onResult(0,mBookIds,mTag);
			}
		}else{
			mTask = new HttpRequest();
			mTask.setListener(new HttpEventListener() {
				
				@Override
				public void onHttpEvent(AbstractHttpRequest task, int event, Object message) {
					// Only codes 0 and 5 reach the callback; other codes are ignored.
					switch (event) {
					case 0:
						if (mListener != null) {
							mListener.onResult(0,mBookIds,mTag);
						}
						break;
					case 5:
						if (mListener != null) {
							mListener.onResult(5,mBookIds,mTag);
						}
						break;

					default:
						break;
					}
				}
			});
			// A failure while encoding or posting is only logged, so no callback fires.
			try {
				mTask.postBytes(URL.appendURLParam(URL.URL_CLOUD_DELBOOK),("bookIds=" + mBookIds).getBytes("UTF-8"));
			} catch (Exception e) {
				LOG.e(e);
			}
		}
	}
	
	public void cancel()
	{
		if(mTask != null)
		{
			mTask.cancel();
		}
		
		mTask = null;
	}
}
