/*
 * Builds the AlbumLoader for a resource type. Types 26 and 27 both get VoiceAssetLoader and 28
 * gets CartoonAssetLoader; any other type returns null, so callers must check the result.
 */
package download;

import app.cartoon2.CartoonAssetLoader;

/**
 * 下载资源加载器工厂类
 */
public class LoaderFactory {

    public static AlbumLoader createLoader(int type, int bookId) {
        AlbumLoader loader = null;
        switch (type) {
            case 26:
            case 27:
                loader = new VoiceAssetLoader(type, bookId);
                break;
            case 28:
                loader = new CartoonAssetLoader(type, bookId);
                break;
            default:
                return null;
        }
        return loader;
    }
}
