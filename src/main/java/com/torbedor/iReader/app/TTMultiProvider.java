/*
 * Acts as a ContentProvider shell that forwards each call to a second provider whose class is
 * loaded by name through IreaderApplication's class loader. The delegate is built on first use by
 * whichever method runs first, attached to this provider's context, and kept in a public field for
 * later calls. Load or call failures are printed and answered with a neutral value: false, null or
 * 0.
 */
package com.torbedor.iReader.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TTMultiProvider extends ContentProvider {
    /**
     * Null until some method manages to create it; every method repeats the same lazy creation, so
     * any of them can be the first.
     */
    public ContentProvider delegate;

    @Override
    public boolean onCreate() {
        try {
            if (delegate == null) {
                // Loading goes through IreaderApplication.getInstance().getClassLoader(), so a
                // loader set in mClassLoader is used when present.
                Class clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.bytedance.sdk.openadsdk.multipro.TTMultiProvider");
                // newInstance needs a public no-argument constructor; attachInfo with a null
                // ProviderInfo hands it this provider's context.
                ContentProvider provider = (ContentProvider) clazz.newInstance();
                provider.attachInfo(getContext(), null);
                delegate = provider;
            }
            if (delegate != null) {
                // A delegate just created here is attached a second time, and one created earlier
                // is attached again.
                delegate.attachInfo(getContext(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false whether or not the delegate was created.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Each data method creates the delegate if needed, then forwards its arguments
            // unchanged and returns the delegate's result.
            if (delegate == null) {
                Class clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.bytedance.sdk.openadsdk.multipro.TTMultiProvider");
                ContentProvider provider = (ContentProvider) clazz.newInstance();
                provider.attachInfo(getContext(), null);
                delegate = provider;
            }
            if (delegate != null) {
                return delegate.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when loading, creating or querying the delegate threw.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        try {
            if (delegate == null) {
                Class clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.bytedance.sdk.openadsdk.multipro.TTMultiProvider");
                ContentProvider provider = (ContentProvider) clazz.newInstance();
                provider.attachInfo(getContext(), null);
                delegate = provider;
            }
            if (delegate != null) {
                return delegate.getType(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            if (delegate == null) {
                Class clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.bytedance.sdk.openadsdk.multipro.TTMultiProvider");
                ContentProvider provider = (ContentProvider) clazz.newInstance();
                provider.attachInfo(getContext(), null);
                delegate = provider;
            }
            if (delegate != null) {
                return delegate.insert(uri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the delegate cannot be built or its insert threw.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            if (delegate == null) {
                Class clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.bytedance.sdk.openadsdk.multipro.TTMultiProvider");
                ContentProvider provider = (ContentProvider) clazz.newInstance();
                provider.attachInfo(getContext(), null);
                delegate = provider;
            }
            if (delegate != null) {
                return delegate.delete(uri, selection, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reports 0 rows when the delegate cannot be reached or throws.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            if (delegate == null) {
                Class clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.bytedance.sdk.openadsdk.multipro.TTMultiProvider");
                ContentProvider provider = (ContentProvider) clazz.newInstance();
                provider.attachInfo(getContext(), null);
                delegate = provider;
            }
            if (delegate != null) {
                return delegate.update(uri, values, selection, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reports 0 rows on the same failures as delete.
        return 0;
    }
}
