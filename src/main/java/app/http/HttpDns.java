/*
 * OkHttp Dns that resolves a host through several sources in order: a fixed override, a cached or
 * fresh resolution from NetUtils2, a check against expected addresses, an HTTP lookup service, a
 * fallback list, and finally the system resolver. When the resolved address is not in the host's
 * expected list, the address from the HTTP lookup replaces it if one can be obtained, and the
 * outcome is reported. Cached entries are served at once while a PrefetchTask refreshes them in
 * the background. All maps are static and shared by every instance; the setters replace them
 * whole, which is why the fields are volatile.
 */
package app.http;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

public class HttpDns implements Dns {
    public static final String DNSPOD_URL = "http://119.29.29.29/d?dn=";
    /** 系统属性: DNSPod 查询地址, 如 http://127.0.0.1:8080/d?dn= ; 未设时用 ireader.server 下的 /d?dn= , 两者都未设时不查询 */
    public static final String DNSPOD_PROPERTY = "ireader.dnspod";

	/**
	 * Per-host lists of accepted addresses; only hosts present here get the mismatch check.
	 */
	public static volatile ConcurrentHashMap<String, List<InetAddress>> expectedIps = new ConcurrentHashMap<String, List<InetAddress>>();
    /**
     * Results of queryDnspod; nothing in this class removes them.
     */
    public static volatile ConcurrentHashMap<String, InetAddress> dnspodCache = new ConcurrentHashMap<String, InetAddress>();
    /**
     * Last address resolved for each host, returned at once and refreshed in the background.
     */
    public static volatile ConcurrentHashMap<String, InetAddress> ipCache = new ConcurrentHashMap<String, InetAddress>();
    /**
     * A host with an entry here gets that address and skips every other step.
     */
    public static volatile ConcurrentHashMap<String, InetAddress> hostOverrides = new ConcurrentHashMap<String, InetAddress>();
    public static volatile ConcurrentHashMap<String, List<InetAddress>> fallbackIps = new ConcurrentHashMap<String, List<InetAddress>>();

