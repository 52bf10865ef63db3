/*
 * Extends the platform Dialog with a chaining Builder that gathers window settings in public
 * fields and applies them all in create(). create() picks the content view and detaches it from
 * any old parent. It then sets the window background, format, animation, gravity, offsets, size
 * and dim through WindowManager.LayoutParams. Key events go through an optional OnZYKeyListener
 * before the default Dialog handling. Static helpers mark views as dialog buttons with a Boolean
 * tag stored under a resource id key.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.chaozh.iReaderFree.R;

/**
 * 通用对话框。由 {@link #newDialog(Context)} 得到的 Builder 配置窗口位置、尺寸、动画和内容后 create()。
 * setRootView 的 View 直接作为窗口内容；setContent 的 View 放进一个带背景（可圆角）的容器。
 */
public class ZYDialog extends Dialog {

    /**
     * Checked on every key event; null means only default handling runs.
     */
    public OnZYKeyListener mOnZYKeyListener;

    public ZYDialog(Context context, int theme) {
        super(context, theme);
    }

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    /**
     * 标记一个 View 为对话框里的按钮（点击后由调用方自行关闭对话框）
     */
    public static void setTagOnZYClick(View view) {
        // Null views are ignored. The tag is stored under its own resource id key, so it does not
        // replace the view's plain setTag value.
        if (view != null) {
            view.setTag(R.id.zy_dialog_click_tag, Boolean.TRUE);
        }
    }

    /**
     * Comparing with Boolean.TRUE.equals means an untagged view (tag null) or any other tag value
     * gives false.
     */
    public static boolean isZYClickView(View view) {
        return view != null && Boolean.TRUE.equals(view.getTag(R.id.zy_dialog_click_tag));
    }

