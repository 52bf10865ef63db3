/*
 * Holds one book's metadata for the shelf and reader, and fastjson annotations decide its JSON
 * form. Only a few fields are written, under short keys such as bName, bId, bType, rName, author,
 * totalSize and readTime, plus the unannotated public fields under their own names; every field
 * marked serialize = false is left out. getUuid, getPinYinName and getPinYinSearchName fill their
 * backing field on first use and keep the result. equals and hashCode both rest on uuid, bookType
 * and createTime, so equal objects can differ in every other field.
 */
package book;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.UUID;

public class BookInfo {

    /**
     * 书籍名
     */
    @JSONField(name = "bName")
    public String  bookName           = "";

    /**
     * 书籍路径
     */
    @JSONField(serialize = false)
    public String  bookPath           = "";

    /**
     * Empty until set or until getUuid generates one; equals and hashCode read this field
     * directly.
     */
    @JSONField(serialize = false)
    public String uuid                 = "";
    /**
     * 书籍id
     */
    @JSONField(name = "bId")
    public int bookId ;

    /**
     * 书籍类型
     */
    @JSONField(name = "bType")
    public int     bookType;

    @JSONField(name="rName")
    public String resourceName;

    @JSONField(serialize = false)
    public boolean select;

    @JSONField(serialize = false)
    public int     subCount;

    @JSONField(serialize = false)
    public int     pageCount;

    /**
     * 已读文件的长度
     */
    @JSONField(serialize = false)
    public int  fileReadLength;

    /**
     * 书籍作者
     */
    @JSONField(name = "author")
    public String  auther           = "";

    /**
     * 简介
     */
    @JSONField(serialize = false)
    public String  intro           = "";

    /**
     * 封面路径
     */
    @JSONField(serialize = false)
    public String  cover_path;
    @JSONField(serialize = false)
    public String  coverUrl;
    @JSONField(serialize = false)
    public String  fileMd5;

    @JSONField(serialize = false)
    public boolean download_complete;
    @JSONField(serialize = false)
    public String  language;
    /** 书籍拼音 */
    @JSONField(serialize = false)
    public String  pinYinName         = "";
    /** 检索用拼音 */
    @JSONField(serialize = false)
    public String  pinYinSearchName = "";

    @JSONField(serialize = false)
    public int     rank               = 0;
    @JSONField(serialize = false)
    public String  ext                = "";

    @JSONField(serialize = false)
    public String  publisher          = "";

    @JSONField(name = "totalSize")
    public int    totalSize;

    @JSONField(serialize = false)
    public String  subtitle;

    @JSONField(serialize = false)
    public int     chapterCount;
    @JSONField(name = "readTime")
    public String  readTime;

    @JSONField(serialize = false)
    public String filePath;

    @JSONField(serialize = false)
    public int order;

    @JSONField(serialize = false)
    public int offset;
    @JSONField(serialize = false)
    public int length;
    @JSONField(serialize = false)
    public int count;

    /** 所在书架文件夹名 */
    @JSONField(serialize = false)
    public String className;
    /** 书架格子类型, 13 = 书城入口 */
    @JSONField(serialize = false)
    public int type;
    /**
     * Like clickPath, readPosition, sourceUrl, progress, bookStatus, reqType and albumId, this
     * field has no annotation, so fastjson writes and reads it under its own name.
     */
    public int source;
    public String clickPath;
    public String readPosition;
    /**
     * Excluded from JSON in both directions; the JSON key author maps to the auther field instead.
     */
    @JSONField(serialize = false, deserialize = false)
    public String author;
    public String sourceUrl;
    public int progress;
    public int bookStatus;
    public int reqType;
    public int albumId;
    /** 使用自定义封面 */
    @JSONField(serialize = false)
    public boolean isSelected;
    /** 听书播放中 */
    @JSONField(serialize = false)
    public boolean hidden;

    public BookInfo() {
    }

    /**
     * Creates a random UUID when the field is null or empty and stores it, so later calls return
     * the same value; the first such call changes what equals and hashCode see.
     */
    public String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    /**
     * Converts bookName with core.getPinYinStr once and caches it; an empty result is recomputed
     * on the next call, and a later change to bookName does not refresh a cached value.
     */
    public String getPinYinName() {
        if(TextUtils.isEmpty(pinYinName)){
            pinYinName = core.getPinYinStr(bookName);
        }
        return pinYinName;
    }

    /**
     * Same lazy caching as getPinYinName, but through SearchLocalBookUtil.getPinYin and its own
     * field, so display and search pinyin are kept apart.
     */
    public String getPinYinSearchName() {
        if(TextUtils.isEmpty(pinYinSearchName)){
            pinYinSearchName = SearchLocalBookUtil.getPinYin(bookName);
        }
        return pinYinSearchName;
    }

    /**
     * A bookId of 0, the int default when none was set or read from JSON, marks the book as local;
     * the annotation keeps this getter out of JSON.
     */
    @JSONField(serialize = false)
    public boolean isLocal() {
        return bookId == 0;
    }

    /**
     * Requires the exact class, so a subclass instance never equals a BookInfo; two null uuids
     * count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (BookInfo.class != obj.getClass()) {
            return false;
        }
        BookInfo other = (BookInfo) obj;
        if (uuid == null) {
            if (other.uuid != null) {
                return false;
            }
        } else if (!uuid.equals(other.uuid))
            return false;
        if (bookType != other.bookType)
            return false;
        if (createTime != other.createTime)
            return false;
        return true;
    }

    /**
     * Hashes the same three fields as equals; createTime's high 32 bits are XORed into the low
     * ones, so 0x100000002 gives 2 ^ 1 = 3 for that term.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        result = prime * result + bookType;
        result = prime * result + (int) (createTime ^ (createTime >>> 32));
        return result;
    }

    @JSONField(serialize = false)
    public String coverPath;
    @JSONField(serialize = false)
    public boolean isDownloaded;

    @JSONField(serialize = false)
    public long lastModifiedTime;

    @JSONField(serialize = false)
    public boolean isUpdated;

    @JSONField(serialize = false)
    public long minTimeout = 100000000L;

    @JSONField(serialize = false)
    public long maxTimeout = 100000000L;

    @JSONField(serialize = false)
    public boolean needUpdate = false;

    @JSONField(serialize = false)
    public boolean isPending = false;

    @JSONField(serialize = false)
    public boolean isHidden;
    @JSONField(serialize = false)
    public BookProgress bookFile;

    /** 状态 */
    @JSONField(serialize = false)
    public int downloadState;

    /**
     * Part of equality and hashing, so changing it while the object sits in a hash-based
     * collection makes the entry unreachable there.
     */
    @JSONField(serialize = false)
    public long createTime;

    @JSONField(serialize = false)
    public int status;

    @JSONField(serialize = false)
    public String downloadUrl;

    @JSONField(serialize = false)
    public String downloadPath;

    @JSONField(serialize = false)
    public int sortIndex;

    @JSONField(serialize = false)
    public byte flag;

    @JSONField(serialize = false)
    public String extra;

    @JSONField(serialize = false)
    public String tag;
}
