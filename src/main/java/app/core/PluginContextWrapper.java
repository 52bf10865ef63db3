/*
 * Wraps a Context so that getResources and getClassLoader return objects captured once at
 * construction: the application context's Resources and the wrapped context's class loader. Also
 * holds static helpers for application attach and for writing a field by name through reflection.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import java.lang.reflect.Field;

public class PluginContextWrapper extends ContextWrapper {

    public Resources pluginResources = null;
    public ClassLoader pluginClassLoader = null;

    public PluginContextWrapper(Context context) {
        super(context);
        pluginResources = context.getApplicationContext().getResources();
        pluginClassLoader = context.getClassLoader();
    }

    public static void prepareApplication(Application application) {

    }

    public static void attachApplication(Application application) {
        APP.onApplicationAttachBaseContext(application);
    }

    @Override
    public ClassLoader getClassLoader() {
        return pluginClassLoader;
    }

    @Override
    public Resources getResources() {
        return pluginResources;
    }
    
    /**
     * 设置某个类的某个字段为指定值
     */
    public static void setFieldValue(Object baseObj, String fieldName, Object fieldValue) {
        if (baseObj == null || TextUtils.isEmpty(fieldName)) {
            return;
        }

        //获取到实例对象的类
        Class<?> cls = baseObj.getClass();

        //在这个类及其所有父类中逐个查找该字段
        while (cls != null) {
            // The loop does not stop after a match: every class in the chain that declares a field
            // with this name gets it set. Any failure, such as no such field, a wrong value type
            // or denied access, is swallowed before moving on to the superclass.
            try {
                Field field = cls.getDeclaredField(fieldName);
                if (field != null) {
                    //设置这个字段的值
                    field.setAccessible(true);
                    field.set(baseObj, fieldValue);
                }
            } catch (Throwable e) {
                // 忽略，继续查找父类
            }
            //继续在父类中查找，直到没有父类为止
            cls = cls.getSuperclass();
        }
    }
}
