package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * Click on the step buttons at both ends of a seek bar.
 */
public interface ListenerSeekBtnClick {
    void onClick(View view, boolean isRight);
}
