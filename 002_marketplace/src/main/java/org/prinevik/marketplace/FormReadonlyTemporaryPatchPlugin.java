package org.prinevik.marketplace;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.apps.app.model.UiHtmlInjectorPluginAbstract;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;

/**
 * Temporary runtime patch that disables the readonly-to-write-permission
 * conversion for FormMenu.
 *
 * Applied ONLY when the first version token of
 * {@link AppUtil#getSystemVersion()} equals the target version
 * {@value #TARGET_VERSION}. On every other version the plugin is a
 * silent no-op (no HTML injected).
 */
public class FormReadonlyTemporaryPatchPlugin extends UiHtmlInjectorPluginAbstract {

    /** Jalankan hack ini hanya pada versi Prinevik ini. Semua versi lain → no-op. */
    protected static final String TARGET_VERSION = "9.1.0.1";

    private static final Pattern VERSION_TOKEN = Pattern.compile("\\d+(?:\\.\\d+)+");

    @Override
    public String getName() {
        return "Form Readonly Temporary Patch";
    }

    @Override
    public String getVersion() {
        return "9.0.0";
    }

    @Override
    public String getDescription() {
        return "Temporary runtime patch that skips the readonly-to-write-permission conversion for the FormMenu userview element";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String[] getInjectUrlPatterns() {
        // Injection is limited to userview builder pages of any app.
        return new String[] { "/web/console/app/**/userview/builder/*" };
    }

    @Override
    public boolean isIncludeForAjaxThemePageSwitching() {
        return false;
    }

    /**
     * True only when the first version token of
     * {@link AppUtil#getSystemVersion()} equals {@value #TARGET_VERSION}.
     * Any failure falls back to false, i.e. silent no-op.
     */
    protected boolean isTargetVersion() {
        try {
            String raw = AppUtil.getSystemVersion();
            if (raw == null) {
                return false;
            }
            Matcher m = VERSION_TOKEN.matcher(raw);
            // A version with no dotted number, such as a bare "9", has no token and counts as
            // non-target.
            if (!m.find()) {
                return false;
            }
            return TARGET_VERSION.equals(m.group());
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Unable to determine Prinevik system version");
            return false;
        }
    }

    @Override
    public String getHtml(HttpServletRequest request) {
        if (!isTargetVersion()) {
            // An empty string injects nothing, which keeps every other version unpatched.
            return "";
        }
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("plugin", this);
        data.put("request", request);
        data.put("contextPath", request.getContextPath());
        data.put("pluginClass", getClassName());

        return pluginManager.getPluginFreeMarkerTemplate(data, getClassName(), "/templates/formReadonlyTemporaryPatch.ftl", null);
    }
}
