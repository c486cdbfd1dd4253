package net.renroria.mobile.android.buildinfo;

/**
 * Facts about the running application build.
 */
public interface ApplicationBuildInterface {
    boolean isAmazon();

    int getAppVersionCode();

    boolean isDebug();

    String getPackageName();
}
