/*
 * Callbacks for when a holder's view is attached to or detached from the window.
 */
package com.draralio.sdk.common.ui.recycle;

public interface ViewAttachedToWindowListener<H extends BaseViewHolder> {
    void onViewAttachedToWindow(H holder);

    void onViewDetachedFromWindow(H holder);
}
