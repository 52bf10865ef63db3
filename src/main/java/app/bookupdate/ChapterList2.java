/*
 * Keeps the chapter catalog of one serial book, held in memory as a list of chapter items and on
 * disk as one XML file per book. Loading first reads that local file with a SAX handler that
 * tracks the current element through bit flags, then asks the server for the chapters after the
 * last known one. The download lands in a shared cache file, which the same handler parses before
 * it is merged into the local file and the in-memory list. Results are reported only as numeric
 * messages sent through APP. The refresh and cancelled fields, set by the entry points and a
 * progress dialog, decide which messages are sent.
 */
package app.bookupdate;

import android.text.TextUtils;
import android.util.Xml;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.store.TmpBookPrefs;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

public class ChapterList2 implements Serializable {
    public static final long    serialVersionUID   = -384668919236586013L;

    public static final String PREV_VERSION_TAG = "pvs";
    
    /**
     * Tag-state bit patterns used by the parser. Each chapter child flag is bit 16 plus a small
     * number from 1 to 9, so CHAPTER_FLAG is set inside every child pattern. Header flags start
     * from bit 256 and add bits 32, 64 or 16. For example, PREV_VERSION_FLAG is 256|64|16 = 336.
     */
    public static final int CHAPTER_FLAG = 1 << 4;
    public static final int NAME_FLAG    = 1 << 4 | 1;
    public static final int ID_FLAG      = 1 << 4 | 2;
    public static final int DELETED_FLAG = 1 << 4 | 3;
    public static final int EDIT_VERSION_FLAG = 1 << 4 | 4;
    public static final int LEVEL_FLAG = 1 << 4 | 5;
    public static final int CHAP_FILES_FLAG = 1 << 4 | 6;
    public static final int CHAP_WORDS_FLAG = 1 << 4 | 7;
    public static final int CHAP_SIZES_FLAG = 1 << 4 | 8;
    public static final int WORD_COUNT_FLAG = 1 << 4 | 9;
    public static final int VERSION_FLAG = 1 << 8;
    /**
     * TOTAL_RECORD_FLAG is 288, BOOK_STATE_FLAG is 304 and CONTENT_VERSION_FLAG is 320. These
     * values never equal a chapter child flag, so a header element can never be read as a chapter
     * field.
     */
    public static final int TOTAL_RECORD_FLAG = 1 << 8 | 1 << 5;
    public static final int BOOK_STATE_FLAG = 1 << 8 | 1 << 5 | 1 << 4;
    public static final int CONTENT_VERSION_FLAG = 1 << 8 | 1 << 6;
    public static final int PREV_VERSION_FLAG = 1 << 8 | 1 << 6 | 1 << 4;

    /**
     * Each index constant has the same value as the matching flag. For example, ID_INDEX 18 equals
     * ID_FLAG 16|2, and WORD_COUNT_INDEX 25 equals 16|9.
     */
    public static final int ID_INDEX = 18;
    public static final int NAME_INDEX = 17;
    public static final int DELETED_INDEX = 19;
    public static final int EDIT_VERSION_INDEX = 20;
    public static final int WORD_COUNT_INDEX = 25;
    public static final int LEVEL_INDEX = 21;
    public static final int CHAP_FILES_INDEX = 22;
    public static final int CHAP_WORDS_INDEX = 23;
    public static final int CHAP_SIZES_INDEX = 24;

    /**
     * SAX handler for the catalog XML, used both for the local file and for the downloaded cache
     * file. A start tag ORs its flag into tagState. The closing tag stores the buffered text by
     * comparing tagState with a whole flag, and then masks that flag out.
     */
    public class ChapterListHandler extends DefaultHandler2 {
        public ArrayList<ChapterItem> chapters;
        public int                    tagState;
        /**
         * version and prevVersion stay 0 when their elements are absent. contentVersion stays -1
         * until a ccv element is read, and callers treat -1 as unknown.
         */
        public int                    version;
        public int prevVersion = 0;
        public int contentVersion = -1;
        public String                bookState;

