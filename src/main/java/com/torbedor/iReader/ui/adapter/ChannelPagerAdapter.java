/*
 * Supplies ViewPager pages for a list of channels. Each page is a fragment's view, and the adapter
 * drives the fragment lifecycle callbacks by hand instead of going through a FragmentManager.
 * instantiateItem either reuses the fragment cached in the channel's FragmentClient or builds a
 * new one: it injects host, activity and parent fields by reflection, runs attach, create and view
 * callbacks with any saved Bundle, and attaches the view to the pager. destroyItem either only
 * detaches the view, keeping the fragment alive, or removes the view and tears the fragment down
 * after saving its state. setPrimaryItem stops the previous page and resumes the new one, tracking
 * it in primaryFragment, and replaceFragment swaps a page's fragment in place. Saved state is
 * restored only when setViewPager has been called first, because layoutFragmentView measures
 * against that pager.
 */
package com.torbedor.iReader.ui.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentHostCallback;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.channel2.ChannelManager;
import app.plugin2.PluginLauncher;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;

import java.util.ArrayList;

import client.FragmentClient;
import wrapper.ViewGroupWrapper;

public class ChannelPagerAdapter extends PagerAdapter {
    /**
     * Each channel's mFragmentClient caches its page fragment and saved state, so they survive
     * between destroyItem and a later instantiateItem.
     */
    public ArrayList<Channel> channels;
    public CoverFragmentManager coverFragmentManager;
    public CustomNestedScrollView scrollView;
    public BaseFragment parentFragment;
    public OnItemInstantiatedListener itemListener;
    /**
     * True below KitKat. It makes instantiateItem always use addView and makes destroyItem always
     * remove the view and drop the fragment, instead of detaching it for reuse.
     */
    public boolean legacyPaging;
    /**
     * Sent as the "pca" query parameter on every URL built for a new page.
     */
    public String visitSource = "channel-visit";
    /**
     * The fragment last started and resumed by setPrimaryItem, or null; replaceFragment clears it
     * when that fragment is replaced.
     */
    public BaseFragment primaryFragment;
    public ViewPager viewPager;

    public ChannelPagerAdapter(CoverFragmentManager coverFragmentManager, ArrayList<Channel> channels, CustomNestedScrollView scrollView, BaseFragment host) {
        legacyPaging = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        parentFragment = host;
        this.channels = channels;
        this.coverFragmentManager = coverFragmentManager;
        this.scrollView = scrollView;
    }

