/*
 * Fills the rows of a bookmark list, showing each mark's summary, save time and percent read. Each
 * view is inflated once, and its widgets are cached in a MarkViewHolder stored as the view tag, so
 * recycled rows skip the lookups. When the theme color is nonzero, it then overrides the text and
 * divider colors.
 */
package app.notes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class BookMarkListAdapter extends BaseListAdapter {

    public BookMarkListAdapter(List items, int themeColor) {
        super(items, themeColor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MarkViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_mark_item, null);
            TextView titleView = convertView.findViewById(R.id.item_content_id);
            TextView dateView = convertView.findViewById(R.id.item_content_date_id);
            TextView percentView = convertView.findViewById(R.id.item_content_p_id);
            ImageView dividerView = convertView.findViewById(R.id.item_div);
            holder = new MarkViewHolder();
            holder.titleView = titleView;
            holder.dateView = dateView;
            holder.percentView = percentView;
            holder.dividerView = dividerView;
        } else {
            // This works because every view returned below gets its holder set as its tag.
            holder = (MarkViewHolder) convertView.getTag();
        }
        BookMark item = (BookMark) getItem(position);
        if (item != null) {
            // This reuses a shared Date from Util, setting it to the mark's time before
            // formatting.
            Util.mDate.setTime(item.mDate);
            String dateStr = Util.mDateFormatter.format(Util.mDate);

            String titleStr = item.mSummary;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                titleStr = core.convertStrFanJian(titleStr, 1);
            }

            holder.titleView.setText(titleStr);
            holder.dateView.setText(dateStr);
            // mPercent is a fraction, so 0.1234 shows as 12.34%.
            holder.percentView.setText(String.format("%.2f%%", item.mPercent * 100));
        }

        if (themeColor != 0) {
            int alpha = (themeColor >>> 24);
            int dividerColor = themeColor & 0xFFFFFF;
            // This keeps the RGB but halves the alpha. Adding works because the RGB part has a
            // zero top byte. For 0xFF333333, the alpha is 255, and 255 * 0.5 truncates to 127,
            // giving 0x7F333333.
            int pagenumberColor = (((int) (alpha * 0.5f)) << 24) + dividerColor;// 页码字体颜色
            // The divider uses a tenth of the alpha, which is 25, so the same example gives
            // 0x19333333.
            holder.dividerView.setBackgroundColor((((int) (alpha * 0.1f)) << 24) + dividerColor);
            holder.titleView.setTextColor(themeColor);
            holder.dateView.setTextColor(pagenumberColor);
            holder.percentView.setTextColor(pagenumberColor);
        }
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * view holder
     */
    public class MarkViewHolder {
        public TextView titleView;
        public TextView dateView;
        public TextView percentView;
        public ImageView dividerView;
    }
}
