/*
 * Holds the intent and bundle keys and file suffixes used by the player code, plus two mutable
 * static fields with no guarding.
 */
package app.voice;

/**播放器 常量集合
 */
public class PlayConstants {

    // 快速播放
    public static final String PLAY_NET_FAST_KEY = "play_net_fast";

    /**
     * The extra key that AudioPlayEntryUtils and BookRelationManager use for the request type sent
     * to ClubPlayerActivity.
     */
    public static final String KEY_REQ_TYPE = "reqType";

    public static final String TOKEN_SUFFIX = ".token";

    public static final String KEY_ALBUM_ID = "albumId";

    /**
     * Holds the same string as KEY_ALBUM_ID, so both names read and write the same extra.
     */
    public static final String KEY_ALBUM_ID_LEGACY = "albumId";

    public static final String KEY_AUDIO_ID = "audioId";

    //是否播放
    public static final String KEY_IS_PLAY = "isPlay";

    public static final String ABK_SUFFIX = ".abk";

    public static final String ONLINE_SUFFIX = ".online";
    //下载列表id
    public static final String KEY_DOWNLOAD_ID_LIST = "downloadIdList";

    public static long lastAccessTime = 0;

    public static String playKey;

    /**
     * Returns 0 for any input, including null. Being synchronized, calls lock on the class.
     */
    public static synchronized long parseDuration(String duration) {
        return 0L;
    }

}
