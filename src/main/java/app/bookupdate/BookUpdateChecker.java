/*
 * Keeps the book-update settings from a server config and uses them to check magazine books for
 * new chapters. handleConfig writes the flag, item limit, request URL and magazine update URL to
 * preferences, or clears them. check() must run after a "y" flag and a URL are stored. It posts
 * the ids of the items the callback supplies and hands the reply to parseUpdateResponse. For each
 * magazine entry in the reply, updateBook2 compares the reply's chapter value with the highest
 * chapter id from MagicBookQuery, writes the result into the linked book record, and marks cloud
 * sync dirty when there is something new. The items list saved while building the request is
 * reused to map each magazine id back to a book.
 */
package app.bookupdate;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.bookshelf.CloudSyncManager;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.util2.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新接口
 * 
 */
public class BookUpdateChecker {

	/**
	 * Preference keys written by handleConfig and read by the getters; clearSettings resets all
	 * four.
	 */
	public static final String KEY_MAX_NUM = "BookUpdateCheckMaxNum";
	public static final String KEY_URL = "BookUpdateCheckURL";
	public static final String KEY_FLAG = "BookUpdateCheckFlag";
	public static final String KEY_MAGIC_UPDATE_URL = "BookUpdateCheckMagicUpdateURL";

	/**
	 * The request in flight, if any; cancelRequest cancels it and sets it to null, so one instance
	 * keeps at most one check request outstanding.
	 */
	public HttpRequest httpClient;
	public BookUpdateCallback callback;

	/**
	 * Items from the latest buildRequestIds call; findBookIdByMagic reads them later, when the
	 * reply arrives.
	 */
	public ArrayList<UpdateItem> items;
	public boolean magicDone = false;

	/**
	 * 获取配置信息
	 */
	public void handleConfig(String data) {
		// An empty config leaves stored settings as they are, while a non-"y" flag or malformed
		// JSON clears them.
		if (StringUtil.isEmpty(data))
			return;

		try {
			JSONObject jsonObject = new JSONObject(data);
			String flag = jsonObject.optString("flag");
			// Case-insensitive, so "Y" also enables; a missing flag reads as "" and disables.
			if (!flag.equalsIgnoreCase("y")) {
				clearSettings();
				return;
			}

			int maxNum = jsonObject.optInt("maxNum", 0);
			String url = jsonObject.optString("url", "");
			JSONObject magazine = jsonObject.optJSONObject("magazine");
			// With no magazine object an empty string is stored, so an earlier magazine URL is
			// overwritten.
			String updateUrl = magazine == null ? "" : magazine.optString("updateUrl", "");
			saveMagicUpdateUrl(updateUrl);

			saveSettings(maxNum, url, flag);
		} catch (JSONException e) {
			LOG.e(e);
			// Clearing after a parse error leaves isEnabled false, so check() returns early until
			// a valid config arrives.
			clearSettings();
		}
	}

