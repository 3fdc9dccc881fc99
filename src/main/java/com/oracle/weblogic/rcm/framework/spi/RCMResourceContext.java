package com.oracle.weblogic.rcm.framework.spi;

/**
 * The resources consumed in one partition: its meters and the listeners told of their use.
 */
public interface RCMResourceContext {

    /**
     * Only looks; the test expects null for a meter never created.
     */
    RCMResourceMeter getRCMMeter(RCMResourceType type);

    RCMResourceMeter findOrCreateRCMMeter(RCMResourceType type);

    /**
     * The test expects IllegalArgumentException for a null or duplicate listener, or for
     * HEAP_RETAINED.
     */
    void addListener(RCMResourceType type, RCMResourceListener listener);

    void removeListener(RCMResourceType type, RCMResourceListener listener);
}
