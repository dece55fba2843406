package org.prinevik.apps.form.service;

import org.prinevik.apps.app.service.AppUtil;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the host platform's form utilities (the host is not on these machines).
 */
public class FormUtil {

    public static ApplicationContext getApplicationContext() {
        return AppUtil.getApplicationContext();
    }
}
