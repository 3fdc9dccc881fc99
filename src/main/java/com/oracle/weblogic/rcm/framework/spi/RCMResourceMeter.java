/*
 * Read-only view of one partition's meter of one type.
 */
package com.oracle.weblogic.rcm.framework.spi;

public interface RCMResourceMeter {

    long getAllocated();

    long getValue();

    RCMResourceType getType();
}
