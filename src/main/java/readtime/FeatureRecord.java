/*
 * Pairs a date with a fixed-length array of 64-bit feature words. Each word can be read or written
 * whole or one bit at a time, and every access checks the word index first.
 */
package readtime;

import java.util.Date;

public class FeatureRecord extends DatedRecord {
    public long[] features;

    public FeatureRecord(Date date, int featureNum) {
        super(date);
        this.features = new long[featureNum];
    }

    public int getFeatureCount() {
        return features == null ? 0 : features.length;
    }

    public long getFeature(int index) throws IndexOutOfBoundsException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }
        return features[index];
    }

    public void setFeatureBit(int index, int bit) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }
        if (bit > 64 || bit < 1) {
            throw new IllegalArgumentException("FeatureBit Error");
        }
        // Bits are numbered 1 to 64, so bit 1 sets 1L<<0 and bit 15 sets 1L<<14 (16384). The OR
        // leaves the word's other bits as they were.
        features[index] |= (1l << (bit - 1));
    }

    public void setFeature(int index, long feature) throws IndexOutOfBoundsException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }
        features[index] = feature;
    }
}
