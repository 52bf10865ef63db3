/*
 * Holds one process-wide Application in a static field, null until setApplication is called.
 */
package app.plugin3;

import android.app.Application;

public class ApplicationHolder {

    public static Application application;

    public static void setApplication(Application application) {
        ApplicationHolder.application = application;
    }

    public static Application getApplication() {
        return application;
    }

}
