/*
 * One shelf entry. fastjson writes only its "type" and "name" fields, while the id, order fields
 * and pinyin are left out. getPinyin works out the pinyin of the name the first time it's asked
 * and then caches it.
 */
package app.bookshelf2;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

public class ShelfItem {

	@JSONField(serialize = false)
	public int shelfItemId;

	//类别
	@JSONField(name = "type")
	public int type;

	// item 名称
	@JSONField(name = "name")
	public String name;

	//shelfItem 在所有item中的顺序
	@JSONField(serialize = false)
	public int order;

	//shelfItem 在对应shelfitem中的顺序
	@JSONField(serialize = false)
	public int orderInFolder;

	@JSONField(serialize = false)
	public String pinyin;

	/**
	 * An empty result isn't cached, so the pinyin is computed again on the next call.
	 */
	public String getPinyin() {
		if (TextUtils.isEmpty(pinyin)) {
			pinyin = SearchLocalBookUtil.getPinYin(name);
		}
		return pinyin;
	}

}
