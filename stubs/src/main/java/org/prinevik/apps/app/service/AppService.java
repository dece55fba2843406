package org.prinevik.apps.app.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;

/**
 * Stand-in for the host platform's app service (the host is not on these machines): keeps form rows in memory,
 * one table a form, named after the form, each row under its id.
 */
public class AppService {

    private final Map<String, Map<String, FormRow>> tables = new ConcurrentHashMap<String, Map<String, FormRow>>();

    /** The stand-in starts no sub-processes, so every process is its own origin. */
    public String getOriginProcessId(String processId) {
        return processId;
    }

    public String getFormTableName(AppDefinition appDef, String formDefId) {
        return formDefId;
    }

    public FormRowSet loadFormData(String appId, String appVersion, String formDefId, String primaryKeyValue) {
        FormRowSet rows = new FormRowSet();
        Map<String, FormRow> table = tables.get(getFormTableName(null, formDefId));
        if (table != null && table.containsKey(primaryKeyValue)) {
            rows.add(table.get(primaryKeyValue));
        }
        return rows;
    }

    /** Stores each row in the table under its id, or under primaryKeyValue when it has none. */
    public FormRowSet storeFormData(String formId, String tableName, FormRowSet rows, String primaryKeyValue) {
        Map<String, FormRow> table = tables.computeIfAbsent(tableName, name -> new ConcurrentHashMap<String, FormRow>());
        for (FormRow row : rows) {
            if (row.get("id") == null) {
                row.setId(primaryKeyValue);
            }
            table.put((String) row.get("id"), row);
        }
        return rows;
    }
}
