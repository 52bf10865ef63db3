/*
 * Keeps a local cache of web .css and .js files and serves them to a WebView. fetchConfig()
 * requests a JSON config, sending conditional headers built from the stored ETag and Last-Modified
 * values. The response body is parsed into up to three domains, up to fifteen source entries and
 * one zip entry, and the response headers update the stored validators. trimCache() then removes
 * unknown files from the cache directory and downloads whatever is missing, either the zip or the
 * single sources, trying each domain in turn. interceptResource() answers from the cached copy
 * when one exists.
 */
package app.reader.sync;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.util2.ArchiveExtractor;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class WebCacheManager {
    /**
     * Preference key under which the etag and last-modified values are stored as one string joined
     * by VALUE_SEPARATOR.
     */
    public static final String CACHE_KEY = "webview_cache_http";
    public static final String VALUE_SEPARATOR = ";";
    public static final String ETAG_HEADER = "etag";
    public static final String LAST_MODIFIED_HEADER = "last-modified";
    public static final String IF_NONE_MATCH_HEADER = "If-None-Match";
    public static final String IF_MODIFIED_SINCE_HEADER = "If-Modified-Since";

    public static final String TEMP_SUFFIX = ".tmp";
    public static final int MAX_DOMAIN_COUNT = 3;
    public static final int MAX_SOURCE_COUNT = 15;

    private List<String> domains;
    private List<CacheEntry> sources;
    /**
     * Maps each configured source fileName to true when the config is parsed; trimCache() sets it
     * to false when the file is found on disk, so entries still true are missing.
     */
    private HashMap<String, Boolean> fileStates;
    /**
     * Describes an archive holding the sources; it is downloaded instead of the single files once
     * the missing ones add up to its size.
     */
    private CacheEntry zipEntry;

    public class CacheEntry {
        public String url;
        public int size;
        public String fileName;
        public String extraInfo;
    }

    public WebCacheManager() {
        createCacheDir();
        ensureCollections();
    }

    public void ensureCollections() {
        if (domains == null) {
            domains = new ArrayList<String>();
        }

        if (sources == null) {
            sources = new ArrayList<CacheEntry>();
        }

        if (fileStates == null) {
            fileStates = new HashMap<String, Boolean>();
        }
    }

    public void fetchConfig() {
        HttpRequest httpRequest = new HttpRequest();
        // Index 0 holds the ETag and index 1 the Last-Modified value; the array is final so the
        // listener can compare against the values that were sent.
        final String[] validators = {"", ""};
        String localValidators = loadValidators();
        if (!TextUtils.isEmpty(localValidators)) {
            String[] vList = localValidators.split(VALUE_SEPARATOR);
            // A stored "e1;m1" gives two headers. A value with an empty second part, such as
            // "e1;", splits into one element because split drops trailing empty strings, so the
            // request goes out with no conditional headers.
            if (vList != null && vList.length == 2) {
                validators[0] = vList[0];
                validators[1] = vList[1];
                httpRequest.addHeader(IF_NONE_MATCH_HEADER, validators[0]);
                httpRequest.addHeader(IF_MODIFIED_SINCE_HEADER, validators[1]);
            }
        }

        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object obj) {
                switch (msgType) {
                    // config body received
                    case 5:
                        parseConfig((String) obj);
                        trimCache();
                        break;
                    // response headers received
                    case 10:
                        boolean needSave = false;
                        String etag = validators[0];
                        String lastModified = validators[1];
                        @SuppressWarnings("unchecked")
                        LinkedHashMap<String, String> headers = (LinkedHashMap<String, String>) obj;
                        // Each validator is replaced only if the response carries it and it
                        // differs from the one sent; a header that is absent keeps the previous
                        // value in the saved pair.
                        if (headers != null && headers.containsKey(ETAG_HEADER) &&
                                !headers.get(ETAG_HEADER).equals(etag)) {
                            etag = headers.get(ETAG_HEADER);
                            needSave = true;
                        }

                        if (headers != null && headers.containsKey(LAST_MODIFIED_HEADER) &&
                                !headers.get(LAST_MODIFIED_HEADER).equals(lastModified)) {
                            lastModified = headers.get(LAST_MODIFIED_HEADER);
                            needSave = true;
                        }

                        if (needSave) {
                            saveValidators(etag, lastModified);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        httpRequest.doGet(URL.URL_WEBVIEW_CACHE);
    }

    public static WebResourceResponse interceptResource(String url) {
        // Only .css and .js URLs that have a cached file get a response; any other URL, or a
        // failure opening the file, returns null.
        if (url.endsWith(".css") || url.endsWith(".js")) {
            String filePath = cachePathOf(urlToFileName(url));
            if (FILE.isExist(filePath)) {
                try {
                    String mimeType = url.endsWith(".css") ? "text/css" : "text/javascript";
                    return new WebResourceResponse(mimeType, "utf-8", new FileInputStream(filePath));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    private void trimCache() {
        // Needs a parsed config with at least one domain, one source and a zip entry;
        // parseConfig() leaves these empty on an empty or bad body, and then nothing is removed or
        // fetched.
        if (domains.size() <= 0 || sources.size() <= 0 || zipEntry == null) {
            return;
        }

        File cacheDir = new File(PATH.getWebViewCacheDir());
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            return;
        }

        boolean isZipValid = false;
        List<CacheEntry> invalidEntries = new ArrayList<CacheEntry>();
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return true;
            }
        });

        // known files on disk are marked false, unknown files are removed
        if (files != null) {
            for (int i = 0, len = files.length; i < len; i++) {
                String name = files[i].getName();
                if (fileStates.containsKey(name)) {
                    fileStates.put(name, false);
                } else {
                    files[i].delete();
                }
            }
        }

        // once the missing sources add up to the zip size, fetch the zip instead
        int totalSize = 0;
        for (int i = 0, len = sources.size(); i < len; i++) {
            CacheEntry sourceEntry = sources.get(i);
            // Sources whose file is on disk are false here and are skipped. Worked example: with a
            // zip of size 100 and missing sources of sizes 40, 30 and 50, the sum goes 40, 70,
            // then 120, which reaches 100, so only the zip is fetched; with only 40 and 30 missing
            // it stops at 70 and both sources are fetched.
            if (fileStates.containsKey(sourceEntry.fileName) &&
                    fileStates.get(sourceEntry.fileName)) {
                totalSize += sourceEntry.size;
                if (totalSize >= zipEntry.size) {
                    isZipValid = true;
                    break;
                }

                invalidEntries.add(sourceEntry);
            }
        }

        if (isZipValid) {
            downloadEntry(zipEntry, 0);
        } else {
            for (int i = 0, len=invalidEntries.size(); i < len; i++) {
                downloadEntry(invalidEntries.get(i), 0);
            }
        }
    }

    /**
     * Clears all earlier state first, so an empty or unparsable body leaves the manager with no
     * domains, sources or zip entry.
     */
    private void parseConfig(String config) {
        domains.clear();
        sources.clear();
        fileStates.clear();
        zipEntry = null;

        if (TextUtils.isEmpty(config)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(config);
            JSONArray jsonArray = jsonObject.optJSONArray("domain");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0,len=jsonArray.length(); i < len; i++) {
                    // Empty strings are skipped and do not count toward MAX_DOMAIN_COUNT; the loop
                    // stops as soon as three domains are kept.
                    if (!TextUtils.isEmpty(jsonArray.optString(i))) {
                        domains.add(jsonArray.optString(i));
                    }
                    if (domains.size() == MAX_DOMAIN_COUNT) {
                        break;
                    }
                }
            }

            JSONObject obj = jsonObject.optJSONObject("zip");
            if (obj != null) {
                zipEntry = new CacheEntry();
                zipEntry.url = obj.optString("url");
                zipEntry.size = obj.optInt("size");
                zipEntry.fileName = obj.optString("fileName");
            }

            jsonArray = jsonObject.optJSONArray("source");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0,len=jsonArray.length(); i < len; i++) {
                    obj = jsonArray.optJSONObject(i);
                    if (obj != null) {
                        CacheEntry entry = new CacheEntry();
                        entry.url = obj.optString("url");
                        entry.size = obj.optInt("size");
                        entry.fileName = obj.optString("fileName");

                        sources.add(entry);
                        // Duplicate fileNames each become a source entry but share one flag, so a
                        // missing duplicate adds its size to the zip total twice.
                        fileStates.put(entry.fileName, true);
                    }

                    // Counts only kept entries, since null array items add nothing; at most
                    // fifteen sources are kept.
                    if (sources.size() == MAX_SOURCE_COUNT) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void createCacheDir() {
        FILE.createDir(PATH.getWebViewCacheDir());
    }

    private void downloadEntry(final CacheEntry entry, final int index) {
        // Ends the chain once every domain has been tried, so index runs from 0 to
        // domains.size()-1. Entries with no size, URL or file name, or whose name would resolve
        // outside the cache directory, are never fetched.
        if (index >= domains.size() || entry == null || entry.size <= 0 ||
                TextUtils.isEmpty(entry.url) || TextUtils.isEmpty(entry.fileName) ||
                !isInsideCacheDir(entry.fileName)) {
            return;
        }

        HttpRequest httpRequest = new HttpRequest();
        // Downloads go to a .tmp file first, and interceptResource() checks only the final name,
        // so a partial download is never served.
        final String tempPath = cachePathOf(entry.fileName) + TEMP_SUFFIX;
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object obj) {
                switch (msgType) {
                    // download finished
                    case 7:
                        // The size in the config is the only check: a file of any other length is
                        // discarded and the next domain is tried.
                        if (isFileValid(tempPath, entry.size)) {
                            String filePath = cachePathOf(entry.fileName);
                            FILE.rename(tempPath, filePath);
                            if (entry.fileName.endsWith(".zip")) {
                                ArchiveExtractor ext = new ArchiveExtractor();
                                // Archive contents are unpacked into the cache directory itself,
                                // where their names must match configured sources to survive a
                                // later trimCache(); the zip is removed only when extraction
                                // succeeds.
                                if (ext.extract(filePath, PATH.getWebViewCacheDir(), true)) {
                                    FILE.delete(filePath);
                                }
                            }
                        } else {
                            FILE.delete(tempPath);
                            downloadEntry(entry, index + 1);
                        }
                        break;
                    // download failed, try the next domain
                    case 0:
                        downloadEntry(entry, index + 1);
                        break;
                    default:
                        break;
                }
            }
        });

        // The domain and the entry url are joined with no separator added, so any slash between
        // them must come from one of the two strings.
        httpRequest.downloadFileOverwrite(domains.get(index) + entry.url, tempPath);
    }

    /**
     * Stores both validators as one string; for example etag "e1" and last-modified "m1" become
     * "e1;m1", which fetchConfig() splits back in the same order.
     */
    public static void saveValidators(String etag, String lastMod) {
        String values = etag + VALUE_SEPARATOR + lastMod;
        if (!TextUtils.isEmpty(values)) {
            SPHelperTemp.getInstance().setString(CACHE_KEY, values);
        }
    }

    public static String loadValidators() {
        return SPHelperTemp.getInstance().getString(CACHE_KEY, "");
    }

    /**
     * Resolves .. and links in a name taken from the config and accepts it only if the result
     * stays under the cache directory; any error counts as outside.
     */
    private static boolean isInsideCacheDir(String fileName) {
        try {
            String dir = PATH.getWebViewCacheDir();
            String basePath = new File(dir).getCanonicalFile().getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            String targetPath = new File(dir + fileName).getCanonicalFile().getPath();
            return targetPath.startsWith(basePath);
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean isFileValid(String filePath, int size) {
        return FILE.isExist(filePath) && FILE.getSize(filePath) == size;
    }

    public static String urlToFileName(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                java.net.URL target = new java.net.URL(url);
                // Example: a URL whose path is /static/css/a.css gives static_css_a.css. getPath()
                // leaves out the query string, and an empty or malformed URL yields an empty name.
                return target.getPath().substring(1).replace("/", "_");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    public static String cachePathOf(String fileName) {
        return PATH.getWebViewCacheDir() + fileName;
    }
}
