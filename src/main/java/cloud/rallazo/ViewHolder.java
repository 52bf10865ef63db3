/*
 * Looks up every view of one cloud list row once, so adapters can reuse them on each bind. It also
 * colours search keywords in the title and subtitle with a fixed colour span.
 */
package cloud.rallazo;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

import adapter.BaseCloudAdapter;

/**
 * 云书架列表行（R.layout.cloud_list_item）
 */
public class ViewHolder extends BaseCloudAdapter.ItemHolder {
    /**
     * Parsed once; each highlighted match gets its own span object in this colour.
     */
    public static final int KEYWORD_COLOR = Color.parseColor("#e8554d");

    public View rootView;
    public ImageView coverImage;
    public TextView titleView;
    public TextView infoView;
    public TextView timeView;
    public TextView actionButton;
    public View bookshelfMark;
    public CheckBox checkBox;
    public View contentView;
    /**
     * Cache key of the cover this row waits for; late image replies for another key are dropped.
     */
    public String coverKey;

    /**
     * Ids not present under rootView come back null from findViewById.
     */
    public ViewHolder(View rootView) {
        this.rootView = rootView;
        coverImage = rootView.findViewById(R.id.alreBexCover);
        titleView = rootView.findViewById(R.id.cloud_item_title);
        infoView = rootView.findViewById(R.id.cloud_item_info);
        timeView = rootView.findViewById(R.id.cloud_item_time);
        actionButton = rootView.findViewById(R.id.cloud_item_action);
        bookshelfMark = rootView.findViewById(R.id.cloud_item_shelf_mark);
        checkBox = rootView.findViewById(R.id.cloud_item_check);
        contentView = rootView.findViewById(R.id.cloud_item_content);
    }

    public void setTitle(String text, String keyword) {
        titleView.setText(highlight(text, keyword));
    }

    public void setSubtitle(String text, String keyword) {
        infoView.setText(highlight(text, keyword));
    }

    /**
     * Colours every occurrence of keyword in text, e.g. "ab" in "xabyab" twice.
     */
    public static CharSequence highlight(String text, String keyword) {
        if (text == null) {
            return "";
        }
        if (TextUtils.isEmpty(keyword)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        // The search resumes after the end of each match, so matches never overlap: keyword "aa"
        // in "aaa" is coloured once, over 0..2.
        int from = text.indexOf(keyword);
        while (from >= 0) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a match uncoloured.
            span.setSpan(new ForegroundColorSpan(KEYWORD_COLOR), from, from + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = text.indexOf(keyword, from + keyword.length());
        }
        return span;
    }
}
