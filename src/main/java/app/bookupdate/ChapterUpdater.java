/*
 * Checks the server for new chapters of shelved books and records the counts locally.
 * checkChapterUpdates first starts a magazine check, then buildBookIdParams reads book rows from
 * the database into a form-encoded body and refills downloadedBookIds. postUpdateRequest posts
 * that body, and on a result handleUpdateResponse passes the JSON to three updaters that compare
 * server counts with local ones and write mNewChapCount back. The outcome is sent as message 116,
 * carrying the number of newly flagged books or -1. Because updateReaderBooks reads
 * downloadedBookIds, the parameters must be built before the response is handled.
 */
package app.bookupdate;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.cartoon.CartoonUtils;
import app.idea.JsonPostRequest;
import app.idea.PluginInfoCallback;
import app.idea.PluginInfoResult;
import app.store.TmpBookPrefs;
import app.bookshelf.CloudSyncManager;
import app.album.EventLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 书籍章节更新
 */
public class ChapterUpdater {

    public static ChapterUpdater instance;

    /**
     * When false, the query drops its type=26 clause and type 26 rows are not submitted; set
     * through setIncludeMagazine.
     */
    public boolean includeMagazine = true;

    /***
     * 存储需要了章节更新的书籍BookID
     **/
    public LinkedHashMap<Integer, String> pendingTitles;

    /**
     * Ids of rows whose downtotalsize CartoonUtils reports as downloaded; cleared and refilled on
     * each buildBookIdParams call, then read by updateReaderBooks to choose where the local
     * chapter total comes from.
     */
    public ArrayList<String> downloadedBookIds;

    public ChapterUpdater() {
        pendingTitles = new LinkedHashMap<>();
        downloadedBookIds = new ArrayList<>();
    }

    /**
     * Creates the instance on the first call; locking on the class keeps two threads from each
     * creating one.
     */
    public static ChapterUpdater getInstance() {
        synchronized (ChapterUpdater.class) {
            if (instance == null) {
                instance = new ChapterUpdater();
            }
            return instance;
        }
    }

    /**
     * Returns the request body, or an empty string when no id qualifies. Rows arrive newest-read
     * first, so the 50-id cap keeps the most recently read books. Ids are grouped by type: 26 into
     * tingBookIds, 27 into albumIds, any other type into bookIds. Example: rows 1 and 2 of type
     * 10, row 5 of type 26 and row 9 of type 27 give bookIds=1,2&tingBookIds=5&albumIds=9; with no
     * plain books the body begins with &tingBookIds=.
     */
    private String buildBookIdParams() {
        StringBuilder epubBookIds = new StringBuilder();
        StringBuilder tingBookIds = new StringBuilder();
        StringBuilder albumIds = new StringBuilder();
        try {
            downloadedBookIds.clear();
            Cursor cursor = DBAdapter.getInstance().queryBooks("type == \"10\" or type == \"24\" or downtotalsize == \"4369\""
                            + (includeMagazine ? " or type=26" : "")
                            + " or type=27", "readlasttime desc",
                    null);
            int countLimit = 0;
            while (cursor.moveToNext()) {
                String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
                int bookStatus = cursor.getInt(cursor.getColumnIndex("bookstatus"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int downtotalsize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));

                if (!TextUtils.isEmpty(bookId)) {
                    // Recorded before the cap and status check, so the downloaded list covers
                    // every returned row, not only the submitted ones.
                    if (CartoonUtils.isStatusDownloaded(downtotalsize)) {
                        downloadedBookIds.add(bookId);
                    }
                    // 最多提交50本, 跳过状态为1的书籍
                    if (countLimit >= 50 || bookStatus == 1) {
                        continue;
                    }
                    if (type == 26) {
                        if (includeMagazine) {
                            tingBookIds.append(bookId + ",");
                        }
                    } else if (type == 27) {
                        albumIds.append(bookId + ",");
                    } else {
                        epubBookIds.append(bookId + ",");
                    }
                    countLimit++;
                }
            }
            cursor.close();

            // Each id was appended with a trailing comma; removing the last one leaves plain
            // comma-separated lists.
            if (!TextUtils.isEmpty(epubBookIds)) {
                epubBookIds.deleteCharAt(epubBookIds.length() - 1);
            }
            if (!TextUtils.isEmpty(tingBookIds)) {
                tingBookIds.deleteCharAt(tingBookIds.length() - 1);
            }
            if (!TextUtils.isEmpty(albumIds)) {
                albumIds.deleteCharAt(albumIds.length() - 1);
            }
            String epubBookIdsString = epubBookIds.toString();
            String tingBookIdsString = tingBookIds.toString();
            String albumIdsString = albumIds.toString();
            if (TextUtils.isEmpty(epubBookIdsString) && TextUtils.isEmpty(tingBookIdsString) && TextUtils.isEmpty(albumIds)) {
                return "";
            }
            // The builder is reused for the final string; the & before each later group is added
            // whether or not bookIds came first.
            epubBookIds = new StringBuilder();
            if (!TextUtils.isEmpty(epubBookIdsString)) {
                epubBookIds.append("bookIds=");
                epubBookIds.append(epubBookIdsString);
            }
            if (!TextUtils.isEmpty(tingBookIdsString)) {
                epubBookIds.append("&");
                epubBookIds.append("tingBookIds=");
                epubBookIds.append(tingBookIdsString);
            }
            if (!TextUtils.isEmpty(albumIdsString)) {
                epubBookIds.append("&");
                epubBookIds.append("albumIds=");
                epubBookIds.append(albumIdsString);
            }
        } catch (Throwable e) {
            LOG.E("", e.toString());
        }
        return epubBookIds.toString();
    }

