/*
 * Lists the books set up for auto-buy, or shows an empty-state view when there are none. On create
 * it reads the book array from AutoBuyConfig, reports an "autBuy" event carrying the joined book
 * ids, and passes the array to AutoBuyAdapter. The title bar's back button finishes the activity
 * with a slide-right transition.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import settings.AutoBuyAdapter;

import app.pay.AutoBuyConfig;

import org.json.JSONArray;

public class ActivitySettingAutoBuy extends ActivityBase {

    public View rootView;
    public ListView bookListView;
    public View emptyView;

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_auto_buynext);

        rootView = findViewById(R.id.rl_root);

        loadAutoBuyBooks();

        TitleBar titleBar = findViewById(R.id.public_title);
        titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setImmersive(isTransparentStatusBarAble());
        titleBar.setTitle(R.string.setting_auto_buy);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadAutoBuyBooks() {
        bookListView = findViewById(R.id.auto_buy_next_book_lv);
        emptyView = findViewById(R.id.no_autobuy_next_books_ll);

        JSONArray array = AutoBuyConfig.getAutoBuyBooks();
        ArrayMap<String, String> map = new ArrayMap<>();
        // Builds a comma-separated id list: for BookId values 12, 34 and 56 the result is
        // "12,34,56"; an entry with no BookId adds an empty string.
        StringBuilder bookIds = new StringBuilder();
        try {
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String bookId = array.getJSONObject(i).optString("BookId");
                    if (i != 0) {
                        bookId = "," + bookId;
                    }
                    bookIds.append(bookId);
                }
            }
        }catch (Exception e){
        }
        // A null or empty array still sends the event, with an empty bid value.
        map.put("bid",bookIds.toString());
        BEvent.event("autBuy", map);
        // Exactly one of the list and the empty view is visible; the adapter is created only when
        // there are books.
        if (array != null && array.length() > 0) {
            bookListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            AutoBuyAdapter adapter = new AutoBuyAdapter(this, array);
            bookListView.setAdapter(adapter);
        } else {
            bookListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

}
