/*
 * Click handler that dialogs pass to their buttons; subclasses implement onClick.
 */
package com.seltalia.fairyland.ui.widgets;

import android.view.View;

public abstract class DialogListener implements View.OnClickListener {
    @Override
    public abstract void onClick(View v);
}
