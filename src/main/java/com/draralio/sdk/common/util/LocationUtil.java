/*
 * Reads a last-known position without starting location updates. The result is never null: when
 * there is no context, no coarse location permission, no LocationManager or no fix, an empty
 * LocationInfo is returned.
 */
package com.draralio.sdk.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.draralio.sdk.common.entity.LocationInfo;

/**
 * 取系统最近一次的定位(有定位权限时), 不主动发起定位
 */
public class LocationUtil {

    public static LocationInfo getLocationInfo(Context context) {
        LocationInfo info = new LocationInfo();
        // Only coarse location permission is checked. Fine location alone does not pass this test.
        if (context == null
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return info;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return info;
        try {
            Location best = null;
            // Across all enabled providers, the fix with the latest timestamp is kept.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) info.setLocation(new LocationInfo.Location(best.getLatitude(), best.getLongitude()));
        } catch (SecurityException e) {
            FSLogcat.e("LocationUtil", e.toString());
        }
        return info;
    }
}
