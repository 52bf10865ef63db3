/*
 * A single callback that receives the MenuItem picked.
 */
package com.torbedor.iReader.ui.window;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

public interface ListenerSite {
    void onSite(MenuItem item);
}
