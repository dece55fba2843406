/*
 * Defines a list action whose label, link target column, link parameter and confirmation text all
 * come from configured plugin properties, while its name, version, description and the "post"
 * target are fixed strings. getHrefColumn prefers the configured record id column and falls back
 * to a second property; executeAction itself returns no result.
 */
package org.prinevik.marketplace;

import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListActionDefault;
import org.prinevik.apps.datalist.model.DataListActionResult;

public class FileCloudDataListAction extends DataListActionDefault {

    @Override
    public DataListActionResult executeAction(DataList dl, String[] strings) {
        return null;
    }

    @Override
    public String getName() {
        return "FileCloud DataList Action";
    }

    @Override
    public String getVersion() {
        return "8.0.0";
    }

    @Override
    public String getDescription() {
        return "To upload file to FileCloud from DataList";
    }

    @Override
    public String getLinkLabel() {
        return getPropertyString("label");
    }

    @Override
    public String getHref() {
        return getPropertyString("href");
    }

    /**
     * The target is fixed to "post" rather than read from a property, so every configured instance
     * submits the same way.
     */
    @Override
    public String getTarget() {
        return "post";
    }

    @Override
    public String getHrefParam() {
        return getPropertyString("hrefParam");
    }

    /**
     * Picks the column whose value fills the link parameter, e.g. recordIdColumn "ID" or "" yields
     * the hrefColumn property, while "email" is returned as is.
     */
    @Override
    public String getHrefColumn() {
        String hrefCol = getPropertyString("recordIdColumn");
        
        if("id".equalsIgnoreCase(hrefCol) || hrefCol.isEmpty()){
            hrefCol = getPropertyString("hrefColumn");
        }
        
        return hrefCol;
    }

    @Override
    public String getConfirmation() {
        return getPropertyString("confirmation");
    }

    @Override
    public String getLabel() {
        return "FileCloud DataList Action";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

}
