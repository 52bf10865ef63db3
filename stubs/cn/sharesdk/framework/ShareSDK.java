// Stand-in for the ShareSDK entry point: knows the WeChat platform only (itself a stand-in).
package cn.sharesdk.framework;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat();
        }
        return null;
    }
}