    /**
     * Each successful step returns a list holding one address, except the fallback list, which is
     * returned as stored.
     */
    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }

        InetAddress ipAddr = null;
        // A ConcurrentHashMap cannot hold null values, so the null check only matters if the entry
        // is removed between containsKey and get.
        if (hostOverrides.containsKey(hostname)) {
            ipAddr = hostOverrides.get(hostname);
            if (ipAddr != null)
                return Collections.singletonList(ipAddr);
        }
        // First sight of a host resolves on the calling thread; a failure is swallowed and leaves
        // ipAddr null.
        if (!ipCache.containsKey(hostname)) {
            try {
                ipAddr = NetUtils2.resolveHost(hostname);
            } catch (Exception e) {
            }

            if (ipAddr != null)
                ipCache.put(hostname, ipAddr);
        } else {
            // A cache hit returns at once but queues a refresh so the next lookup may see a newer
            // address.
            ipAddr = ipCache.get(hostname);
            TaskExecutor.execute(new PrefetchTask(hostname));
        }

        if (expectedIps.containsKey(hostname)) {
            List<InetAddress> expected = expectedIps.get(hostname);
            // A null ipAddr is never in the list, so a failed resolution also takes the
            // lookup-service path; for example, expected [A] with a resolved B asks the service.
            if (expected != null && !expected.contains(ipAddr)) {
                if (ipAddr != null)
                    ReportUtils.log(-1, false, "dns hijack::" + ipAddr.toString());
                InetAddress realAddress = dnspodCache.get(hostname);
                if (realAddress == null) {
                    realAddress = queryDnspod(hostname);
                    if (realAddress != null) {
                        ReportUtils.log(-1, false, "getDnspod ip:" + realAddress.toString());
                        dnspodCache.put(hostname, realAddress);
                    } else
                        ReportUtils.report(6, hostname);
                }
                // When the service gives no address, the mismatched address (or none) falls
                // through to the steps below.
                if (realAddress != null) {
                    if (ipAddr != null) {
                        ReportUtils.log(-1, false, "fixdns:" + ipAddr.toString() + "->" + realAddress.toString());
                    }
                    ReportUtils.report(1, hostname, ipAddr, true);
                    return Collections.singletonList(realAddress);
                }

                ReportUtils.report(1, hostname, ipAddr, false);
            }
        }
        if (ipAddr != null) {
            return Collections.singletonList(ipAddr);
        }
        // Reached when local resolution failed, or when the address matched the expected list.
        ipAddr = dnspodCache.get(hostname);
        if (ipAddr == null) {
            ipAddr = queryDnspod(hostname);
        }
        if (ipAddr != null) {
            return Collections.singletonList(ipAddr);
        }
        // The stored list is returned as it is, even if it is empty.
        if (fallbackIps.containsKey(hostname)) {
            return fallbackIps.get(hostname);
        }
        // Last resort; this throws UnknownHostException if the system cannot resolve the host
        // either.
        return Dns.SYSTEM.lookup(hostname);
    }



    /**
     * Null clears the current map; a non-null map replaces it, and the caller's map is then used
     * directly.
     */
    public static void setFallbackIps(ConcurrentHashMap<String, List<InetAddress>> fallbackIps) {
        if (fallbackIps == null)
            HttpDns.fallbackIps.clear();
        else
            HttpDns.fallbackIps = fallbackIps;
    }

    /**
     * The caller's map is used directly, so later changes to it affect lookups.
     */
    public static void setExpectedIps(ConcurrentHashMap<String, List<InetAddress>> expectedIps) {
		HttpDns.expectedIps = expectedIps;
	}

	public static ConcurrentHashMap getIpCache() {
		return ipCache;
	}

	/**
	 * Background refresh of one ipCache entry; a null result leaves the old entry, and an
	 * exception is reported with code 5.
	 */
	public static class PrefetchTask implements Runnable {
		public String hostname;

		public PrefetchTask(String hostname) {
			super();
			this.hostname = hostname;
		}

		@Override
		public void run() {
			if (!TextUtils.isEmpty(hostname))
			try {
				InetAddress ipAddr = NetUtils2.resolveHost(hostname);
				if (ipAddr != null)
					getIpCache().put(hostname, ipAddr);
			} catch (Throwable tt) {
				ReportUtils.report(5, hostname);
			}
		}
	}

    /**
     * Returns null on an empty host, no configured address, a non-200 reply, empty text or any
     * exception.
     */
    public static InetAddress queryDnspod(String hostname) {
        if (TextUtils.isEmpty(hostname))
            return null;
        HttpURLConnection httpConn = null;
        try {
            String dnspod = dnspodUrl();
            if (dnspod == null)
                return null;
            // The hostname is appended as it is, without URL encoding.
            StringBuilder urlbuilder = new StringBuilder(dnspod).append(hostname);
            URL url = new URL(urlbuilder.toString());
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(10 * 1000);
            httpConn.setReadTimeout(20 * 1000);
            httpConn.setUseCaches(false);
            int httpCode = httpConn.getResponseCode(); // get http code
            // Timeouts are 10 s to connect and 20 s to read.
            if (httpCode == HttpURLConnection.HTTP_OK) { // get data only

                InputStream is = httpConn.getInputStream();
                if (is == null) {
                    return null;
                }
                String ret = NetUtils2.readString(is);
                if (ret != null)
                    ret = ret.split(";")[0].trim();
                if (ret != null && !TextUtils.isEmpty(ret)) {
                    return InetAddress.getByName(ret);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查询地址取自设置, 不直接访问代码中写定的 DNSPOD_URL
     */
    public static String dnspodUrl() {
        // DNSPOD_PROPERTY takes precedence; with neither property set, no query is made.
        String url = System.getProperty(DNSPOD_PROPERTY);
        if (!TextUtils.isEmpty(url))
            return url;
        String server = System.getProperty(com.torbedor.iReader.app.URL.SERVER_PROPERTY);
        if (TextUtils.isEmpty(server))
            return null;
        // A trailing slash is dropped first, so server values "X/" and "X" both give "X/d?dn=".
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + "/d?dn=";
    }

    /**
     * The caller's map is used directly.
     */
    public static void setHostOverrides(ConcurrentHashMap<String, InetAddress> hostnameIpMapping)
    {
        HttpDns.hostOverrides = hostnameIpMapping;
    }
}
