/*
 * Checks that Activator.start makes each plug-in retrievable by its class name. It uses an
 * embedded Felix framework whose storage is a JUnit temporary directory. The activator is started
 * directly on the framework's own context, so no bundle needs to be installed.
 */
package org.prinevik.marketplace;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class ActivatorTest {

    @Test
    public void startRegistersEachPluginUnderItsClassName(@TempDir Path storage) throws Exception {
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            new Activator().start(context);
            // The service is checked for its type, not only its presence, so a registration under
            // the wrong name would fail here.
            assertInstanceOf(FileCloudUserTool.class, context.getService(context.getServiceReference(FileCloudUserTool.class.getName())));
            assertInstanceOf(FileCloudDataListAction.class, context.getService(context.getServiceReference(FileCloudDataListAction.class.getName())));
        } finally {
            // The framework is stopped even when an assertion fails.
            felix.stop();
        }
    }
}