        /**
         * Collects character data for the current element. It is cleared at every start tag and
         * after each element whose text was used.
         */
        public StringBuilder      textBuffer;
        public SerialEpubChapterItem currentChapter;

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            // SAX may deliver one text node in several chunks, so chunks are appended here and
            // only read in endElement.
            textBuffer.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            // An empty buffer means the element had no text, so no field is set. Whitespace
            // between elements is discarded here because tagState then matches no branch.
            if (textBuffer.length() > 0) {
                String text = textBuffer.toString();
                if (tagState == NAME_FLAG) {
                    currentChapter.mName = text;
                } else if (tagState == ID_FLAG) {
                    // Ids in the file start at 1, while the chapter index starts at 0. For
                    // example, an id of 121 becomes index 120.
                    currentChapter.setIndex(Integer.parseInt(text) - 1);
                } else if (tagState == DELETED_FLAG) {
                    // Only the text 1 marks a chapter as deleted. Any other number, such as 0,
                    // leaves it not deleted.
                    currentChapter
                            .setDeleted((TextUtils.isEmpty(text) ? 0
                                    : Integer.parseInt(text)) == 1);
                } else if (tagState == EDIT_VERSION_FLAG) {
                    currentChapter.setEditVersion(Integer.parseInt(text));
                } else if (tagState == WORD_COUNT_FLAG) {
                    currentChapter.mWordCount = Integer.parseInt(text);
                } else if (tagState == VERSION_FLAG) {
                    version = Integer.parseInt(text);
                }else if (tagState == PREV_VERSION_FLAG) {
                    prevVersion = Integer.parseInt(text);
                } else if (tagState == TOTAL_RECORD_FLAG) {
                    // the total record count is not kept
                } else if (tagState == BOOK_STATE_FLAG) {
                    bookState = text;
                } else if (tagState == LEVEL_FLAG) {
                    currentChapter.mLevel = Integer.parseInt(text);
                } else if (tagState == CHAP_FILES_FLAG) {
                    currentChapter.mChapFiles = text;
                } else if (tagState == CHAP_WORDS_FLAG) {
                    currentChapter.mChapWords = text;
                } else if (tagState == CHAP_SIZES_FLAG) {
                    currentChapter.mChapSizes = text;
                }else if (tagState == CONTENT_VERSION_FLAG) {
                    contentVersion = Integer.parseInt(text);
                }
                textBuffer.setLength(0);
            }
            // Masking out a child flag also clears bit 16, so tagState drops to 0 after each child
            // element. For example, after cp it is 16, after id opens it is 18, and after id
            // closes it is 0. The next child then ORs onto 0, and the equality checks above still
            // match.
            if (localName.compareTo("cp") == 0) {
                tagState &= ~CHAPTER_FLAG;
                // The chapter is added when its cp element closes, after every child field has
                // been set.
                chapters.add(currentChapter);
            } else if (localName.compareTo("cs") == 0) {
                tagState &= ~DELETED_FLAG;
            } else if (localName.compareTo("cv") == 0) {
                tagState &= ~EDIT_VERSION_FLAG;
            } else if (localName.compareTo("wc") == 0) {
                tagState &= ~WORD_COUNT_FLAG;
            } else if (localName.compareTo("cn") == 0) {
                tagState &= ~NAME_FLAG;
            } else if (localName.compareTo("id") == 0) {
                tagState &= ~ID_FLAG;
            } else if (localName.compareTo("totalRecord") == 0) {
                tagState &= ~TOTAL_RECORD_FLAG;
            } else if (localName.compareTo("vs") == 0) {
                tagState &= ~VERSION_FLAG;
            } else if (localName.compareTo(PREV_VERSION_TAG) == 0) {
                tagState &= ~PREV_VERSION_FLAG;
            }  else if (localName.compareTo("ccv") == 0) {
                tagState &= ~CONTENT_VERSION_FLAG;
            } else if (localName.compareTo("bs") == 0) {
                tagState &= ~BOOK_STATE_FLAG;
            } else if (localName.compareTo("lev") == 0) {
                tagState &= ~LEVEL_FLAG;
            } else if (localName.compareTo("cdu") == 0) {
                tagState &= ~CHAP_FILES_FLAG;
            } else if (localName.compareTo("cwc") == 0) {
                tagState &= ~CHAP_WORDS_FLAG;
            } else if (localName.compareTo("csz") == 0) {
                tagState &= ~CHAP_SIZES_FLAG;
            }
        }

