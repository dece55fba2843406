package org.prinevik.plugin.base;

import java.util.Map;

/**
 * Stand-in for the host platform's process tool base (the host is not on these machines): the host calls
 * {@link #execute(Map)} with the tool's configured properties and the running app's objects.
 */
public abstract class DefaultApplicationPlugin {

    public abstract Object execute(Map properties);

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getDescription();

    public abstract String getLabel();

    public abstract String getClassName();

    public abstract String getPropertyOptions();
}
