/*
 * Exposes one partition's JDK ResourceContext through the RCM API, creating meters and registering
 * listeners through ResourceContextManager. Each listener is wrapped in an
 * RCMResourceApproverAdapter, and a static registry keyed by partition name, then type, then
 * listener keeps that adapter so removal can hand back the same object. Instances are cheap views,
 * so several for one partition share the registry. Non-JDK types get a resource domain from
 * RCMRegistrationService on add, and every removal asks that service to delete the domain if
 * required.
 */
package com.oracle.weblogic.rcm.framework.spiimpl;

import com.oracle.weblogic.rcm.framework.base.ResourceTypeMapper;
import com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes;
import com.oracle.weblogic.rcm.framework.core.RCMRegistrationService;
import com.oracle.weblogic.rcm.framework.core.RCMResourceContextExtension;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceMeter;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;

import org.glassfish.hk2.api.ServiceLocator;

import weblogic.server.GlobalServiceLocator;

public class RCMResourceContextImpl implements RCMResourceContext, RCMResourceContextExtension {

    private ResourceContext resourceContext;
    private String partitionName;

    /**
     * Static so the registry outlives each short-lived context object; the nested
     * ConcurrentHashMaps are created lazily with putIfAbsent.
     */
    private static ConcurrentHashMap<String, Map<RCMResourceType, Map<RCMResourceListener, RCMResourceApproverAdapter>>> allRegisteredListeners
        = new ConcurrentHashMap<>();

    RCMResourceContextImpl(ResourceContext resourceContext, String partitionName) {
        this.resourceContext = resourceContext;
        this.partitionName = partitionName;
    }

    /**
     * Returns null when a JDK-backed type has no meter yet; for a type with no JDK counterpart it
     * wraps a null meter, whose getters report -1.
     */
    public RCMResourceMeter getRCMMeter(RCMResourceType type) {
        ResourceMeter resourceMeter = null;
        if (ResourceTypeMapper.representsJDKRMResourceType(type)) {
            resourceMeter = resourceContext.getMeter(ResourceTypeMapper.getJDKRMResourceType(type));
            if (resourceMeter == null)
                return null;
        }
        return new RCMResourceMeterImpl(resourceMeter, type);
    }

    /**
     * Like getRCMMeter, but asks ResourceContextManager to create and register the JDK meter when
     * it is absent; null still comes back if that call yields none.
     */
    public RCMResourceMeter findOrCreateRCMMeter(RCMResourceType type) {
        ResourceMeter resourceMeter = null;
        if (ResourceTypeMapper.representsJDKRMResourceType(type)) {
            ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
            resourceMeter = resCtxMgr.createAndRegisterResourceMeterIfNecessary(getPartitionName(),
                    resourceContext, ResourceTypeMapper.getJDKRMResourceType(type), null, true);
            if (resourceMeter == null)
                return null;
        }
        return new RCMResourceMeterImpl(resourceMeter, type);
    }

    /**
     * Null arguments, and a second registration of the same listener for the same type in this
     * partition, are rejected with IllegalArgumentException.
     */
    public void addListener(RCMResourceType type, RCMResourceListener listener) {

        if (listener == null || type == null)
            throw new IllegalArgumentException("<null> RCMResourceListener is not supported");

        // putIfAbsent followed by get lets concurrent callers agree on a single nested map per
        // partition and per type.
        allRegisteredListeners.putIfAbsent(partitionName, new ConcurrentHashMap<>());
        Map<RCMResourceType, Map<RCMResourceListener, RCMResourceApproverAdapter>> registeredListenersForPartition =
                allRegisteredListeners.get(partitionName);

        registeredListenersForPartition.putIfAbsent(type, new ConcurrentHashMap<>());
        Map<RCMResourceListener, RCMResourceApproverAdapter> registeredListenersForResourceType =
                registeredListenersForPartition.get(type);

        if (!registeredListenersForResourceType.containsKey(listener)) {
            // A JDK-backed type is accepted only when its JDK meter type notifies; otherwise the
            // call fails before the listener is recorded.
            if (ResourceTypeMapper.representsJDKRMResourceType(type)) {
                if (!ResourceTypeMapper.isJDKRMNotifyingResourceMeter(ResourceTypeMapper.getJDKRMResourceType(type)))
                    throw new IllegalArgumentException("Listener not supported for ResourceType: " + type.getName());
                findOrCreateRCMMeter(type); // Create a standard meter to register the listener
            } else {
                // Ensure that the standard provider for this resource is available
                // for the requested domain.
                findOrCreateRCMMeter(RCMResourceType.THREAD_CPU);

                // Non-JDK types are served by a resource domain created through
                // RCMRegistrationService, using the thread CPU attributes from the HK2 service
                // locator.
                ServiceLocator serviceLocator = GlobalServiceLocator.getServiceLocator();
                RCMRegistrationService rcmRegistrationService =
                        serviceLocator.getService(RCMRegistrationService.class);
                ThreadCPUResourceAttributes resourceAttributes = 
                        serviceLocator.getService(ThreadCPUResourceAttributes.class);
                
                rcmRegistrationService.createResourceDomainIfRequired(
                        type.getName(), getPartitionName(), resourceAttributes);
            }
           
            // The adapter is stored only after ResourceContextManager.addListener returns, so if
            // that call throws, nothing is recorded in the registry.
            ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
            RCMResourceApproverAdapter rcmResourceApproverAdapter = new RCMResourceApproverAdapter(listener);
            resCtxMgr.addListener(partitionName, type, rcmResourceApproverAdapter);
            registeredListenersForResourceType.put(listener, rcmResourceApproverAdapter);
            return;
        } else {
            throw new IllegalArgumentException("RCMResourceListener already registered for type: " + type);
        }
    }

