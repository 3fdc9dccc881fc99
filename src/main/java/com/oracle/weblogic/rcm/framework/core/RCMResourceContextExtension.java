package com.oracle.weblogic.rcm.framework.core;

/**
 * What the server, beside the public RCMResourceContext, does with a partition's context.
 */
public interface RCMResourceContextExtension {

    void cleanupRegisteredListeners();

    /**
     * The test expects a thread to leave this count once it is bound elsewhere.
     */
    long boundThreadsCount();
}
