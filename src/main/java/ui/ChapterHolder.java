/*
 * Fills an audio chapter row with duration and size, hiding the cover once in the constructor
 * because the rows are reused.
 */
package ui;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 下载详情里的有声章节行：不显示封面，标题可占两行。
 */
public class ChapterHolder extends RequestListener<ChapterBean> {

    public ChapterHolder(Context context, DownloadItemLayout itemLayout) {
        super(context, itemLayout);
        itemLayout.coverView.setVisibility(View.GONE);
        itemLayout.titleView.setMaxLines(2);
    }

    @Override
    protected void onBind(ChapterBean chapter) {
        StringBuilder info = new StringBuilder();
        if (chapter.mDuration > 0) {
            // Duration is treated as seconds and shown as minutes with zero-padded seconds; for
            // example, 125 gives 2:05.
            info.append(chapter.mDuration / 60).append(':').append(String.format("%02d", chapter.mDuration % 60));
        }
        if (chapter.mSize != null && chapter.mSize.length() > 0) {
            // The separator is added only when a duration was written first.
            info.append(info.length() > 0 ? " | " : "").append(chapter.mSize);
        }
        setTexts(chapter.mChapterName, null, info.toString());
    }
}
