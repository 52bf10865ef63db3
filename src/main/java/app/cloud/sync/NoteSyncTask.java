/*
 * Uploads one highlight or note, together with a summary of its book, to the sync endpoint as a
 * compressed JSON body. upload() builds the book summary and the note entry and wraps them in one
 * book object. It then nests that object inside a request carrying the user name and token,
 * encodes it as UTF-8, compresses it and posts it through the client inherited from SyncTask. A
 * BookHighLight goes out under booknotes as hand-built JSON, and a HighlightNote goes out under
 * bookScaleNotes from its own JSONObject. deviceName is not set by the constructor and is read
 * from the public field at upload time.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.util2.ArchiveExtractor;
import app.util2.StringUtil;
import reader.idea.HighlightNote;
import reader.idea.NoteIdea;
import sync.model.BookRecord;

import org.json.JSONObject;

public class NoteSyncTask extends SyncTask {

    public NoteIdea highlight;

    public BookRecord book;

    public String deviceName;

    /**
     * Passes null as the first base argument and hands url, usr, rgt and cookie to SyncTask
     * unchanged.
     */
    public NoteSyncTask(BookRecord book, NoteIdea highlight, String url, String usr, String rgt, String cookie) {
        super(null, url, usr, rgt, cookie);
        this.highlight = highlight;
        this.book = book;
    }

    /**
     * 拼装json脚本
     */
    private String buildBookbaseJson() {
        JSONObject object = new JSONObject();
        // A failing put is swallowed, so the object serialises with whatever keys were added
        // before the failure.
        try {
            object.put("name", book.bookName);
            object.put("type", book.bookType);
            object.put("readpostion", book.readPosition);
            object.put("readpercent", book.readPercent);
            object.put("bookid", book.getKey());
            object.put("updatetime", book.lastUpdateTime);
            object.put("marknum", book.markNums);
            object.put("notenum", book.noteNums);
            object.put("noteScaleNum", book.scaleNoteNums);
            object.put("deviceName", deviceName);
        } catch (Exception ex) {
            // doNothing...
        }
        return object.toString();
    }

    /**
     * 转义字符串，使其可以放入json的引号之间
     */
    private static String escapeJson(String value) {
        // quote() wraps the escaped text in double quotes, and the substring drops the first and
        // last character to leave only the escaped body. For example, the text a"b is quoted as
        // "a\"b" and comes back as a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * 拼装json脚本
     */
    private String buildNoteJson() {
        // Only called for a BookHighLight, so the casts below hold. The one timestamp fills both
        // style and marktime.
        long time = System.currentTimeMillis();
        StringBuilder buffer = new StringBuilder();

        buffer.append('{');
        buffer.append("\"").append("uniquecheck").append("\"").append(":")
                .append("\"").append(BookKeyHelper.buildUniqueKey(book.getKey(), highlight.positionS, highlight.positionE)).append("\",");
        buffer.append("\"").append("style").append("\"").append(":").append(time).append(",");
        buffer.append("\"").append("color").append("\"").append(":").
                append(((BookHighLight) highlight).color).append(",");
        buffer.append("\"").append("summary").append("\"").append(":").append("\"");
        // An empty summary becomes an empty string value. Any other summary is escaped so that
        // embedded quotes or newlines keep the JSON valid.
        if (StringUtil.isEmpty(highlight.summary)) {
            buffer.append("");
        } else {
            buffer.append(escapeJson(highlight.summary));
        }
        buffer.append("\",");

        if (highlight.remark != null) {
            buffer.append("\"").append("remark").append("\"").append(":").append("\"").append(escapeJson(highlight.remark)).append("\",");
        } else {
            // A null remark is sent as a fixed placeholder string instead of being left out.
            buffer.append("\"").append("remark").append("\"").append(":").append("\"").append("1234@5678&0000").append("\",");
        }

        // positionstart, notesType and positionend are sent as quoted strings, while
        // positionstartl and positionendl follow unquoted.
        buffer.append("\"").append("positionstart").append("\"").append(":").
                append("\"").append(highlight.positionS).append("\",");
        buffer.append("\"").append("notesType").append("\"").append(":").
                append("\"").append(((BookHighLight) highlight).mIdea.notesType).append("\",");
        buffer.append("\"").append("positionend").append("\"").append(":").append("\"").append(highlight.positionE).append("\",");
        buffer.append("\"").append("positionstartl").append("\"").append(":").append(((BookHighLight) highlight).positionSL).append(",");
        buffer.append("\"").append("positionendl").append("\"").append(":").append(((BookHighLight) highlight).positionEL).append(",");
        buffer.append("\"").append("marktime").append("\"").append(":").append(time).append('}');

        return buffer.toString();
    }

    @Override
    public void upload() {
        StringBuilder buffer = new StringBuilder();

        // The book-level object always carries an empty bookmarks array. One note array follows
        // when the highlight is a BookHighLight or a HighlightNote.
        buffer.append('{');
        buffer.append("\"").append("bookbase").append("\"").append(":").append(buildBookbaseJson()).append(",");
        buffer.append("\"").append("bookmarks").append("\"").append(":").
                append('[').append(']').append(",");

        if (highlight instanceof BookHighLight) {
            buffer.append("\"").append("booknotes").append("\"").append(":");
            buffer.append('[').append(buildNoteJson()).append(']');
            buffer.append('}');

        } else if (highlight instanceof HighlightNote) {
            HighlightNote scaleNote = (HighlightNote) highlight;
            buffer.append("\"").append("bookScaleNotes").append("\"").append(":");
            buffer.append('[').append(scaleNote.getJSONObject().toString()).append(']');
            buffer.append('}');
        }

        try {
            // The book JSON is captured before the buffer is cleared and reused for the outer
            // request, giving {"usr":...,"rgt":...,"books":[book]}.
            String json = buffer.toString();

            buffer.setLength(0);
            buffer.append('{')
                    .append("\"").append("usr").append("\"").append(":").append("\"").append(userName).append("\",")
                    .append("\"").append("rgt").append("\"").append(":").append("\"").append(token).append("\",")
                    .append("\"").append("books").append("\"").append(":")
                        .append('[').append(json).append(']')
                    .append('}');

            byte[] bytes = buffer.toString().getBytes("UTF-8");
            // 压缩请求正文
            bytes = ArchiveExtractor.compress(bytes);

            // The listener ignores every event, so the response is never read and upload() reports
            // nothing back.
            client.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int eventCode, Object message) {

                }
            });

            client.postBytes(url, bytes);
        } catch (Exception ex) {
        }
    }
}
