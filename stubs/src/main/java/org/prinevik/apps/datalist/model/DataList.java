package org.prinevik.apps.datalist.model;

/**
 * Stand-in for the host platform's data list (the host is not on these machines): the actions here only receive it.
 */
public class DataList {
}
