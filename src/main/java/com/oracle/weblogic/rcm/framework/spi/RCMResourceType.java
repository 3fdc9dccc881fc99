package com.oracle.weblogic.rcm.framework.spi;

/**
 * The resources that RCM meters. THREAD_CPU and HEAP_RETAINED are metered by the JDK under the
 * same names; CPU_UTILIZATION is served by a resource domain built on THREAD_CPU.
 */
public enum RCMResourceType {
    /**
     * Must match the JDK ResourceType names, since the mappers convert with valueOf.
     */
    THREAD_CPU, HEAP_RETAINED, CPU_UTILIZATION;

    public String getName() {
        return name();
    }
}
