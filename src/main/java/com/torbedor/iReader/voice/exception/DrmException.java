/*
 * Checked exception that wraps the engine's ZLError in a DrmError holder built in the constructor,
 * so catch sites reach the engine error through getError().mZLError.
 */
package com.torbedor.iReader.voice.exception;

import com.torbedor.iReader.JNI.engine.ZLError;

/**
 * 播放加密音频时 DRM 校验失败。getError() 带着引擎给出的 ZLError, 播放器据此决定重取 token 还是报错。
 */
public class DrmException extends Exception {
    private static final long serialVersionUID = 1L;

    public final DrmError mError;

    public DrmException(String message, ZLError zlError) {
        super(message);
        mError = new DrmError(zlError);
    }

    public DrmError getError() {
        return mError;
    }

    public static class DrmError {
        public final ZLError mZLError;

        public DrmError(ZLError zlError) {
            mZLError = zlError;
        }
    }
}
