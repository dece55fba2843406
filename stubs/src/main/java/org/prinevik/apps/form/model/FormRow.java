package org.prinevik.apps.form.model;

import java.util.HashMap;

/**
 * Stand-in for the host platform's form row (the host is not on these machines): field values by field id, the
 * row's id under "id".
 */
public class FormRow extends HashMap<String, Object> {

    public void setId(String id) {
        put("id", id);
    }
}
