// Stand-in for the process monitor that keeps the cloud service alive; here it only checks the app's package.
package com.zlx.processmonitor;

import android.content.Context;
import android.content.pm.PackageManager;

public class Watcher {
    private final Context context;

    public Watcher(Context context) {
        this.context = context;
    }

    public void start() throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
