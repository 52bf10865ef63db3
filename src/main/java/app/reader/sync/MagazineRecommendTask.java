/*
 * Fetches recommendation data for one magazine. start records the book and sends a GET built by
 * buildUrl. httpListener passes the reply to handleResponse, where code 0 with a zip URL starts
 * downloadZip; that saves to a temporary file and renames it to savePath when done. Code 9005
 * instead marks an existing recommendation folder with a delete signal file. Results reach the
 * listener as onSuccess or onFailure with bookFile.
 */
package app.reader.sync;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 期刊推荐文件下载和解析接口
 */
public class MagazineRecommendTask extends SyncTask
{
    public int magazineId;
    public int zipVersion;
    /**
     * Sent as the adcmd query value in buildUrl.
     */
    public final static int ADCMD_MAGAZINE = 1004;
    /**
     * handleResponse answers this code by marking an existing recommendation folder for deletion
     * instead of downloading.
     */
    public static final int CODE_NO_RECOMMEND = 9005;
    /**
     * Event 0, a failed request, reports a failure. Event 5 carries the response string, which
     * handleResponse parses. A field initializer runs before the constructor body, so this is ready
     * before start.
     */
    public HttpEventListener httpListener = new HttpEventListener()
    {
        @Override
        public void onHttpEvent(AbstractHttpRequest httpRequest, int eventType, Object data)
        {
            switch (eventType)
            {
            case 0:
                if (listener != null)
                    listener.onFailure(bookFile);
                break;
            case 5:
                String rsp = (String) data;
                handleResponse(rsp);
                break;
            default:
                break;
            }
        }
    };

    public MagazineRecommendTask(String url)
    {
        super(url);
    }

    private void downloadZip(String downloadUrl)
    {
        // Downloading to savePath plus .tmp keeps a partial file out of savePath. Event 7 renames
        // it into place, and event 0 deletes it.
        final String tmpFile = savePath + ".tmp";
        final String zipPath = savePath;

        final HttpRequest httpRequest = new HttpRequest();
        httpRequest.setListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpRequest, int eventType, Object data)
            {
                switch (eventType)
                {
                case 0:
                    FILE.delete(tmpFile);
                    if (listener != null)
                        listener.onFailure(bookFile);
                    break;
                case 7:
                    FILE.rename(tmpFile, zipPath);
                    if (listener != null)
                        listener.onSuccess(bookFile);
                    break;
                default:
                    break;
                }
            }
        });
        httpRequest.downloadFileOverwrite(downloadUrl, tmpFile);
    }

    private void handleResponse(String rsp)
    {
        try
        {
            JSONObject json = new JSONObject(rsp);
            int code = json.getInt("code");
            // Code 0 with an empty zip_url falls through and reports success without downloading.
            if (code == 0)
            {
                JSONObject body = json.getJSONObject("body");
                String downloadUrl = body.getString("zip_url");
                if (!TextUtils.isEmpty(downloadUrl))
                {
                    downloadZip(downloadUrl);
                    return;
                }
            } else if (code == CODE_NO_RECOMMEND)
            {
                // The delete signal file is written only when getMaxVersionDir returns a folder
                // for this book.
                String bookPath = FILE.getMaxVersionDir(PATH.getBookRecomendPath(bookFile));
                if (null != bookPath)
                {
                    String delSignalFile = PATH.getBookRecomendDelSignalFile(bookFile);
                    FILE.createEmptyFile(delSignalFile);
                }
            }
        } catch (Exception e)
        {
            LOG.e(e);
        }

        // Every case reaches this except a started download, which reports through its own
        // listener.
        if (listener != null)
            listener.onSuccess(bookFile);
    }

    private String buildUrl(String url)
    {
        // Parameters are appended straight after the given url with no separator first, so the
        // caller's url must already end in ? or &.
        url += "adcmd=" + ADCMD_MAGAZINE;
        url += "&magazine_id=" + magazineId;
        url += "&zip_version=" + zipVersion;
        url += "&channel_id=" + Device.getChannelId();
        url += "&version_id=" + Device.getVersionId();
        url += "&phone_model=" + Util.urlEncode(DeviceInfor.mModelNumber);
        url += "&iusr=" + Account.getInstance().getUserName();
        return url;
    }


    @Override
    public void start(BookItem item, String savePath, int version)
    {
        // Invalid input only logs and returns, without calling the listener.
        if (item == null || TextUtils.isEmpty(savePath) || TextUtils.isEmpty(url))
        {
            LOG.E("LOG", "MagazineRecomend update fail:BookItem[" + item + "],SaveFile[" + savePath + "],url[" + url + "]");
            return;
        }

        // These fields must be set before buildUrl and before any response arrives, since both
        // read them.
        bookFile = item.mFile;
        this.zipVersion = version;
        this.savePath = savePath;
        this.magazineId = item.mBookID;

        String requestUrl = buildUrl(url);

        HttpRequest request = new HttpRequest();
        request.setListener(httpListener);
        request.doGet(requestUrl);
    }
}
