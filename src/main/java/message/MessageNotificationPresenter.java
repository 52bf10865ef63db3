/*
 * Drives the message-notification settings page against one server endpoint: onCreate fetches the
 * current author-push switch and hands the parsed "0"/"1" string to the fragment on the main
 * thread, while setNotificationSwitch posts a signed change for the logged-in user. Replies are
 * read through parseValue, which turns the JSON into the value or null; writes report only network
 * failures and never update the page.
 */
package message;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.setting.ui.FragmentMessageNotification;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.HashMap;
import java.util.Map;

import account.login.BaseLoginRequest;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import org.json.JSONObject;

/**
 * 消息通知设置页的服务端开关：创建时读取作者推送开关（"0"/"1"）交给页面，切换时提交新值。
 * type 4 是作者推送提醒。
 */
public class MessageNotificationPresenter extends FragmentPresenter<FragmentMessageNotification> {
    public static final int TYPE_AUTHOR_PUSH = 4;

    public MessageNotificationPresenter(FragmentMessageNotification view) {
        super(view);
    }

    public static String getSwitchUrl() {
        // Reads add ?type= to this address; writes post to it with type in the form body.
        return URL.URL_BASE_PHP + "/zybk/api/user/notice/switch";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first; the request is sent each time the presenter is created.
        loadNotificationSwitch(TYPE_AUTHOR_PUSH);
    }

    public void loadNotificationSwitch(int type) {
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                // Only event 5 with non-null data is acted on; every other event returns without
                // touching the page.
                if (event != 5 || data == null) {
                    return;
                }
                final String value = parseValue((String) data);
                // The reply can arrive after the page is gone, so a missing view or activity drops
                // it, as does a reply that parseValue rejects.
                if (value == null || getView() == null || getView().getActivity() == null) {
                    return;
                }
                // runOnUiThread makes onRecvNotificationChanged run on the main thread whichever
                // thread delivered the event.
                getView().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().onRecvNotificationChanged(value);
                    }
                });
            }
        });
        request.fetchString(URL.appendURLParam(getSwitchUrl() + "?type=" + type), 0, 0);
    }

    /**
     * value 为 FragmentMessageNotification.VALUE_OPEN / VALUE_CLOSED
     */
    public void setNotificationSwitch(int type, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("type", String.valueOf(type));
        // Only VALUE_OPEN maps to "1"; any other string, null included, is sent as "0".
        params.put("value", FragmentMessageNotification.VALUE_OPEN.equals(value) ? "1" : "0");
        // Signing is applied once usr, type and value are all in the map.
        BaseLoginRequest.signParamsWithAccount(params);
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                // Event 0 shows the network-error toast; nothing else is reported, so the page
                // keeps whatever state the user switched to.
                if (event == 0) {
                    APP.showToast(com.chaozh.iReaderFree.R.string.tip_internet_error);
                }
            }
        });
        request.post(URL.appendURLParam(getSwitchUrl()), params);
    }

    /**
     * {"code":0,"body":{"value":"1"}} 得到 "1"；失败或没有值时为 null
     */
    public static String parseValue(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A reply without code counts as -1 and yields null, like any nonzero code.
            if (object.optInt("code", -1) != 0) {
                return null;
            }
            JSONObject body = object.optJSONObject("body");
            // optString returns a non-string value as text, so {"value":1} also yields "1".
            return body == null || !body.has("value") ? null : body.optString("value");
        } catch (Exception e) {
            // Malformed JSON is logged and treated as no value.
            LOG.e(e);
            return null;
        }
    }
}
