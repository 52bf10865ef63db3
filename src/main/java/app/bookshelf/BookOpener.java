/*
 * Routes a request to open a book by id. openBook and openBookWithType first resolve the stored
 * type when the caller passes type 0, then hand off to openBookOrFallback, which picks one of
 * three paths. Types 26 and 27 go to a plugin fragment through openClubPlayer. A book found in the
 * local database is opened directly. Anything else triggers runPluginCommands, which fetches the
 * given url and runs the first command in its response. Both network paths stop with an error
 * toast when Device.getNetType() returns -1.
 */
package app.bookshelf;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.jsbridge.BookJsHandler;
import app.plugin2.PluginLauncher;
import opener.BookItemOpener;

/**
 * 打开书籍。
 */
public class BookOpener {
    /**
     * Type value meaning the caller does not know the book's type; openBook and openBookWithType
     * replace it with the type stored for the book when a record is found.
     */
    public static final int DEFAULT_TYPE = 0;


    /**
     * @param queryById 如果queryById是true并且按bookId和type没有查到bookitem，则只用bookId继续查询
     */
    public static void openBook(final int bookId, int type, String url, boolean queryById) {
        // Only a type of 0 triggers a database lookup here; any other type is passed through
        // unchanged.
        if (type == DEFAULT_TYPE) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, type);
            // The second lookup ignores the type, so a book stored under, for example, type 5 is
            // still found when the caller passed 0 and queryById is true.
            if (queryById && bookItem == null) {
                bookItem = DBAdapter.getInstance().queryBookID(bookId);
            }

            if (bookItem != null) {
                // The stored mType replaces the 0 the caller passed, so openBookOrFallback queries
                // again with the book's real type.
                openBookOrFallback(bookId, bookItem.mType, url);
            } else {
                openBookOrFallback(bookId, type, url);
            }
        } else {
            openBookOrFallback(bookId, type, url);
        }
    }

    /**
     * Behaves like openBook with queryById false: only the id-and-type lookup is tried before
     * falling back to the given type.
     */
    public static void openBookWithType(final int bookId, int type, String url) {
        if (type == DEFAULT_TYPE) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, type);
            if (bookItem != null) {
                openBookOrFallback(bookId, bookItem.mType, url);
            } else {
                openBookOrFallback(bookId, type, url);
            }
        } else {
            openBookOrFallback(bookId, type, url);
        }
    }


    /**
     * The offline check applies only to the two network paths; a book already in the local
     * database is opened even without a network.
     */
    public static void openBookOrFallback(final int bookId, int type, String url) {
        // Types 26 and 27 never consult the book database and always require a network.
        if (26 == type || 27 == type) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            openClubPlayer(bookId, type);
            return;
        }

        // The lookup uses the exact type, so a type of 0 matches only books stored with type 0.
        BookItem mBook = DBAdapter.getInstance().queryBookID(bookId, type);
        if (mBook != null) {
            BookItemOpener.open(mBook);
        } else {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            // With no local copy, the url is fetched and its response decides what runs.
            runPluginCommands(url, bookId);
        }
    }


    /**
     * Sends a GET to the url with parameters added by URL.appendURLParamNoSign and handles the
     * reply asynchronously in the listener; only event codes 0 and 5 are acted on.
     */
    public static void runPluginCommands(String url, final int bookId) {
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(AbstractHttpRequest connector, int what, Object obj) {
                switch (what) {
                    // Event 0 is reported as an open failure for bookId.
                    case 0:
                        BookJsHandler.notifyOpenResult(bookId, false);
                        break;
                    case 5:
                        try {
                            if (obj != null) {
                                String json = (String) obj;
                                JSONObject jsonObject = new JSONObject(json);
                                String code = jsonObject.optString("code");
                                // A code other than "0" is ignored: no command runs and no failure
                                // is reported.
                                if ("0".equals(code)) {
                                    JSONArray bodyArray = jsonObject.getJSONArray("body");
                                    if (bodyArray != null) {
                                        // Only the first entry with a non-empty cmd is executed,
                                        // and the break skips the rest. For the body
                                        // [{cmd:""},{cmd:"a"},{cmd:"b"}], only "a" runs.
                                        for (int i = 0; i < bodyArray.length(); i++) {
                                            JSONObject body = (JSONObject) bodyArray.get(i);
                                            String cmd = body.getString("cmd");
                                            if (!TextUtils.isEmpty(cmd)) {
                                                PluginRely.invokeJavascriptActionDoCommend(cmd);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Malformed JSON, a missing body or cmd key, or a non-object entry all
                            // land here and are reported as an open failure.
                            BookJsHandler.notifyOpenResult(bookId, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        request.doGet(URL.appendURLParamNoSign(url));
    }

    /**
     * Starts ClubPlayerFragment from the bookstore plugin, passing the id as albumId and the type
     * as reqType. Nothing starts when there is no current activity, and any exception is only
     * logged.
     */
    public static void openClubPlayer(int bookId, int type) {
        try {
            String plugin = PluginLauncher.getPluginPath("pluginwebdiff_bookstore");
            String qualifiedName = plugin + "/ClubPlayerFragment";
            Bundle bundle = new Bundle();
            bundle.putInt("albumId", bookId);
            bundle.putInt("reqType", type);
            Activity context = APP.getCurrActivity();
            if (context != null) {
                PluginLauncher.startFragment(context, qualifiedName, bundle);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }


}
