package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;

/**
 * Asked for each request of a resource in a partition: value is the meter's value before the
 * request, limit the amount asked; returns the amount granted.
 */
public interface RCMResourceApprover {

    /**
     * The amount returned becomes the next approver's limit, so one approver's cut holds for all
     * after it.
     */
    long request(RCMResourceType type, ResourceMeter meter, long value, long limit, ResourceId resourceId);
}
