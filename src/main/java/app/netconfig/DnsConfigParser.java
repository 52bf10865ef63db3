/*
 * Turns a signed network configuration response into a DownloadState holding domain replacements,
 * CDN backup domains and HTTPS settings. While parsing, it also pushes host overrides, expected
 * IPs and fallback IPs straight into HttpDns. parseConfig checks the response code, decodes the
 * Base64 payload and verifies its RSA signature before it reads any section. parseDnsMap handles
 * the enabled, items, domain and addrs layout that the anti_hijack and base_dns sections share,
 * producing a domain-to-address map.
 */
package app.netconfig;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.http.HttpDns;
import app.util2.RsaCrypto;
import app.util2.StringUtil;
import download.model.DownloadState;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsConfigParser {
    // The "data" payload is Base64 encoded and only used when its RSA signature verifies.
    public static DownloadState parseConfig(String str) {
        // Returns null for empty input, a non-zero code, a failed signature check, or any
        // exception in the main parse, which the outer catch logs.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject(str);
            if (jSONObject.getInt("code") == 0) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("body");
                DownloadState downloadState = new DownloadState();
                // The signature text is kept in downloadState.title and checked against the
                // decoded payload. That payload is then parsed again as the config JSON.
                downloadState.title = jSONObject2.optString("sign");
                str = new String(BASE64.decode(jSONObject2.optString("data")), "utf-8");
                // Nothing from the payload is applied, including the HttpDns updates below, unless
                // verification succeeds.
                if (!RsaCrypto.verify(str, downloadState.title, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB")) {
                    return null;
                }
                int i;
                JSONObject config = new JSONObject(str);
                ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();
                downloadState.items = concurrentHashMap;
                // Each replaced-domain entry becomes a QueueItem in items, keyed by its domain:
                // key holds the domain, count the replace type, and listeners the backup domains
                // in order. An entry without a backups array throws inside the outer try, so the
                // whole call returns null.
                JSONArray optJSONArray = config.optJSONArray("replacd_domains");
                if (optJSONArray != null) {
                    for (i = 0; i < optJSONArray.length(); i++) {
                        JSONObject replaceItem = optJSONArray.getJSONObject(i);
                        DownloadState.QueueItem queueItem = new DownloadState.QueueItem();
                        queueItem.listeners = new CopyOnWriteArrayList();
                        queueItem.key = replaceItem.optString("domain");
                        queueItem.count = replaceItem.optInt("replace_type");
                        JSONArray backups = replaceItem.optJSONArray("backups");
                        for (int i2 = 0; i2 < backups.length(); i2++) {
                            queueItem.listeners.add(backups.optString(i2));
                        }
                        // A later entry with the same domain replaces the earlier one.
                        downloadState.items.put(queueItem.key, queueItem);
                    }
                }
                // index is set to an empty map even when cdn_backups is absent, so it is never
                // left null after a successful parse.
                downloadState.index = new ConcurrentHashMap();
                JSONObject cdnBackups = config.optJSONObject("cdn_backups");
                if (cdnBackups != null) {
                    optJSONArray = cdnBackups.optJSONArray("items");
                    if (optJSONArray != null) {
                        for (i = 0; i < optJSONArray.length(); i++) {
                            jSONObject = optJSONArray.getJSONObject(i);
                            CopyOnWriteArrayList backupList = new CopyOnWriteArrayList();
                            str = jSONObject.optString("domain");
                            String fileType = jSONObject.optString("file_type");
                            // Backups are grouped first by file type, then by domain. Two items
                            // with file type a and domains x and y end up as one inner map under
                            // a, with x and y each holding their own backup list.
                            ConcurrentHashMap domainBackups = downloadState.index.get(fileType);
                            if (domainBackups == null) {
                                domainBackups = new ConcurrentHashMap();
                                downloadState.index.put(fileType, domainBackups);
                            }
                            // A missing backups array here also aborts the whole parse with null.
                            JSONArray backups = jSONObject.optJSONArray("backups");
                            for (int i3 = 0; i3 < backups.length(); i3++) {
                                backupList.add(backups.optString(i3));
                            }
                            domainBackups.put(str, backupList);
                        }
                    }
                }
                // HTTPS is treated as enabled when the flag is absent. entries stays unset when
                // domains is missing, and status stays unset when https_conf itself is missing.
                jSONObject = config.optJSONObject("https_conf");
                if (jSONObject != null) {
                    DownloadState.PendingFlags pendingFlags = new DownloadState.PendingFlags();
                    pendingFlags.enabled = jSONObject.optBoolean("enabled", true);
                    JSONArray httpsDomains = jSONObject.optJSONArray("domains");
                    if (httpsDomains != null) {
                        ArrayList<String> domains = new ArrayList<>();
                        for (i = 0; i < httpsDomains.length(); i++) {
                            domains.add(httpsDomains.optString(i));
                        }
                        pendingFlags.entries = domains;
                    }
                    downloadState.status = pendingFlags;
                }
                // This section has its own catch, so a bad address or a missing items array only
                // skips the host overrides while the rest of the parse continues. The overrides
                // are installed after every item is read, so a failure leaves HttpDns as it was.
                try {
                    jSONObject = config.optJSONObject("http_dns");
                    if (jSONObject != null && jSONObject.optBoolean("enabled")) {
                        optJSONArray = jSONObject.optJSONArray("items");
                        ConcurrentHashMap hostOverrides = new ConcurrentHashMap();
                        for (int i4 = 0; i4 < optJSONArray.length(); i4++) {
                            JSONObject item = optJSONArray.optJSONObject(i4);
                            if (item != null) {
                                str = item.optString("domain");
                                String addr = item.optString("addr");
                                // Items with an empty domain or address are skipped.
                                if (!(TextUtils.isEmpty(str) || TextUtils.isEmpty(addr))) {
                                    hostOverrides.put(str, InetAddress.getByName(addr));
                                }
                            }
                        }
                        HttpDns.setHostOverrides(hostOverrides);
                    }
                } catch (Throwable th) {
                    LOG.e(th);
                }
                jSONObject = config.optJSONObject("anti_hijack");
                // Expected IPs are applied, and the raw anti_hijack JSON is saved under
                // dns_config, only when parseDnsMap returns a map, meaning the section is present
                // and enabled.
                concurrentHashMap = parseDnsMap(jSONObject, false);
                if (concurrentHashMap != null) {
                    HttpDns.setExpectedIps(concurrentHashMap);
                    SPHelper.getInstance().setString("dns_config", jSONObject.toString());
                }
                // Fallback addresses are shuffled per domain, so their order can differ between
                // parses.
                concurrentHashMap = parseDnsMap(config.optJSONObject("base_dns"), true);
                if (concurrentHashMap != null) {
                    HttpDns.setFallbackIps(concurrentHashMap);
                }
                return downloadState;
            }
            return null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Returns null when the object is null, when "enabled" is absent or false, or on any
     * Throwable, including a missing "items" array. It never returns an empty map for a disabled
     * section. When shuffle is true, each domain's address list is shuffled.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsMap(JSONObject section, boolean shuffle) {
        try {
            if (section != null) {
                if (section.optBoolean("enabled")) {
                    ConcurrentHashMap<String, List<InetAddress>> dnsMap = new ConcurrentHashMap();
                    JSONArray items = section.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (item != null) {
                            String domain = item.optString("domain");
                            JSONArray addrs = item.optJSONArray("addrs");
                            // Items without a domain or an addrs array are skipped. Addresses that
                            // are empty or fail StringUtil.isIpAddress are dropped before lookup,
                            // and a lookup error drops only that address after logging it.
                            if (!(TextUtils.isEmpty(domain) || addrs == null)) {
                                List addrList = new ArrayList();
                                for (int i2 = 0; i2 < addrs.length(); i2++) {
                                    String addr = addrs.optString(i2);
                                    if (!TextUtils.isEmpty(addr) && StringUtil.isIpAddress(addr)) {
                                        try {
                                            addrList.add(InetAddress.getByName(addr));
                                        } catch (Exception e) {
                                            LOG.E("http", "DNSConfig error:" + addr + "|" + e.getMessage());
                                        }
                                    }
                                }
                                if (shuffle) {
                                    Collections.shuffle(addrList);
                                }
                                // A domain whose addresses were all dropped still maps to an empty
                                // list; a repeated domain replaces the earlier entry.
                                dnsMap.put(domain, addrList);
                            }
                        }
                    }
                    return dnsMap;
                }
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }
}
