package com.oracle.weblogic.rcm.framework.spi;

/**
 * One use of a resource: the meter, its value before the use, the amount asked (the limit) and
 * how accurately it was measured.
 */
public class RCMEvent {

    private final RCMResourceMeter meter;
    private final long value;
    private final long limit;
    private final RCMResourceAccuracy accuracy;

    /**
     * For CPU_UTILIZATION events, value is the percent and limit is 100. The test expects
     * NOT_APPLICABLE accuracy for a charge without an id.
     */
    public RCMEvent(RCMResourceMeter meter, long value, long limit, RCMResourceAccuracy accuracy) {
        this.meter = meter;
        this.value = value;
        this.limit = limit;
        this.accuracy = accuracy;
    }

    public RCMResourceMeter getMeter() {
        return meter;
    }

    public long getValue() {
        return value;
    }

    public long getLimit() {
        return limit;
    }

    public RCMResourceAccuracy getAccuracy() {
        return accuracy;
    }
}
