/*
 * Collects one book's metadata with its bookmarks, scale notes and highlights. Each add method
 * creates its list on first use, so a list stays null until something is added. Highlight and
 * scale-note remarks are cleaned and converted to formatted text as they are added.
 */
package sync.model;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;

import reader.idea.HighlightNote;

/**
 * 书籍及其书签、划线与笔记信息的暂存类
 */
public class BookNotes
{
    public String bookName;
    public String uniqueKey;
    public String filePath;
    public int bookType;
    public float readPercent;
    public long readTime;
    public String readPosition;
    public String deviceName;

    public ArrayList<BookMark> bookmarks;
    public ArrayList<HighlightNote> scaleNotes;
    public ArrayList<BookHighLight> highlights;

    public void addBookmark(BookMark mark)
    {
        if (bookmarks == null)
        {
            bookmarks = new ArrayList<BookMark>();
        }
        bookmarks.add(mark);
    }

    public void addHighlight(BookHighLight highlight)
    {
        if (highlights == null)
        {
            highlights = new ArrayList<BookHighLight>();
        }
        if (highlight != null)
        {
            // A null highlight is still appended; only non-null ones get remarkFormat built from
            // the cleaned remark.
            highlight.remarkFormat = ZyEditorHelper.fromHtml(cleanRemark(highlight.remark));
        }
        highlights.add(highlight);
    }

    public void addScaleNote(HighlightNote note)
    {
        if (scaleNotes == null)
        {
            scaleNotes = new ArrayList<HighlightNote>();
        }
        if (note != null)
        {
            note.remarkFormat = ZyEditorHelper.fromHtml(cleanRemark(note.remark));
        }
        scaleNotes.add(note);
    }

    private String cleanRemark(String remark)
    {
        // A null or empty remark becomes empty. Otherwise the text is trimmed and every newline,
        // carriage return and tab is removed, so "line1\r\nline2" becomes "line1line2".
        return TextUtils.isEmpty(remark) ? "" : remark.trim().replaceAll("\n", "").replaceAll("\r", "")
                .replaceAll("\t", "");
    }
}
