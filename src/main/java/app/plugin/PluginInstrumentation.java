/*
 * Instrumentation that prepares an activity's intent before standard creation. Its extras are
 * given the application's class loader for unparcelling. Creating the search activity first loads
 * the search web plugin by name.
 */
package app.plugin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginManager;

public class PluginInstrumentation extends Instrumentation {
    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.setClassLoader(IreaderApplication.getInstance().getClassLoader());
            }
            if ("com.torbedor.iReader.search.ui.SearchActivity".equals(className)) {
                PluginManager.loadDiffPlugin("pluginweb_search");
            }
        }
        return super.newActivity(cl, className, intent);
    }

}
