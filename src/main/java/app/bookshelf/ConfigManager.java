/*
 * Receives server configuration pushes through ConfigEventListener and applies them to preference
 * stores and several managers. onConfigEvent and onMessageEvent dispatch by event code. Code 9
 * reaches applyConfig, which writes the general feature switches. Code 6 reaches
 * parseMasterConfig, which sets up crash-log upload and behavior logging. Other codes pass the raw
 * string on to the download, slide, update-check and sign managers, and onMessageEvent also
 * forwards each event to the ad proxy. Parse errors are caught and mostly swallowed, so a bad
 * payload applies only the settings written before the failing step.
 */
package app.bookshelf;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import download.AutoDownloadFlags;
import app.bookshelf.sign.BookshelfSignManager;
import app.bookupdate.BookUpdateChecker;
import app.crashlog.LogConfigType;
import app.crashlog.LogUploadConfig;
import app.http.HttpDns;
import app.location.LocationManager;
import behavior.BehaviorTopics;
import app.logupload.LogUploadTask;
import app.logupload.LogUploader;
import app.task.ConfigEventListener;
import app.util2.RsaCrypto;
import app.util2.StringUtil;
import ad.schedule.AdScheduler;
import readtime.ReadUploadJson;
import slide.SlideManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigManager implements ConfigEventListener {
    /**
     * Holds the combined result of maaSwitch and the even-last-digit sampling rule computed in
     * applyConfig.
     */
    public static final String KEY_MAA_SWITCH = "maa_switch";
    public static final String KEY_BOOKSHELF_HEAD_RECOMMEND_SWITCH = "bksh_head_recommend_switch";
    public static final String KEY_HTTP_ERROR_SWITCH = "httpErrorSwitch";
    public static final String KEY_ENTER_BOOKSTORE = "enterBookStore";
    public static final String KEY_UPLOAD_BOOKSTORE_DELAY = "uploadBookstoreDelay";
    public static final String KEY_CHECK_REAL_NAME = "checkRealName";
    /**
     * This preference key differs from the JSON field "forceLogin" it is read from;
     * KEY_REDUCE_PLUGINS_H5 likewise stores the field "reducePluginsH5".
     */
    public static final String KEY_FORCE_LOGIN = "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    public static final String KEY_REDUCE_PLUGINS_H5 = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    public static final String KEY_READ_TIME_UPLOAD_DAYS = "readTimeUploadDays";
    public static final String KEY_READ_FEE_PAGE_SWITCH = "readFeePageSwitch";
    public static final String KEY_LOCAL_DATA_SWITCH = "localDataSwitch";

    /**
     * Walks the "master" array and dispatches each entry by typeCode. Only the crash-log type and
     * "dataPoints" have any effect; the other types are read and skipped.
     */
    private void parseMasterConfig(String content) {
        if (StringUtil.isEmpty(content)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray jArray = jsonObject.optJSONArray("master");
            // If "master" is absent, optJSONArray returns null and this loop throws into the empty
            // catch, so nothing is applied. A non-object entry throws the same way and stops all
            // later entries.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json = jArray.optJSONObject(i);
                String typeCode = json.optString("typeCode");

                if (LogConfigType.TYPE_CRASH_LOG.equals(typeCode)) {
                    handleLogConfig(json);
                } else if ("dataPoints".equals(typeCode)) {
                    handleBehaviorConfig(json);
                } else if ("staticData".equals(typeCode)) {
                    // not handled
                } else if ("logsData".equals(typeCode)) {
                    // not handled
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Installs the parsed domain-to-address map into HttpDns and saves the raw string under
     * "dns_config" only when parseDnsConfig returns a map. A rejected string changes neither.
     */
    private void applyDnsConfig(String dns) {
        ConcurrentHashMap<String, List<InetAddress>> config = parseDnsConfig(dns);
        if (config != null) {
            HttpDns.setExpectedIps(config);
            SPHelper.getInstance().setString("dns_config", dns);
        }
    }

    /**
     * Expects {"value": ..., "sign": ...}, where value is itself a JSON array in string form.
     * Returns null for a missing or empty field, a failed signature check or any parse error;
     * otherwise returns a map, which may be empty.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String rawConfig) {
        try {
            JSONObject conf = new JSONObject(rawConfig);
            String value = conf.getString("value");
            String sign = conf.getString("sign");
            ConcurrentHashMap<String, List<InetAddress>> map = new ConcurrentHashMap<>();
            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(sign)) return null;
            // The signature is checked over the raw value string before it is parsed, so any
            // change to value makes verify fail and the method returns null.
            boolean verify = RsaCrypto.verify(value, sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB");
            if (verify) {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (json == null) continue;
                    String domain = json.optString("domain");
                    JSONArray ips = json.optJSONArray("ips");
                    // Entries without a domain or an ips array are skipped instead of rejecting
                    // the whole config.
                    if (TextUtils.isEmpty(domain) || ips == null) continue;
                    List<InetAddress> inetAddresses = new ArrayList<>();
                    for (int j = 0; j < ips.length(); j++) {
                        String ip = ips.optString(j);
                        // Only strings that StringUtil.isIpAddress accepts reach
                        // InetAddress.getByName, which resolves a literal address without a DNS
                        // query. An address that still throws is logged and dropped.
                        if (TextUtils.isEmpty(ip) || !StringUtil.isIpAddress(ip)) {
                            continue;
                        }
                        try {
                            InetAddress address = InetAddress.getByName(ip);
                            inetAddresses.add(address);
                        } catch (Exception e) {
                            LOG.E("http", "DNSConfig error:" + ip + "|" + e.getMessage());
                            continue;
                        }
                    }
                    // A domain whose addresses were all dropped is still stored, with an empty
                    // list. A later entry for the same domain replaces the earlier one.
                    map.put(domain, inetAddresses);
                }
                return map;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves the SMS number ("no") and template ("templet") for four carrier keys. A carrier is
     * written only when both values are non-empty, so an incomplete entry leaves the previously
     * stored pair in place. The JSON key "mobile" is stored under the cmcc preference names.
     */
    private void saveSmsChannels(String config) {
        if (TextUtils.isEmpty(config))
            return;

        try {
            JSONObject obj = new JSONObject(config);
            JSONObject unknow = obj.optJSONObject("unknow");
            JSONObject mobile = obj.optJSONObject("mobile");
            JSONObject unicom = obj.optJSONObject("unicom");
            JSONObject telecom = obj.optJSONObject("telecom");

            if (unknow != null) {
                String unknowNo = unknow.optString("no");
                String unknowTemplet = unknow.optString("templet");
                if (!TextUtils.isEmpty(unknowNo) && !TextUtils.isEmpty(unknowTemplet)) {
                    SPHelper.getInstance().setString("login_sms_channel_unknow", unknowNo);
                    SPHelper.getInstance().setString("login_sms_format_unknow", unknowTemplet);
                }
            }
            if (mobile != null) {
                String mobileNo = mobile.optString("no");
                String mobileTemplet = mobile.optString("templet");
                if (!TextUtils.isEmpty(mobileNo) && !TextUtils.isEmpty(mobileTemplet)) {
                    SPHelper.getInstance().setString("login_sms_channel_cmcc", mobileNo);
                    SPHelper.getInstance().setString("login_sms_format_cmcc", mobileTemplet);
                }
            }
            if (unicom != null) {
                String unicomNo = unicom.optString("no");
                String unicomTemplet = unicom.optString("templet");
                if (!TextUtils.isEmpty(unicomNo) && !TextUtils.isEmpty(unicomTemplet)) {
                    SPHelper.getInstance().setString("login_sms_channel_unicom", unicomNo);
                    SPHelper.getInstance().setString("login_sms_format_unicom", unicomTemplet);
                }
            }
            if (telecom != null) {
                String telecomNo = telecom.optString("no");
                String telecomTemplet = telecom.optString("templet");
                if (!TextUtils.isEmpty(telecomNo) && !TextUtils.isEmpty(telecomTemplet)) {
                    SPHelper.getInstance().setString("login_sms_channel_telecom", telecomNo);
                    SPHelper.getInstance().setString("login_sms_format_telecom", telecomTemplet);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Receives the old and new value of a config key; codes 9 and 6 reparse only when the value
     * actually changed.
     */
    @Override
    public void onConfigEvent(int what, String tag, String cid, String oldVal, String newVal) {

        switch (what) {
            case 9:
                if (!StringUtil.isBlank(newVal) && !newVal.equals(oldVal))
                    applyConfig(newVal);
                break;
            case 17:
                AutoDownloadFlags.applySubscribeConfig(newVal);
                break;
            // A blank new value falls back to reparsing the old one, so master config is reapplied
            // even when the push carried nothing. An unchanged non-blank value does nothing.
            case 6:
                if (!StringUtil.isBlank(newVal)) {
                    if (!newVal.equals(oldVal))
                        parseMasterConfig(newVal);
                } else
                    parseMasterConfig(oldVal);
                break;
            // The digest refresh runs whatever values were passed.
            case 21:
                BookshelfSignManager.getInstance().refreshDigest(true);
                break;

        }

    }

    /**
     * Reads the general switches from one JSON object and writes each to SPHelper or SPHelperTemp.
     * A missing field takes the default given in its opt call, so a push without that field resets
     * the setting rather than keeping the old value.
     */
    public void applyConfig(String json) {
        if (TextUtils.isEmpty(json))
            return;

        try {
            JSONObject jsonObject = new JSONObject(json);
            String lbs = jsonObject.optString("lbs", "baidu");
            int rate = jsonObject.optInt("rate", 1);
            boolean maaSwitch = "y".equalsIgnoreCase(jsonObject.optString("maaSwitch", "n"));
            boolean evenEndMaaSwitch = "y".equalsIgnoreCase(jsonObject.optString("evenEndMaaSwith", "n"));
            boolean evenEnd = true;
            // Sampling rule: when both flags are on, only user names ending in an even digit keep
            // the switch. "abc4" gives 4 % 2 == 0 and evenEnd true, and "abc7" gives false. A
            // non-digit ending, an empty name or a null name throws, which also yields false.
            if (maaSwitch && evenEndMaaSwitch) {
                try {
                    String u = Account.getInstance().getUserName();
                    u = u.substring(u.length() - 1, u.length());
                    int u2 = Integer.parseInt(u);
                    evenEnd = false;
                    if (u2 % 2 == 0) {
                        evenEnd = true;
                    }
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                    evenEnd = false;
                }
            }
            boolean thirdAdSwitch = "y".equalsIgnoreCase(jsonObject.optString("thirdAdSwitch", "n"));//接入第三方广告开关
            int thirdAdTimeOut = jsonObject.optInt("thirdAdTimeOut", 1000);//第三方广告调用时长
            String firstDay77 = jsonObject.optString("7.7thirdAdShowTime", "");//第三方广告7.7开屏时间
            String s = jsonObject.optString("localDataSwitch", "Y");//本地存储数据采样率开关
            SPHelper.getInstance().setString(KEY_LOCAL_DATA_SWITCH, s);
            LocationManager.getInstance().setLbsType(lbs);
            // Stores maaSwitch && (!evenEndMaaSwitch || evenEnd), so with evenEndMaaSwitch off,
            // maaSwitch is stored as is.
            SPHelper.getInstance().setBoolean(KEY_MAA_SWITCH, maaSwitch && (!evenEndMaaSwitch || evenEndMaaSwitch && evenEnd));
            // The rate is clamped to at least 1, so 0 or a negative value is stored as 1.
            SPHelper.getInstance().setInt("BookRecommendUpdateDelay", rate < 1 ? 1 : rate);
            SPHelper.getInstance().setBoolean(KEY_ENTER_BOOKSTORE,
                    "Y".equalsIgnoreCase(jsonObject.optString("enterBookStore")));
            // Stored as interval times 1000, so 30 becomes 30000; a missing field stores 0.
            SPHelper.getInstance().setLong(KEY_UPLOAD_BOOKSTORE_DELAY,
                    jsonObject.optLong("interval") * 1000);
            String shelfMsgSwitch = jsonObject.optString("shelfMsgSwitch", "Y");//书架顶部消息推荐开关
            SPHelper.getInstance().setBoolean(KEY_BOOKSHELF_HEAD_RECOMMEND_SWITCH,
                    "Y".equalsIgnoreCase(shelfMsgSwitch));
            // A missing threshold stores 0.
            int uploadThreshold = jsonObject.optInt("autoSyncBookThreshold");//书架自动同步阈值
            SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", uploadThreshold);
            int around = jsonObject.optInt("appLaunchInterval", 1);
            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL", around);
            SPHelper.getInstance().setBoolean("thirdAdSwitch", thirdAdSwitch);
            SPHelper.getInstance().setInt("thirdAdTimeOut", thirdAdTimeOut);
            SPHelperTemp.getInstance().setString("7.7thirdAdShowTime", firstDay77);
            //自动注册/登录的运营商和渠道信息
            saveSmsChannels(jsonObject.optString("autoRegSms"));

            if ("N".equalsIgnoreCase(shelfMsgSwitch)) {
            } else if ("Y".equalsIgnoreCase(shelfMsgSwitch)) {
            }
            // The same shelfMsgSwitch value also goes to BookshelfSignManager, in addition to
            // being stored under KEY_BOOKSHELF_HEAD_RECOMMEND_SWITCH.
            BookshelfSignManager.getInstance().setHeadRecommendEnabled(
                    "Y".equalsIgnoreCase(shelfMsgSwitch));

            boolean httpErrorSwitch = "Y".equalsIgnoreCase(jsonObject.optString(KEY_HTTP_ERROR_SWITCH, "Y"));// 默认开关打开
            SPHelper.getInstance().setBoolean(KEY_HTTP_ERROR_SWITCH, httpErrorSwitch);

            boolean checkRealName = "Y".equalsIgnoreCase(jsonObject.optString(
                    KEY_CHECK_REAL_NAME, "N"));
            SPHelper.getInstance().setBoolean(KEY_CHECK_REAL_NAME, checkRealName);

            boolean forceLogin = "Y".equalsIgnoreCase(jsonObject.optString(
                    "forceLogin", "Y"));// forceLogin 默认开关打开，true
            SPHelper.getInstance().setBoolean(KEY_FORCE_LOGIN, forceLogin);

            boolean reducePluginsH5 = "Y".equalsIgnoreCase(jsonObject.optString(
                    "reducePluginsH5", "N"));// reducePluginsH5 默认开关关闭，false
            SPHelper.getInstance().setBoolean(KEY_REDUCE_PLUGINS_H5, reducePluginsH5);

            boolean bookInfoFee = "Y".equalsIgnoreCase(jsonObject.optString(
                    KEY_READ_FEE_PAGE_SWITCH, "Y"));// 付费页开关，默认开关打开
            SPHelper.getInstance().setBoolean(KEY_READ_FEE_PAGE_SWITCH, bookInfoFee);

            int uploadDays = jsonObject.optInt(KEY_READ_TIME_UPLOAD_DAYS, 7);

            SPHelperTemp.getInstance().setInt(KEY_READ_TIME_UPLOAD_DAYS, uploadDays);
            // The static field is updated as well, so code that reads ReadUploadJson.uploadDays
            // sees the new value.
            ReadUploadJson.uploadDays = uploadDays;//同时更新阅读时长上报天数

            // Receives the whole object and reads its own fields. It runs last, so it is skipped
            // if any earlier step threw.
            AdScheduler.applyIntervalConfig(jsonObject);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

    }

    /**
     * Dispatches by message code, using only arg4 as the payload. Codes 9, 6, 17 and 21 reuse the
     * handlers from onConfigEvent but without its changed-value check.
     */
    @Override
    public void onMessageEvent(int what, int arg1, String arg2, String arg3, String arg4) {
        switch (what) {
            case 14:
                new BookUpdateChecker().handleConfig(arg4);
                break;
            case 8:
                SlideManager.getInstance().loadConfigString(arg4);
                break;
            case 19:
                SlideManager.getInstance().checkRankingUpdate(arg4);
                break;
            case 20:
                AutoDownloadFlags.applyAutoBuyConfig(arg4);
                break;
            case 13:
                AutoDownloadFlags.applyAutoDownloadConfig(arg4);
                break;
            case 9:
                applyConfig(arg4);
                break;
            case 2:
                onSimpleEvent(arg4);
                break;
            case 6:
                parseMasterConfig(arg4);
                break;
            case 17:
                AutoDownloadFlags.applySubscribeConfig(arg4);
                break;
            case 21:
                BookshelfSignManager.getInstance().refreshDigest(true);
                break;
            default:
                break;
        }
        // Every message, including unknown codes, is also forwarded to the ad proxy. Errors in
        // creating or calling the proxy are ignored, so they cannot affect the dispatch above.
        try {
            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
            adProxy.onEventMsg(what, arg4);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Target of message code 2; the body is empty, so those messages have no effect here.
     */
    public void onSimpleEvent(String json) {
    }

    /**
     * Saves the whole crash-log entry to SPHelperTemp before the network check, then starts a
     * LogUploadTask only when the current network type is allowed. messageSize is tripled, so 10
     * becomes 30, while 0 stays 0.
     */
    public void handleLogConfig(JSONObject json) {
        if (json == null)
            return;
        try {

            String url1 = json.optString("uploadUrl", "");
            String netType = json.optString("networkType", String.valueOf(-1));
            int fold = json.optInt("messageSize", 0);
            if (0 != fold) {
                fold = fold * 3;
            }
            int restore = json.optInt("reserveDays", 0);
            int time = json.optInt("uploadTime", 0);

            SPHelperTemp.getInstance().setString("key_upload_crashlog", json.toString());

            // A networkType of "-1", the default when the field is absent, means no restriction.
            // Otherwise Device.getNetType(), converted to a string, must match one of the listed
            // types.
            if (!netType.equals(String.valueOf(-1))) { //判断网络号是否相符
                if (!isNetworkTypeAllowed(netType, String.valueOf(Device.getNetType())))
                    return;
            }

            LogUploader config = new LogUploadConfig();
            String logdir = PATH.getLogDir() + ".cshiz";
            config.init(BehaviorTopics.CRASH_LOG, url1, fold, time, logdir, restore);
            new LogUploadTask(config);
        } catch (Exception e) {
        }
    }

    /**
     * Passes behavior-log limits straight to BEvent. Unlike the crash-log path, messageSize is
     * multiplied by six (5 becomes 30), and the network type is passed on rather than checked
     * here.
     */
    private void handleBehaviorConfig(JSONObject json) {
        if (json == null)
            return;
        try {
            int fold = 0;
            int restore = 0;
            int time = 0;
            long uploadLogInterval = 0L;

            String netType = json.optString("networkType", String.valueOf(-1));
            fold = json.optInt("messageSize", 0);
            if (0 != fold) {
                fold = fold * 6;
            }
            restore = json.optInt("reserveDays", 0);
            time = json.optInt("uploadTime", 0);
            uploadLogInterval = json.optLong("uploadLogInterval", 0);

            BEvent.updateConfig(fold, restore, time, netType, uploadLogInterval);

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * networkTypes为逗号分隔的网络类型列表，netType与其中任一项相同（忽略大小写）即可上传；
     * 拆分结果为空时，整个字符串需要相等才能上传
     */
    private boolean isNetworkTypeAllowed(String networkTypes, String netType) {
        // A blank list never allows upload. For "1,3" with netType "3", the split gives ["1","3"],
        // which matches. split drops trailing empty strings, so an input such as "," yields an
        // empty array.
        if (StringUtil.isBlank(networkTypes)) {
            return false;
        } else {
            String[] typeStrings = networkTypes.split(",");
            int len = typeStrings == null ? 0 : typeStrings.length;
            if (len == 0) {
                return networkTypes.equalsIgnoreCase(netType);
            } else {
                for (int i = 0; i < len; i++) {
                    if (typeStrings[i].equalsIgnoreCase(netType)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

}
