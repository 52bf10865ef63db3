/*
 * Menu whose view is an ImageView showing the icon passed to its Builder, centered without
 * scaling.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图标菜单
 */
public class ImageMenu extends Menu<ImageView> {

    public int mIconRes;
    public Drawable mIcon;

    @Override
    public ImageView onCreateView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // A Drawable takes precedence over a resource id; with neither, the view stays empty.
        if (mIcon != null) {
            imageView.setImageDrawable(mIcon);
        } else if (mIconRes != 0) {
            imageView.setImageResource(mIconRes);
        }
        return imageView;
    }

    public static class Builder extends Menu.Builder<Builder, ImageMenu> {
        public int mIconRes;
        public Drawable mIcon;

        public Builder setIcon(int resId) {
            mIconRes = resId;
            return this;
        }

        /**
         * Both setIcon forms may be called; build copies both values and onCreateView uses the
         * Drawable.
         */
        public Builder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }

        @Override
        public ImageMenu build() {
            ImageMenu menu = apply(new ImageMenu());
            menu.mIconRes = mIconRes;
            menu.mIcon = mIcon;
            return menu;
        }
    }
}
