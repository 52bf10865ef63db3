package app.http;

/**
 * Network wide values learned at run time.
 */
public class NetConfig {
    /** server time minus local time, in ms (set from the server's Date answer) */
    public static long serverTimeOffset;
}
