/*
 * Stand-in for the reader's audio-book servers: the related editions of a book (voice/relation:
 * the text book's audio edition, or the audio book's plain and fine text editions), from a small
 * catalogue kept here; tests may add editions to it. Answers are the reader's
 * {"code", "msg", "body"} JSON.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AudioBackend {

    public static final String RELATION = "/zybk/api/voice/relation";
    /** 关联类型: 1 按章节对应 */
    public static final int BY_CHAPTER = 1;

    /** 版本目录: {普通版(文字) id, 精装版 id (0 无), 听书版 id, 关联类型} */
    public static final List<int[]> EDITIONS = new ArrayList<>();
    /** 每本书被问关联的次数: bid -> count */
    public static final Map<Integer, Integer> RELATION_HITS = new LinkedHashMap<>();

    static {
        EDITIONS.add(new int[]{11662505, 0, 30001, BY_CHAPTER});
        EDITIONS.add(new int[]{11164815, 11164816, 30002, 0});
    }

    private AudioBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(RELATION, AudioBackend::relation);
    }

    /** from=read: bid 为文字书, 回听书版; from=ting: bid 为听书, 回普通版与精装版 */
    static void relation(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        int bid;
        try {
            bid = Integer.parseInt(p.get("bid"));
        } catch (RuntimeException e) {
            SettingsBackend.answer(ex, 1, "参数错误", null);
            return;
        }
        String from = p.get("from");
        if (!"read".equals(from) && !"ting".equals(from)) {
            SettingsBackend.answer(ex, 1, "参数错误", null);
            return;
        }
        RELATION_HITS.merge(bid, 1, Integer::sum);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("relationPzBookId", 0);
        body.put("relationJzBookId", 0);
        body.put("relationType", 0);
        for (int[] e : EDITIONS) {
            if ("read".equals(from) && (e[0] == bid || e[1] == bid)) {
                body.put("relationPzBookId", e[2]);
                body.put("relationType", e[3]);
            } else if ("ting".equals(from) && e[2] == bid) {
                body.put("relationPzBookId", e[0]);
                body.put("relationJzBookId", e[1]);
                body.put("relationType", e[3]);
            }
        }
        SettingsBackend.answer(ex, 0, "", body);
    }
}
