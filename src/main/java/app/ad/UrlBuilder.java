/*
 * Builds a request URL from collected query parameters. It adds the user name as usr when
 * non-empty and PluginRely's sign parameters, encodes the map with Util, then passes the result
 * through PluginRely.appendURLParam.
 */
package app.ad;

import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    public String url;

    public Map<String, String> params;

    public UrlBuilder(String url) {
        this.url = url;
        this.params = new HashMap<>();
    }

    /**
     * Map.put replaces any earlier value for the same key. Returns this so calls can be chained.
     */
    public UrlBuilder addParam(String paramKey, String paramValue) {
        params.put(paramKey, paramValue);
        return this;
    }

    public String build() {
        String user = PluginRely.getUserName();
        if (!TextUtils.isEmpty(user)) {
            params.put("usr", user);
        }
        PluginRely.addSignParam(params);
        String urlParam = Util.getUrledParamStr(params, "usr");
        LOG.D("getSignUrl", "getSignUrl sign: " + urlParam);
        return PluginRely.appendURLParam(url + "?" + urlParam);
    }
}
