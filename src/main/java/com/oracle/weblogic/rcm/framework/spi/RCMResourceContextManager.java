/*
 * The resource consumption service that the host looks up as a contract: flags for the JVM's
 * state, each partition's context found or created by name, and three ways to run work with CPU
 * charged to the global context. An action's failure surfaces as ExecutionException.
 */
package com.oracle.weblogic.rcm.framework.spi;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jvnet.hk2.annotations.Contract;

/**
 * The resource consumption management service, as the server looks it up.
 */
@Contract
public interface RCMResourceContextManager {

    boolean isRCMEnabled();

    boolean isHeapRetainedMetricAvailable();

    RCMResourceContext getRCMResourceContext(String partitionName);

    RCMResourceContext findOrCreateRCMResourceContext(String partitionName);

    RCMResourceContext getGlobalRCMResourceContext();

    <T> T accountAsGlobal(Callable<T> action) throws ExecutionException;

    void accountAsGlobal(Runnable action) throws ExecutionException;

    ManagedAccountingContext setAccountingContextAsGlobal();
}
