/*
 * Process-wide map from splash image paths with a download in progress to the owning SplashAd. All
 * access is synchronized on the class, and registering an already-present path keeps the first ad.
 */
package app.splash;

import java.util.HashMap;

public class SplashAdRegistry {
    public static HashMap<String, SplashAd> splashAds = new HashMap<String, SplashAd>();

    public static synchronized void register(String path, SplashAd ad) {
        if (!splashAds.containsKey(path)) {
            splashAds.put(path, ad);
        }
    }

    public static synchronized void unregister(String path) {
        if (splashAds.containsKey(path)) {
            splashAds.remove(path);
        }
    }

    public static synchronized boolean isRegistered(String path) {
        return splashAds.containsKey(path);
    }
}