        @Override
        public void startDocument() {
            // Every parse starts from a fresh list and buffer. A handler instance is created per
            // parse, and callers read chapters only after parse returns.
            chapters = new ArrayList<ChapterItem>();
            textBuffer = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            textBuffer.setLength(0);
            if (localName.compareTo("cp") == 0) {
                // tagState is reset at each cp, so leftover bits from a header element cannot leak
                // into the new chapter. The new item starts with an empty name and index 0 until
                // its children fill it.
                tagState = 0;
                currentChapter = new SerialEpubChapterItem("", 0);
                tagState |= CHAPTER_FLAG;
            } else if (localName.compareTo("cs") == 0) {
                tagState |= DELETED_FLAG;
            } else if (localName.compareTo("cv") == 0) {
                tagState |= EDIT_VERSION_FLAG;
            } else if (localName.compareTo("wc") == 0) {
                tagState |= WORD_COUNT_FLAG;
            } else if (localName.compareTo("cn") == 0) {
                tagState |= NAME_FLAG;
            } else if (localName.compareTo("id") == 0) {
                tagState |= ID_FLAG;
            } else if (localName.compareTo("totalRecord") == 0) {
                tagState |= TOTAL_RECORD_FLAG;
            } else if (localName.compareTo("vs") == 0) {
                tagState |= VERSION_FLAG;
            } else if (localName.compareTo(PREV_VERSION_TAG) == 0) {
                tagState |= PREV_VERSION_FLAG;
            } else if (localName.compareTo("ccv") == 0) {
                tagState |= CONTENT_VERSION_FLAG;
            } else if (localName.compareTo("bs") == 0) {
                tagState |= BOOK_STATE_FLAG;
            } else if (localName.compareTo("lev") == 0) {
                tagState |= LEVEL_FLAG;
            } else if (localName.compareTo("cdu") == 0) {
                tagState |= CHAP_FILES_FLAG;
            } else if (localName.compareTo("cwc") == 0) {
                tagState |= CHAP_WORDS_FLAG;
            } else if (localName.compareTo("csz") == 0) {
                tagState |= CHAP_SIZES_FLAG;
            }
        }
    }

    /**
     * The book whose id selects the local catalog file and the server request.
     */
    public BookItem                    bookItem;

    public static final String CHAPTER_TAG          = "cp";
    public static final String CHAPTER_NAME_TAG     = "cn";
    public static final String ID_TAG               = "id";
    public static final String DELETED_TAG          = "cs";
    public static final String WORD_COUNT_TAG          = "wc";
    public static final String EDIT_VERSION_TAG     = "cv";
    public static final String BOOK_STATE_TAG     = "bs";
    public static final String LEVEL_TAG = "lev";
    public static final String CHAP_FILES_TAG = "cdu";
    public static final String CHAP_WORDS_TAG = "cwc";
    public static final String CHAP_SIZES_TAG = "csz";
    public static final String VERSION_TAG          = "vs";
    public static final String TOTAL_RECORD_TAG = "totalRecord";
    public static final String CONTENT_VERSION_TAG = "ccv";

    /**
     * One cache path is shared by every book. A new request cancels the previous one and deletes
     * this file before downloading again.
     */
    public static final String CACHE_FILE_PATH     = PATH.getCacheDir() + "cl.cache2";
    /**
     * Set by the progress dialog's cancel callback and reset at each new request. The listener and
     * the merge check it before sending refresh messages.
     */
    public boolean             cancelled;
    /**
     * Number of chapters known so far. The request uses it to ask for chapters from the next id
     * on, and getMaxIndex uses it to bound indexes.
     */
    public int                         chapterCount;
    public String                      extraTag;
    public HttpRequest httpTask;
    public ArrayList<ChapterItem>      chapters;
    /**
     * cachedVersion is the version read from the local file. loadedVersion is the version of the
     * last download. loadLocalChapters rereads the file when loadedVersion is ahead of
     * cachedVersion, or when the list is empty.
     */
    public int                         cachedVersion;
    public int                         loadedVersion;
    /**
     * Stays -1 until a local file has been parsed, and a parsed file with no ccv element sets it
     * to 0. While it is -1, the content-version check in mergeCachedChapters is skipped.
     */
    public int                         contentVersion = -1;
    /**
     * True only for calls through fetchChapters(true, ...). It controls the progress dialog and
     * the refresh result messages.
     */
    public boolean                     refresh;
    public String                      bookState      = "";
    public int prevVersion;
    
    public ChapterList2(BookItem book) {
        this.bookItem = book;
        chapterCount = 0;
        loadedVersion = 0;
        prevVersion = 0;
    }

    /**
     * Returns the in-memory list unchanged while it is non-empty and cachedVersion is at least
     * loadedVersion. Otherwise it parses the book's local catalog file into the fields. A missing
     * file leaves everything as it was.
     */
    private ArrayList<ChapterItem> loadLocalChapters() {
        if (!(cachedVersion >= loadedVersion && chapters != null && (!chapters
                .isEmpty()))) {
            String localCatalogFileName = PATH.getChapListPathName_New(bookItem.mBookID);
            try {
                if (FILE.isExist(localCatalogFileName)) {
                    LOG.I("LOG", "-------Start XML Parser-------");
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setNamespaceAware(true); // 元素名从 localName 读
                    SAXParser parser = factory.newSAXParser();
                    XMLReader xmlReader = parser.getXMLReader();
                    ChapterListHandler handler = new ChapterListHandler();
                    xmlReader.setContentHandler(handler);
                    xmlReader.parse(new InputSource(new FileInputStream(
                            localCatalogFileName)));
                    chapters = handler.chapters;
                    cachedVersion = handler.version;
                    prevVersion = handler.prevVersion;
                    // An absent ccv element is stored as 0 instead of -1. This turns on the
                    // content-version comparison for later downloads.
                    contentVersion = handler.contentVersion==-1?0:handler.contentVersion;
                    bookState = handler.bookState;
                    chapterCount = chapters.size();
                    LOG.I("LOG", "-------ZYEPUB End XML Parser-------");
                }
            } catch (Exception e) {
                // A file that fails to parse is removed, so the next load does not fail on it
                // again. The count is set to 0 so the following request asks for chapters from id
                // 1.
                FILE.delete(localCatalogFileName);
                chapterCount = 0;
                LOG.e(e);
            }
        }
        return chapters;
    }

    /**
     * Starts an asynchronous download of the catalog into CACHE_FILE_PATH. Any request still
     * running is cancelled first, and its partial cache file is deleted.
     */
    private void requestChapterList() {
        if (httpTask != null) {
            httpTask.cancel();
            httpTask = null;
            FILE.delete(CACHE_FILE_PATH);
        }
        cancelled = false;
        // Book id 0 gets no request. The entry points check the same condition and return the
        // current list.
        if (bookItem.mBookID == 0)
            return;
        // sid asks for chapters after the known ones, and vs sends the local catalog version. For
        // example, with 120 chapters cached at version 5, the request uses sid=121 and vs=5.
        String url = URL.URL_CHAP_LIST_NEW + "&bid=" + bookItem.mBookID + "&sid=" + (chapterCount + 1) + "&vs=" + cachedVersion;
        // The timestamp parameter is added only when the book reports new chapters.
        if (bookItem.mNewChapCount > 0) {
            url = url + "&timestamp=" + DATE.getFixedTimeStamp();
        }
        httpTask = new HttpRequest();
        httpTask.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(AbstractHttpRequest task, int code,
                    Object msg) {
                switch (code) {
                case 0:
                    APP.sendEmptyMessage(920002);
                    // This is true only when refresh is set and not cancelled. In that case
                    // message 114 is also sent, after 920002.
                    if (!(!refresh || cancelled)) {
                        APP.sendEmptyMessage(114);
                        return;
                    }
                    break;
                case 7:
                    // the catalog was downloaded to the cache file
                    mergeCachedChapters();
                default:
                    break;
                }
            }

        });

        // Extra parameters are added by URL.appendURLParam just before the download. The cache
        // file is overwritten on each download.
        url = URL.appendURLParam(url);
        httpTask.downloadFileOverwrite(url, CACHE_FILE_PATH);
    }

    /**
     * Parses the downloaded cache file and merges it into the local catalog file and the in-memory
     * list. It then sends messages reporting the outcome. Any exception ends in message 920002,
     * plus message 114 when refresh is set and not cancelled.
     */
    private void mergeCachedChapters() {
        boolean isChapterUpdated = false;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true); // 元素名从 localName 读
        XMLReader xmlReader;
        try {
            SAXParser parser = factory.newSAXParser();
            xmlReader = parser.getXMLReader();
            String localCatalogFileName = PATH.getChapListPathName_New(bookItem.mBookID);
            File catalogFile = new File(CACHE_FILE_PATH);
            boolean NeedDeleteContent = false;
            if (catalogFile.exists()) {
                ChapterListHandler handler = new ChapterListHandler();
                xmlReader.setContentHandler(handler);
                // A cancelled refresh stops here before parsing. Neither the local file nor the
                // list is changed.
                if (cancelled) {
                    APP.sendEmptyMessage(920002);
                    return;
                }
                if (!catalogFile.exists()) {
                    APP.sendEmptyMessage(920002);
                    return;
                }
                xmlReader.parse(new InputSource(new FileInputStream(
                        CACHE_FILE_PATH)));
                // The download's version is recorded before the comparison below decides whether
                // the local file is kept.
                loadedVersion = handler.version;
                // A higher content version from the server, with both sides known, flags stored
                // content for deletion. Message 920017 goes out at most once per book, because a
                // per-book preference records that it was sent.
                if(contentVersion!=-1&&handler.contentVersion!=-1&&handler.contentVersion>contentVersion){
                    NeedDeleteContent =true;
                    if(!TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog"+bookItem.mBookID, false)){
                        TmpBookPrefs.getInstance().putBoolean("chapter_content_delete_dialog"+bookItem.mBookID, true);
                        APP.sendEmptyMessage(920017);
                    }
                }
                // The local file is rewritten when new chapters arrived, or when content must be
                // deleted even though no chapters came back.
                if (handler.chapters != null
                        && (!handler.chapters.isEmpty() || NeedDeleteContent)) {
                    isChapterUpdated = true;
                    // When the versions differ, the local file is deleted, and the downloaded file
                    // is copied over it as it is.
                    if (loadedVersion != cachedVersion)
                        FILE.delete(localCatalogFileName);
                    prevVersion = handler.prevVersion;
                    // When the versions match, the local file still exists, and saveChapterList
                    // writes the in-memory chapters followed by the new ones.
                    if (FILE.isExist(localCatalogFileName))
                        saveChapterList(handler.chapters, loadedVersion, handler.prevVersion, handler.contentVersion, handler.bookState);
                    else {
                        // The target file is created first, so the copy has an existing file to
                        // write into.
                        FILE.createEmptyFile(localCatalogFileName);
                        File localCatalogFile = new File(localCatalogFileName);
                        localCatalogFile
                        .createNewFile();
                        FILE.copy(CACHE_FILE_PATH,
                                localCatalogFileName);
                    }
                    // The cache file is removed only after its chapters have been written to the
                    // local file.
                    FILE.delete(CACHE_FILE_PATH);
                }
                if (refresh) {
                    // A refresh that produced no chapters, neither local nor downloaded, ends here
                    // with message 114. The list and count are left unchanged.
                    if (((chapters != null && chapters.size() == 0) || chapters == null)
                            &&(handler.chapters == null || handler.chapters.isEmpty())) {
                        APP.sendEmptyMessage(114);
                        return;
                    }
                    if (!cancelled) {
                        APP.sendEmptyMessage(113);
                    }

                }
                // When both lists have chapters, the new batch is appended only if its first index
                // differs from the local first index. For example, local chapters start at 0 and
                // the batch starts at 120, so it is appended. If both start at the same index, the
                // in-memory list is kept as it is.
                if (chapters != null && chapters.size() > 0
                        && handler.chapters != null
                        && handler.chapters.size() > 0) {
                    SerialEpubChapterItem localItem = (SerialEpubChapterItem) chapters.get(0);
                    SerialEpubChapterItem newItem = (SerialEpubChapterItem) handler.chapters.get(0);
                    if (newItem.getChapIndex() != localItem.getChapIndex()) {
                        chapters.addAll(chapters.size(), handler.chapters);
                    }
                    loadedVersion = handler.version;
                    prevVersion = handler.prevVersion;
                    bookState = handler.bookState;
                } else if (handler.chapters.size() > 0) {
                    chapters = handler.chapters;
                    loadedVersion = handler.version;
                    prevVersion = handler.prevVersion;
                    bookState = handler.bookState;
                }
                // The count is kept in step with the merged list, so the next request starts after
                // the last chapter.
                chapterCount = chapters != null ? chapters.size() : 0;
                // An empty result sends 920002. Message 1141 is sent only when the download
                // brought changes.
                if (chapters == null || chapters.isEmpty())
                    APP.sendEmptyMessage(920002);
                else if (isChapterUpdated) {
                    APP.sendEmptyMessage(1141);
                }
            } else {
                APP.sendEmptyMessage(920002);
                if (refresh && !cancelled) {
                    APP.sendEmptyMessage(114);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            APP.sendEmptyMessage(920002);
            if (refresh && !cancelled) {
                APP.sendEmptyMessage(114);
            }
        }
    }

    /**
     * Returns the highest chapter index. With 0 or 1 chapters it returns Integer.MAX_VALUE, which
     * puts no upper bound on the index. For example, 10 chapters give 9, and 1 chapter gives
     * Integer.MAX_VALUE.
     */
    public int getMaxIndex() {
        if (chapterCount <= 1)
            return Integer.MAX_VALUE;
        return chapterCount - 1;
    }

    /**
     * Non-refresh load that returns the local list at once and always starts a server request.
     * Chapters that arrive later are merged into the fields after this method has returned.
     */
    public ArrayList<ChapterItem> loadChapters() {
        refresh = false;
        if (bookItem.mBookID == 0)
            return chapters;
        loadLocalChapters();
        requestChapterList();
        return chapters;
    }

    /**
     * Refresh-aware load. It contacts the server only when the local list is empty, or when the
     * book reports more new chapters than are stored. index is the chapter the caller needs.
     */
    public ArrayList<ChapterItem> fetchChapters(boolean refresh, int index) {
        this.refresh = refresh;
        if (bookItem.mBookID == 0)
            return chapters;
        loadLocalChapters();
        boolean hasNewChap = false;
        if (chapters != null && (!chapters.isEmpty())) {
            // For example, with 120 stored chapters and mNewChapCount 130, a request is made. With
            // mNewChapCount 100 and index 50, message 1141 is sent at once instead.
            if (bookItem.mNewChapCount > chapters.size())
                hasNewChap = true;
            else if (chapters.size() > index) {
                APP.sendEmptyMessage(1141);
            }
        }
        if (chapters == null || chapters.isEmpty() || hasNewChap) {
            // A network type of -1 stops the request, shows the network error toast and sends
            // 920002. The local list is returned as it is.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                APP.sendEmptyMessage(920002);
                return chapters;
            }
            // Only a refresh shows a progress dialog. Cancelling the dialog sets cancelled, which
            // suppresses the later refresh messages.
            if (this.refresh) {
                APP.showProgressDialog(APP.getString(R.string.refresh_tip),
                        new APP.ProgressCallback() {

                            @Override
                            public void onCancel(Object param) {
                                cancelled = true;
                            }
                        }, null);
            }
            requestChapterList();
        }
        return chapters;
    }
    
    /**
     * True only when the stored book state equals Y, ignoring case. A null or empty state gives
     * false.
     */
    public boolean hasUpdate(){
       return (!TextUtils.isEmpty(bookState)) && bookState.equalsIgnoreCase("Y");
    }
    
    /**
     * Writes the current in-memory chapters followed by newChapters to a .tmp file, then renames
     * it over the book's catalog file. Both lists are renumbered with consecutive ids from 1. The
     * file keeps the tags that ChapterListHandler reads. The cb, page and cls wrappers match none
     * of its flags, so the parser skips them.
     */
    private void saveChapterList(ArrayList<ChapterItem> newChapters, int version, int prevVersion, int contentVersion, String bookState) throws Exception {
        String localCatalogFileName = PATH.getChapListPathName_New(bookItem.mBookID)
                + ".tmp";
        File localCatalogFile = new File(localCatalogFileName);
        localCatalogFile.createNewFile();
        FileOutputStream fileOuputStream = new FileOutputStream(
                localCatalogFile);
        // The stream is closed even if serialization throws. Any exception skips the rename, so
        // the existing catalog file is left untouched.
        try {
        long start = System.currentTimeMillis();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(fileOuputStream, "UTF-8");
        // A null list counts as 0 chapters, so either list may be missing.
        int newCount = newChapters == null ? 0 : newChapters.size();
        int localCount = chapters == null ? 0 : chapters.size();
        xmlSerializer.startDocument("UTF-8", false);
        xmlSerializer.startTag(null, "cb");

        xmlSerializer.startTag(null, VERSION_TAG);
        xmlSerializer.text(String.valueOf(version));
        xmlSerializer.endTag(null, VERSION_TAG);
        
        xmlSerializer.startTag(null, PREV_VERSION_TAG);
        xmlSerializer.text(String.valueOf(prevVersion));
        xmlSerializer.endTag(null, PREV_VERSION_TAG);
        
        xmlSerializer.startTag(null, CONTENT_VERSION_TAG);
        xmlSerializer.text(String.valueOf(contentVersion));
        xmlSerializer.endTag(null, CONTENT_VERSION_TAG);
        
        
        xmlSerializer.startTag(null, BOOK_STATE_TAG);
        xmlSerializer.text(bookState);
        xmlSerializer.endTag(null, BOOK_STATE_TAG);

        xmlSerializer.startTag(null, "page");
        xmlSerializer.startTag(null, TOTAL_RECORD_TAG);
        // The total is the sum of both lists. For example, 120 local and 5 new chapters give 125.
        xmlSerializer.text(String.valueOf(newCount + localCount));
        xmlSerializer.endTag(null, TOTAL_RECORD_TAG);
        xmlSerializer.endTag(null, "page");
        xmlSerializer.startTag(null, "cls"); // <cls>
        // Local chapters keep their order and are renumbered 1 to localCount, whatever ids they
        // were read with.
        for (int i = 0; i < localCount; ++i) {
            // The cast requires every stored chapter to be a SerialEpubChapterItem, which is the
            // type the handler creates.
            SerialEpubChapterItem item = (SerialEpubChapterItem) chapters.get(i);

            xmlSerializer.startTag(null, CHAPTER_TAG); // <cp>

            xmlSerializer.startTag(null, ID_TAG);
            xmlSerializer.text(String.valueOf(i + 1));
            xmlSerializer.endTag(null, ID_TAG);

            xmlSerializer.startTag(null, CHAPTER_NAME_TAG);
            xmlSerializer.text(item.mName);
            xmlSerializer.endTag(null, CHAPTER_NAME_TAG);

            xmlSerializer.startTag(null, EDIT_VERSION_TAG);
            xmlSerializer.text(String.valueOf(item.getEditVersion()));
            xmlSerializer.endTag(null, EDIT_VERSION_TAG);

            xmlSerializer.startTag(null, DELETED_TAG);
            // Deletion is written as 1 or 0, the form the parser's deleted check reads back.
            xmlSerializer.text(String.valueOf(item.isDeleted() ? 1 : 0));
            xmlSerializer.endTag(null, DELETED_TAG);
            
            xmlSerializer.startTag(null, WORD_COUNT_TAG);
            xmlSerializer.text(String.valueOf(item.mWordCount));
            xmlSerializer.endTag(null, WORD_COUNT_TAG);

            xmlSerializer.startTag(null, LEVEL_TAG);
            xmlSerializer.text(String.valueOf(item.mLevel));
            xmlSerializer.endTag(null, LEVEL_TAG);

            xmlSerializer.startTag(null, CHAP_FILES_TAG);
            xmlSerializer.text(item.mChapFiles);
            xmlSerializer.endTag(null, CHAP_FILES_TAG);

            xmlSerializer.startTag(null, CHAP_WORDS_TAG);
            // A null value is written as empty text. The parser then leaves the field at its
            // default, because it skips empty elements.
            xmlSerializer.text(item.mChapWords == null?"":item.mChapWords);
            xmlSerializer.endTag(null, CHAP_WORDS_TAG);

            xmlSerializer.startTag(null, CHAP_SIZES_TAG);
            xmlSerializer.text(item.mChapSizes == null?"":item.mChapSizes);
            xmlSerializer.endTag(null, CHAP_SIZES_TAG);

            xmlSerializer.endTag(null, CHAPTER_TAG); // </cp>
        }
        // New chapters follow the local ones. For example, with 120 local chapters the first new
        // chapter gets id 121, which the parser reads back as index 120.
        for (int i = 0; i < newCount; ++i) {
            SerialEpubChapterItem item = (SerialEpubChapterItem) newChapters
                    .get(i);

            xmlSerializer.startTag(null, CHAPTER_TAG); // <cp>

            xmlSerializer.startTag(null, ID_TAG);
            xmlSerializer.text(String.valueOf(i + 1 + localCount));
            xmlSerializer.endTag(null, ID_TAG);

            xmlSerializer.startTag(null, CHAPTER_NAME_TAG);
            xmlSerializer.text(item.mName);
            xmlSerializer.endTag(null, CHAPTER_NAME_TAG);

            xmlSerializer.startTag(null, EDIT_VERSION_TAG);
            xmlSerializer.text(String.valueOf(item.getEditVersion()));
            xmlSerializer.endTag(null, EDIT_VERSION_TAG);

            xmlSerializer.startTag(null, DELETED_TAG);
            xmlSerializer.text(String.valueOf(item.isDeleted() ? 1 : 0));
            xmlSerializer.endTag(null, DELETED_TAG);
            
            xmlSerializer.startTag(null, WORD_COUNT_TAG);
            xmlSerializer.text(String.valueOf(item.mWordCount));
            xmlSerializer.endTag(null, WORD_COUNT_TAG);

            xmlSerializer.startTag(null, LEVEL_TAG);
            xmlSerializer.text(String.valueOf(item.mLevel));
            xmlSerializer.endTag(null, LEVEL_TAG);

            xmlSerializer.startTag(null, CHAP_FILES_TAG);
            xmlSerializer.text(item.mChapFiles);
            xmlSerializer.endTag(null, CHAP_FILES_TAG);

            xmlSerializer.startTag(null, CHAP_WORDS_TAG);
            xmlSerializer.text(item.mChapWords == null?"":item.mChapWords);
            xmlSerializer.endTag(null, CHAP_WORDS_TAG);

            xmlSerializer.startTag(null, CHAP_SIZES_TAG);
            xmlSerializer.text(item.mChapSizes == null?"":item.mChapSizes);
            xmlSerializer.endTag(null, CHAP_SIZES_TAG);

            xmlSerializer.endTag(null, CHAPTER_TAG); // </cp>
        }
        xmlSerializer.endTag(null, "cls"); // </cls>
        xmlSerializer.endTag(null, "cb");
        xmlSerializer.endDocument();
        LOG.I("LOG", "ZYEPUB Chap 2 XML parser Time :"
                + (System.currentTimeMillis() - start));
        fileOuputStream.flush();
        } finally {
            fileOuputStream.close();
        }
        // The rename puts the catalog in place only after the temporary file has been fully
        // written and closed.
        FILE.rename(localCatalogFileName, PATH.getChapListPathName_New(bookItem.mBookID));
    }
}
