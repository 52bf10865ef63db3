/*
 * Downloads a host-mapping configuration and rewrites request URLs with it. StartCheckTask resets
 * the failover counter and calls requestConfig from a random slot of cloudConfUrls. On failure the
 * listener moves to the next slot; on a parsed result it replaces config and rebuilds hostMap.
 * mapHost, isMappedUrl and getOriginalHost read hostMap, while mapUrlByIndex and restoreUrl read
 * config.index, and each returns its input unchanged until a fetch has succeeded.
 */
package dns;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.SingleThreadTask;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import app.netconfig.DnsConfigParser;
import download.model.DownloadState;
import download.model.DownloadState.QueueItem;

public class DnsManager {
	public static final String TAG = "DnsManager";
	/**
	 * Caps the failovers per check, giving at most four requests, and bounds mapUrlByIndex's index
	 * to 0..2.
	 */
	public static final int MAX_RETRY_COUNT = 3;
	public static final String HTTP_PREFIX = "http://";
	public static volatile DnsManager instance;
	/**cloudConf的备份域名*/
	public ArrayList<String> cloudConfUrls = new ArrayList<String>();
	/**存储映射关系*/
	public ConcurrentHashMap<String, String> hostMap;
	/**
	 * Last successfully parsed configuration; null until then, and a failed fetch keeps the
	 * previous one.
	 */
	public DownloadState config;
	public Handler mainHandler;
	/**
	 * Counts failovers in the current check; the cloudConfUrls slot comes from the retry argument
	 * instead.
	 */
	public int urlIndex = 0;

	public DnsManager() {
		cloudConfUrls.add("https://domain01.conf1.example/cloudconf/confs");
		cloudConfUrls.add("https://domain02.conf1.example/cloudconf/confs");
		cloudConfUrls.add("https://domain01.conf2.example/cloudconf/confs");
		cloudConfUrls.add("https://domain01.conf3.example/cloudconf/confs");
		cloudConfUrls.add("https://domain03.conf1.example/cloudconf/confs");
		cloudConfUrls.add("https://domain02.conf2.example/cloudconf/confs");
		cloudConfUrls.add("https://domain02.conf3.example/cloudconf/confs");
		cloudConfUrls.add("https://domain03.conf3.example/cloudconf/confs");
		cloudConfUrls.add("https://domain03.conf2.example/cloudconf/confs");
		cloudConfUrls.add("https://domain04.conf1.example/cloudconf/confs");
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 判断该url的host是否为映射后的地址
	 */
	public boolean isMappedUrl(String url) {
		// True only when the host is one of hostMap's values, that is, a URL mapHost already
		// rewrote; an empty URL or no map yet gives false.
		boolean mapped = false;
		if (TextUtils.isEmpty(url)) {
			return mapped;
		}
		if (hostMap != null) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			if (!TextUtils.isEmpty(host) && hostMap.containsValue(host)) {
				mapped = true;
			}
		}
		return mapped;
	}

