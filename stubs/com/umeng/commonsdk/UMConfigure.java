// Stand-in for Umeng's common SDK (an analytics service, not rebuilt here): it keeps the app key and the user's
// answer to the privacy policy; events go to MobclickAgent's in-memory list.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static String appKey;
    private static Boolean policyGranted;

    private UMConfigure() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void preInit(Context context, String key, String channel) {
        appKey = key;
    }

    /**
     * Nothing starts and only the key is kept, unlike Umeng's init.
     */
    public static void init(Context context, String key, String channel, int deviceType, String pushSecret) {
        appKey = key;
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    /** The user's answer to the privacy policy, null before one was given. */
    public static Boolean getPolicyGranted() {
        return policyGranted;
    }
}
