/*
 * Computes a cache byte budget as the smaller of two limits: the bytes of screenMultiplier full
 * ARGB_8888 screens, and a fixed tier chosen from the app's memory class. The Builder gathers the
 * context, the ActivityManager and default multipliers and hands them to the constructor. The
 * constructor does the whole calculation once and stores the result in maxSize.
 */
package app.memcache;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

//根据设备内存和屏幕尺寸计算图片缓存大小
public final class MemorySizeCalculator
{

    public static final String TAG = "f";
    public static final int BYTES_PER_ARGB8888 = 4;
    public static final int BYTES_PER_RGB565 = 2;
    /** 图片池大小默认因子。*/
    public static final float DEFAULT_BITMAP_POOL_MULTIPLIER = 0.4f;
    /** 数组池大小默认因子。*/
    public static final float DEFAULT_ARRAY_POOL_MULTIPLIER = 0.33f;
    public static final float DEFAULT_SIZE_MULTIPLIER = 1f;
    public static final int BYTES_PER_MB = 1024 * 1024;

    public final int maxSize;
    public Context context;

    /**
     * Multiplier fields are public and can be changed before build; the ActivityManager is looked
     * up once, when the Builder is created.
     */
    public final static class Builder
    {
        public ActivityManager activityManager;
        public float arrayPoolMultiplier = DEFAULT_ARRAY_POOL_MULTIPLIER;
        public float bitmapPoolMultiplier = DEFAULT_BITMAP_POOL_MULTIPLIER;
        public Context context;
        public float screenMultiplier = DEFAULT_SIZE_MULTIPLIER;

        public Builder(Context context)
        {
            this.context = context;
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        public MemorySizeCalculator build()
        {
            return new MemorySizeCalculator(context, activityManager, screenMultiplier, bitmapPoolMultiplier, arrayPoolMultiplier);
        }
    }

    public MemorySizeCalculator(Context context, ActivityManager activityManager, float screenMultiplier,
                         float bitmapPoolMultiplier, float arrayPoolMultiplier)
    {
        this.context = context;

        int maxSize = calculateMaxSize(activityManager);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // One screen at 4 bytes per pixel times screenMultiplier, e.g. 1080x1920x4x1 = 8,294,400
        // bytes; against a 10 MB tier (10,485,760) the screen figure is chosen.
        int screensToFit = Math.round(displayMetrics.widthPixels * displayMetrics.heightPixels * BYTES_PER_ARGB8888
                * screenMultiplier);
        if (screensToFit <= maxSize)
        {
            this.maxSize = screensToFit;
        } else
        {
            this.maxSize = maxSize;
        }
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    private int calculateMaxSize(ActivityManager activityManager)
    {
        // E.g. a 48 MB memory class is not under 32 MB but is under 64 MB, so it yields 6 MB
        // (6,291,456 bytes).
        int memoryClassBytes = Math.min(activityManager.getMemoryClass() * BYTES_PER_MB, Integer.MAX_VALUE);
        if (memoryClassBytes < 32 * BYTES_PER_MB)
            return 4 * BYTES_PER_MB;
        else if (memoryClassBytes < 64 * BYTES_PER_MB)
            return 6 * BYTES_PER_MB;
        else
            return 10 * BYTES_PER_MB;
    }
}
