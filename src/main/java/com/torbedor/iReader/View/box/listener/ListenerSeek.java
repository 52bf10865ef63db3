package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * Seek bar callbacks: adjust while dragging, onSeek when the value is settled.
 */
public interface ListenerSeek {
    void adjust(View view, int progress, int max);

    void onSeek(View view, int progress, int max);
}
