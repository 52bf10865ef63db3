/*
 * Pairs an android Region clip with an int kind, for which MODE_SINGLE and MODE_MULTI are defined.
 */
package reader.layout;

import android.graphics.Region;

public class ClipRegion {
    public final static int MODE_SINGLE = 0;
    public final static int MODE_MULTI = 1;
    public int kind;
    public Region clip;

}
