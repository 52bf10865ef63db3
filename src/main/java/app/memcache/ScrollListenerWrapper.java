/*
 * Decorates an AbsListView scroll listener. Scroll position events pass straight to the optional
 * wrapped listener, while scroll state changes are first reported to PluginRely and then
 * forwarded. The adapter and the two pause flags are only stored here.
 */
package app.memcache;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import imageloader.DigestCallback;

import com.torbedor.iReader.plugin.PluginRely;

public class ScrollListenerWrapper implements OnScrollListener
{

    public DigestCallback adapter;
    public boolean pauseOnScroll;
    public boolean pauseOnFling;
    public OnScrollListener wrappedListener;

    /**
     * Form with no wrapped listener, so only PluginRely hears state changes.
     */
    public ScrollListenerWrapper(DigestCallback adapter, boolean pauseOnScroll, boolean pauseOnFling)
    {
        this(adapter, pauseOnScroll, pauseOnFling, null);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Null when built with the three-argument constructor.
        if (wrappedListener != null)
        {
            wrappedListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // 通知插件滚动状态变化
        PluginRely.onScrollStateChanged(view, scrollState);
        if (wrappedListener != null)
        {
            wrappedListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Takes the listener to forward to; passing null turns forwarding into a no-op.
     */
    public ScrollListenerWrapper(DigestCallback adapter, boolean pauseOnScroll, boolean pauseOnFling, OnScrollListener wrappedListener)
    {
        this.adapter = adapter;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
        this.wrappedListener = wrappedListener;
    }
}
