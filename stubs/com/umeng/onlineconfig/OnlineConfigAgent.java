/*
 * Stand-in for Umeng's online config service, which can't be had here.
 * There is no server: the parameters are the ones kept on the device, in the
 * SharedPreferences file "umeng_onlineconfig"; updateOnlineConfig keeps them as they are.
 */
package com.umeng.onlineconfig;

import android.content.Context;
import android.util.Log;

public class OnlineConfigAgent {

    private static final String TAG = "OnlineConfigAgent";

    private static final String PREFERENCES_NAME = "umeng_onlineconfig";

    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    private boolean mDebugMode;

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public void updateOnlineConfig(Context context) {
        if (mDebugMode) {
            Log.d(TAG, "no server: keeping the stored parameters");
        }
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public String getConfigParams(Context context, String key) {
        String value = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
        if (mDebugMode) {
            Log.d(TAG, key + " = " + value);
        }
        return value;
    }
}
