package org.prinevik.apps.app.model;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host platform's HTML injector base (the host is not on these machines): the host adds what
 * {@link #getHtml(HttpServletRequest)} gives to the pages that {@link #getInjectUrlPatterns()} names.
 */
public abstract class UiHtmlInjectorPluginAbstract {

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getDescription();

    public abstract String getClassName();

    public abstract String[] getInjectUrlPatterns();

    public abstract boolean isIncludeForAjaxThemePageSwitching();

    public abstract String getHtml(HttpServletRequest request);
}
