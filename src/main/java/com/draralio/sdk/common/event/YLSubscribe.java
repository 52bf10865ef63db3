/*
 * Runtime-retained method marker read by YLEventEngine.register; delivery runs on the posting
 * thread unless threadMode is MAIN.
 */
package com.draralio.sdk.common.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记事件处理方法(public, 一个参数, 参数类型即事件类型)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface YLSubscribe {
    ThreadMode threadMode() default ThreadMode.POSTING;
}
