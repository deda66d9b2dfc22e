package com.baidu.cloud.license;

import android.content.Context;

/**
 * Stand-in for the licence service, which cannot be had here: it always refuses.
 */
public class LicenseManager {
    public static void init(Context context, String accessKey) {
    }

    public static boolean isValid() {
        return false;
    }

    public static boolean isVirtualLiveLicenseValid() {
        return false;
    }
}
