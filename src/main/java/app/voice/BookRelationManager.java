/*
 * Finds the counterpart of a book in another form (text to read, voice to listen to, audio),
 * caches the result in RelationDao, and opens that counterpart. requestRelation answers from a
 * cached row that has not expired, or fetches one from the server, stores it and passes valid
 * results to the callback. dispatchRelation then XORs the pair type with the caller's side to
 * decide whether to open a reader, an online page, a voice book or the player. requestReadSecret
 * starts a second chain: it fetches a key, readBookWithKey posts it, and the response is run as a
 * JavascriptAction command. A single instance is reached through getInstance.
 */
package app.voice;

import android.app.Activity;
import android.content.Intent;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ReadSecretKey;
import com.torbedor.iReader.voice.entity.Relation;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.idea.JsonPostRequest;
import app.idea.PluginInfoCallback;
import app.idea.PluginInfoResult;
import voice.relation.RelationDao;
import web.WebNavigator;

/**
 * 书籍关联关系管理类
 */
public class BookRelationManager {

    /**
     * READ, LISTEN and AUDIO are single bits (1, 2, 4). TEXT 3, SHARE 5 and ONLINE 6 are their
     * pairwise ORs, so XOR with one side gives the other, for example 3 ^ 2 = 1.
     */
    public final static int TYPE_READ = 1;
    public final static int TYPE_LISTEN = 1 << 1;
    public final static int TYPE_AUDIO = 1 << 2;
    public final static int TYPE_TEXT = 3;
    public final static int TYPE_ONLINE = 6;
    public final static int TYPE_SHARE = 5;

    /**
     * Equals 7,200,000 ms, which is two hours.
     */
    public static final int EXPIRE_MS = 2 * 60 * 60 * 1000;

    public static volatile BookRelationManager INSTANCE;

