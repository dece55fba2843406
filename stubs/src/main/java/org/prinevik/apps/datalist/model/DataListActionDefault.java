package org.prinevik.apps.datalist.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's data list action base (the host is not on these machines): keeps the properties
 * that the host configures and gives them to the action.
 */
public abstract class DataListActionDefault {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public abstract DataListActionResult executeAction(DataList dataList, String[] rowKeys);

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getDescription();

    public abstract String getLinkLabel();

    public abstract String getHref();

    public abstract String getTarget();

    public abstract String getHrefParam();

    public abstract String getHrefColumn();

    public abstract String getConfirmation();

    public abstract String getLabel();

    public abstract String getClassName();

    public abstract String getPropertyOptions();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** The property as a string, "" when it is not set. */
    public String getPropertyString(String name) {
        Object value = properties.get(name);
        return value != null ? value.toString() : "";
    }
}
