// Stand-in for the native reading engine's position record (the .so is not rebuilt): plain Java data.
// The string form here is the stand-in's own: "chapIndex,streamBlockIndex,offset".
package com.torbedor.iReader.JNI.parser;

public class Positon {
    public int mChapIndex;
    public int mStreamBlockIndex;
    public int mOffset;

    public String getPositionString() {
        return mChapIndex + "," + mStreamBlockIndex + "," + mOffset;
    }

    /** Packs the three parts so that the numeric order is the reading order. */
    public long getPositionLong() {
        return ((long) mChapIndex << 42) | ((long) (mStreamBlockIndex & 0x1FFFFF) << 21) | (mOffset & 0x1FFFFF);
    }

    /** Null for anything that is not in the string form above. */
    public static Positon parse(String position) {
        if (position == null) {
            return null;
        }
        String[] parts = position.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            Positon p = new Positon();
            p.mChapIndex = Integer.parseInt(parts[0].trim());
            p.mStreamBlockIndex = Integer.parseInt(parts[1].trim());
            p.mOffset = Integer.parseInt(parts[2].trim());
            return p;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