    /**
     * Double-checked locking. The volatile field makes the fully constructed instance visible to
     * threads that skip the lock.
     */
    public static BookRelationManager getInstance() {
        if (INSTANCE == null) {
            synchronized (BookRelationManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BookRelationManager();
                }
            }
        }
        return INSTANCE;
    }

    public void requestReadSecret(final int bid) {
        String finalUrl = URL.URL_READ_SECRET + "&bid=" + bid;
        finalUrl = URL.appendURLParam(finalUrl);

        JsonPostRequest<ReadSecretKey> jsonPostRequest = new JsonPostRequest<ReadSecretKey>() {

            @Override
            public ReadSecretKey parse(String json) throws JSONException {
                JSONObject j = new JSONObject(json);

                ReadSecretKey secretKey = new ReadSecretKey();
                secretKey.btnText = j.optString("btnText");
                // encStr is read with getString, so a response without it fails the parse. The
                // other two fields fall back to empty strings.
                secretKey.encStr = j.getString("encStr");
                secretKey.type = j.optString("type");

                return secretKey;
            }
        };

        jsonPostRequest.setCallback(new PluginInfoCallback<ReadSecretKey>() {
            @Override
            public void onSuccess(PluginInfoResult<ReadSecretKey> pluginInfoResult) {
                readBookWithKey(pluginInfoResult.data);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });

        jsonPostRequest.execute(finalUrl);
    }

    /**
     * A cached row that has not expired ends the call with no request. The callback fires only if
     * that row is valid, so a cached invalid relation yields silence until it expires. If the
     * source is neither TYPE_READ nor TYPE_LISTEN, relationSource returns null and the URL carries
     * "from=null".
     */
    public void requestRelation(final int bid, final int relationType, int relationSource, final RelationCallback callback) {
        final Relation cached = RelationDao.getInstance().queryByBookAndType(bid, relationType);
        if (cached != null && !cached.isExpired()) {
            if (callback != null && cached.isValid()) {
                callback.onRelation(cached);
            }
            return;
        }

        String url = URL.URL_RELATION + "&bid=" + bid + "&from=" + relationSource(relationSource);
        url = URL.appendURLParam(url);

        JsonPostRequest<Relation> request = new JsonPostRequest<Relation>() {
            @Override
            public Relation parse(String json) throws JSONException {
                JSONObject obj = new JSONObject(json);
                Relation relation = new Relation();
                // Reuses the cached row's id so the replacement keeps it, or -1 when nothing was
                // cached.
                relation.id = cached != null ? cached.id : -1L;
                relation.time = System.currentTimeMillis();
                relation.bookId = bid;

                relation.relationBookId = obj.optInt("relationPzBookId", 0);
                //精装版书籍
                relation.relationFineBookId = obj.optInt("relationJzBookId", 0);
                // 关联类型
                relation.relationBookType = obj.optInt("relationType", 0);
                // 请求类型
                relation.relationType = relationType;
                return relation;
            }
        };

        request.setCallback(new PluginInfoCallback<Relation>() {
            @Override
            public void onSuccess(PluginInfoResult<Relation> pluginInfoResult) {
                if (pluginInfoResult.data == null) {
                    return;
                }
                // Delete followed by insert replaces the stored row. Invalid results are stored
                // too, which lets the cache suppress repeat requests for them.
                RelationDao.getInstance().deleteItem(pluginInfoResult.data);
                RelationDao.getInstance().insert(pluginInfoResult.data);

                if (callback != null && pluginInfoResult.data.isValid()) {
                    callback.onRelation(pluginInfoResult.data);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });

        request.execute(url);
    }

    /**
     * Only TYPE_READ and TYPE_LISTEN map to a query value, and every other source gives null.
     */
    private String relationSource(int relationSource) {
        String ret = null;
        switch (relationSource) {
            case TYPE_READ:
                ret = "read";
                break;
            case TYPE_LISTEN:
                ret = "ting";
                break;
            default:
                break;
        }
        return ret;
    }

    public boolean dispatchRelation(Relation relation, int from, int chapterIndex) {
        if (relation == null || !relation.isValid()) {
            return false;
        }

        // relationType 是请求的一对(TYPE_TEXT 读|听, TYPE_SHARE 读|有声, TYPE_ONLINE 听|有声), 异或来源一端得到另一端
        switch (relation.relationType ^ from) {
            case TYPE_READ:
                openRelatedBook(relation, chapterIndex);
                return true;
            case TYPE_LISTEN:
                openPlayerActivity(relation, chapterIndex);
                return true;
            default:
                break;
        }
        return false;
    }

    public interface RelationCallback {
        void onRelation(Relation relation);
    }

    /**
     * A local fine edition is preferred over a local plain one, and an entry whose mType is 26 is
     * never opened in the reader. With no usable local file, the online detail page opens when a
     * fine id exists, and otherwise the voice book for the plain id.
     */
    private void openRelatedBook(Relation relation, int chapterIndex) {
        BookItem pzbook = null;
        BookItem jzbook = null;
        if (relation.relationBookId != 0) {
            pzbook = DBAdapter.getInstance().queryBookID(relation.relationBookId);
        }

        if (relation.relationFineBookId != 0) {
            jzbook = DBAdapter.getInstance().queryBookID(relation.relationFineBookId);
        }

        String path = null;
        if (jzbook != null && jzbook.mType != 26) {
            path = jzbook.mFile;
        } else if (pzbook != null && pzbook.mType != 26) {
            path = pzbook.mFile;
        }

        if (path != null) { //打开阅读器
            Activity activity = APP.getCurrActivity();
            if (activity != null) {
                Intent it = new Intent(activity, Activity_BookBrowser_TXT.class);
                it.putExtra("FilePath", path);
                // The chapter index is passed only for chapter-level relations. Otherwise the
                // reader opens at its own position.
                if (relation.isRelationByChapter()) {
                    it.putExtra("gotoChapter", chapterIndex);
                }
                activity.startActivity(it);
            }
        } else if (relation.relationFineBookId != 0) { //打开在线精装书籍
            WebNavigator.openUrl(URL.URL_BOOK_ONLINE_DETAIL + relation.relationFineBookId, "");
        } else { //打开语音书籍
            openVoiceBook(relation.relationBookId);
        }
    }

    /**
     * 打开语音书籍
     *
     * @param bid 语音bookId
     */
    public void openVoiceBook(int bid) {
        // A progress dialog is shown while the request runs, and cancelling it cancels the
        // request. Message type 5 hides the dialog and parses the reply, running its command when
        // status is 0. Message type 0, or a reply that fails to parse, hides the dialog and shows
        // the failure toast.
        String url = URL.URL_VOICE_READ_EBK3 + "&bid=" + bid;
        url = URL.appendURLParam(url);
        final HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object msgObj) {
                if (msgType == 5) {
                    APP.hideProgressDialog();
                    try {
                        String responseString = (String) msgObj;
                        JSONObject json = new JSONObject(responseString);
                        int status = json.getInt("status");
                        String msg = json.optString("msg");
                        String command = json.getString("command");
                        if (status == 0) {
                            new JavascriptAction().do_command(command);
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                        APP.showToast(R.string.reminder_update_fail);
                    }
                } else if (msgType == 0) {
                    APP.hideProgressDialog();
                    APP.showToast(R.string.reminder_update_fail);
                }
            }
        });
        APP.showProgressDialog(APP.getString(R.string.opening_tip),
                new APP.ProgressCallback() {
                    @Override
                    public void onCancel(Object tag) {
                        request.cancel();
                    }
                }, null);
        request.requestUrl(URL.appendURLParam(url));
    }

    /**
     * Always opens the player with request type 26 and the plain relation id, and asks it to start
     * playing.
     */
    private void openPlayerActivity(Relation relation, int chapterIndex) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ClubPlayerActivity.class);
            intent.putExtra(PlayConstants.KEY_REQ_TYPE, 26);
            intent.putExtra(PlayConstants.KEY_ALBUM_ID, relation.relationBookId);
            intent.putExtra(PlayConstants.KEY_IS_PLAY, true);
            activity.startActivityForResult(intent, 8452);
        }
    }

    /**
     * encStr is appended to the dk query as it is, and the whole response body is run as a
     * command.
     */
    private void readBookWithKey(ReadSecretKey secretKey) {
        String url = URL.URL_READ_BOOK + "?dk=" + secretKey.encStr;
        url = URL.appendURLParam(url);

        JsonPostRequest<String> jsonPostRequest = new JsonPostRequest<String>() {

            @Override
            public String parse(String json) throws JSONException {
                return json;
            }
        };

        jsonPostRequest.setCallback(new PluginInfoCallback<String>() {
            @Override
            public void onSuccess(PluginInfoResult<String> pluginInfoResult) {
                new JavascriptAction().do_command(pluginInfoResult.data);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });

        jsonPostRequest.execute(url);
    }

}