    public synchronized void clearPendingTitles() {
        pendingTitles.clear();
    }

    /**
     * The callback supplies magazine update rows from the database, up to the limit the checker
     * asks for; the count this class broadcasts does not include this check's result.
     */
    private void requestMagazineUpdates() {
        new BookUpdateChecker().check(new BookUpdateCallback() {
            @Override
            public ArrayList<UpdateItem> queryUpdateItems(int limit) {
                return DBAdapter.getInstance().queryMagazineUpdateBook(limit);
            }
        });
    }

    /**
     * Reads the local chapter total from the book's chapter list XML with TotalRecordHandler. A
     * missing file or any parse error yields Integer.MAX_VALUE, which no server count can exceed,
     * so such a book is not flagged: server 120 against MAX_VALUE fails the serverCount >
     * clientCount test.
     */
    private int parseChapterCount(int bookID) {
        File up = new File(PATH.getChapListPathName_New(bookID));
        try {
            if (up.exists()) {
                SAXParserFactory mSaxFactory = SAXParserFactory.newInstance();
                mSaxFactory.setNamespaceAware(true); // TotalRecordHandler 按 localName 认标签
                SAXParser mSaxParser = mSaxFactory.newSAXParser();
                XMLReader mXmlReader = mSaxParser.getXMLReader();
                try {
                    // External entities are switched off so the parse reads only the file's own
                    // content.
                    mXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    mXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                    // 解析器不支持时按默认配置继续解析
                }
                TotalRecordHandler tre = new TotalRecordHandler();
                mXmlReader.setContentHandler(tre);
                mXmlReader.parse(new InputSource(new FileInputStream(up)));
                return tre.totalRecord;
            }
        } catch (Exception e) {
        }
        // 如果未成功替换解析章节信息 不应该生成新章节数
        return Integer.MAX_VALUE;
    }

