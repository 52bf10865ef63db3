/*
 * Turns a charge response in JSON into public fields. It reads the "Data" object and its
 * "Charging", "DownloadInfo" and "bookCatalog" children; empty input or any parse error leaves the
 * remaining fields at their defaults.
 */
package app.cartoon;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * 付费信息
 */
public class BookChargeInfo {

	public int feeType;
	public String discountInfo;
	public double price;
	public String orderUrl;
	public int bookType;
	public long bookId;
	public String bookName;
	public int chapterId;
	public int feeUnit;
	public String chapterName;

	/**
	 * Stays true unless the response carries an IsBatch key.
	 */
	public boolean isBatch = true;// 批量购买

	public BookChargeInfo(String json) {

		parseJson(json);
	}

	private void parseJson(String json) {

		if (TextUtils.isEmpty(json))
			return;

		try {

			JSONObject jsonObject = new JSONObject(json).getJSONObject("Data");

			JSONObject jsonObject1 = jsonObject.getJSONObject("Charging");
			JSONObject jsonObject2 = jsonObject.getJSONObject("DownloadInfo");
			JSONObject jsonObject3 = jsonObject.getJSONObject("bookCatalog");

			feeType = jsonObject1.getInt("FeeType");
			discountInfo = jsonObject1.getString("DiscountInfo");
			price = jsonObject1.getDouble("Price");
			orderUrl = jsonObject1.getString("OrderUrl");

			bookType = jsonObject3.getInt("bookType");
			bookId = jsonObject3.getLong("bookId");

			bookName = jsonObject2.getString("BookName");
			chapterId = jsonObject2.getInt("ChapterId");
			feeUnit = jsonObject2.getInt("FeeUnit");

			// The check searches the raw JSON text, so a ChapterName key anywhere in the response
			// leads to a read from DownloadInfo here.
			if (json.contains("ChapterName"))
				chapterName = jsonObject2.getString("ChapterName");

			// IsBatch is read from the Data object itself, not from one of its children.
			if (json.contains("IsBatch"))
				isBatch = jsonObject.getBoolean("IsBatch");

		} catch (Exception e) {
			// Fields set before the failing key keep their parsed values; the fields after it keep
			// their defaults.
			LOG.e(e);
		}
	}

}
