/*
 * Fetches the channel navigation config, posts the user's channel ids back to the server, and
 * converts between channel JSON and Channel objects. parseNavConfig reads a response into a
 * ChannelBean but keeps each channel list as a raw JSON string. parseChannels later turns such a
 * string into Channel objects, and channelsToJson writes them back with the same keys.
 * postChannelList reads the saved list from a ChannelBean and uploads only the ids plus a
 * timestamp. A launchReason of 2 is the only value that makes sortIndex take part in parsing and
 * writing.
 */
package app.channel3;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel2.ChannelBean;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * fetch and parse channels
 */
public class ChannelNavigator {

    /**
     * Public, so callers may still create instances besides the shared one from getInstance.
     */
    public ChannelNavigator(){}

    public static class SingletonHolder {

        /**
         * Created when SingletonHolder is first initialized, which the JVM does lazily and
         * thread-safely on first access to the holder.
         */
        public static final ChannelNavigator INSTANCE = new ChannelNavigator();

        public static ChannelNavigator getInstance() {
            return INSTANCE;
        }
    }

    public static ChannelNavigator getInstance() {
        return SingletonHolder.getInstance();
    }


    /**
     * 请求频道接口
     */
    public void requestChannelNav(HttpEventListener stateListener, String extra) {

        HttpRequest request = new HttpRequest();
        request.prepare();
        request.setListener(stateListener);
        String t = URL.appendURLParam(URL.URL_CHANNEL_NAV);
        // extra is concatenated as-is, with no separator or encoding added, so any "&" or escaping
        // has to be in the string already.
        if (!TextUtils.isEmpty(extra)) {
            t = t + extra;
        }
        request.fetch(t);
        LOG.I("channel", "fetch_url " + t);
    }

    /**
     * Form field names used by postChannelList.
     */
    public class ChannelKeys {
        public static final String CHANNEL_LIST_KEY = "channel_list";
        public static final String TIMESTAMP_KEY = "timestamp";
    }

