/*
 * Adapts an RCM listener to the JDK-side approval callback. Each request becomes an RCMEvent
 * carrying a wrapped meter, the value, the limit and a mapped accuracy, and that event is handed
 * to the listener. The limit is then returned unchanged. The JDK-to-RCM accuracy table is filled
 * once in a static block and shared by every instance.
 */
package com.oracle.weblogic.rcm.framework.spiimpl;

import com.oracle.weblogic.rcm.framework.jdkinteg.RCMResourceApprover;
import com.oracle.weblogic.rcm.framework.spi.RCMEvent;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceAccuracy;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceListener;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.HashMap;
import java.util.Map;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;

/**
 ** This class is a decorator of RCMResourceApprover in JDK
 * 
 *  Invokes RCM resource listener when <code>RCMEvent</code>s are triggered by JDK
 *
 */
public class RCMResourceApproverAdapter implements RCMResourceApprover {
    private RCMResourceListener fRCMResourceListener;
    /**
     * Covers the four JDK accuracy levels; any other accuracy, or a missing resource id, ends up
     * reported as NOT_APPLICABLE by request.
     */
    private static Map<ResourceAccuracy, RCMResourceAccuracy> JDKTORCMRESOURCEACCURACY = new HashMap<ResourceAccuracy, RCMResourceAccuracy>();
    static {
        JDKTORCMRESOURCEACCURACY.put(ResourceAccuracy.LOW, RCMResourceAccuracy.LOW);
        JDKTORCMRESOURCEACCURACY.put(ResourceAccuracy.MEDIUM, RCMResourceAccuracy.MEDIUM);
        JDKTORCMRESOURCEACCURACY.put(ResourceAccuracy.HIGH, RCMResourceAccuracy.HIGH);
        JDKTORCMRESOURCEACCURACY.put(ResourceAccuracy.HIGHEST, RCMResourceAccuracy.HIGHEST);
    }

    /**
     * Constructor
     * 
     * @param listener delegate listener for each RCM event
     */
    public RCMResourceApproverAdapter(RCMResourceListener listener) {
        fRCMResourceListener = listener;
    }

    /**
     * The listener is called synchronously inside request, so an exception it throws propagates
     * out of request.
     */
    public long request(RCMResourceType type, ResourceMeter meter, long value, long limit, ResourceId resourceId) {
        RCMResourceAccuracy rcmResourceAccuracy = null;
        if (resourceId != null)
            rcmResourceAccuracy = JDKTORCMRESOURCEACCURACY.get(resourceId.getAccuracy());
        if (rcmResourceAccuracy == null)
            rcmResourceAccuracy = RCMResourceAccuracy.NOT_APPLICABLE;
        final RCMEvent ev =
                new RCMEvent(new RCMResourceMeterImpl(meter, type), value, limit, rcmResourceAccuracy);
        fRCMResourceListener.usageNotification(ev);

        // The listener has no influence on the returned value; the limit passed in always comes
        // back as the approved amount.
        return limit;
    }
}
