/*
 * Handles the album list request made by loadAssetList and moves every outcome onto the manager's
 * main handler. A response whose code field is 0 is parsed into Album objects and passed to
 * AssetListPostRunnable. A non-zero code, an exception while parsing and a failed request each
 * post their own runnable, and all three call callback.onFailed. Any other event number is
 * ignored.
 */
package cloud.ralrario;

import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

import app.presenter.CloudPresenter;
import app.util.JsonUtil;

import org.json.JSONObject;

class AssetListHttpListener implements PluginRely.IPluginHttpListener {
    final AlreBexManager manager;
    final CloudPresenter presenter;
    /**
     * Carries loadAssetList's loadMore flag: true extends manager.albums, false replaces it.
     */
    final boolean append;
    final AlreBexManager.AlbumListCallback callback;

    public AssetListHttpListener(AlreBexManager manager, CloudPresenter presenter, boolean append, AlreBexManager.AlbumListCallback callback) {
        this.manager = manager;
        this.presenter = presenter;
        this.append = append;
        this.callback = callback;
    }

    @Override
    public <T> void onHttpEvent(int event, Object obj, Object... in) {
        // event 0 reports a failed request, 5 a received response
        switch (event) {
            case 0: {
                manager.mainHandler.post(new AssetListNetErrorRunnable(this));
                break;
            }
            case 5: {
                try {
                    // A non-string obj throws ClassCastException here and takes the parse-error
                    // path.
                    JSONObject jsonObject = new JSONObject((String) obj);
                    // optInt gives 0 when "code" is absent, so a body without that field is parsed
                    // as a success.
                    if (jsonObject.optInt("code") == 0) {
                        List<Album> albumList = JsonUtil.parseArray((String) obj, Album.class);
                        manager.mainHandler.post(new AssetListPostRunnable(this, albumList));
                    } else {
                        manager.mainHandler.post(new AssetListErrorRunnable(this));
                    }
                } catch (Exception e) {
                    manager.mainHandler.post(new AssetListParseErrorRunnable(this));
                }
                break;
            }
        }
    }
}
