/*
 * Tracks, per book id, the end time in epoch seconds of a limited-free offer, holding it in memory
 * and mirroring it as a JSON array in a cache file. The constructor loads that file, and remove
 * and putEndTime write it back only when the map really changed. requestAllFree refreshes all
 * known ids through requestFreeTime, skipping the refresh once one has succeeded that day unless
 * forced. isInLimit and showRemainingTime multiply the stored seconds by 1000 and compare them
 * with the milliseconds from Util.getServerTimeOrPhoneTime.
 */
package app.bookshelf;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bookshelf.sign.SignUtil;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 限免书管理
 */
public class FreeLimitManager{

	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance to other
	 * threads.
	 */
	public static volatile FreeLimitManager instance;

	public ConcurrentHashMap<String, Long> endTimes;
	public static final String cachePath = PATH.getCacheDirInternal()
			+ "1476779416";
	public static final String keyBookId = "a";
	public static final String keyEndTime = "b";

	public interface FreeLimitCallback {
		void onSuccess();
		void onError();
		void onClearCache();
	}

	/**
	 * Missing or blank cache content leaves the map empty. A malformed file keeps whatever entries
	 * were read before the JSONException, and an entry without an end time reads as 0.
	 */
	public FreeLimitManager() {
		endTimes = new ConcurrentHashMap<>();
		String content = FILE.readPathContent(cachePath);
		LOG.I("FreeLimitManager", "readPathContent array.toString():" + content);
		if (content == null
				|| TextUtils.isEmpty(content.trim())) return;

		try {
			JSONArray array = new JSONArray(content);
			int size = array.length();
			JSONObject jo;
			for (int i = 0; i < size; i++) {
				jo = array.getJSONObject(i);
				endTimes.put(jo.optString(keyBookId), jo.optLong(keyEndTime));
			}
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
	}

	public static FreeLimitManager getInstance() {
		if (instance == null) {
			synchronized(FreeLimitManager.class) {
				if (instance == null) {
					instance = new FreeLimitManager();
				}
			}
		}
		return instance;
	}

	public void remove(String id) {
		if (endTimes.remove(id) != null) {
			saveAll();
		}
	}

	/**
	 * put returns the old value, so the file is rewritten only for a new id or a changed time;
	 * putting the same time twice saves once.
	 */
	public void putEndTime(String id, long endTime) {
		Long lastEndTime = endTimes.put(id, endTime);
		if (lastEndTime == null || endTime != lastEndTime) {
			saveAll();
		}
	}

	/**
	 * True until a refresh succeeds today: the stored date starts empty and is set to today only
	 * in requestAllFree's onSuccess.
	 */
	private boolean isDateChanged() {
		return !SignUtil.getToday().equalsIgnoreCase(SPHelperTemp.getInstance().getString("request_free_limit_date", ""));
	}

	public void saveAll() {
		JSONArray array = new JSONArray();
		JSONObject jo;
		for (Map.Entry<String, Long> entry : endTimes.entrySet()) {
			String mapKey = entry.getKey(); // bookId
			Long mapValue = entry.getValue(); // endTime
			jo = new JSONObject();
			try {
				jo.put(keyBookId, mapKey);
				jo.put(keyEndTime, mapValue);
			} catch (JSONException e) {
				LOG.E("log", e.getMessage());
			}
			array.put(jo);
		}
		FILE.writePathContent(cachePath, array.toString());
		LOG.I("FreeLimitManager", "saveAll array.toString():" + array.toString());
	}

	/**
	 * 是否在限免时间内
	 * @param bookId
	 * @return true 免费中 false 非免费
	 */
	public boolean isInLimit(String bookId) {
		Long endTime = endTimes.get(bookId);
		// endTime is in seconds and the clock in milliseconds; for an endTime of 1000, the book
		// stays free while the clock reads below 1,000,000.
		return endTime != null
				&& Util.getServerTimeOrPhoneTime() < endTime * 1000;
	}

	/**
	 * Entries found here go only into the map; writing them to the cache file is left to the
	 * callback, as requestAllFree does in onSuccess. If building the request body fails, the error
	 * is logged and no callback runs.
	 */
	public void requestFreeTime(final String bids, final FreeLimitCallback callback) {
		HttpRequest request = new HttpRequest();
		request.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest req, int msgID, Object param) {
				switch (msgID) {
					case 0: // 请求失败
						LOG.e("requestLimitFreeData EVENT_ON_ERROR data:" + param);
						if (callback != null) callback.onError();
						break;
					case 5: // 请求完成
						LOG.e("requestLimitFreeData data:" + param);
						try {
							// Any parse failure, including a missing body, lands in the catch
							// below, which then reports onError, even if onClearCache has
							// already run.
							JSONObject root = new JSONObject((String)param);
							// On code 0, onClearCache runs before the list is read, so the caller
							// can drop old entries and keep only those the server still reports. A
							// book counts as free only with is_free 1 and a positive
							// discount_end_time, and never when the user is VIP and the book is a
							// VIP book.
							if (root.optInt("code", -1) == 0) {
								if (callback != null) callback.onClearCache();
								JSONObject body = root.optJSONObject("body");
								JSONObject userInfo = body.optJSONObject("userInfo");
								JSONArray array = body.optJSONArray("list");
								boolean isVipUser = false;
								if (userInfo != null
										&& userInfo.optInt("is_vip_user") == 1) { // 是vip
									isVipUser = true;
								}

								JSONObject jo;
								boolean isFree;
								int size = array == null ? 0 : array.length();
								for (int i = 0; i < size; i++) {
									jo = array.optJSONObject(i);
									if (jo == null) continue;
									isFree = jo.optInt("is_free") == 1
											&& jo.optLong("discount_end_time") > 0;
									//如果你是vip并且是vip书则直接去掉“限免”标签
									if (isVipUser == true && jo.optInt("is_vip_book") != 0) {
										isFree = false;
									}
									if (isFree) {
										endTimes.put(jo.optString("bid"),
												jo.optLong("discount_end_time"));
									}
								}
								if (callback != null) callback.onSuccess();
							} else {
								if (callback != null) callback.onError();
							}
						} catch (Exception e) {
							LOG.E("log", e.getMessage());
							if (callback != null) callback.onError();
						}
						break;
					case 10: // 服务器时间
						Util.setServerTimeFromHeader(param);
						break;
				}
			}
		});

		try {
			byte[] bytes = ("bids=" + bids).getBytes("UTF-8");
			request.postBytes(URL.appendURLParam(URL.URL_BOOK_FREETIME), bytes);
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
	}

	/**
	 * Joins the ids with commas and then drops the trailing one, so ids a and b are sent as a,b.
	 * An empty map sends nothing and leaves the stored date unchanged.
	 */
	public void requestAllFree(boolean force) {
		if (force || isDateChanged()) {
			Iterator<Map.Entry<String, Long>> it = endTimes.entrySet().iterator();
			StringBuilder sb = new StringBuilder();
			while (it.hasNext()) {
				sb.append(it.next().getKey()).append(",");
			}
			if (sb.length() > 0) {
				requestFreeTime(sb.deleteCharAt(sb.length() - 1).toString(), new FreeLimitCallback() {

					@Override
					public void onSuccess() {
						SPHelperTemp.getInstance().setString("request_free_limit_date",
								SignUtil.getToday());
						saveAll();
					}

					@Override
					public void onError() {

					}

					@Override
					public void onClearCache() {
						getEndTimes(FreeLimitManager.this).clear();
					}
				});
			}
		}
	}

	public boolean showRemainingTime(String bookId) {
		boolean isInLimit = false;
		Long endTime = endTimes.get(bookId);
		if (endTime != null
				&& endTime * 1000 > Util.getServerTimeOrPhoneTime()) {
			isInLimit = true;
			// Each unit subtracts the larger units already counted. For 90,061,000 ms this gives 1
			// day, 1 hour, 1 minute and 1 second, shown as days and hours. Under a day it shows
			// hours and minutes; under an hour, minutes and seconds.
			long remainingMs = endTime * 1000 - Util.getServerTimeOrPhoneTime();
			long remainingDay = remainingMs / (1000 * 60 * 60 * 24);
			long remainingHour = remainingMs / (1000 * 60 * 60) - 24 * remainingDay;
			long remainingMinute = remainingMs / (1000 * 60) - 24 * 60 * remainingDay
					- 60 * remainingHour;
			long remainingSecond = remainingMs / 1000
					- 24 * 60 * 60 * remainingDay
					- 60 * 60 * remainingHour
					- 60 * remainingMinute;

			StringBuilder sb = new StringBuilder();
			sb.append("限免剩余时间：");
			if (remainingDay >= 1) {
				sb.append(remainingDay).append("天").append(remainingHour).append("小时");
			} else if (remainingHour >= 1) {
				sb.append(remainingHour).append("小时").append(remainingMinute).append("分钟");
			} else {
				sb.append(remainingMinute).append("分").append(remainingSecond).append("秒");
			}
			APP.sendMessageDelay(2, sb.toString(), 250L);
		}
		return isInLimit;
	}

	public static ConcurrentHashMap<String, Long> getEndTimes(FreeLimitManager manager) {
		return manager.endTimes;
	}

}
