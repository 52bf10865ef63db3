package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * 模块对外的接口。通用命令走 transact: params 中 "transact_command" 为命令名, 结果以 Bundle 返回,
 * 异步结果经 callback 回传。
 */
public interface IBinder {
    Bundle transact(Bundle params, Callback callback);

    Object transactObject(int code, Object params, Callback callback);
}
