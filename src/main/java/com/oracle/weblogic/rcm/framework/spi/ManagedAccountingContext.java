package com.oracle.weblogic.rcm.framework.spi;

/**
 * Global accounting that lasts until it is closed.
 */
public interface ManagedAccountingContext extends AutoCloseable {

    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    void close();
}
