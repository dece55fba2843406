package org.prinevik.apps.datalist.model;

/**
 * Stand-in for the host platform's data list action result (the host is not on these machines).
 */
public class DataListActionResult {
}
