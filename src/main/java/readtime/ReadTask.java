/*
 * Holds one dated read-time entry for an account and book, with a plain read time and an
 * XOR-encoded duration string that ReadUploadJson produces and decodes. The constructors either
 * fill the account fields through init or record only a book name and path. init is given the
 * encoded string either by the caller or by encoding the read time. getDuration and toString
 * decode the stored string and fall back to 0 or "null" when decoding fails.
 */
package readtime;

import android.text.TextUtils;

import java.util.Date;

import freemode.FreeModeChecker;

public class ReadTask extends DatedRecord {

    public String account;
    public String bookId;
    public int readTime;
    public String encryDuration; // 加密的阅读时长
    public String format; // 文件格式
    public String timeText;

    public String bookName;
    public String bookPath;
    public String resType; // 资源类型

    public String getBookId() {
        return bookId;
    }

    public String getAccount() {
        return account;
    }

    public String getFormat() {
        return format;
    }

    public String getResType() {
        return resType;
    }

    public int getReadTime() {
        return readTime;
    }

    public int getDuration() {
        try {
            // A null or non-numeric stored value throws inside xorString or parseInt, and any such
            // failure returns 0.
            return Integer.parseInt(ReadUploadJson.xorString(encryDuration));
        } catch (Throwable e) {
            return 0;
        }
    }

    public ReadTask() {
        super();
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    /**
     * 加密后的
     */
    public void setEncryptedDuration(String duration) {
        this.encryDuration = duration;
    }

    public String getEncryptedDuration() {
        if (TextUtils.isEmpty(encryDuration)) {
            // When no encoded value is stored, the plain read time is encoded on demand. A read
            // time of 0 gives an empty string.
            return readTime == 0 ? "" : ReadUploadJson.encodeIntText(readTime);
        } else {
            return encryDuration;
        }

    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookPath() {
        return bookPath;
    }

    public String getTimeText() {
        // With no time text set, the date is used as yyyy-MM-dd, or an empty string if there is no
        // date.
        return TextUtils.isEmpty(timeText) ? formatDate() : timeText;
    }

    @Override
    public String toString() {
        String duration;
        try {
            duration = ReadUploadJson.xorString(encryDuration);
        } catch (Throwable e) {
            duration = "null";
        }
        return "ReadTask{" +
                "mAccount='" + account + '\'' +
                ", mBookId='" + bookId + '\'' +
                ", mReadTime=" + readTime +
                ", mFormat='" + format + '\'' +
                ", mEncryDuration='" + encryDuration + '\'' +
                ", Duration='" + duration + '\'' +
                ", mBookName='" + bookName + '\'' +
                ", mBookPath='" + bookPath + '\'' +
                ", mResType='" + resType + '\'' +
                '}';
    }

    public ReadTask(Date date) {
        super(date);
    }

    public void init(String account, String bookId, String resType, String format, int readTime, String encryDuration) {
        this.account = account;
        this.bookId = bookId;
        this.resType = resType;
        this.readTime = readTime;
        // When FreeModeChecker reports free mode for this book id, the format is stored empty.
        this.format = FreeModeChecker.isFreeMode(bookId)? "" : format;
        this.bookName = "";
        this.bookPath = "";
        this.encryDuration = encryDuration;
    }

    public ReadTask(Date date, String account, String bookId, String resType, String format, int readTime) {
        this(date);
        // The read time is encoded here, so getDuration and getReadTime agree for records built
        // this way.
        init(account, bookId, resType, format, readTime, ReadUploadJson.encodeIntText(readTime));
    }

    /**
     * Only name and path are set; account, bookId, format and both durations keep their defaults.
     */
    public ReadTask(Date date, String bookName, String bookPath) {
        this(date);
        this.bookName = bookName;
        this.bookPath = bookPath;
    }

    public ReadTask(Date date, String account, String bookId, String resType, String format, int readTime, String encryDuration) {
        this(date);
        init(account, bookId, resType, format, readTime, encryDuration);
    }
}
