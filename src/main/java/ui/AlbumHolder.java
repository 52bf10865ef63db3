/*
 * Fills an album row with the episode count plus the size when known, the title, the author, and a
 * cover cached under the album id.
 */
package ui;

import android.content.Context;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.tools.Util;

/**
 * 已下载列表中的有声专辑行。
 */
public class AlbumHolder extends RequestListener<VoiceAlbumInfo> {

    public AlbumHolder(Context context, DownloadItemLayout itemLayout) {
        super(context, itemLayout);
    }

    @Override
    protected void onBind(VoiceAlbumInfo album) {
        String count = album.count + "集";
        // The size is appended only when positive; for example, 12 episodes with a size read as
        // "12集 | " followed by the size text.
        if (album.storageSpace > 0) {
            count += " | " + Util.fastFileSizeToM(album.storageSpace);
        }
        setTexts(album.mAlbumName, album.mAuthor, count);
        // mPicUrl wins when non-empty; otherwise mCoverPic is used.
        String cover = album.mPicUrl != null && album.mPicUrl.length() > 0 ? album.mPicUrl : album.mCoverPic;
        itemLayout.coverView.setCover(cover, PATH.getCoverPathName(String.valueOf(album.mVoiceAlbumId)));
    }
}
