/*
 * Told of each use of a resource type it is registered for.
 */
package com.oracle.weblogic.rcm.framework.spi;

public interface RCMResourceListener {

    void usageNotification(RCMEvent event);
}
