/*
 * Callback for taps on the detail header, giving the tapped view and its position.
 */
package com.draralio.sdk.ui.video.holder;

import android.view.View;

public interface OnHeadClickListener {
    void onClick(View view, int position);
}
