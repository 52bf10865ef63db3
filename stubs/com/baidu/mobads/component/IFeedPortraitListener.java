// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobads.component;

public interface IFeedPortraitListener {
    void playRenderingStart();

    void playCompletion();

    void playError();

    void playPause();

    void playResume();
}
