package net.renroria.mobile.android.buildinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the build facts from the running application's package. Whether the build targets the
 * Amazon store is decided by whoever creates it.
 */
public class ApplicationBuildImpl implements ApplicationBuildInterface {
    private final Context context;
    private final boolean amazon;

    public ApplicationBuildImpl(Context context, boolean amazon) {
        this.context = context;
        this.amazon = amazon;
    }

    @Override
    public boolean isAmazon() {
        return amazon;
    }

    @Override
    public int getAppVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public boolean isDebug() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public String getPackageName() {
        return context.getPackageName();
    }
}