    /**
     * 保存用户频道列表到服务器
     * @param oldData 可为空
     */
    public void postChannelList(ChannelBean oldData, HttpEventListener listener) {

        ArrayMap<String, String> params = new ArrayMap<>();

        // Only myChannels is sent; launchReason 0 skips sortIndex, and a null oldData gives an
        // empty id array.
        ArrayList<Channel> myChannel = oldData == null ? null : parseChannels(oldData.myChannels, 0);
        int size = myChannel == null ? 0 : myChannel.size();
        JSONArray channelIds = new JSONArray();
        for (int i = 0; i < size; ++i) {
            Channel channel = myChannel.get(i);
            // Only ids are uploaded, e.g. channels with ids x and y give the JSON text ["x","y"].
            channelIds.put(channel.id);
        }
        params.put(ChannelKeys.CHANNEL_LIST_KEY, channelIds.toString());
        LOG.I("postChannelList", "idList:  " + channelIds.toString());

        // With no saved data the current time in milliseconds is sent; otherwise the bean's
        // saveTime is sent.
        params.put(ChannelKeys.TIMESTAMP_KEY, String.valueOf(oldData == null ? System.currentTimeMillis() : oldData.saveTime));
        HttpRequest request = new HttpRequest();
        request.setListener(listener);
        try {
            // The body is the sorted parameter string encoded as UTF-8; if encoding throws, the
            // request is never sent and only a log line remains.
            request.post(URL.appendURLParam(URL.URL_SAVE_USER_CHANNEL_NAV),
                    Util.getSortedParamStr(params).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.E("log", e.getMessage());
        }
    }


    /**
     * 解析服务器返回数据
     * @param httpResponseData
     * @return ChannelBean, code 不为 0 或解析失败时为 null
     * @see ChannelBean#myChannel 用户栏目
     * @see ChannelBean#moreChannel 更多栏目
     * @see ChannelBean#activity 活动入口
     * @see ChannelBean#timestamp 服务器时间戳
     * @see ChannelBean#time 当前时间time
     * @see ChannelBean#lastSupportVersion lastSupportVersion
     * @see ChannelBean#navList 导航栏id列表
     */
    public ChannelBean parseNavConfig(String httpResponseData) {
        ChannelBean result = null;
        try {
            JSONObject data = new JSONObject(httpResponseData);
            // A missing code reads as -1, so only an explicit 0 yields a bean; any other value, or
            // unparsable text, returns null.
            int code = data.optInt("code", -1);
            if (code == 0) {
                result = new ChannelBean();
                JSONObject body = data.optJSONObject("body");
                // The channel lists stay as raw JSON strings; parseChannels turns them into
                // Channel objects when needed.
                result.myChannels = body.optString("myChannel");
                result.moreChannels = body.optString("moreChannel");
                result.activityChannels = body.optString("activity");
                result.selectedChannelId = body.optString("preferenceKey");
                result.saveTime = body.optLong("timestamp");
                result.requestTime = body.optLong("time");
                result.lastSupportVersion = body.optLong("lastSupportVersion");
                // navList is read from the top-level object, not from body.
                result.channelIds = data.optString("navList");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 解析频道列表
     */
    public static ArrayList<Channel> parseChannels(String source, int launchReason) {
        // Always returns a list: empty or unparsable source gives an empty list rather than null.
        ArrayList<Channel> resultChannels = new ArrayList<Channel>();
        try {
            if (!TextUtils.isEmpty(source)) {
                JSONArray defaultArray  = new JSONArray(source);
                for (int i = 0; i < defaultArray.length(); ++i) {
                    JSONObject obj = defaultArray.optJSONObject(i);
                    Channel channel = parseChannel(obj, launchReason);
                    // 过滤掉 ch_readClub 和 2X2X 频道
                    if (channel != null && !"ch_readClub".equals(channel.id)
                            && !"2X2X".equals(channel.id)) {
                        resultChannels.add(channel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultChannels;
    }

    /**
     * Missing string fields read as empty strings and missing ints as 0; sortIndex is read only
     * when launchReason is 2, defaulting to -1, and is left untouched otherwise.
     */
    public static Channel parseChannel(JSONObject obj, int launchReason) {
        Channel channel = new Channel();
        channel.id = obj.optString("id");
        channel.name = obj.optString("name");
        channel.url = obj.optString("url");
        channel.isEditable = obj.optBoolean("isEdit");
        channel.showNewIcon = obj.optBoolean("showNewIcon", false);
        if (launchReason == 2) {
            channel.sortIndex = obj.optInt("sortIndex", -1);
        }
        channel.preference = obj.optInt("preferenceKey");
        channel.isNative = obj.optBoolean("isNative");

        return channel;
    }

    /**
     * 将频道列表转换成Json串
     */
    public static String channelsToJson(ArrayList<Channel> channels, int launchReason) {
        // Writes the same keys parseChannel reads, so the output can be read back by
        // parseChannels, which still drops the filtered ids; a null list gives "[]".
        JSONArray dataArray = new JSONArray();
        int size = channels == null ? 0 : channels.size();
        try {
            for (int i = 0; i < size; ++i) {
                JSONObject obj = new JSONObject();
                Channel channel = channels.get(i);
                obj.put("id", channel.id);
                obj.put("isEdit", channel.isEditable);
                obj.put("showNewIcon", channel.showNewIcon);
                obj.put("url", channel.url);
                obj.put("name", channel.name);
                // sortIndex is written only for launchReason 2, mirroring parseChannel.
                if (launchReason == 2) {
                    obj.put("sortIndex", channel.sortIndex);
                }
                obj.put("preferenceKey", channel.preference);
                obj.put("isNative", channel.isNative);
                dataArray.put(obj);
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return dataArray.toString();
    }


    /**
     * Builds a readable text form, e.g. ids a and b give navList: {, a newline, then channel_ids:
     * ["a","b"]}; a null or empty list gives empty brackets.
     */
    public static String navListToString(ArrayList<String> navList) {
        StringBuilder sb = new StringBuilder();
        sb.append("navList: {\nchannel_ids: [");
        int size = navList == null ? 0 : navList.size();
        for (int i = 0; i < size; i++) {
            sb.append("\"").append(navList.get(i)).append("\"");
            if (i != size - 1) {
                sb.append(",");
            }
        }
        sb.append("]").append("}");

        return sb.toString();
    }

    /**
     * 解析导航栏列表
     */
    public static ArrayList<String> parseChannelIds(String navList) {
        ChannelBean.ChannelIdList channelIds = null;
        ArrayList<String> idList = new ArrayList<>();
        // Empty text and the literal "[]" return the empty list without invoking the parser.
        if (TextUtils.isEmpty(navList) || "[]".equals(navList)) {
            return idList;
        }
        try {
            // Any Throwable from fastjson is caught and logged, leaving channelIds null and the
            // result empty.
            channelIds = JSON.parseObject(navList, ChannelBean.ChannelIdList.class);

        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            LOG.I("fetch_url", e.toString());
        }

        // Ids from the parsed object's a list are copied into a fresh list, so the caller never
        // holds the parsed object's own list.
        if (channelIds != null && channelIds.a != null) {
            ArrayList<String> ids = channelIds.a;
            for (int i = 0; i < ids.size(); i++) {
                idList.add(ids.get(i));
            }
        }

        return idList;
    }
}
