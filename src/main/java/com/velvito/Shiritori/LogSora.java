/*
 * Forwards verbose, error and warning messages to android.util.Log only when the installed app
 * carries the debuggable flag, which is read once at construction.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LogSora {
    private boolean isDebuggable;
    public LogSora(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // Reads the debuggable bit from the app's own ApplicationInfo.
            isDebuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, logging stays off and this error is always written.
            isDebuggable = false;
            Log.e("SHI", "Fail to make LogSora.");
        }
    }
    public void v(String tag, String msg) {
        if(isDebuggable) Log.v(tag, msg);
    }
    public void e(String tag, String msg) {
        if(isDebuggable) Log.e(tag, msg);
    }
    public void w(String tag, String msg) {
        if(isDebuggable) Log.w(tag, msg);
    }
}
