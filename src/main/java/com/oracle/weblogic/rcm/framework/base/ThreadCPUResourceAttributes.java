package com.oracle.weblogic.rcm.framework.base;

import org.jvnet.hk2.annotations.Service;

/**
 * What a CPU utilization domain needs to turn CPU time into utilization.
 */
@Service
public class ThreadCPUResourceAttributes {

    public int getNumberOfProcessors() {
        // Never below 1, so the utilization divisor is never zero.
        return Runtime.getRuntime().availableProcessors();
    }
}
