/*
 * Checks that FileCloudDataListAction reads its link settings from the properties set on it,
 * including a fallback between recordIdColumn and hrefColumn.
 */
package org.prinevik.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class FileCloudDataListActionTest {

    @Test
    public void linkSettingsComeFromTheProperties() {
        FileCloudDataListAction action = new FileCloudDataListAction();
        action.setProperty("label", "Upload");
        action.setProperty("href", "/upload");
        action.setProperty("hrefParam", "file");
        action.setProperty("recordIdColumn", "ref");
        action.setProperty("confirmation", "Sure?");
        // Expected: target is "post" although no property sets it, and hrefColumn is unset yet
        // comes back as the recordIdColumn value "ref".
        assertEquals("Upload /upload post file ref Sure?", action.getLinkLabel() + " " + action.getHref() + " " + action.getTarget() + " "
                + action.getHrefParam() + " " + action.getHrefColumn() + " " + action.getConfirmation());
    }

    @Test
    public void hrefColumnFallsBackWhenRecordIdColumnIsIdOrEmpty() {
        FileCloudDataListAction action = new FileCloudDataListAction();
        // With recordIdColumn unset, hrefColumn is returned as given.
        action.setProperty("hrefColumn", "fileName");
        assertEquals("fileName", action.getHrefColumn());
        // Unlike "ref" above, the value "id" must not replace hrefColumn.
        action.setProperty("recordIdColumn", "id");
        assertEquals("fileName", action.getHrefColumn());
    }
}
