package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * Behaviour ids and topics that the server configuration may switch (ServerConfig sets the test topic).
 */
public class BID {
    /** topic of realtime events */
    public static String TOPIC_REALTIME = "android.ireader.user.readtime";
}
