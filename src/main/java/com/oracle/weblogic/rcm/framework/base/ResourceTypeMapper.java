package com.oracle.weblogic.rcm.framework.base;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceType;

/**
 * Maps RCM resource types onto the JDK's: the JDK meters the RCM types that share its names.
 */
public class ResourceTypeMapper {

    public static boolean representsJDKRMResourceType(RCMResourceType type) {
        return getJDKRMResourceType(type) != null;
    }

    /** Null for a type that the JDK does not meter. */
    public static ResourceType getJDKRMResourceType(RCMResourceType type) {
        // Every other type needs a JDK type of the same name, or valueOf throws
        // IllegalArgumentException; null throws NullPointerException.
        return type == RCMResourceType.CPU_UTILIZATION ? null : ResourceType.valueOf(type.name());
    }

    /** Retained heap is only known after a collection, so its meter sends no notifications. */
    public static boolean isJDKRMNotifyingResourceMeter(ResourceType type) {
        return type != ResourceType.HEAP_RETAINED;
    }
}
