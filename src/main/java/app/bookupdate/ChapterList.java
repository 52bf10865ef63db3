/*
 * Keeps a book's chapter list in step between a local XML file and a server copy. `loadChapters`
 * parses the local file into `chapters`. `downloadChapterList` fetches the chapters after
 * `chapterCount` into a shared cache file. `mergeDownloadedChapters` then parses that file,
 * rewrites or replaces the local file and updates the in-memory list, and it reports through `APP`
 * messages. `ChapterListParser` turns either XML file into `EBK3ChapterItem` objects, and
 * `writeChapterList` writes them back in the same element layout. `fetchChapters` and
 * `refreshChapters` are the entry points; each loads the local file before any download, so a
 * merge can append to what is already in memory.
 */
package app.bookupdate;

import android.text.TextUtils;
import android.util.Xml;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * Holds one book's chapters with the versions seen locally and remotely; all state is in public
 * fields read and written across the load, download and merge steps.
 */
public class ChapterList implements Serializable {
    public static final String BOOK_SOURCE_TAG = "bs";
    /**
     * One path for every instance, so all downloads write to the same cache file.
     */
    public static final String CACHE_FILE_PATH;
    public static final String CHAPTER_NAME_TAG = "cn";
    public static final String CHAPTER_STATUS_TAG = "cs";
    public static final String CHAPTER_TAG = "cp";
    public static final String CHAPTER_VERSION_TAG = "cv";
    /**
     * These values are the bit patterns that `ChapterListParser` ORs into `parseFlags`;
     * chapter-level ones all include bit 16, header ones all include bit 256, and the parser uses
     * the same numbers as literals.
     */
    public static final int FLAG_BOOK_SOURCE = 304;
    public static final int FLAG_CHAPTER = 16;
    public static final int FLAG_CHAPTER_INDEX = 18;
    public static final int FLAG_CHAPTER_TITLE = 17;
    public static final int FLAG_DELETED = 19;
    public static final int FLAG_EDIT_VERSION_RESET = 20;
    public static final int FLAG_PREVIOUS_VERSION = 336;
    public static final int FLAG_TOTAL_RECORD = 288;
    public static final int FLAG_VERSION = 256;
    public static final int FLAG_WORD_COUNT_VALUE = 21;
    /**
     * Same numbers as the matching `FLAG_` chapter constants above.
     */
    public static final int STATE_CHAPTER_INDEX = 18;
    public static final int STATE_CHAPTER_NAME = 17;
    public static final int STATE_CHAPTER_STATUS = 19;
    public static final int STATE_CHAPTER_VERSION = 20;
    public static final int STATE_WORD_COUNT = 21;
    public static final String ID_TAG = "id";
    public static final String PREVIOUS_VERSION_TAG = "pvs";
    public static final long SERIAL_VERSION_UID = -384668919236586003L;
    public static final String TOTAL_RECORD_TAG = "totalRecord";
    public static final String VERSION_TAG = "vs";
    public static final String WORD_COUNT_TAG = "wc";
    public BookItem bookItem;
    /**
     * At most one request is kept; starting a new download cancels this one first.
     */
    public HttpRequest downloader;
    /**
     * Set by the progress dialog's cancel callback; it only suppresses the refresh-time messages
     * and the parse, not the request itself.
     */
    public boolean cancelled;
    /**
     * `true` only while a `refreshChapters(true)` call is in effect; it picks which branch of the
     * merge runs.
     */
    public boolean refreshRequested;
    /**
     * Kept equal to `chapters.size()` (0 when `null`) and used to build the start id of the next
     * download.
     */
    public int chapterCount;
    /**
     * Version read from the local file by the last `loadChapters`; the merge never changes it, so
     * a newer `remoteVersion` forces the next load to re-read the file.
     */
    public int cachedVersion;
    public int previousVersion;
    /**
     * Version from the last downloaded list; 0 until a download has been parsed.
     */
    public int remoteVersion;
    public String chapterListUrl;
    public ArrayList<ChapterItem> chapters;
    public String bookSource = "";

