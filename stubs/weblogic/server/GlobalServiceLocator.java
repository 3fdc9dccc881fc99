/*
 * Stand-in for the host server's global HK2 service locator.
 */
package weblogic.server;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

public class GlobalServiceLocator {

    /** Created once, with every service that the build wrote into META-INF/hk2-locator/default. */
    private static final ServiceLocator LOCATOR = ServiceLocatorUtilities.createAndPopulateServiceLocator();

    public static ServiceLocator getServiceLocator() {
        return LOCATOR;
    }
}
