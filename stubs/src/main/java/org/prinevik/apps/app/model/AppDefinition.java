package org.prinevik.apps.app.model;

/**
 * Stand-in for the host platform's app definition (the host is not on these machines).
 */
public class AppDefinition {

    private final String appId;
    private final Long version;

    public AppDefinition(String appId, Long version) {
        this.appId = appId;
        this.version = version;
    }

    public String getAppId() {
        return appId;
    }

    public Long getVersion() {
        return version;
    }
}
