// Stand-in for the native reading engine's callback interface (the .so is not rebuilt): the engine asks
// it for the patches to lay out at a chapter's end.
package com.torbedor.iReader.JNI.ui;

import java.util.List;

public interface JNIChapterPatchLoadCallback {
    List<JNIChapterPatchItem> loadChapterFooter(int chapIndex);
}
