/*
 * Holds related-book fields mapped from JSON by fastjson and answers playback questions about the
 * book through the shared VoicePlayer.
 */
package app.book2;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.stats.VoicePlayer;

/**
 * 听书相关书籍信息
 */

public class TingBookInfo {
    @JSONField(name = "bookId")
    public String bookId;

    @JSONField(name = "bookName")
    public String bookName;

    @JSONField(name = "pv")
    public String pv;

    @JSONField(name = "autoPlay")
    public int autoPlay;

    @JSONField(name = "picUrl")
    public String picUrl;

    @JSONField(name = "player")
    public String player;

    @JSONField(name = "audioType")
    public int audioType;


    /**
     * Only the value 1 counts; 0, a missing field or any other value gives false.
     */
    public boolean isAutoPlay() {
        return autoPlay == 1;
    }

    /**
     * bookId must be numeric, or Integer.valueOf throws NumberFormatException. A saved chapter
     * counts when its chapter id or position is above zero.
     */
    public boolean hasLocalChapter() {
        ChapterBean chapterBean = VoicePlayer.getInstance().loadChapter(Integer.valueOf(bookId));
        return chapterBean != null && (chapterBean.getChapterId() > 0 || chapterBean.mPosition > 0);
    }

    /**
     * Requires player state 3, an engine, and a current chapter whose book id, as text, equals
     * bookId.
     */
    public boolean isPlayingBook() {
        if (TextUtils.isEmpty(bookId)) {
            return false;
        }
        VoicePlayer player = VoicePlayer.getInstance();
        return player.getState() == 3 && player.engine != null &&
                player.currentChapter != null && String.valueOf(player.currentChapter.mBookId).equals(bookId);
    }
}
