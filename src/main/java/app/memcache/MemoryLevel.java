/*
 * Classifies the device as low, normal or high memory from ActivityManager data, OS version and
 * screen width. High wins outright on Android 6.0+, or on wide-screen 5.0+ devices with at least
 * 1800 MB total and over a quarter of it free. Failing that, the system low-memory flag forces
 * low, as does a pre-5.0 device whose heap limit is large relative to scarce free memory; anything
 * else is normal. Any exception falls back to normal.
 */
package app.memcache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.tools.LOG;

/**
 * 根据设备状态使用不同的内存用量, 改善设备内存
 *
 */
public class MemoryLevel
{

    public static final String TAG = "a";
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_NORMAL = 2;
    public static final int LEVEL_HIGH = 3;
    public static final int MAX_CACHE_KB = 512;
    
    /**内存阈值MB*/
    public static final int LOW_MEMORY_THRESHOLD = 96;
    /**堆上限与可用内存之比*/
    public static final float LOW_AVAIL_RATIO = 0.3f;
    /**可用内存占总内存比例下限*/
    public static final float LOW_AVAIL_RATIO_ALT = 0.2f;
    /**总可用内存占比*/
    public static final float TOTAL_RATIO_THRESHOLD = 0.25f;

    /**
     * 低,中,高内存等级
     */
    public static int getMemoryLevel(Context context)
    {
        int level = LEVEL_HIGH;
        try
        {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            long maxHeapMem = am.getMemoryClass() * 1024 * 1024;
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            boolean lowMem = memInfo.lowMemory;
            // Heap limit over free system memory, e.g. a 128 MB heap with 400 MB free gives 0.32,
            // just above LOW_AVAIL_RATIO.
            float heapAvailRatio = 1f* maxHeapMem/memInfo.availMem;//vm
            // Stays 1 below API 16, where totalMem is unavailable, so the "under 20% free" test
            // below can never pick low on those devices.
            float processAvailRatio = 1;//计算/仅16以上 
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                processAvailRatio= 1f*memInfo.availMem/memInfo.totalMem;
            }
            boolean isSmallMobile = context.getResources().getDisplayMetrics().widthPixels <= 800;
            boolean isGoodLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    || (!isSmallMobile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && memInfo.totalMem/1024/1024 >= 1800 && processAvailRatio > TOTAL_RATIO_THRESHOLD);//总内存大于1.8G
            if (isGoodLevel)
            {
                level =  LEVEL_HIGH;
            }
            else if (!lowMem)
            {
                // All three must hold for low; every other case with lowMemory false ends as
                // normal.
                if (heapAvailRatio > LOW_AVAIL_RATIO // 堆上限与可用内存之比大于0.3
                        && processAvailRatio < LOW_AVAIL_RATIO_ALT // 可用内存不足总内存20%
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)//在5.0以下
                {
                    level = LEVEL_LOW;
                }
                else {
                    level = LEVEL_NORMAL;
                }
            }
            else
            {//lowmem
                level = LEVEL_LOW;//低
            }
        }
        catch (Exception err)
        {
            LOG.E(TAG, "getAppMemeryLevel :: error", err);
            level = LEVEL_NORMAL;
        }
        return level;
    }
}