    /**
     * 更新听书.
     */
    private int updateTingChapters(JSONObject chapInfo) {
        // Compares each ting entry's chapterCnt with the count EventLogger holds for type 26, and
        // stores the server count in mNewChapCount when it is higher. Returns how many books went
        // from no pending new chapters to some; books already flagged are updated but not counted
        // again. A local count of 0 is taken as unknown and skipped. Any exception, including a
        // missing ting array, makes the result 0, although rows already written stay written.
        int count = 0;
        try {
            JSONArray arr = chapInfo.getJSONArray("ting");
            int arrCount = (arr == null) ? 0 : arr.length();
            for (int i = 0; i < arrCount; i++) {
                JSONObject jb = (JSONObject) arr.get(i);
                if (!jb.has("bookId") || !jb.has("chapterCnt")) {
                    continue;
                }
                int serverCount = jb.getInt("chapterCnt");
                int bookId = jb.getInt("bookId");
                int clientCount =
                        EventLogger.getChapterCount(26, bookId);
                if (serverCount > clientCount && clientCount != 0) {
                    BookItem item =
                            DBAdapter.getInstance().queryBookID(bookId);
                    if (item != null) {
                        if(item.mNewChapCount == 0) {
                            count++;
                        }
                        item.mNewChapCount = serverCount;
                        DBAdapter.getInstance().updateBook(item);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
        return count;
    }

    public void setIncludeMagazine(boolean includeMagazine) {
        this.includeMagazine = includeMagazine;
    }

    /**
     * 更新,包含EPUB和普通TXT
     */
    private void handleUpdateResponse(JSONObject chapInfo) {
        // Sums the newly flagged counts of the three updaters; each catches its own errors and
        // returns 0, so this catch mainly guards markDirty and the message. CloudSyncManager is
        // marked dirty even when the sum is 0.
        try {
            //更新书籍
            int num = updateReaderBooks(chapInfo);
            //更新听书
            num += updateTingChapters(chapInfo);
            //更新专辑
            num += updateReadingGroups(chapInfo);
            CloudSyncManager.getInstance().markDirty();
            APP.sendMessage(116, Integer.valueOf(num));
        } catch (Exception e) {
            APP.sendMessage(116, Integer.valueOf(-1));
            LOG.e(e);
        }
    }

    /**
     * Entry point. An empty body means no qualifying books, and listeners then receive -1 instead
     * of a count.
     */
    public void checkChapterUpdates() {
        requestMagazineUpdates();
        String params = buildBookIdParams();
        if (TextUtils.isEmpty(params)) {
            APP.sendMessage(116, Integer.valueOf(-1));
            return;
        }
        try {
            postUpdateRequest(URL.appendURLParam(URL.URL_CHAPTER_UPDATE), params.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the response as a JSONObject and hands it to handleUpdateResponse from onResult;
     * onSuccess does nothing, and errors are reported as message 116 with -1.
     */
    private void postUpdateRequest(String url, byte[] body) {
        JsonPostRequest<JSONObject> mRequest = new JsonPostRequest<JSONObject>() {
            @Override
            public JSONObject parse(String response) throws JSONException {
                return new JSONObject(response);
            }
        };
        mRequest.setCallback(new PluginInfoCallback<JSONObject>() {
            @Override
            public void onSuccess(PluginInfoResult<JSONObject> pluginInfoResult) {}

            @Override
            public void onError(int errorCode, String message) {
                APP.sendMessage(116, Integer.valueOf(-1));
            }

            @Override
            public PluginInfoResult onResult(PluginInfoResult<JSONObject> result) {
                handleUpdateResponse(result.data);
                return super.onResult(result);
            }
        });
        mRequest.post(url, body);
    }

    /**
     * Same scheme as updateTingChapters, applied to the readingGroup array and keyed by albumId
     * and issueCount; type 27 is used for both the local count and the book lookup.
     */
    private int updateReadingGroups(JSONObject chapInfo) {
        int count = 0;
        try {
            JSONArray arr = chapInfo.getJSONArray("readingGroup");
            int arrCount = (arr == null) ? 0 : arr.length();
            for (int i = 0; i < arrCount; i++) {
                JSONObject jb = (JSONObject) arr.get(i);
                if (!jb.has("albumId") || !jb.has("issueCount")) {
                    continue;
                }
                int serverCount = jb.getInt("issueCount");
                int bookId = jb.getInt("albumId");
                int clientCount = EventLogger.getChapterCount(27, bookId);
                if (serverCount > clientCount && clientCount != 0) {
                    BookItem item = DBAdapter.getInstance().queryBookID(bookId, 27);
                    if (item != null) {
                        if(item.mNewChapCount == 0) {
                            count++;
                        }
                        item.mNewChapCount = serverCount;
                        DBAdapter.getInstance().updateBook(item);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
        return count;
    }

    /**
     * Same scheme for the reader array. Example: server chapterCnt 120, local 100 and
     * mNewChapCount 0 give a stored 120 that is counted once; a later run with server 125 stores
     * 125 without counting again. The new count is also copied to TmpBookPrefs under bookKey plus
     * the id.
     */
    private int updateReaderBooks(JSONObject chapInfo) {
        int count = 0;
        try {
            JSONArray arr = chapInfo.getJSONArray("reader");
            int arrCount = (arr == null) ? 0 : arr.length();
            for (int i = 0; i < arrCount; i++) {
                JSONObject jb = (JSONObject) arr.get(i);
                if (!jb.has("bookId") || !jb.has("chapterCnt")) {
                    continue;
                }
                int serverCount = jb.getInt("chapterCnt");
                int bookId = jb.getInt("bookId");
                int clientCount;
                // downloadedBookIds holds strings, so the int id is converted before the lookup;
                // downloaded books take their total from CartoonUtils, all others from the chapter
                // list XML.
                if (downloadedBookIds.contains(String.valueOf(bookId))) {
                    clientCount = CartoonUtils.getChapterTotal(String.valueOf(bookId));
                } else {
                    clientCount = parseChapterCount(bookId);
                }
                if (serverCount > clientCount && clientCount != 0) {
                    BookItem item = DBAdapter.getInstance().queryBookID(bookId);
                    if (item != null) {
                        if(item.mNewChapCount == 0) {
                            count++;
                        }
                        item.mNewChapCount = serverCount;
                        DBAdapter.getInstance().updateBook(item);
                        TmpBookPrefs.getInstance().putInt("bookKey" + bookId, item.mNewChapCount);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
        return count;
    }
}
