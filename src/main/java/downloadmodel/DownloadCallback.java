package downloadmodel;

import org.json.JSONObject;

/**
 * Receives book download status changes as JSON: {"bookId":..,"status":"download_start",...}.
 */
public interface DownloadCallback {
    void onStatusChanged(JSONObject status);
}
