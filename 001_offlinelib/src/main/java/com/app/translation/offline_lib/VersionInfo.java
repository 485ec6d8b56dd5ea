/*
 * Holds the library version code and name constants returned through OfflineTranslation's version
 * getters.
 */
package com.app.translation.offline_lib;

/**
 * 版本信息
 */
public final class VersionInfo {
    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    /**
     * 版本号
     */
    private final static int VERSION_CODE = 1;

    /**
     * 版本名称
     */
    private final static String VERSION_NAME = "1.010819";
}
