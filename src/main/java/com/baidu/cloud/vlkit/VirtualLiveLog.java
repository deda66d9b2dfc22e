/*
 * Writes debug log lines tagged with the instance's numeric id.
 */
package com.baidu.cloud.vlkit;

import android.util.Log;

public class VirtualLiveLog {
    public static void log(int vlKitId, String strLog) {
        Log.d("BDVLKit", "[" + vlKitId + "] " + strLog);
    }
}