    public void setChannels(ArrayList<Channel> channels) {
        // Tears down fragments of the "channel_more" group in ChannelManager, not those in the
        // list being replaced.
        releaseMoreChannels();
        this.channels = channels;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public BaseFragment getPrimaryFragment() {
        return primaryFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        BaseFragment fragment;
        WebFragment webFragment;
        View view = (View) object;
        // Views no longer held by the container need no work at all, not even clearing the tag.
        if (container.indexOfChild(view) == -1)
            return;
        if (view.getParent() == null) {
            container.clearChildFocus(view);
            ((InterceptScrollViewPager) container).detachViewFromParent(view);
            ViewCompat.postInvalidateOnAnimation(container);
            ViewCompat.postInvalidateOnAnimation(view);
        } else {
            // The tag was set by instantiateItem; without a channel or a live fragment the view is
            // left in the container untouched.
            Channel channel = (Channel) view.getTag(R.id.booklibrary_viewpager_adapter_item);
            if (channel != null) {
                FragmentClient mFragmentClient = channel.mFragmentClient;
                if (mFragmentClient != null && mFragmentClient.getFragment() != null) {
                    // A page is removed only when legacy paging is on or its fragment allows
                    // recycling; otherwise the else branch detaches it without destroying
                    // anything, so instantiateItem can attach the same fragment view back.
                    if (legacyPaging || channel.mFragmentClient.getFragment().canRecyle()) {
                        container.removeView(view);
                        // Below JELLY_BEAN_MR1 the teardown runs even for fragments that refuse
                        // recycling. On API 17 and 18 with legacy paging, a non-recyclable
                        // fragment skips teardown but is still dropped from its client below.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                                || channel.mFragmentClient.getFragment().canRecyle()) {
                            fragment = channel.mFragmentClient.getFragment();
                            if (fragment instanceof WebFragment) {
                                webFragment = (WebFragment) fragment;
                                if (webFragment.getWebView() != null) {
                                    webFragment.getWebView().clearScrollContainersListener();
                                }
                            }
                            // Saved first, so the next instantiateItem passes this Bundle to
                            // onCreate, onViewCreated, onActivityCreated and layoutFragmentView.
                            channel.mFragmentClient.saveState(fragment);
                            fragment.onDetach();
                            fragment.onPause();
                            fragment.onStop();
                            fragment.onDestroyView();
                            fragment.onDestroy();
                        }
                        // With the fragment cleared, the next instantiateItem for this channel
                        // builds a fresh fragment from the saved state.
                        channel.mFragmentClient.setFragment(null);
                    } else {
                        container.clearChildFocus(view);
                        ((InterceptScrollViewPager) container).detachViewFromParent(view);
                        ViewCompat.postInvalidateOnAnimation(container);
                        ViewCompat.postInvalidateOnAnimation(view);
                    }
                }
            }
        }
        view.setTag(R.id.booklibrary_viewpager_adapter_item, null);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the page views themselves, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A view still owned by some channel's fragment keeps its position. Any other view, for
        // example the one left over after replaceFragment, gets POSITION_NONE, so ViewPager
        // destroys it and instantiates the page again.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).mFragmentClient != null && channels.get(i).mFragmentClient.getFragment() != null && channels.get(i).mFragmentClient.getFragment().getView() == object)
                return super.getItemPosition(object);
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (channels != null && position < channels.size()) {
            String name = channels.get(position).name;
            String id = channels.get(position).id;
            // The VIP channel gets an icon tab title of 22dp with 3dp and -2dp offsets instead of
            // its name. Positions past the list end get an empty title.
            if (!TextUtils.isEmpty(id)
                    && "ch_vip".equals(id)) {
                return SlidingCenterTabStrip
                        .createImageTitle(R.drawable.icon_vip_tab,
                                Util.dipToPixel2(APP.getAppContext(), 22), -3364750,
                                Util.dipToPixel2(APP.getAppContext(), 3),
                                -Util.dipToPixel2(APP.getAppContext(), 2));
            }
            return name;
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = null;
        Bundle bundle = null;
        // A cached fragment is reused as is; its client's saved state, if any, still goes to
        // layoutFragmentView below.
        if (channels != null && channels.get(position) != null) {
            FragmentClient mFragmentClient = channels.get(position).mFragmentClient;
            if (mFragmentClient != null) {
                fragment = mFragmentClient.getFragment();
                bundle = mFragmentClient.getSavedState();
            }
            if (fragment == null) {
                String url = channels.get(position).url;
                Bundle args = new Bundle();
                args.putBoolean("isShowTitle", false);
                args.putBoolean("loadDataOnVisible", true);
                // With the default visitSource, "&pca=channel-visit" is added after whatever
                // URL.appendURLParam returns.
                args.putString("url", URL.appendURLParam(url) + "&" + "pca=" + visitSource);
                args.putString("channelName", channels.get(position).name);
                // Native channels try the plugin first, with "&isNative=true" added to the raw
                // URL. A null result falls back to a WebFragment, just like non-native channels.
                if (channels.get(position).isNative) {
                    fragment = PluginLauncher.createFragment(url + "&isNative=true", args);
                }
                if (fragment == null) {
                    fragment = WebFragment.newInstance(args);
                }
                fragment.setCoverFragmentManager(coverFragmentManager);
                FragmentHostCallback hostCallback = new FragmentHostCallback<Object>(coverFragmentManager.getContext(), new Handler(), 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }

                    // 每页一个自己的 inflater: 共用的 inflater 只能设一次 factory
                    @Override
                    public LayoutInflater onGetLayoutInflater() {
                        return LayoutInflater.from(coverFragmentManager.getContext()).cloneInContext(coverFragmentManager.getContext());
                    }
                };
                // These reflective writes stand in for a FragmentManager transaction, making the
                // fragment look hosted before onAttach runs.
                Util.setField(fragment, "mHost", hostCallback);
                Util.setField(fragment, "mActivity", coverFragmentManager.getContext());
                Util.setField(fragment, "mParentFragment", parentFragment);

                if (parentFragment != null && parentFragment instanceof BookLibraryFragment) {
                    // Starts the page with the negated translation offset of the enclosing book
                    // library fragment.
                    fragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getTranslationOffset();
                }
                fragment.onAttach((Activity) coverFragmentManager.getContext());
                // The child fragment manager gets the same host after onAttach and before
                // onCreate.
                Util.setField(fragment.getChildFragmentManager(), "mHost", hostCallback);
                fragment.onCreate(bundle);
                View view = fragment.onCreateView(fragment.getLayoutInflater(), null, null);
                // For web pages the pager shows the progress view rather than the onCreateView
                // result, so that view is taken out of its current parent.
                if (fragment instanceof WebFragment) {
                    view = ((WebFragment) fragment).getProgressView();
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
                view.setBackgroundDrawable(null);
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                // The wrapper is stored as mView, so getView() returns it. That wrapper is the
                // object the pager holds and what destroyItem, getItemPosition and
                // isViewFromObject compare.
                ViewGroup viewGroupWrapper = ViewGroupWrapper.wrap(view);
                Util.setField(fragment, "mView", viewGroupWrapper);
                fragment.onViewCreated(viewGroupWrapper, bundle);
                fragment.onActivityCreated(bundle);
                fragment.setParentCallbak(parentFragment);
                channels.get(position).mFragmentClient = new FragmentClient(fragment);
            }
            // A reused view may still be attached elsewhere; a View can have only one parent.
            if (fragment.getView().getParent() != null) {
                ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
            }
            // A view with a pending layout request, such as one marked by forceLayout in
            // notifyDataSetChanged, goes through addView. Otherwise attachViewToParent re-adds it
            // without a layout pass, and the posted invalidations redraw it.
            if (legacyPaging || fragment.getView().isLayoutRequested()) {
                container.addView(fragment.getView());
            } else {
                ((InterceptScrollViewPager) container)
                        .attachViewToParent(fragment.getView(), -1, fragment.getView().getLayoutParams());
                ViewCompat.postInvalidateOnAnimation(container);
                ViewCompat.postInvalidateOnAnimation(fragment.getView());
            }
            // Lets destroyItem find the channel and its FragmentClient from the view.
            fragment.getView().setTag(R.id.booklibrary_viewpager_adapter_item, channels.get(position));
            // Only does work when this channel had saved state.
            layoutFragmentView(fragment, bundle);
        }
        if (itemListener != null) {
            itemListener.onItemInstantiated(position);
        }
        // A null channel entry yields a null page object, which isViewFromObject never matches to
        // a view.
        return fragment != null ? fragment.getView() : null;
    }

    @Override
    public void notifyDataSetChanged() {
        // forceLayout marks every live page view as layout-requested, so the next instantiateItem
        // for it takes the addView path instead of attachViewToParent.
        if (!legacyPaging && channels != null) {
            int count = channels.size();
            for (int i = 0; i < count; i++) {
                Channel channel = channels.get(i);
                if (channel.mFragmentClient != null
                        && channel.mFragmentClient.getFragment() != null
                        && channel.mFragmentClient.getFragment().getView() != null) {
                    channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Marks live page views for layout the same way as notifyDataSetChanged, before ViewPager
        // registers its observer.
        if (!legacyPaging && channels != null) {
            int count = channels.size();
            for (int i = 0; i < count; i++) {
                Channel channel = channels.get(i);
                if (channel.mFragmentClient != null
                        && channel.mFragmentClient.getFragment() != null
                        && channel.mFragmentClient.getFragment().getView() != null) {
                    channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                }
            }
        }
        super.registerDataSetObserver(observer);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        BaseFragment fragment = null;
        // When the page object is a ProgressWebView, the fragment is read from its web view;
        // otherwise it is taken from the channel at this position.
        ProgressWebView webView = object instanceof ProgressWebView ? (ProgressWebView) object : null;
        if (webView != null && webView.getWebView() != null) {
            fragment = webView.getWebView().getFragment();
        } else if (channels != null && channels.size() > 0
                && channels.get(position) != null && channels.get(position).mFragmentClient != null) {
            fragment = channels.get(position).mFragmentClient.getFragment();
        }
        // The primary page changes even when the container is hidden, but stop and resume
        // callbacks run only while it is shown.
        if (fragment != primaryFragment) {
            if (primaryFragment != null && container.isShown()) {
                primaryFragment.onPause();
                primaryFragment.onStop();
            }
            if (fragment != null && container.isShown()) {
                fragment.onStart();
                fragment.onResume();
            }
            primaryFragment = fragment;
            container.clearDisappearingChildren();
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Bootstraps newFragment much as instantiateItem does, but with the default inflater, no view
     * wrapper and no saved state. Only the first channel holding oldFragment is changed; if none
     * holds it, nothing happens.
     */
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        Bundle bundle = null;
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            FragmentClient mFragmentClient = channel.mFragmentClient;
            if (mFragmentClient != null && mFragmentClient.getFragment() == oldFragment) {
                View oldView = oldFragment.getView();
                channels.get(i).mFragmentClient.setFragment(newFragment);
                newFragment.setCoverFragmentManager(coverFragmentManager);
                FragmentHostCallback hostCallback = new FragmentHostCallback<Object>(coverFragmentManager.getContext(), new Handler(), 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }
                };
                Util.setField(newFragment, "mHost", hostCallback);
                Util.setField(newFragment, "mActivity", coverFragmentManager.getContext());
                Util.setField(newFragment, "mParentFragment", parentFragment);

                if (parentFragment != null && parentFragment instanceof BookLibraryFragment) {
                    newFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getTranslationOffset();
                }

                newFragment.onAttach((Activity) coverFragmentManager.getContext());
                Util.setField(newFragment.getChildFragmentManager(), "mHost", hostCallback);
                newFragment.onCreate(null);
                // The old view's parent, when it is a ViewGroup, is passed as the inflation
                // container.
                View view = newFragment.onCreateView(LayoutInflater.from(coverFragmentManager.getContext()),
                        oldFragment.getView() != null && oldFragment.getView().getParent() instanceof ViewGroup
                                ? (ViewGroup) oldFragment.getView().getParent() : null, null);
                // For cover views, only the embedded progress web view becomes the fragment view.
                if (view instanceof OnlineCoverView) {
                    view = ((OnlineCoverView) view).getProgressWebView();
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
                Util.setField(newFragment, "mView", view);
                newFragment.onViewCreated(view, bundle);
                newFragment.onActivityCreated(bundle);

                if (parentFragment != null && parentFragment instanceof BookLibraryFragment) {
                    newFragment.mFloatOffset = -((BookLibraryFragment) parentFragment).getTranslationOffset();
                }
                if (oldFragment instanceof WebFragment && ((WebFragment) oldFragment).getWebView() != null) {
                    ((WebFragment) oldFragment).getWebView().clearScrollContainersListener();
                }
                // With this cleared, the next setPrimaryItem sees the new fragment as a change and
                // starts and resumes it if the container is shown.
                if (primaryFragment == oldFragment) {
                    primaryFragment = null;
                }
                if (oldView != null && oldView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) oldView.getParent()).removeView(oldView);
                }
                oldFragment.onDetach();
                oldFragment.onPause();
                oldFragment.onStop();
                oldFragment.onDestroyView();
                oldFragment.onDestroy();
                // The old view no longer matches any fragment, so ViewPager drops it and
                // instantiates the page again with the new fragment.
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void releaseMoreChannels() {
        // Only the channels under "channel_more" in the shared ChannelManager map are released.
        ArrayList<Channel> list = ChannelManager.getInstance().getChannelMap().get("channel_more");
        if (list != null) {
            BaseFragment fragment;
            WebFragment webFragment;
            for (int i = 0, size = list.size(); i < size; i++) {
                Channel channel = list.get(i);
                if (channel.mFragmentClient != null) {
                    FragmentClient fragmentClient = channel.mFragmentClient;
                    if (fragmentClient.getFragment() != null && fragmentClient.getFragment() instanceof WebFragment) {
                        webFragment = (WebFragment) fragmentClient.getFragment();
                        if (webFragment.getWebView() != null) {
                            webFragment.getWebView().clearScrollContainersListener();
                        }
                    }
                    if (fragmentClient.getFragment() != null) {
                        fragment = fragmentClient.getFragment();
                        fragment.onDetach();
                        fragment.onPause();
                        fragment.onStop();
                        fragment.onDestroyView();
                        fragment.onDestroy();
                        // The whole client is dropped, including its saved state, but only when it
                        // still held a fragment.
                        channel.mFragmentClient = null;
                    }
                }
            }
        }
    }

    /**
     * 手动调用layout保证Fragment View的正常显示
     */
    private void layoutFragmentView(BaseFragment fragment, Bundle saveInstanceState) {
        // 保存实例为空时不手动恢复状态
        if (saveInstanceState == null)
            return;
        // Measures the view to exactly the pager's current size, lays it out at the origin, then
        // restores view state. Any exception, such as viewPager still being null before
        // setViewPager, ends the method silently without restoring state.
        try {
            int width = viewPager.getMeasuredWidth();
            int height = viewPager.getMeasuredHeight();
            int childWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int childHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
            // Default ViewPager params replace whatever params the view had.
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            fragment.getView().setLayoutParams(lp);
            fragment.getView().measure(childWidthSpec, childHeightSpec);
            fragment.getView().layout(0, 0, fragment.getView().getMeasuredWidth(), fragment.getView().getMeasuredHeight());
            fragment.onViewStateRestored(saveInstanceState);
        } catch (Throwable e) {
        }
    }

    /**
     * The listener fires after every instantiateItem call, including calls for a null channel
     * entry.
     */
    public void setItemListener(OnItemInstantiatedListener listener) {
        itemListener = listener;
    }

    public interface OnItemInstantiatedListener {
        void onItemInstantiated(int position);
    }
}