	public static DnsManager getInstance() {
		if (instance == null) {
			synchronized (DnsManager.class) {
				if (instance == null) {
					instance = new DnsManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 启动DNS配置下载和解析
	 */
	public void startCheck() {
		new SingleThreadTask(new StartCheckTask()).execute();
	}

	/**
	 * 获取DNS配置
	 */
	public DownloadState getConfig() {
		return config;
	}

	private void requestConfig(final int retry) {
		String random = UUID.randomUUID().toString();
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest httpRequest, int what, Object outObject) {
				switch (what) {
				// With a start slot of 7 and ten URLs, failures try 7, 8, 9, then 0 (10 % 10); the
				// fourth failure finds urlIndex at 3 and stops.
				case 0:
					// 请求失败，换下一个备份域名重试
					if (urlIndex < MAX_RETRY_COUNT) {
						urlIndex++;
						requestConfig(retry + 1);
					}
					break;
				case 5:
					if (outObject instanceof String) {
						// Only a String payload that parses to non-null replaces config and
						// hostMap; otherwise both keep their previous values.
						DownloadState downloadState = DnsConfigParser.parseConfig((String) outObject);
						if (downloadState != null) {
							config = downloadState;
							hostMap = new ConcurrentHashMap<String, String>();
							Iterator<String> iterator = config.items.keySet().iterator();
							while (iterator.hasNext()) {
								String key = iterator.next();
								QueueItem item = config.items.get(key);
								// Only items with count 0 and at least one listener are mapped,
								// each to one listener chosen at random; hosts absent from the new
								// config lose their mapping because the map is rebuilt.
								if (item != null && item.count == 0) {
									if (item.listeners != null && item.listeners.size() > 0) {
										String value = item.listeners.get(pickRandomIndex(item.listeners.size()));
										if (!TextUtils.isEmpty(value)) {
											hostMap.put(key, value);
										}
									}
								}
							}
						}
					}
					break;
				}
			}
		});
		String url = cloudConfUrl(retry) + "?random=" + random + "&p2=" + Device.CLIENT_ID
				+ "&p3=" + Device.APP_UPDATE_VERSION;
		// No retries inside the request; failover comes from the listener's rotation.
		httpRequest.setMaxRetries(0);
		httpRequest.doGetSync(url);
	}

	/**
	 * 系统属性 ireader.server 设定时, 配置从该服务的 /cloudconf/confs 取, 否则轮换备份域名
	 */
	private String cloudConfUrl(int retry) {
		String server = System.getProperty(com.torbedor.iReader.app.URL.SERVER_PROPERTY);
		if (!TextUtils.isEmpty(server)) {
			// A trailing slash is trimmed, so "s" and "s/" both give "s/cloudconf/confs".
			return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + "/cloudconf/confs";
		}
		return cloudConfUrls.get(retry % cloudConfUrls.size());
	}

	private int pickRandomIndex(int size) {
		int index = 0;
		// The result is 0..size-1 because Math.random() is below 1; size 10 with 0.97 gives 9.
		index = (int) (Math.random() * size);
		return index;
	}

	/**
	 * 将HostMap中相关url的host转换
	 * 
	 * @param url
	 *            需要映射的url
	 */
	public String mapHost(String url) {
		if (!TextUtils.isEmpty(url) && hostMap != null && hostMap.size() != 0) {
			String host = Uri.parse(url).getHost();
			if (!TextUtils.isEmpty(host) && hostMap.containsKey(host)) {
				String mappedHost = hostMap.get(host);
				if (!TextUtils.isEmpty(mappedHost)) {
					String result = url.replace(host, mappedHost);
					LOG.e(result);
					return result;
				}
			}
		}
		return url;
	}
	/**
	 * 按actionName和索引将url的host与端口替换为配置中的备用地址
	 */
	public String mapUrlByIndex(String url, String actionName, int index) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(actionName) || index > MAX_RETRY_COUNT-1) {
			return url;
		}
		if (config == null||config.index == null || config.index.size() == 0) {
			return url;
		}
		Uri uri = Uri.parse(url);
		String hostWithPort = uri.getHost();
		int port = uri.getPort();
		if (port != -1) {
			hostWithPort = hostWithPort + ":" + port;
		}
		if (!TextUtils.isEmpty(hostWithPort)  ) {
			if (config.index.containsKey(actionName)) {
				ConcurrentHashMap<String, CopyOnWriteArrayList<String>> chm = config.index.get(actionName);
				if (chm!=null&&chm.containsKey(hostWithPort)) {
					CopyOnWriteArrayList<String> cow = chm.get(hostWithPort);
					if (cow != null && cow.size()>=index+1&&!TextUtils.isEmpty(cow.get(index))) {
						return url.replace(hostWithPort, cow.get(index));
					}
				}
			}
		}
		return url;
	}
	/**
	 * 还原URL
	 * @param url
	 * @param actionName
	 */
	public String restoreUrl(String url, String actionName) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(actionName) ) {
			return url;
		}
		if (config == null||config.index == null || config.index.size() == 0) {
			return url;
		}
		Uri uri = Uri.parse(url);
		String hostWithPort = uri.getHost();
		int port = uri.getPort();
		if (port != -1 && !TextUtils.isEmpty(hostWithPort)) {
			hostWithPort = hostWithPort + ":" + port;
		}
		if (!TextUtils.isEmpty(hostWithPort)) {
			if (config.index.containsKey(actionName)){
				ConcurrentHashMap<String, CopyOnWriteArrayList<String>> chm = config.index.get(actionName);
				// Reverse of mapUrlByIndex: the first key whose list contains this host:port
				// replaces it; map order is unspecified, so an entry listed under two keys may
				// restore to either.
				Set<String> keys= chm.keySet();
				for (String key : keys ) {
					CopyOnWriteArrayList<String> cow = chm.get(key);
					if (cow == null ) {
						continue;
					}
					for (int i = 0; i < cow.size(); i++) {
						if (hostWithPort.equals(cow.get(i))) {
							return url.replace(hostWithPort, key);
						}
					}
				}
			}
		} 
		return url;
	}
	
	/**
	 * 获取原始host。
	 * 从<key,ip:port>中获取key，ip为ip地址
	 * @param ip ip:port、ip、host:port或host
	 * @return key或传入的ip
	 */
	public String getOriginalHost(String ip) {
		// containsValue needs an exact match, then the loop compares ignoring case and returns the
		// first such key; no match returns the input.
		if (!TextUtils.isEmpty(ip) && hostMap != null && hostMap.containsValue(ip)) {
			Iterator<String> iterator = hostMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (ip.equalsIgnoreCase(hostMap.get(key))) {
					return key;
				}

			}
		}
		return ip;
	}

	/**
	 * 获取不带协议的host
	 */
	public String getHostWithPort(String url) {
		String host = null;
		try {
			Uri uri = Uri.parse(url);
			String hostString = uri.getHost();
			int port = uri.getPort();
			// Only a positive port is appended; a URL with no host, or any exception (logged),
			// gives null.
			if (port > 0) {
				host = hostString + ":" + port;
			} else {
				host = hostString;
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		return host;
	}

	public class StartCheckTask implements Runnable {
		@Override
		public void run() {
			LOG.v("startCheck");
			// Reset so each check gets its full failovers, starting from a random slot.
			urlIndex = 0;
			requestConfig(pickRandomIndex(cloudConfUrls.size()));
		}
	}
}
