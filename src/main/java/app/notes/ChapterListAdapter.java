/*
 * Builds table-of-contents rows for the reader. Nested chapters are indented, and the dot is
 * hidden below level one. Each title is colored by state: accent for the current chapter, dimmed
 * for missing or absent ones, and the theme color otherwise. A lock icon shows when ads are
 * enabled and the chapter is at or past the book's unlock chapter. Widgets are cached in a
 * ChapterViewHolder kept as the view tag, and the holder reads the adapter's currentChapter,
 * reader and theme color when applyTheme runs.
 */
package app.notes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.DotImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

import app.book.BaseBook;
import app.book.Ebk3ChapterPatch;
import app.book.SerializedEpubChapterPatch;

public class ChapterListAdapter extends BaseListAdapter {

    /**
     * Indent for each level beyond the first: 15dp converted to pixels.
     */
    public int padding = Util.dipToPixel(APP.getAppContext(), 15);
    public ChapterItem currentChapter;
    public BaseBook reader;
    public boolean showAd;
    public int accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
    public AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);


    public ChapterListAdapter(List items, ChapterItem currentItem, int themeColor, BaseBook _reader) {
        super(items, themeColor);
        currentChapter = currentItem;
        reader = _reader;
        // The ad setting is read only once, so later changes are not seen by this adapter.
        showAd = AdUtil.isShowAd(adProxy, "video_book");
    }

    /**
     * The new chapter is only stored here; rows are recolored the next time getView runs.
     */
    public void setCurrentChapter(ChapterItem item) {
        currentChapter = item;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_chap_item, null);
            TextView titleView = convertView.findViewById(R.id.item_content_id);
            holder = new ChapterViewHolder();
            holder.titleView = titleView;
            // Captured right after inflation, before any theme color is applied, so it holds the
            // layout's own title color.
            holder.defaultColor = titleView.getCurrentTextColor();
            holder.dotView = convertView.findViewById(R.id.item_dot);
            holder.lockView = convertView.findViewById(R.id.item_lock);
            holder.dividerView = convertView.findViewById(R.id.item_div);
        } else {
            holder = (ChapterViewHolder) convertView.getTag();
        }
        ChapterItem item = (ChapterItem) getItem(position);
        // Must be set before applyTheme, which reads item.
        holder.item = item;

        if (item != null) {

            String title = item.mName;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                title = core.convertStrFanJian(title, 1);
            }
            holder.titleView.setText(title);
            // Level 1 gets no indent, and level 3 gets 2 * padding, which is 30dp.
            convertView.setPadding((item.mLevel - 1) * padding, 0, 0, 0);
            if (item.mLevel > 1) {
                holder.dotView.setVisibility(View.GONE);
            } else {
                holder.dotView.setVisibility(View.VISIBLE);
            }
            holder.applyTheme();
            // With an unlock chapter of 10, chapters with id 10 and above show the lock. An unlock
            // chapter of 0 or less shows no lock at all.
            if (item.getId() >= reader.getUnlockChap() && reader.getUnlockChap() > 0 && showAd) {
                //判断这个章节对应的又说是否需要解锁。需要解锁就显示需要解锁字样
                holder.lockView.setVisibility(View.VISIBLE);
            } else {
                holder.lockView.setVisibility(View.GONE);
            }
        }
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * view holder
     */
    public class ChapterViewHolder {
        public TextView titleView;
        public DotImageView dotView;
        public ImageView dividerView;
        public ChapterItem item;
        public ImageView lockView;
        private int defaultColor;

        public void applyTheme() {
            // The base is themeColor, or the layout's title color when themeColor is 0. Its top
            // byte is its alpha, and the low 24 bits hold the RGB.
            int baseColor = themeColor != 0 ? themeColor : defaultColor;
            int separatorColor = (baseColor >>> 24);
            int dividerColor = baseColor & 0xFFFFFF;
            // The dimmed color keeps the RGB at 30% of the alpha. For a base of 0xFF000000, (int)
            // 76.5 gives 76, so the result is 0x4C000000.
            int pagenumberColor = (((int) (separatorColor * 0.3f)) << 24) + dividerColor;
            if (themeColor != 0) {
                // The divider is tinted only when an explicit theme color is set, using a tenth of
                // the alpha.
                dividerView.setBackgroundColor((((int) (separatorColor * 0.1f)) << 24) + dividerColor);
            }
            // The checks run in order, so a missing chapter stays dimmed even when it is the
            // current one.
            if (item.mMissing) {
                titleView.setTextColor(pagenumberColor);
                dotView.setDotColor(pagenumberColor);
            } else {
                if (currentChapter != null && currentChapter.getId() == item.getId()) {
                    titleView.setTextColor(accentColor);
                    dotView.setDotColor(accentColor);
                } else if (reader instanceof Ebk3ChapterPatch && Ebk3ChapterPatch.isChapAbsent(reader.getBookItem().mFile, item.getId())) {
                    titleView.setTextColor(pagenumberColor);
                    dotView.setDotColor(pagenumberColor);
                } else if (reader instanceof SerializedEpubChapterPatch && ((SerializedEpubChapterPatch) reader).isCatalogMissing(item.getId())) {
                    titleView.setTextColor(pagenumberColor);
                    dotView.setDotColor(pagenumberColor);
                } else if (themeColor != 0) {
                    titleView.setTextColor(themeColor);
                    dotView.setDotColor(themeColor);
                }
            }
        }
    }
}
