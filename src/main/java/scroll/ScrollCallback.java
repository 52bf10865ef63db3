package scroll;

/**
 * Told when paging runs past the last page or before the first one.
 */
public interface ScrollCallback {
    void onReachEnd();

    void onReachStart();
}