	public void check(BookUpdateCallback callback) {

		// Cancelling comes before the enabled test, so an earlier request is dropped even when
		// this call goes no further.
		cancelRequest();

		String url = getUrl();
		if (!isEnabled()) {
			return;
		}

		// Must be set before buildRequestIds, which queries this callback; when checking is
		// disabled the previous callback is kept.
		this.callback = callback;

		String ids = buildRequestIds();
		if (StringUtil.isEmpty(ids) || StringUtil.isEmpty(url)) {
			return;
		}

		// 请求参数
		String params = "ids=" + ids;

		httpClient = new HttpRequest();
		httpClient.setListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(AbstractHttpRequest sender, int eventType,
					Object data) {
				// 事件类型 5 时 data 为服务器返回的字符串
				if (eventType == 5) {
					// Passes the reply string to parseUpdateResponse on this instance.
					BookUpdateChecker.handleResponse(
							BookUpdateChecker.this,
							(String) data);
				}
			}

		});
		try {
			// The body is "ids=" followed by the JSON from buildRequestIds, for example
			// ids={"ebk3":[7],"magazine":[12]}, sent as UTF-8 bytes.
			httpClient.postBytes(url, params.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	private void cancelRequest() {
		if (httpClient != null)
			httpClient.cancel();
		httpClient = null;
	}

	/**
	 * Defaults to 0 when no config has been stored; passed to the callback as the item limit.
	 */
	private int getMaxNum() {
		return SPHelperTemp.getInstance().getInt(KEY_MAX_NUM, 0);
	}

	private String getUrl() {
		return SPHelperTemp.getInstance().getString(KEY_URL,"");
	}

    public static final String getMagicUpdateUrl() {
        return SPHelperTemp.getInstance().getString(KEY_MAGIC_UPDATE_URL,"");
    }

	private boolean isEnabled() {
		return SPHelperTemp.getInstance().getString(KEY_FLAG, "").equalsIgnoreCase("y");
	}

	/**
	 * Example: MAGIC items with magicId 12 and -1, plus an EBK3 item with newChapterCount 7, give
	 * {"ebk3":[7],"magazine":[12]}; no callback or no items gives "".
	 */
	private String buildRequestIds() {
		if (callback == null) {
			return "";
		}
		items = callback.queryUpdateItems(getMaxNum());

		int count = items == null ? 0 : items.size();
		if (count == 0) {
			return "";
		}

		// 构造id字符串
		JSONObject ids = new JSONObject();
		JSONArray ebk3Ids = new JSONArray();
		JSONArray magicIds = new JSONArray();

		for (int i = 0; i < count; i++) {
			UpdateItem item = items.get(i);

			// Item types other than MAGIC and EBK3 add nothing to the request.
			switch (item.itemType) {

			case MAGIC: {
				int id = item.getExtra("magicId");
				if (id != -1) {
					magicIds.put(id);
				}
				break;
			}

			case EBK3: {
				ebk3Ids.put(item.newChapterCount);
				break;
			}

			}
		}
		try {
			ids.put("ebk3", ebk3Ids);
			ids.put("magazine", magicIds);
		} catch (JSONException e) {
			LOG.e(e);
		}
		return ids.toString();
	}

	private void saveSettings(int maxNum, String url, String flag) {
		SPHelperTemp.getInstance().setInt(KEY_MAX_NUM, maxNum);
		SPHelperTemp.getInstance().setString(KEY_URL, url);
		SPHelperTemp.getInstance().setString(KEY_FLAG, flag);
	}

	private void saveMagicUpdateUrl(String url) {
		SPHelperTemp.getInstance().setString(KEY_MAGIC_UPDATE_URL, url);
	}

	private void clearSettings() {
		SPHelperTemp.getInstance().setInt(KEY_MAX_NUM, 0);
		SPHelperTemp.getInstance().setString(KEY_URL, "");
		SPHelperTemp.getInstance().setString(KEY_FLAG, "");
		SPHelperTemp.getInstance().setString(KEY_MAGIC_UPDATE_URL, "");
	}

	private static void handleResponse(BookUpdateChecker sender, String result) {
		sender.parseUpdateResponse(result);
	}

	/**
	 * 解析刊摘服务器返回的json数据
	 */
	private void parseUpdateResponse(String data) {
		// Entries parsed before a JSONException are still applied, because the list is passed on
		// after the catch; a code other than "0" returns before any update.
		ArrayList<UpdateItem> list = new ArrayList<UpdateItem>();
		if (!StringUtil.isEmpty(data)) {
			try {
				JSONObject root = new JSONObject(data);
				String code = root.optString("code", "");
				if (!code.equals("0"))
					return;

				JSONObject body = root.optJSONObject("body");
				if (body != null) {
					body.optJSONArray("ebk3");

					JSONArray magicArray = body.optJSONArray("magazine");

					int count = magicArray == null ? 0 : magicArray.length();
					for (int i = 0; i < count; i++) {
						// getJSONObject throws when an element is not an object, which ends the
						// loop early.
						JSONObject data2 = magicArray.getJSONObject(i);

						int id = data2.optInt("id", 0);
						// The reply's "vId" becomes localChapterCount; entries without a non-zero
						// "id" are skipped.
						int chapCount = data2.optInt("vId", 0);
						if (id != 0) {
							UpdateItem item = new UpdateItem();
							item.localChapterCount = chapCount;
							item.itemType = UpdateItem.ItemType.MAGIC;
							item.putExtra("magicId", id);
							list.add(item);
						}
					}
				}
			} catch (JSONException e) {
				LOG.e(e);
			}
		}

		updateMagicBooks(list);
	}

	private void updateMagicBooks(ArrayList<UpdateItem> list) {
		int count = list == null ? 0 : list.size();
		for (int k = 0; k < count; k++) {
			UpdateItem item = list.get(k);
			switch (item.itemType) {
			case MAGIC:
				updateBook2(item);
				break;
			default:
				;
			}
		}
	}

	private void updateBook2(UpdateItem item) {
		// magicDone stops all further book updates once it is true.
		if (magicDone) {
			return;
		}

		int magicId = item.getExtra("magicId");
		if (magicId == -1)
			return;

		int cloudChapCount = findMaxChapterCount(magicId);

		// Example: vId 15 with a highest chapter id of 12 sets mNewChapCount to 15; vId 12 sets it
		// to 0.
		boolean hasNew = item.localChapterCount > cloudChapCount;
		int newChapCount = item.localChapterCount;

		// 0 means no queried MAGIC item carries this magicId, and nothing is written.
		int bookId = findBookIdByMagic(magicId);
		if (bookId != 0) {

			BookItem old = DBAdapter.getInstance().queryBookID(bookId);
			if (old == null) {
				return;
			}

			// Writing 0 when nothing is new clears any count left by an earlier check.
			old.mNewChapCount = hasNew ? newChapCount : 0;
			DBAdapter.getInstance().updateBook(old);

			if (hasNew) {
				// magicDone is read again after the database write, so the write still happens
				// while markDirty is skipped.
				if (magicDone) {
					return;
				}
				CloudSyncManager.getInstance().markDirty();
			}
		}
	}

	/**
	 * 取指定刊摘的最大章节ID
	 */
	private int findMaxChapterCount(int magicId) {
		MagicBookQuery.QueryResult result = new MagicBookQuery().query(magicId);
		if (result == null) {
			return 0;
		}

		// A missing result or non-"0" code yields 0, so any positive vId then counts as new.
		if (StringUtil.isEmpty(result.code) || !result.code.equals("0")) {
			return 0;
		}

		int maxValue = 0;
		ArrayList<MagicChapterItem> chapters = result.chapters;
		int count = chapters == null ? 0 : chapters.size();
		// Chapter ids are parsed as integers and the largest is kept; an empty id counts as 0, and
		// no chapters gives 0.
		for (int i = 0; i < count; i++) {
			MagicChapterItem magicItem = result.chapters.get(i);
			int chapId = StringUtil.isEmpty(magicItem.chapterId) ? 0 : Integer
					.parseInt(magicItem.chapterId);
			if (maxValue < chapId) {
				maxValue = chapId;
			}
		}
		return maxValue;
	}

	/**
	 * 获取指定刊摘关联的书
	 */
	private int findBookIdByMagic(int magicId) {
		// Scans the items of the last request and returns the first matching MAGIC item's
		// newChapterCount, which the caller uses as the book id.
		int count = items == null ? 0 : items.size();
		for (int i = 0; i < count; i++) {
			UpdateItem item = items.get(i);
			if (item.itemType == UpdateItem.ItemType.MAGIC
					&& item.getExtra("magicId") == magicId) {
				return item.newChapterCount;
			}
		}
		return 0;
	}
}
