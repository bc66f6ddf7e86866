/*
 * Holds service settings as mutable statics with built-in defaults; loadNames replaces the service
 * and app names with string resources read from a context.
 */
package unnamed;

import android.content.Context;

import com.ralbenex.rceval.R;

public class ServiceConfig {
    public static int port = 7612;
    public static String packageName = "com.ralbenex.rc";
    public static String serviceName = "Neutron";
    public static String appName = "Neutron";

    public static void loadNames(Context ctx) {
        serviceName = ctx.getString(R.string.service_name);
        appName = ctx.getString(R.string.app_name);
    }
}
