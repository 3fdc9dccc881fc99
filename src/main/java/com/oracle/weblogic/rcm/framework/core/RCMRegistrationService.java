package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.framework.base.ThreadCPUResourceAttributes;
import com.oracle.weblogic.rcm.framework.jdkinteg.RCMResourceApprover;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import jdk.management.resource.ResourceType;

import org.jvnet.hk2.annotations.Service;

/**
 * Runs the resource domains that serve the resource types the JDK does not meter.
 */
@Service
@Singleton
public class RCMRegistrationService {

    /** By partition name and type name. */
    private final Map<List<String>, RCMResourceApprover> domains = new ConcurrentHashMap<>();

    /**
     * Starts a domain that listens to the partition's CPU time and hands each new CPU utilization,
     * the percent of the processors used since it started (at most 100, the limit), to the
     * listeners of the type.
     */
    public void createResourceDomainIfRequired(String typeName, String partitionName,
            ThreadCPUResourceAttributes resourceAttributes) {
        // computeIfAbsent keeps at most one domain per partition and type; a repeat call keeps the
        // first domain and its start point.
        domains.computeIfAbsent(Arrays.asList(partitionName, typeName), key -> {
            ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
            long startTime = System.nanoTime();
            // The partition's context must exist and hold a THREAD_CPU meter, or this throws
            // NullPointerException.
            long startCpuTime = ResourceContextManager.getCumulativeResourceContext(partitionName)
                    .getMeter(ResourceType.THREAD_CPU).getValue();
            long processors = resourceAttributes.getNumberOfProcessors();
            RCMResourceType type = RCMResourceType.valueOf(typeName);
            RCMResourceApprover domain = (cpuType, meter, value, limit, resourceId) -> {
                // At least 1 ns, so a request in the same nanosecond as the start does not divide
                // by zero.
                long elapsed = Math.max(1, System.nanoTime() - startTime);
                // value + limit is the CPU time after this request. For example, 1e9 ns used since
                // start, over 2e9 ns on 4 processors, gives 1e9*100/8e9 = 12.
                long utilization = Math.min(100, (value + limit - startCpuTime) * 100 / (elapsed * processors));
                // Listeners of the type get the percent as value and 100 as limit; what they grant
                // is ignored.
                resCtxMgr.request(partitionName, type, meter, utilization, 100, resourceId);
                // Grants the whole amount, so the domain never cuts the THREAD_CPU charge itself.
                return limit;
            };
            resCtxMgr.addListener(partitionName, RCMResourceType.THREAD_CPU, domain);
            return domain;
        });
    }

    /** Once no listener of the type is left in the partition. */
    public void deleteResourceDomainIfRequired(String typeName, String partitionName) {
        List<String> key = Arrays.asList(partitionName, typeName);
        ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
        // The domain stays while any listener of the type is left. An unknown type name makes
        // valueOf throw IllegalArgumentException.
        if (domains.containsKey(key)
                && resCtxMgr.getApprovers(partitionName, RCMResourceType.valueOf(typeName)).isEmpty())
            resCtxMgr.removeListener(partitionName, RCMResourceType.THREAD_CPU, domains.remove(key));
    }
}
