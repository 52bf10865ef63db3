// Stand-in for the native binary-diff patch library (bspatch through JNI) that applies a plugin
// diff package to the installed APK. Without the native library no diff is applied: patch returns
// -1 and writes no output, so callers take their "patch failed" path (full package download).
package com.torbedor.iReader.tools;

public class PatchUtil {

    public static final int RESULT_FAILED = -1;

    /**
     * @return 0 when newPath was written, RESULT_FAILED otherwise
     */
    public static int patch(String oldPath, String newPath, String patchPath) {
        LOG.E("PatchUtil", "no native patch library, diff not applied: " + patchPath);
        return RESULT_FAILED;
    }
}
