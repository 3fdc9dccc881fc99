/*
 * Pairs an optional JDK ResourceMeter with its RCM type; for types without a JDK counterpart the
 * meter may be null, and both readings then return -1 without touching it.
 */
package com.oracle.weblogic.rcm.framework.spiimpl;

import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceMeter;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import jdk.management.resource.ResourceMeter;

public class RCMResourceMeterImpl implements RCMResourceMeter {

    private ResourceMeter fResourceMeter;
    private RCMResourceType fRCMResourceType;

    public RCMResourceMeterImpl(ResourceMeter resourceMeter, RCMResourceType type) {
        fResourceMeter = resourceMeter;
        fRCMResourceType = type;
    }

    /**
     * Returns -1 for non-JDK types; JDK-backed types read from the meter, which the context
     * methods only wrap when it is non-null.
     */
    public long getAllocated() {
        if (ResourceTypeMapper.representsJDKRMResourceType(fRCMResourceType))
            return fResourceMeter.getAllocated();
        else
            return -1;
    }

    public long getValue() {
        if (ResourceTypeMapper.representsJDKRMResourceType(fRCMResourceType))
            return fResourceMeter.getValue();
        else
            return -1;
    }

    public RCMResourceType getType() {
        return fRCMResourceType;
    }
}
