/*
 * Posts a delete request for one book id plus its isbn to the URL_CLOUD_DELRESERVE address and
 * passes the outcome to a ReserveDeleteCallback. It works like BookDeleteTask: construct, call
 * execute, and optionally cancel the request in flight.
 */
package app.cloud.sync;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class ReserveDeleteTask {
	/**
	 * result is the request's event code, 0 or 5; bookIds carries the single book id given to the
	 * constructor.
	 */
	public interface ReserveDeleteCallback {
		public void onResult(int result, String bookIds, String tag);
	}

	private ReserveDeleteCallback listener;
	private HttpRequest task;
	private String bookId;
	private String isbn;
	private String tag;

	public ReserveDeleteTask(String bookId, String isbn, String tag) {
		this.bookId = bookId;
		this.isbn=isbn;
		this.tag = tag;
	}

	public void execute(ReserveDeleteCallback listener) {
		this.listener = listener;

		LOG.I("tryDelete", "tryDelete mBookIds:" + bookId);
		// A null or empty book id sends nothing and reports 0 immediately.
		if (bookId == null || bookId.length() == 0) {
			if (this.listener != null) {
				this.listener.onResult(0, bookId, tag);
			}
		} else {
			task = new HttpRequest();
			task.setListener(new HttpEventListener() {

				@Override
				public void onHttpEvent(AbstractHttpRequest task, int event, Object message) {
					// Only codes 0 and 5 are passed on; any other event is ignored.
					switch (event) {
					case 0:
						if (listener != null) {
							listener.onResult(0, bookId, tag);
						}
						break;
					case 5:
						if (listener != null) {
							listener.onResult(5, bookId, tag);
						}
						break;

					default:
						break;
					}
				}
			});
			try {
				// The body is bookId and isbn as form pairs, encoded as UTF-8. An exception here
				// is only logged, and no callback follows.
				String paramString=new StringBuffer().append("bookId="+bookId).append("&isbn="+isbn).toString();
				
				task.postBytes(URL.appendURLParam(URL.URL_CLOUD_DELRESERVE), paramString.toString().getBytes("UTF-8"));
			} catch (Exception e) {
				LOG.e(e);
			}
		}
	}

	public void cancel() {
		if (task != null) {
			task.cancel();
		}

		task = null;
	}
}
