// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobad.feeds;

/** 可直接交给组件渲染的广告素材; 替身 SDK 从不返回它 */
public interface XAdNativeResponse extends NativeResponse {
}
