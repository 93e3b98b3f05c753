package com.velvito.Shiritori;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Messages are written only when the app's manifest marks it debuggable; otherwise every call is a
 * no-op.
 */
public class LogSora {
    private boolean isDebaggable;
    public LogSora(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            isDebaggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, logging stays off.
            isDebaggable = false;
            Log.e("SHI", "Fail to make LogSora.");
        }
    }
    public void v(String tag, String msg) {
        if(isDebaggable) Log.v(tag, msg);
    }
    public void e(String tag, String msg) {
        if(isDebaggable) Log.e(tag, msg);
    }
    public void w(String tag, String msg) {
        if(isDebaggable) Log.w(tag, msg);
    }
}
