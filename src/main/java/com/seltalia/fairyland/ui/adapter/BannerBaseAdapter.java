/*
 * Base pager adapter for banners: setData copies the list, instantiateItem inflates one page per
 * item and hands it to the subclass's convert, and taps on a page go to the optional listener.
 * getView and setImage resolve views only during convert, because mConvertView points at the page
 * being bound just for that call.
 */
package com.seltalia.fairyland.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横幅 ViewPager 适配器基类：子类给出条目布局并在 convert 里绑定，
 * convert 期间 getView/setImage 作用于当前条目的视图。
 */
public abstract class BannerBaseAdapter<T> extends PagerAdapter {

    private final Context mContext;
    /**
     * The adapter's own copy of the items; setData only copies into it, so the caller's list is
     * not held.
     */
    private final List<T> mDatas = new ArrayList<>();
    private View mConvertView;
    private OnBannerItemClickListener<T> mOnItemClickListener;

    public BannerBaseAdapter(Context context) {
        this.mContext = context;
    }

    protected abstract int getLayoutResID();

    protected abstract void convert(View view, T item);

    public void setData(List<T> datas) {
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mDatas.get(position);
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener<T> listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View view = LayoutInflater.from(mContext).inflate(getLayoutResID(), container, false);
        // mConvertView is set for exactly the convert call and cleared after it, so getView called
        // from anywhere else returns null.
        mConvertView = view;
        final T item = mDatas.get(position);
        convert(view, item);
        mConvertView = null;
        // The lambda captures position and item at inflation time but looks up the listener only
        // at tap time, so a listener set later still fires.
        view.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(position, item);
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Returns null outside convert, and setImage then does nothing; setImage also ignores views
     * that are not ImageViews.
     */
    protected View getView(int viewId) {
        return mConvertView == null ? null : mConvertView.findViewById(viewId);
    }

    protected void setImage(int viewId, int resId) {
        View view = getView(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
    }

    public interface OnBannerItemClickListener<T> {
        void onItemClick(int position, T item);
    }
}
