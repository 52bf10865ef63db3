/*
 * Holds two android Points, first and second, both created empty, and reports whether second lies
 * before first on a chosen axis.
 */
package reader.layout;

import android.graphics.Point;

import com.torbedor.iReader.tools.LOG;

public class PointRange {
    public Point first = new Point();
    public Point second = new Point();

    public PointRange() {
    }

    /**
     * Compares x when bHorizontal is true and y otherwise; equal coordinates count as not
     * reversed.
     */
    public boolean isReversed(boolean bHorizontal){
        boolean isReversed=false;
        if(bHorizontal){
            if(second.x<first.x)isReversed=true;
        }else{
            if(second.y<first.y)isReversed=true;
        }
        return isReversed;
    }


    public void logPoints() { //打印两个点的坐标
        LOG.E("LOG", "Point1:[" + first.x + "," + first.y + "],Point2:[" + second.x + "," + second.y + "]");
    }

    public boolean isValid()
    {
        // The fields are public and can be set to null; only that is checked, not the coordinates.
        return first!=null && second!=null;
    }
}
