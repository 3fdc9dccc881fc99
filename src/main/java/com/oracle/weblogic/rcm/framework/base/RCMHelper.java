package com.oracle.weblogic.rcm.framework.base;

import java.lang.management.ManagementFactory;

public class RCMHelper {

    /** The system property ResourceManagement stands for the JVM's resource management switch. */
    public static boolean isRcmEnabled() {
        // Boolean.getBoolean is true only for the value "true", in any case; an unset property
        // gives false.
        return Boolean.getBoolean("ResourceManagement");
    }

    /** Only the G1 collector meters retained heap. */
    public static boolean isHeapRetainedMetricAvailable() {
        // False whenever RCM is off, whatever the collector.
        return isRcmEnabled() && ManagementFactory.getGarbageCollectorMXBeans().stream()
                .anyMatch(collector -> collector.getName().startsWith("G1"));
    }
}
