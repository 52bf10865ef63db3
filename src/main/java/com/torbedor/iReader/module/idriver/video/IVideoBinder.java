/*
 * Declares the single call that builds an IVideoView for a Context.
 */
package com.torbedor.iReader.module.idriver.video;

import android.content.Context;

import com.torbedor.iReader.module.idriver.IBinder;

public interface IVideoBinder extends IBinder {
     IVideoView getVideoView(Context context);
}
