/*
 * Main-thread report that an album list response could not be parsed, via callback.onFailed.
 */
package cloud.ralrario;

class AssetListParseErrorRunnable implements Runnable {
    final AssetListHttpListener listener;

    public AssetListParseErrorRunnable(AssetListHttpListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.callback.onFailed();
    }
}
