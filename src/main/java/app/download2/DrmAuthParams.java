/*
 * Holds string constants for a DRM authorization action, getDRMAuth, and for the parameter keys
 * sent with it; the class has no state or behaviour beyond these.
 */
package app.download2;

public class DrmAuthParams {
    public static final String ACTION_GET_DRM_AUTH = "getDRMAuth";
    public static final String KEY_RESOURCE_TYPE = "resourceType";
    public static final String KEY_RESOURCE_ID = "resourceId";
    public static final String KEY_RESOURCE_VERSION = "resourceVersion";
    public static final String KEY_BOOK_VERSION = "bookVersion";
    public static final String KEY_NOT_SHOW_TOAST = "notShowToast";
    public static final String KEY_RESOURCE_NAME = "resourceName";
    public static final String KEY_BOOK_SRC = "bookSrc";

    public DrmAuthParams() {
    }

}
