/*
 * Holds two mutable points, for example the two ends of a text selection, and measures the
 * straight-line distance between them. The two-argument constructor stores the given PointF
 * objects themselves, so later changes to those points show through here.
 */
package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

/**
 * Two points, e.g. the start and end of a text selection.
 */
public class TwoPointF {
    public PointF mPoint1 = new PointF();
    public PointF mPoint2 = new PointF();

    public TwoPointF() {
    }

    public TwoPointF(PointF p1, PointF p2) {
        mPoint1 = p1;
        mPoint2 = p2;
    }

    public float getDistance() {
        // A null end gives 0 rather than failing; otherwise this is the Euclidean distance, e.g.
        // (0,0) to (3,4) gives 5.
        if (mPoint1 == null || mPoint2 == null) return 0;
        return getDistanceOf(mPoint1.x, mPoint1.y, mPoint2.x, mPoint2.y);
    }

    public static float getDistanceOf(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
