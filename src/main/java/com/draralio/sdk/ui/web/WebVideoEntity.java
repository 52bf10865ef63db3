/*
 * Package-private fields filled from a page's video event JSON and read only inside this package.
 */
package com.draralio.sdk.ui.web;

/**
 * 网页内视频播放事件的 JSON
 */
public class WebVideoEntity {
    String video_id;
    String title;
}
