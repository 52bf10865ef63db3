/*
 * Main-thread report of a non-zero album list response code through callback.onFailed.
 */
package cloud.ralrario;

class AssetListErrorRunnable implements Runnable {
    final AssetListHttpListener listener;

    public AssetListErrorRunnable(AssetListHttpListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.callback.onFailed();
    }
}
