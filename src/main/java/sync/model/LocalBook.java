/*
 * Describes a book file on the device as a list entry. Name, file path, pinyin and search pinyin
 * are worked out from other fields when first asked for and cached after that. The file path
 * depends on formatType, bookType, bookId, subId and fileName, so those must be set before the
 * first getFilePath call. Equality and hash use bookId alone.
 */
package sync.model;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.FILE;

import java.io.Serializable;

import app.cartoon.CartoonUtils;

public class LocalBook extends BookEntry implements Serializable
{
    public String bookName;
    public String filePath;

    public String fileName;
    public String fileKey;
    public int bookType;
    public int sourceType;
    public int formatType;
    public int subId;
    public int status;
    public int pageCount;
    public long modifiedTime;
    public String pinYin;
    public String searchPinYin;
    public int sortIndex = 0;
    public int bookId;

    @Override
    public String getBookName()
    {
        // Falls back to the file name without its extension, passed through
        // getBookNameNoQuotation, and keeps the result.
        if (bookName == null || "".equals(bookName))
        {
            bookName = PATH.getBookNameNoQuotation(FILE.getNameNoPostfix(fileName));
        }
        return bookName;
    }

    @Override
    public String getBookId()
    {
        return String.valueOf(bookId);
    }

    public void setBookName(String bookName)
    {
        this.bookName = bookName;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    @Override
    public String getFilePath()
    {
        if (filePath == null || "".equals(filePath))
        {
            // Comic formats use the paint path built from bookId and subId. bookType 1 books live
            // in the serialized directory, and other books in the book directory.
            if (CartoonUtils.isCartoonFormat(formatType))
            {
                filePath = PATH.getPaintPath(String.valueOf(bookId), String.valueOf(subId));
            } else
            {
                if (isLocal())
                {
                    // For example, fileName "a.epub" becomes the serialized directory plus
                    // "a.zyepub"; ".ebk3" names are renamed the same way.
                    filePath = PATH.getSerializedEpubBookDir(bookId) + fileName;
                    // EPUB 格式保存地址为zyepub
                    if (filePath.endsWith(".epub"))
                    {
                        filePath = filePath.replace(".epub", ".zyepub");
                    }
                    // ebk3 格式同样保存为zyepub
                    if (filePath.endsWith(".ebk3"))
                    {
                        filePath = filePath.replace(".ebk3", ".zyepub");
                    }
                } else
                {
                    filePath = PATH.getBookDir() + fileName;
                }
            }
        }
        return filePath;
    }

    @Override
    public String getPinYin()
    {
        if (pinYin == null || pinYin.equals(""))
        {
            // Built from getBookName, so it can also trigger the file-name fallback.
            this.pinYin = core.getPinYinStr(getBookName());
        }
        return pinYin;
    }

    public void setSearchPinYin(String searchPinYin)
    {
        this.searchPinYin = searchPinYin;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        // Uses an exact class check, so an instance of a subclass never equals a LocalBook.
        if (obj == null || obj.getClass() != LocalBook.class)
            return false;

        LocalBook other = (LocalBook) obj;

        // Two entries with different paths but the same bookId are equal; hashCode returns bookId
        // to match this.
        return bookId == other.bookId;
    }

    @Override
    public int hashCode()
    {
        return bookId;
    }

    public String getSearchPinYin()
    {
        // If the pinyin helper fails, the exception is caught and the current value, possibly null
        // or empty, is returned; the next call tries again.
        try
        {
            if (searchPinYin == null || searchPinYin.equals(""))
            {
                searchPinYin = SearchLocalBookUtil.getPinYin(getBookName());
            }
        } catch (Exception e)
        {

        }
        return searchPinYin;
    }

    public boolean isLocal()
    {
        return bookType == 1;
    }

    /**
     * A book downloaded as one file: neither chapter-serialized (isLocal) nor a comic.
     */
    public boolean isWholeBook()
    {
        return !isLocal() && !CartoonUtils.isCartoonFormat(formatType);
    }

}
