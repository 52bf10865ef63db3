/*
 * A single method that receives a Bundle result plus optional extra objects.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * 模块异步调用的结果回调
 */
public interface Callback {
    void onReply(Bundle result, Object... objects);
}
