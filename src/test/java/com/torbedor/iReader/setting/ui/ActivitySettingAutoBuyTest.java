/*
 * Drives the auto-buy settings page through Robolectric. It first builds the page before any book
 * is saved in this test, then saves two books through AutoBuyConfig and builds a fresh page so its
 * setup sees them. Finally it flips one row's switch and checks both AutoBuyConfig's answer and
 * the JSON array stored in SPHelperTemp under AutoBuyConfig.SP_KEY_BOOKS.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.chaozh.iReaderFree.R;

import app.pay.AutoBuyConfig;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 自动购买设置页: 列出开过自动购买的书, 开关即改设置并保存; 没有时显示空页 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAutoBuyTest {

    @Test
    public void listsAutoBuyBooksAndSwitchesThemOff() throws Exception {
        // The empty view being shown depends on AutoBuyConfig holding no books yet at this point.
        ActivitySettingAutoBuy empty = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get();
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
        assertEquals(View.GONE, empty.bookListView.getVisibility());

        // 阅读页订购时打开了自动购买
        AutoBuyConfig.saveAutoBuy(11662505, true);
        AutoBuyConfig.saveAutoBuy(11164815, true);
        // A new activity is built after saving, so that its setup reads both books; the first
        // instance was set up before they existed.
        ActivitySettingAutoBuy page = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get();
        ListView list = page.bookListView;
        assertEquals(View.GONE, page.emptyView.getVisibility());
        // Makes the list create its rows, so the adapter and its row views can be queried without
        // drawing.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is expected to be the first book saved, 11662505, which is the one the asserts
        // below expect to be switched off.
        View row = list.getAdapter().getView(0, null, list);
        Switch toggle = row.findViewById(R.id.switch_button);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        assertFalse(AutoBuyConfig.isAutoBuy(11662505));
        assertTrue(AutoBuyConfig.isAutoBuy(11164815));
        // 保存过: 重新读出的设置一样, 关掉的书仍在列表里可再打开
        JSONArray saved = new JSONArray(com.torbedor.iReader.DB.SPHelperTemp.getInstance()
                .getString(AutoBuyConfig.SP_KEY_BOOKS, "[]"));
        // Both entries remain after one is switched off: the record is kept with AutoBuy false
        // rather than removed.
        assertEquals(2, saved.length());
        assertFalse(saved.getJSONObject(0).getBoolean("AutoBuy"));
    }
}
