package app.idea;

/**
 * RequestListener 收到的应答，内容同 PluginInfoResult
 */
public class Response2<T> extends PluginInfoResult<T> {
}
