/*
 * Swaps the target class of an explicit intent for a replacement named in the app's manifest
 * meta-data under the original class name, and caches each lookup in redirectCache. Implicit
 * intents, and any lookup that throws, leave the intent untouched. The same intent object is
 * modified and returned.
 */
package intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;

public class ComponentRedirector {
    /**
     * Maps a requested class name to the class actually launched; when no redirect exists it
     * stores the name itself, so the package lookup is not repeated for that class.
     */
    public static ConcurrentHashMap<String, String> redirectCache = new ConcurrentHashMap<String, String>();

    public static Intent redirectIntent(Context ctx , Intent intent){
        try {
            ComponentName componentName = intent.getComponent();
            if(componentName !=null){
                //显式intent
                String intentClassName = intent.getComponent().getClassName();
                //缓存中是否有
                String realClassName = null ;
                if(intentClassName!=null){
                    realClassName = redirectCache.get(intentClassName);
                    if(realClassName==null ) {
                        //到包里去找
                        String pkgName = ctx.getPackageName();
                        ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                        Bundle bundle = ai.metaData;
                        realClassName = bundle.getString(intent.getComponent().getClassName());
                        if(realClassName==null){
                            //没找到，就用它自己
                            realClassName = intentClassName;
                        }
                    }
                    if(realClassName!=null){
                        redirectCache.put(intentClassName, realClassName);
                        if(!realClassName.equals(intentClassName)){
                            //采用新的类名
                            intent.setComponent(new ComponentName(ctx,realClassName));
                        }
                    }
                }
            }

        }catch (Exception e){
            LOG.e(e);
        }
        return intent;
    }
}
