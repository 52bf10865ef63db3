/*
 * Fetches the list of chapter ids that a cartoon book has assets for, over the range set by
 * setRange, and reports the result through an ActionCallback. fetchAssetList builds the query URL
 * and sends a network-only HttpRequest. Its listener hands the response to parseChapterIds, and
 * every callback result is posted through the inherited mainHandler. The per-chapter download,
 * load and report overrides are empty, isDownloaded always answers false, and the path provider
 * and file manager are looked up by type.
 */
package app.cartoon2;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ActionCallback;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.task2.AssetInfo;
import download.AlbumLoader;
import download.DownloadTaskManager;
import download.FileManager;
import download.PathProvider;
import app.util2.StringUtil;

/**
 * 画片缓存章节加载
 */
public class CartoonAssetLoader extends AlbumLoader
{
	public static final String TAG = "m";

	/**
	 * String form of the constructor's bookId, sent as the bookIds query value.
	 */
	public String bookId2;
	
	/**
	 * Start and end of the requested range, sent as sid and eid; fetchAssetList does nothing while
	 * either is 0.
	 */
	public int startId;
	public int endId;
	
	/**
	 * Must be called with non-zero bounds before fetchAssetList, since both fields start at 0.
	 */
	public void setRange(int start, int end) {
		this.startId = start;
		this.endId = end;
	}

	public CartoonAssetLoader(int type, int bookId) {
        super(type, bookId);
        this.bookId2 = String.valueOf(bookId);
	}

    @Override
    public void downloadChapter(boolean epub, int type, final String bookId, int chapterId, ActionCallback<AssetInfo> callback) {
        // not support for temp asset
    }

    @Override
    public void downloadChapters(boolean epub, ArrayList<Integer> list, String bookId, int type,
                                 ActionCallback<AssetInfo> callback) {
        // not support for temp asset
    }

    /**
     * Looked up from the DownloadTaskManager singleton on every call using the inherited type, so
     * nothing is cached here.
     */
    @Override
	public PathProvider getPathProvider() {
        return DownloadTaskManager.getInstance().getPathProvider(type);
	}

    @Override
    public FileManager getFileManager() {
        return DownloadTaskManager.getInstance().getFileManager(type);
    }

    @Override
    public boolean isDownloaded(int albumId, int chapterId) {
        return false;
    }

    @Override
	public void fetchAssetList(final ActionCallback<List<Integer>> callback)
	{
		// With an unset bound the method returns without sending a request and without calling the
		// callback, so the caller gets no success or failure.
		if (startId==0 || endId==0)
		{
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		// For example, book 7 with range 1 to 20 gives URL_CARTOON_ASSET followed by
		// "bookIds=7&sid=1&eid=20", which URL.appendURLParam then extends.
		sb.append(URL.URL_CARTOON_ASSET).append("bookIds=").append(bookId2).append("&").append("sid=").append(startId).append("&").append("eid=").append(endId);
		String path = URL.appendURLParam(sb.toString());
		HttpRequest request = new HttpRequest();
		request.setListener(new HttpEventListener()
		{
			@Override
			public void onHttpEvent(AbstractHttpRequest ar, int event, Object data)
			{
				// Event 0 is reported as a failure and event 5 carries the response string; any
				// other event is ignored and leaves the callback uncalled.
				switch (event)
				{
				case 0:
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onActionFailed(null);
						}

					});
					break;
				case 5:
					try
					{
						String result = (String) data;
						final List<Integer> chapterIds = parseChapterIds(result);
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// A null from the parser becomes a failure, but an empty list
								// still counts as success.
								if (chapterIds != null)
								{
									callback.onActionSuccess(chapterIds);
								} else
								{
									callback.onActionFailed(null);
								}
							}

						});

					} catch (final Exception e)
					{
						// Any exception while parsing, such as a ClassCastException on a
						// non-object array element, is logged and reported as a failure.
						LOG.e(e);
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								callback.onActionFailed(null);
							}

						});
					}
				}
			}
		});
		// NET_ONLY's ordinal is passed as the cache mode, so no cached response is used.
		request.send(path, HttpRequest.CacheMode.NET_ONLY.ordinal(), 1);
	}
	
	/**
	 * Returns null when the data is empty, when "res", "bookAssetList" or "chapterAssetList" is
	 * missing or empty, or on a JSONException; otherwise returns a list that may be empty.
	 */
	private List<Integer> parseChapterIds(String data)
	{
		if (StringUtil.isEmpty(data))
		{
			return null;
		}
		try
		{
			JSONObject obj = new JSONObject(data);
			JSONObject res = obj.optJSONObject("res");
			if (res == null)
			{
				return null;
			}
			JSONArray bookAssets = res.optJSONArray("bookAssetList");
			if (bookAssets==null || bookAssets.length()==0)
			{
				return null;
			}
			
			// Only the first book entry is read; any further entries are ignored.
			JSONObject bookAsset = (JSONObject) bookAssets.get(0);
			if (bookAsset == null)
			{
				return null;
			}
			// If the whole book has "asset" true, every chapter's cId is kept; otherwise only
			// chapters flagged "asset" true are kept. For example, with book asset false and
			// chapters {cId 3, asset true} and {cId 4, asset false}, the result is [3].
			boolean hasAsset = bookAsset.optBoolean("asset");
			
			JSONArray chapterAssets = bookAsset.optJSONArray("chapterAssetList");
			JSONObject chapterAsset;
			int chapterId;
			boolean hasChapterAsset;
			if (chapterAssets==null || chapterAssets.length()==0)
			{
				return  null;
			}
			List<Integer> chapterIdList = new ArrayList<Integer>();
			for (int i=0; i<chapterAssets.length(); i++)
			{
				chapterAsset = (JSONObject) chapterAssets.get(i);
				if(chapterAsset == null){
					continue;
				}
				// 整本未购买时只取已购买的章节
				if(!hasAsset){
					hasChapterAsset = chapterAsset.optBoolean("asset");
					// A chapter without "cId" yields 0 through optInt.
					chapterId  = chapterAsset.optInt("cId");
					if(hasChapterAsset){
						chapterIdList.add(chapterId);
					}
				}else{
					chapterIdList.add(chapterAsset.optInt("cId"));
				}
			}
			return  chapterIdList;
		} catch (JSONException e)
		{
			LOG.e(e);
		}
		return null;
	}
	
	@Override
	public void loadChaptersFromJson(final int type, final int bookId, final String json, final PluginRely.OnChapterLoadListener callback)
	{
		//nothing to do
	}
	@Override
	public void loadChapters(final int type, final PluginRely.OnChapterLoadListener callback)
	{
		//nothing to do
	}
	
	@Override
	public void loadBookInfo(int type, PluginRely.OnLoadBookInfoListener callback)
	{
		
	}
	
	@Override
	public void reportAlbumPlay(int type2, String bookId, int chapterId, String st)
	{
		
	}
	
}