    public void setOnZYKeyCallbackListener(OnZYKeyListener listener) {
        mOnZYKeyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 外部监听先处理，返回 true 即消费
        if (mOnZYKeyListener != null && mOnZYKeyListener.onKeyCallback(this, event.getKeyCode(), event)) {
            return true;
        }
        // Unconsumed events take the normal Dialog path, where, for example, the back key cancels
        // the dialog if it is cancelable.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every setter returns this for chaining. The fields keep their defaults until set and are
     * read only in create().
     */
    public static class Builder {
        public Context mContext;
        public int mTheme = R.style.ZYDialog_Default;
        public int mGravity = Gravity.CENTER;
        public int mAnimationId;
        /**
         * Integer.MIN_VALUE marks format and width as unset, because real values can be negative:
         * MATCH_PARENT is -1, WRAP_CONTENT is -2, and some pixel formats are negative too.
         */
        public int mWindowFormat = Integer.MIN_VALUE;
        public int mWindowWidth = Integer.MIN_VALUE;
        public int mWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        public int mOffsetX;
        public int mOffsetY;
        /**
         * A negative dim amount leaves the theme's dim unchanged.
         */
        public float mDimAmount = -1f;
        public boolean mTransparent;
        public boolean mCancelable = true;
        public boolean mCanceledOnTouchOutside = true;
        public int mRadius;
        public int mBackgroundResource;
        /**
         * When set, this view becomes the window content as it is, and mContent, mRadius and
         * mBackgroundResource are ignored.
         */
        public View mRootView;
        public View mContent;
        public OnZYKeyListener mKeyListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setAnimationId(int animationStyle) {
            mAnimationId = animationStyle;
            return this;
        }

        public Builder setWindowFormat(int format) {
            mWindowFormat = format;
            return this;
        }

        public Builder setWindowWidth(int width) {
            mWindowWidth = width;
            return this;
        }

        public Builder setWindowHeight(int height) {
            mWindowHeight = height;
            return this;
        }

        public Builder setOffsetX(int x) {
            mOffsetX = x;
            return this;
        }

        public Builder setOffsetY(int y) {
            mOffsetY = y;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            mDimAmount = dimAmount;
            return this;
        }

        public Builder setTransparent(boolean transparent) {
            mTransparent = transparent;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setRadius(int radius) {
            mRadius = radius;
            return this;
        }

        public Builder setBackgroundResource(int resId) {
            mBackgroundResource = resId;
            return this;
        }

        public Builder setRootView(View rootView) {
            mRootView = rootView;
            return this;
        }

        public Builder setContent(View content) {
            mContent = content;
            return this;
        }

        public Builder setOnZYKeyCallbackListener(OnZYKeyListener listener) {
            mKeyListener = listener;
            return this;
        }

        public ZYDialog create() {
            ZYDialog dialog = new ZYDialog(mContext, mTheme);
            dialog.setCancelable(mCancelable);
            // Dialog.setCanceledOnTouchOutside(true) also turns cancelable on. ANDing with
            // mCancelable keeps a non-cancelable dialog closable only by code.
            dialog.setCanceledOnTouchOutside(mCancelable && mCanceledOnTouchOutside);
            dialog.setOnZYKeyCallbackListener(mKeyListener);
            View view = mRootView != null ? mRootView : wrapContent();
            if (view != null) {
                // A View can have only one parent, and adding it elsewhere throws
                // IllegalStateException, so a reused view is detached first.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                dialog.setContentView(view);
            }
            Window window = dialog.getWindow();
            if (window != null) {
                // The theme's window background is removed for wrapped content, so only the
                // frame's own background and rounded corners show. A root view keeps the theme
                // background unless mTransparent is set.
                if (mTransparent || mRootView == null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                if (mWindowFormat != Integer.MIN_VALUE) {
                    window.setFormat(mWindowFormat);
                }
                if (mAnimationId != 0) {
                    window.setWindowAnimations(mAnimationId);
                }
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = mGravity;
                lp.x = mOffsetX;
                lp.y = mOffsetY;
                // 底部弹出的对话框默认铺满宽度，其余默认包裹内容
                lp.width = mWindowWidth != Integer.MIN_VALUE ? mWindowWidth
                        : ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                        ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT);
                // Width example: BOTTOM|CENTER_HORIZONTAL masks to BOTTOM and gets MATCH_PARENT,
                // while the default CENTER masks to CENTER_VERTICAL and gets WRAP_CONTENT. An
                // explicit width always wins. Height has no unset marker.
                lp.height = mWindowHeight;
                // Only a non-negative amount overrides the theme. Exactly 0 also clears
                // FLAG_DIM_BEHIND, so no dim layer is drawn at all.
                if (mDimAmount >= 0) {
                    lp.dimAmount = mDimAmount;
                    if (mDimAmount == 0f) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                }
                window.setAttributes(lp);
            }
            return dialog;
        }

        /**
         * Returns null when no content is set, which leaves the dialog without a content view.
         * Otherwise it puts mContent inside a new FrameLayout that carries the background and the
         * optional rounded clip.
         */
        private View wrapContent() {
            if (mContent == null) {
                return null;
            }
            if (mContent.getParent() instanceof ViewGroup) {
                ((ViewGroup) mContent.getParent()).removeView(mContent);
            }
            FrameLayout frame = new FrameLayout(mContext);
            if (mBackgroundResource != 0) {
                frame.setBackgroundResource(mBackgroundResource);
            }
            // The outline uses the frame's current size whenever it is updated, and
            // setClipToOutline clips the children to it. For example, a radius of 24 rounds each
            // corner by 24 px.
            if (mRadius > 0) {
                final int radius = mRadius;
                frame.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                frame.setClipToOutline(true);
            }
            // Keeps the content's own width and height if it has layout params; otherwise it fills
            // the width and wraps the height.
            ViewGroup.LayoutParams params = mContent.getLayoutParams();
            frame.addView(mContent, new FrameLayout.LayoutParams(
                    params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT,
                    params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT));
            return frame;
        }
    }
}
