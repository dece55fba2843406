package org.prinevik.plugin.base;

import java.io.StringWriter;
import java.util.Map;

import org.prinevik.commons.util.LogUtil;

import freemarker.template.Configuration;

/**
 * Stand-in for the host platform's plug-in manager (the host is not on these machines): renders a plug-in's
 * FreeMarker template from the plug-in's own resources.
 */
public class PluginManager {

    /** The rendered template, "" when it cannot be rendered. The plug-ins here pass no translations. */
    public String getPluginFreeMarkerTemplate(Map data, String pluginName, String templatePath, String translationPath) {
        try {
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
            configuration.setClassForTemplateLoading(Class.forName(pluginName), "/");
            StringWriter out = new StringWriter();
            configuration.getTemplate(templatePath).process(data, out);
            return out.toString();
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e, "Unable to render " + templatePath);
            return "";
        }
    }
}