    static {
        CACHE_FILE_PATH = PATH.getCacheDir() + "cl.cache2";
    }

    public ChapterList(BookItem bookItem) {
        this.bookItem = bookItem;
        this.chapterCount = 0;
        this.remoteVersion = 0;
        this.previousVersion = 0;
    }

    /**
     * Called before `setContentHandler` and `parse` in both parsing paths. All three features are
     * set in one `try`, so if one is rejected the ones after it are left at the parser's defaults.
     */
    private static void disableExternalEntities(XMLReader reader) {
        try {
            // the parsers read element names from localName, which SAX fills only with namespaces on
            reader.setFeature("http://xml.org/sax/features/namespaces", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // the parser does not support switching these features
        }
    }

    /**
     * Re-reads the local file only when memory is stale or empty, replacing the whole list and
     * taking version, previous version and source from the file. Any parse or I/O error is logged
     * and leaves the fields as they were.
     */
    private ArrayList<ChapterItem> loadChapters() {
        // For example, `cachedVersion` 3 with `remoteVersion` 4 re-reads even a non-empty list,
        // while equal versions and a filled list return it untouched.
        if (this.cachedVersion < this.remoteVersion || this.chapters == null || this.chapters.isEmpty()) {
            try {
                String chapListPath = PATH.getChapListPathName_New(this.bookItem.mBookID);
                if (FILE.isExist(chapListPath)) {
                    LOG.I("LOG", "-------Start XML Parser-------");
                    ChapterList.ChapterListParser parser = new ChapterList.ChapterListParser();
                    XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    disableExternalEntities(reader);
                    reader.setContentHandler(parser);
                    // Malformed numbers in the file throw `NumberFormatException` out of the
                    // parser; the catch below absorbs it.
                    reader.parse(new InputSource(new FileInputStream(chapListPath)));
                    this.chapters = parser.chapters;
                    this.cachedVersion = parser.version;
                    this.previousVersion = parser.previousVersion;
                    this.bookSource = parser.bookSource;
                    this.chapterCount = this.chapters.size();
                    LOG.I("LOG", "-------End XML Parser-------");
                    // Posted only after a successful read of the local file.
                    APP.sendMessage(141, false);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        return this.chapters;
    }

    /**
     * Starts a download of the remote list into `CACHE_FILE_PATH`. The listener calls
     * `mergeDownloadedChapters` on event 7. Books with id 0 never download.
     */
    private void downloadChapterList() {
        // Dropping the previous request and its partial cache file keeps a stale response from
        // being merged after the new one.
        if (this.downloader != null) {
            this.downloader.cancel();
            this.downloader = null;
            FILE.delete(CACHE_FILE_PATH);
        }

        // Reset so that a cancel from an earlier dialog does not silence this download.
        this.cancelled = false;
        if (this.bookItem.mBookID != 0) {
            // `sid` is the 1-based id of the first chapter not yet held: with 30 chapters cached
            // it is 31, and with none it is 1. `vs` tells the server which list version is held.
            String url = URL.URL_CHAP_LIST_NEW + "&bid=" + this.bookItem.mBookID + "&sid=" + (this.chapterCount + 1) + "&vs=" + this.cachedVersion;
            // The timestamp parameter is added only when the book reports new chapters.
            if (this.bookItem.mNewChapCount > 0) {
                url = url + "&" + "timestamp" + "=" + DATE.getFixedTimeStamp();
            }

            this.downloader = new HttpRequest();
            this.downloader.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
                    switch (event) {
                        case 0:
                            // On event 0 only a refresh that was not cancelled gets message 114.
                            if (ChapterList.this.refreshRequested && !ChapterList.this.cancelled) {
                                APP.sendEmptyMessage(114);
                            }
                            break;
                        case 7:
                            ChapterList.this.mergeDownloadedChapters();
                    }

                }
            });
            String requestUrl = URL.appendURLParam(url);
            this.downloader.downloadFileOverwrite(requestUrl, CACHE_FILE_PATH);
        }
    }

    /**
     * Parses the downloaded cache file and folds it into the local file and memory. The local file
     * is rewritten or replaced only when the download holds chapters. A refresh reports 113 or
     * 114. A plain fetch updates `chapters` and posts 141. Both end with -114 carrying the source
     * flag, except the refresh case with no chapters anywhere.
     */
    private void mergeDownloadedChapters() {
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
            XMLReader reader = factory.newSAXParser().getXMLReader();
            disableExternalEntities(reader);
            String chapListPath = PATH.getChapListPathName_New(this.bookItem.mBookID);
            File cacheFile = new File(CACHE_FILE_PATH);
            // No cache file means nothing was downloaded; a refresh that is still wanted is told
            // with 114.
            if (!cacheFile.exists()) {
                if (this.refreshRequested && !this.cancelled) {
                    APP.sendEmptyMessage(114);
                }

                return;
            }

            ChapterList.ChapterListParser parser = new ChapterList.ChapterListParser();
            reader.setContentHandler(parser);
            // A cancelled refresh stops here without touching the local file.
            if (this.cancelled) {
                return;
            }

            if (!cacheFile.exists()) {
                return;
            }

            reader.parse(new InputSource(new FileInputStream(CACHE_FILE_PATH)));
            // Recorded before the emptiness check, so even an empty download moves `remoteVersion`
            // and can trigger a re-read in the next `loadChapters`.
            this.remoteVersion = parser.version;
            if (parser.chapters != null && !parser.chapters.isEmpty()) {
                // A version change means the server list differs from the local one, so the local
                // file is dropped and the downloaded file replaces it wholesale below.
                if (this.remoteVersion != this.cachedVersion) {
                    FILE.delete(chapListPath);
                }

                this.previousVersion = parser.previousVersion;
                // Same version: the downloaded chapters are appended after the in-memory ones and
                // everything is renumbered. This relies on `chapters` having been loaded first;
                // with an empty list the file would hold only the downloaded chapters.
                if (FILE.isExist(chapListPath)) {
                    this.writeChapterList(parser.chapters, this.remoteVersion, parser.previousVersion, parser.bookSource);
                } else {
                    // No local file: the cache file is copied over as the new local list
                    // unchanged.
                    FILE.createEmptyFile(chapListPath);
                    File chapListFile = new File(chapListPath);
                    chapListFile.createNewFile();
                    FILE.copy(CACHE_FILE_PATH, chapListPath);
                }

                FILE.delete(CACHE_FILE_PATH);
            }

            // The refresh branch leaves `chapters` and `chapterCount` as they were. The written
            // file is picked up by a later `loadChapters`, since the list is still empty or
            // `remoteVersion` is ahead.
            if (this.refreshRequested) {
                // Nothing locally and nothing downloaded: report 114 and skip the -114 message.
                if ((this.chapters == null || this.chapters.size() == 0) && (parser.chapters == null || parser.chapters.isEmpty())) {
                    APP.sendEmptyMessage(114);
                    return;
                }

                if (!this.cancelled) {
                    APP.sendEmptyMessage(113);
                }
            } else {
                // For a plain fetch, the first chapter indexes tell a tail download from a repeat
                // of the start. Cached starting at 0 and downloaded starting at 30 are appended;
                // both starting at 0 are not appended.
                if (this.chapters != null && this.chapters.size() > 0 && parser.chapters != null && parser.chapters.size() > 0) {
                    EBK3ChapterItem firstCached = (EBK3ChapterItem) this.chapters.get(0);
                    EBK3ChapterItem firstDownloaded = (EBK3ChapterItem) parser.chapters.get(0);
                    int downloadedIndex = firstDownloaded.getChapIndex();
                    int cachedIndex = firstCached.getChapIndex();
                    if (downloadedIndex != cachedIndex) {
                        int size = this.chapters.size();
                        this.chapters.addAll(size, parser.chapters);
                    }

                    this.remoteVersion = parser.version;
                    this.previousVersion = parser.previousVersion;
                    this.bookSource = parser.bookSource;
                } else if (parser.chapters.size() > 0) {
                    this.chapters = parser.chapters;
                    this.remoteVersion = parser.version;
                    this.previousVersion = parser.previousVersion;
                    this.bookSource = parser.bookSource;
                }

                // Keeps `chapterCount` in step for the next download's `sid`.
                if (this.chapters != null) {
                    this.chapterCount = this.chapters.size();
                } else {
                    this.chapterCount = 0;
                }

                if (this.chapters != null && !this.chapters.isEmpty()) {
                    APP.sendMessage(141, true);
                }
            }

            // 1 when the book source is set and is not "N"
            int hasBookSource = 0;
            if (!TextUtils.isEmpty(this.bookSource)) {
                if (!this.bookSource.equalsIgnoreCase("N")) {
                    hasBookSource = 1;
                }
            }

            // -114 carries 1 or 0 as computed above, and it is posted for both branches.
            APP.sendMessage(-114, hasBookSource);
        } catch (Exception e) {
            LOG.e(e);
            if (this.refreshRequested && !this.cancelled) {
                APP.sendEmptyMessage(114);
            }
        }

    }

