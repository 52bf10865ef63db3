/*
 * Fills a cartoon chapter row with its name and file size and hides the cover; no author line is
 * shown.
 */
package ui;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.tools.Util;

import app.cartoon.PageDownload;

/**
 * 下载详情里的漫画章节行。
 */
public class PageDownloadHolder extends RequestListener<PageDownload> {

    public PageDownloadHolder(Context context, DownloadItemLayout itemLayout) {
        super(context, itemLayout);
        itemLayout.coverView.setVisibility(View.GONE);
    }

    @Override
    protected void onBind(PageDownload page) {
        // A size of 0 or less gives an empty count text.
        setTexts(page.chapterName, null, page.fileSize > 0 ? Util.fastFileSizeToM(page.fileSize) : "");
    }
}
