/*
 * Publishes FileCloudUserTool and FileCloudDataListAction as OSGi services under their class names
 * when the bundle starts, and withdraws them on stop. start keeps each registration in
 * registrationList so that stop unregisters exactly those; stop therefore depends on start having
 * filled the list.
 */
package org.prinevik.marketplace;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    protected Collection<ServiceRegistration> registrationList;

    public void start(BundleContext context) {
        registrationList = new ArrayList<ServiceRegistration>();

        //Register plugin here
        registrationList.add(context.registerService(FileCloudUserTool.class.getName(), new FileCloudUserTool(), null));
        // Passing null means the services carry no extra properties; lookups go by class name
        // only.
        registrationList.add(context.registerService(FileCloudDataListAction.class.getName(), new FileCloudDataListAction(), null));
    }

    public void stop(BundleContext context) {
        for (ServiceRegistration registration : registrationList) {
            registration.unregister();
        }
    }
}