    /**
     * Writes `chapters` followed by `newChapters` in the layout `ChapterListParser` reads. It
     * writes to a `.tmp` file and renames it over the list only after a complete write. If an
     * error occurs, the stream is closed, the exception propagates and the old list stays in
     * place. Every item is cast to `EBK3ChapterItem`, which holds for lists built by the parser.
     */
    private void writeChapterList(ArrayList<ChapterItem> newChapters, int version, int previousVersion, String bookSource) throws Exception {
        String tempPath = PATH.getChapListPathName_New(this.bookItem.mBookID) + ".tmp";
        File tempFile = new File(tempPath);
        tempFile.createNewFile();
        FileOutputStream stream = new FileOutputStream(tempFile);
        try {
        long startTime = System.currentTimeMillis();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stream, "UTF-8");
        int newCount;
        if (newChapters == null) {
            newCount = 0;
        } else {
            newCount = newChapters.size();
        }

        int oldCount;
        if (this.chapters == null) {
            oldCount = 0;
        } else {
            oldCount = this.chapters.size();
        }

        serializer.startDocument("UTF-8", false);
        serializer.startTag(null, "cb");
        serializer.startTag(null, "vs");
        serializer.text(String.valueOf(version));
        serializer.endTag(null, "vs");
        serializer.startTag(null, "pvs");
        serializer.text(String.valueOf(previousVersion));
        serializer.endTag(null, "pvs");
        serializer.startTag(null, "bs");
        serializer.text(bookSource);
        serializer.endTag(null, "bs");
        serializer.startTag(null, "page");
        serializer.startTag(null, "totalRecord");
        // The total counts both parts: 30 held plus 5 new gives 35.
        serializer.text(String.valueOf(newCount + oldCount));
        serializer.endTag(null, "totalRecord");
        serializer.endTag(null, "page");
        serializer.startTag(null, "cls");

        // Ids are rewritten as 1-based positions, which the parser turns back into 0-based
        // indexes.
        for (int i = 0; i < oldCount; ++i) {
            EBK3ChapterItem item = (EBK3ChapterItem) this.chapters.get(i);
            serializer.startTag(null, "cp");
            serializer.startTag(null, "id");
            serializer.text(String.valueOf(i + 1));
            serializer.endTag(null, "id");
            serializer.startTag(null, "cn");
            serializer.text(item.mName);
            serializer.endTag(null, "cn");
            serializer.startTag(null, "cv");
            serializer.text(String.valueOf(item.getEditVersion()));
            serializer.endTag(null, "cv");
            serializer.startTag(null, "wc");
            serializer.text(String.valueOf(item.mWordCount));
            serializer.endTag(null, "wc");
            boolean deleted = item.isDeleted();
            String status;
            // The parser reads back "1" as deleted and any other number as not deleted.
            if (deleted) {
                status = "1";
            } else {
                status = "0";
            }

            serializer.startTag(null, "cs");
            serializer.text(status);
            serializer.endTag(null, "cs");
            serializer.endTag(null, "cp");
        }

        for (int i = 0; i < newCount; ++i) {
            EBK3ChapterItem item = (EBK3ChapterItem) newChapters.get(i);
            serializer.startTag(null, "cp");
            serializer.startTag(null, "id");
            // New chapters continue the numbering: with 30 held, the first new one gets id 31.
            serializer.text(String.valueOf(oldCount + i + 1));
            serializer.endTag(null, "id");
            serializer.startTag(null, "cn");
            serializer.text(item.mName);
            serializer.endTag(null, "cn");
            serializer.startTag(null, "cv");
            serializer.text(String.valueOf(item.getEditVersion()));
            serializer.endTag(null, "cv");
            serializer.startTag(null, "wc");
            serializer.text(String.valueOf(item.mWordCount));
            serializer.endTag(null, "wc");
            String status = "0";
            if (item.isDeleted()) {
                status = "1";
            }

            serializer.startTag(null, "cs");
            serializer.text(status);
            serializer.endTag(null, "cs");
            serializer.endTag(null, "cp");
        }

        serializer.endTag(null, "cls");
        serializer.endTag(null, "cb");
        serializer.endDocument();
        LOG.I("LOG", "Chap 2 XML parser Time :" + (System.currentTimeMillis() - startTime));
        stream.flush();
        } finally {
            stream.close();
        }
        // Renaming only after the stream is closed replaces the list in one step instead of
        // leaving a half-written file under the real name.
        FILE.rename(tempPath, PATH.getChapListPathName_New(this.bookItem.mBookID));
    }

    /**
     * Loads the local list, then always asks the server for chapters after it. Returns the list as
     * loaded; the merge runs later from the download listener and updates `chapters` there.
     */
    public ArrayList<ChapterItem> fetchChapters() {
        this.refreshRequested = false;
        if (this.bookItem.mBookID != 0) {
            this.loadChapters();
            this.downloadChapterList();
        }

        return this.chapters;
    }

    /**
     * Five chapters give 4; a count of 0 or 1 gives `Integer.MAX_VALUE`.
     */
    public int getLastIndex() {
        return this.chapterCount <= 1 ? Integer.MAX_VALUE : this.chapterCount - 1;
    }

    /**
     * Downloads only when nothing is held locally; a held list is returned without contacting the
     * server.
     */
    public ArrayList<ChapterItem> refreshChapters(boolean refresh) {
        this.refreshRequested = refresh;
        if (this.bookItem.mBookID != 0) {
            this.loadChapters();
            if (this.chapters == null || this.chapters.isEmpty()) {
                // When `getNetworkType` returns -1, it shows the net-error tip and returns the
                // empty or `null` list without downloading.
                if (Device.getNetworkType() == -1) {
                    APP.showToast(R.string.tip_net_error);
                    return this.chapters;
                }

                // The dialog's cancel only sets `cancelled`, which suppresses the later refresh
                // messages and the merge parse.
                APP.showProgressDialog(APP.getString(R.string.refresh_tip), new APP.ProgressCallback() {
                    @Override
                    public void onCancel(Object data) {
                        ChapterList.this.cancelled = true;
                    }
                }, null);
                this.downloadChapterList();
            }
        }

        return this.chapters;
    }

    /**
     * SAX handler for both the local and the downloaded XML. `startElement` ORs an element's
     * pattern into `parseFlags`. `endElement` applies the buffered text when the flags equal
     * exactly one pattern, then masks that pattern off. A chapter is added to `chapters` when its
     * `cp` element closes.
     */
    public class ChapterListParser extends DefaultHandler2 {
        /**
         * Created in `startDocument`, so a handler reused for a second parse starts with an empty
         * list.
         */
        public ArrayList<ChapterItem> chapters;
        public String bookSource;
        /**
         * Built with an empty name when `cp` opens; child elements that are absent or empty leave
         * its constructor values.
         */
        public EBK3ChapterItem currentChapter;
        // bit flags of the element currently being read
        public int parseFlags;
        public int previousVersion = 0;
        /**
         * Cleared at each start tag and after each applied value, so only one element's own text
         * is matched.
         */
        public StringBuilder textBuffer;
        public int version;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            this.textBuffer.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if (this.textBuffer.length() > 0) {
                String text = this.textBuffer.toString();
                // Version is tested with its own `if`; since the flags can equal only one pattern,
                // at most one branch of the chain below runs.
                if (this.parseFlags == 256) {
                    this.version = Integer.parseInt(text);
                }

                if (this.parseFlags == 336) {
                    this.previousVersion = Integer.parseInt(text);
                } else if (this.parseFlags == 288) {
                    ;
                } else if (this.parseFlags == 304) {
                    this.bookSource = text;
                } else if (this.parseFlags == 17) {
                    this.currentChapter.mName = text;
                } else if (this.parseFlags == 18) {
                    // Ids are 1-based in the file: id 1 becomes index 0.
                    this.currentChapter.setIndex(Integer.parseInt(text) - 1);
                } else if (this.parseFlags == 19) {
                    int status;
                    if (TextUtils.isEmpty(text)) {
                        status = 0;
                    } else {
                        status = Integer.parseInt(text);
                    }

                    // Only status 1 marks a chapter as deleted; 0 or any other number keeps it.
                    this.currentChapter.setDeleted(status == 1);
                } else if (this.parseFlags == 20) {
                    this.currentChapter.setEditVersion(Integer.parseInt(text));
                } else if (this.parseFlags == 21) {
                    this.currentChapter.mWordCount = Integer.parseInt(text);
                }

                // Empty elements skip this block, so their fields keep prior values.
                this.textBuffer.setLength(0);
            }

            // Each clear mask is the bitwise NOT of the matching pattern, so it also drops bit 16.
            // For example, `cn` gives 16|17 = 17 on open and 17 & ~17 = 0 on close, so the next
            // child's OR alone sets the flags.
            if (localName.compareTo("cp") == 0) {
                this.parseFlags &= -17;
                // Added only at the closing tag, after all of its child values have been applied.
                this.chapters.add(this.currentChapter);
            } else if (localName.compareTo("cs") == 0) {
                this.parseFlags &= -20;
            } else if (localName.compareTo("cv") == 0) {
                this.parseFlags &= -21;
            } else if (localName.compareTo("wc") == 0) {
                this.parseFlags &= -22;
            } else if (localName.compareTo("cn") == 0) {
                this.parseFlags &= -18;
            } else if (localName.compareTo("id") == 0) {
                this.parseFlags &= -19;
            } else if (localName.compareTo("totalRecord") == 0) {
                this.parseFlags &= -289;
            } else if (localName.compareTo("vs") == 0) {
                this.parseFlags &= -257;
            } else if (localName.compareTo("pvs") == 0) {
                this.parseFlags &= -337;
            } else if (localName.compareTo("bs") == 0) {
                this.parseFlags &= -305;
            }

        }

        @Override
        public void startDocument() {
            this.chapters = new ArrayList<>();
            this.textBuffer = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            this.textBuffer.setLength(0);
            // Resetting to 0 here stops bits from header elements or an earlier chapter from
            // leaking into the next chapter's equality checks.
            if (localName.compareTo("cp") == 0) {
                this.parseFlags = 0;
                this.currentChapter = new EBK3ChapterItem("", 0);
                this.parseFlags |= 16;
            } else if (localName.compareTo("cs") == 0) {
                this.parseFlags |= 19;
            } else if (localName.compareTo("cv") == 0) {
                this.parseFlags |= 20;
            } else if (localName.compareTo("wc") == 0) {
                this.parseFlags |= 21;
            } else if (localName.compareTo("cn") == 0) {
                this.parseFlags |= 17;
            } else if (localName.compareTo("id") == 0) {
                this.parseFlags |= 18;
            } else if (localName.compareTo("totalRecord") == 0) {
                // `totalRecord` sets 288, but its text is never stored; `chapterCount` comes from
                // the list size instead.
                this.parseFlags |= 288;
            } else if (localName.compareTo("vs") == 0) {
                this.parseFlags |= 256;
            } else if (localName.compareTo("pvs") == 0) {
                this.parseFlags |= 336;
            } else if (localName.compareTo("bs") == 0) {
                this.parseFlags |= 304;
            }

        }
    }

}
