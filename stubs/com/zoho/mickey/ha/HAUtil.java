// Stand-in for the high-availability cluster: enabled only when the system property ha.enabled is true.
package com.zoho.mickey.ha;

public class HAUtil {

    public static boolean isHAEnabled() {
        return Boolean.getBoolean("ha.enabled");
    }
}
