/*
 * Runs FormReadonlyTemporaryPatchPlugin from the command line. It starts an embedded Felix
 * framework, registers the plug-in through Activator and prints its inject URL patterns. It then
 * prints the HTML the plug-in returns for a mocked request to a userview builder page, under the
 * host version given as the argument.
 */
package org.prinevik.marketplace;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.prinevik.apps.app.service.AppUtil;

/**
 * Example, not shipped in the bundle: does the host's part for 002_marketplace against the host stand-in in stubs/.
 * Argument: the host version (none for a host that gives no version).
 */
public class FormReadonlyPatchExample {

    public static void main(String[] args) throws Exception {
        // Without an argument the property stays unset, so AppUtil.getSystemVersion() returns
        // null.
        if (args.length > 0) {
            System.setProperty(AppUtil.VERSION_PROPERTY, args[0]);
        }
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        felix.start();
        BundleContext context = felix.getBundleContext();
        new Activator().start(context);
        // The plug-in is fetched from the service registry under its class name, as the activator
        // registered it.
        FormReadonlyTemporaryPatchPlugin plugin = (FormReadonlyTemporaryPatchPlugin) context.getService(context.getServiceReference(FormReadonlyTemporaryPatchPlugin.class.getName()));
        System.out.println("Inject URL patterns: " + Arrays.toString(plugin.getInjectUrlPatterns()));

        HttpServletRequest request = mock(HttpServletRequest.class);
        // The script built by getHtml is expected to include this context path.
        when(request.getContextPath()).thenReturn("/jw");
        when(request.getRequestURI()).thenReturn("/jw/web/console/app/hr/1/userview/builder/main");
        System.out.println("HTML for " + request.getRequestURI() + " on host version " + AppUtil.getSystemVersion() + ":");
        System.out.println(plugin.getHtml(request));
        felix.stop();
    }
}
