package org.prinevik.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.service.AppUtil;

public class FormReadonlyTemporaryPatchPluginTest {

    @AfterEach
    public void clearVersion() {
        // The version is a JVM-wide system property, so it is cleared after each test so it cannot
        // leak into the next.
        System.clearProperty(AppUtil.VERSION_PROPERTY);
    }

    private String html(String version) {
        // A null version leaves the property untouched, which only means "no version" if it was
        // cleared first.
        if (version != null) {
            System.setProperty(AppUtil.VERSION_PROPERTY, version);
        }
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getContextPath()).thenReturn("/jw");
        return new FormReadonlyTemporaryPatchPlugin().getHtml(request);
    }

    @Test
    public void targetVersionGetsTheScriptWithTheContextPath() {
        for (String version : new String[] {"9.1.0.1", "9.1.0.1-SNAPSHOT (build 8.1.2)"}) {
            String html = html(version);
            assertTrue(html.startsWith("<script") && html.contains("\"/jw/web/console/app/\""), html);
        }
    }

    @Test
    public void otherVersionsGetNothing() {
        for (String version : new String[] {"9.1.0.2", "9", null}) {
            // Clearing before each case matters for null, since html(null) would otherwise see the
            // version set by the previous case.
            clearVersion();
            assertEquals("", html(version), version);
        }
    }
}
