package app.http;

/**
 * Base of the http channels: the channel id and the network state a request checks before it starts.
 */
public abstract class RequestBase {
    public int channelId;
    public NetworkState networkState;

    public int getChannelId() {
        return getClass().getName().hashCode();
    }

    public NetworkState createNetworkState() {
        return new NetworkState();
    }
}
