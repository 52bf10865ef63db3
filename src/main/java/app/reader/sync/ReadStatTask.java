/*
 * Uploads reading statistics for one book. start builds a form body with the book id, type,
 * version and a URL-encoded JSON parameter. That JSON holds the name, type, file size, chapter
 * count and features. HttpSender posts the body as form data through uploadFile with savePath as
 * the target. Only book types 1 and 10 get a body, and type 1 sends an empty bookid. Other types
 * post an empty body. setFeatures and setChapterCount must be called before start for their values
 * to be sent. initListener, run from the constructor, maps HTTP events 0 and 7 to the SyncListener
 * callbacks.
 */
package app.reader.sync;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class ReadStatTask extends SyncTask
{
    /**
     * Each entry becomes one string in the JSON features array; null gives an empty array.
     */
    public ArrayList<String> features;
    public int chapterCount;
    public HttpSender sender;

    public ReadStatTask(String url)
    {
        super(url);
        initListener();
    }

    public void setFeatures(ArrayList<String> features)
    {
        this.features = features;
    }

    public void setChapterCount(int count)
    {
        this.chapterCount = count;
    }

    /**
     * Builds {"head":{...},"features":[...]}. It returns null if building fails, and start then
     * sends nothing.
     */
    private String buildJson(String name, long booksize, int booktype)
    {
        try
        {
            JSONObject json = new JSONObject();
            JSONObject head = new JSONObject();
            JSONArray fts = new JSONArray();
            head.put(BookKeys.BOOK_NAME, name);
            head.put(BookKeys.BOOK_TYPE, booktype);
            head.put(BookKeys.BOOK_SIZE, booksize);
            head.put(BookKeys.CHAP_COUNT, chapterCount);
            // The version in the JSON head is always 0; the version argument of start goes only
            // into the form fields.
            head.put(BookKeys.VERSION, 0);
            json.put(ResponseKeys.HEAD, head);

            if (features != null)
            {
                for (int i = 0; i < features.size(); i++)
                {
                    fts.put(features.get(i));
                }
            }

            json.put(ResponseKeys.FEATURES, fts);

            return json.toString();
        } catch (Exception e)
        {
            LOG.e(e);
        }

        return null;
    }

    @Override
    public void start(BookItem item, String savePath, int version)
    {
        if (item == null)
            return;

        this.savePath = savePath;
        bookFile = item.mFile;

        String bookName = item.mName;
        int bookID = item.mBookID;
        int bookType = item.mType;
        long booksize = FILE.getSize(bookFile);

        String request = "";

        if (bookType == 1)
        {
            String param = buildJson(bookName, booksize, bookType);
            if (param == null)
                return;
            // With version 2 this gives bookid=&booktype=1&version=2&parameter= followed by the
            // encoded JSON.
            request = BookKeys.BOOK_ID + "=" + "" + "&" + BookKeys.BOOK_TYPE + "=" + bookType + "&" + BookKeys.VERSION + "=" + version + "&" + "parameter" + "=" + URLEncoder.encode(param);
        } else if (bookType == 10)
        {
            String param = buildJson(bookName, booksize, bookType);
            if (param == null)
                return;
            request = BookKeys.BOOK_ID + "=" + bookID + "&" + BookKeys.BOOK_TYPE + "=" + bookType + "&" + BookKeys.VERSION + "=" + version + "&" + "parameter" + "=" + URLEncoder.encode(param);
        }

        try
        {
            // Each start makes a new sender and so a new HttpRequest; the field keeps only the
            // latest.
            sender = new HttpSender();
            sender.setup(url, savePath, httpListener);
            sender.send(request.getBytes("utf-8"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initListener()
    {
        // This is assigned in the constructor, before start can pass it to the sender.
        httpListener = new HttpEventListener()
        {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpRequest, int eventType, Object obj)
            {
                switch (eventType)
                {
                case 0:
                    if (listener != null)
                        listener.onSuccess(bookFile);
                    break;
                case 7:
                    if (listener != null)
                        listener.onFailure(bookFile);
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * Wraps one HttpRequest. setup must run before send, since send uses the request, URL and save
     * path it stores.
     */
    public class HttpSender
    {
        public String baseUrl;
        public String savePath;
        public HttpRequest httpRequest;

        public void setup(String baseUrl, String savePath, HttpEventListener listener)
        {
            this.baseUrl = baseUrl;
            this.savePath = savePath;
            httpRequest = new HttpRequest();
            httpRequest.setListener(listener);
        }

        public void send(byte[] content)
        {
            if (content == null)
                return;
            String url = URL.appendURLParam(baseUrl);
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
            httpRequest.uploadFile(url, content, savePath);
        }
    }

    /**
     * These field names are shared by the form body and the JSON head.
     */
    public class BookKeys
    {
        public static final String BOOK_ID = "bookid";
        public static final String BOOK_NAME = "bookname";
        public static final String BOOK_TYPE = "booktype";
        public static final String BOOK_SIZE = "booksize";
        public static final String CHAP_COUNT = "chapcount";
        public static final String VERSION = "version";
    }

    public class ResponseKeys
    {
        public static final String HEAD = "head";
        public static final String FEATURES = "features";
    }
}
