/*
 * Mirrors a log switch between a static field and the "showLog" preference, so the setting
 * survives restarts.
 */
package com.quatetia.sdk.app;

import com.quatetia.sdk.utils.PreferenceStore;

public class DebugConfig
{
    public static boolean enabled         = true;

    
    public static void setLogEnabled(boolean enabled){
        DebugConfig.enabled = enabled;
        PreferenceStore.setBoolean("showLog", enabled);
    }
    
    public static boolean isLogEnabled(){
        // With no stored value this returns false, overwriting the field's initial true.
        enabled = PreferenceStore.getBoolean("showLog", false);
        return enabled;
    }
    
}
