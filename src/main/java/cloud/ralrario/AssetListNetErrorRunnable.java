/*
 * Main-thread report of a failed album list request through callback.onFailed.
 */
package cloud.ralrario;

class AssetListNetErrorRunnable implements Runnable {
    final AssetListHttpListener listener;

    public AssetListNetErrorRunnable(AssetListHttpListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.callback.onFailed();
    }
}
