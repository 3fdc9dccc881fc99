/*
 * How accurately a use was measured; null ids report NOT_APPLICABLE.
 */
package com.oracle.weblogic.rcm.framework.spi;

public enum RCMResourceAccuracy {
    NOT_APPLICABLE, LOW, MEDIUM, HIGH, HIGHEST
}
