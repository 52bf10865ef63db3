/*
 * Stand-in for the reader's plugin server (URL_CLIENT_PLUGIN, <base>/zybk/api/plugin/...): a catalogue
 * of published plugin builds (id -> version and zip). check answers with the newest build when it is
 * newer than the client's version (code 1: nothing newer, 2: no such plugin); download serves the zip.
 * The stand-in signs nothing: a published zip holds exactly the files its publisher gave, so a
 * plugin.meta not made with the maker's key is refused by the client's check.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PluginBackend {

    static final String PREFIX = "/zybk/api/plugin/";
    static final int CODE_NO_UPDATE = 1;
    static final int CODE_NO_PLUGIN = 2;

    static final class Build {
        final double version;
        final byte[] zip;

        Build(double version, byte[] zip) {
            this.version = version;
            this.zip = zip;
        }
    }

    static final Map<String, Build> CATALOGUE = new HashMap<>();
    private static final Gson GSON = new Gson();

    private PluginBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(PREFIX, PluginBackend::serve);
    }

    /** The plugin's maker publishes a build: the zip holds the given files (path -> bytes) as given */
    public static void publish(String id, double version, Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        synchronized (StandInServer.class) {
            CATALOGUE.put(id, new Build(version, bos.toByteArray()));
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        AccountBackend.parseQuery(ex.getRequestURI().getRawQuery(), p);
        if (path.startsWith(PREFIX + "download/")) {
            String name = path.substring((PREFIX + "download/").length());
            int dash = name.lastIndexOf('-');
            Build build = dash < 0 ? null : CATALOGUE.get(name.substring(0, dash));
            if (build == null || !name.equals(name.substring(0, dash) + "-" + build.version + ".zip")) {
                StandInServer.reply(ex, 404, "text/plain", "no such build".getBytes(StandardCharsets.UTF_8));
            } else {
                StandInServer.reply(ex, 200, "application/zip", build.zip);
            }
            return;
        }
        Map<String, Object> answer;
        if (!path.equals(PREFIX + "check")) {
            answer = AccountBackend.answer(404, "no such path: " + path, null);
        } else {
            answer = check(p.get("plugin_id"), p.get("plugin_version"), "http://" + StandInServer.header(ex, "Host"));
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> check(String id, String clientVersion, String base) {
        Build build = id == null ? null : CATALOGUE.get(id);
        if (build == null) {
            return AccountBackend.answer(CODE_NO_PLUGIN, "没有这个插件", null);
        }
        double have;
        try {
            have = Double.parseDouble(clientVersion);
        } catch (RuntimeException e) {
            have = 0;
        }
        if (build.version <= have) {
            return AccountBackend.answer(CODE_NO_UPDATE, "已是最新版本", null);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", id);
        body.put("version", String.valueOf(build.version));
        body.put("downloadType", "1");
        body.put("downloadUrl", base + PREFIX + "download/" + id + "-" + build.version + ".zip");
        body.put("diffUrl", "");
        return AccountBackend.answer(0, "", body);
    }
}
