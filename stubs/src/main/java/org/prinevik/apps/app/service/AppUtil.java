package org.prinevik.apps.app.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Stand-in for the host platform's app utilities (the host is not on these machines).
 */
public class AppUtil {

    /** The system property that gives the host version. */
    public static final String VERSION_PROPERTY = "prinevik.version";

    private static ApplicationContext applicationContext;

    /** The host's beans "appService" and "pluginManager", made once. */
    public static synchronized ApplicationContext getApplicationContext() {
        if (applicationContext == null) {
            GenericApplicationContext context = new GenericApplicationContext();
            context.registerBean("appService", AppService.class);
            context.registerBean("pluginManager", PluginManager.class);
            context.refresh();
            applicationContext = context;
        }
        return applicationContext;
    }

    /** The host version from the system property {@value #VERSION_PROPERTY}; null when it is not set. */
    public static String getSystemVersion() {
        return System.getProperty(VERSION_PROPERTY);
    }

    /**
     * Reads a resource of the named plug-in class as text, null when it cannot be read. The plug-ins here pass no
     * arguments and no translations.
     */
    public static String readPluginResource(String pluginName, String resourceUrl, Object[] arguments, boolean removeNewLines, String translationPath) {
        try (InputStream in = Class.forName(pluginName).getResourceAsStream(resourceUrl)) {
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return removeNewLines ? content.replaceAll("\\r?\\n", " ") : content;
        } catch (Exception e) {
            LogUtil.error(AppUtil.class.getName(), e, "Unable to read " + resourceUrl);
            return null;
        }
    }
}
