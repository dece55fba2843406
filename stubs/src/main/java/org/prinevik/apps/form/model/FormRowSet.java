package org.prinevik.apps.form.model;

import java.util.ArrayList;

/**
 * Stand-in for the host platform's set of form rows (the host is not on these machines).
 */
public class FormRowSet extends ArrayList<FormRow> {
}