    /**
     * Looks up the stored adapter so the exact object given to ResourceContextManager is removed;
     * an unknown listener throws IllegalArgumentException, although empty partition and type maps
     * are still created on the way.
     */
    public void removeListener(RCMResourceType type, RCMResourceListener listener) {
        allRegisteredListeners.putIfAbsent(partitionName, new ConcurrentHashMap<>());
        Map<RCMResourceType, Map<RCMResourceListener, RCMResourceApproverAdapter>> registeredListenersForPartition =
                allRegisteredListeners.get(partitionName);
        registeredListenersForPartition.putIfAbsent(type, new ConcurrentHashMap<>());
        Map<RCMResourceListener, RCMResourceApproverAdapter> registeredListeners =
                registeredListenersForPartition.get(type);
        if (registeredListeners.get(listener) != null) {
            ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
            resCtxMgr.removeListener(partitionName, type, registeredListeners.get(listener));
            registeredListeners.remove(listener);
            
            RCMRegistrationService rcmRegistrationService =
                        GlobalServiceLocator.getServiceLocator().getService(RCMRegistrationService.class);
            // Runs for every removed listener, whatever its type.
            rcmRegistrationService.deleteResourceDomainIfRequired(type.getName(), getPartitionName());
            return;
        } else {
            throw new IllegalArgumentException("Cannot remove listener. No RCMResourceListener registered in partition [" + partitionName + "] for type: " + type);
        }
    }

    /**
     * Unregisters each listener of this partition through removeListener, which also removes it
     * from ResourceContextManager; ConcurrentHashMap key sets tolerate removals made during
     * iteration.
     */
    public void cleanupRegisteredListeners() {
        allRegisteredListeners.putIfAbsent(partitionName, new ConcurrentHashMap<>());
        Map<RCMResourceType, Map<RCMResourceListener, RCMResourceApproverAdapter>> registeredListenersForPartition =
                allRegisteredListeners.get(partitionName);
        for (RCMResourceType rcmResourceType : registeredListenersForPartition.keySet()) {
            registeredListenersForPartition.putIfAbsent(rcmResourceType, new ConcurrentHashMap<>());
            Map<RCMResourceListener, RCMResourceApproverAdapter> registeredListeners =
                    registeredListenersForPartition.get(rcmResourceType);
            for (RCMResourceListener rcmResourceListener : registeredListeners.keySet()) {
                removeListener(rcmResourceType, rcmResourceListener);
            }
        }
    }

    public long boundThreadsCount() {
        // Counts the threads the JDK ResourceContext reports as bound to it, walking the whole
        // stream.
        return resourceContext.boundThreads().count();
    }

    private String getPartitionName() {
        return partitionName;
    }

    /**
     * Package-private: gives this package the JDK context's meters and meter removal without going
     * through the RCM types.
     */
    Stream<ResourceMeter> meters() {
        return resourceContext.meters();
    }

    void removeResourceMeter(ResourceMeter rcmMeter) {
        resourceContext.removeResourceMeter(rcmMeter);
    }
}
