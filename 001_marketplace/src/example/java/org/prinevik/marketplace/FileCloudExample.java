/*
 * Drives this bundle's two plug-ins and FileCloudUtil through one full pass against a
 * FileCloudServer built in this JVM. It starts an embedded Felix framework and registers the
 * plug-ins through Activator. It then stores a submitted application row and lets the user tool
 * create the account. Finally it logs in as that user to upload, download and delete the given
 * file, with an admin download in between. The order matters because later steps read what earlier
 * ones left: the stored account row supplies the generated password and folder, and one user
 * session serves both the upload and the delete.
 */
package org.prinevik.marketplace;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.marketplace.util.FileCloudUtil;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.filecloud.FileCloudServer;

/**
 * Example, not shipped in the bundle: does the host's part for 001_marketplace against the stand-ins in stubs/.
 * Arguments: first name, last name, email, username, and a file to upload.
 */
public class FileCloudExample {

    public static void main(String[] args) throws Exception {
        FileCloudServer server = new FileCloudServer("admin", "adminpass");
        // The returned URL is the base that every endpoint below is appended to.
        String url = server.start(0);
        // The framework caches bundles in a fresh temporary directory, so no storage is shared
        // between runs.
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        felix.start();
        BundleContext context = felix.getBundleContext();
        // The activator is started on the framework's own context instead of an installed bundle,
        // which is enough to publish the plug-ins as services.
        new Activator().start(context);
        FileCloudUserTool tool = (FileCloudUserTool) context.getService(context.getServiceReference(FileCloudUserTool.class.getName()));
        FileCloudDataListAction action = (FileCloudDataListAction) context.getService(context.getServiceReference(FileCloudDataListAction.class.getName()));

        // The submitted form row
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        AppDefinition appDef = new AppDefinition("hr", 1L);
        FormRow submitted = new FormRow();
        submitted.setId("1");
        submitted.put("first_name", args[0]);
        submitted.put("last_name", args[1]);
        submitted.put("email", args[2]);
        submitted.put("username", args[3]);
        FormRowSet rows = new FormRowSet();
        rows.add(submitted);
        // The row already has the id "1", so the primary key argument only repeats it; the tool
        // later finds this row through recordId "1".
        appService.storeFormData("application", appService.getFormTableName(appDef, "application"), rows, "1");

        Map<String, Object> properties = new HashMap<String, Object>();
        // The array holds key, value pairs that the loop below turns into the tool's properties;
        // an odd length would make settings[i + 1] throw.
        String[] settings = {"serverUrl", url, "username", "admin", "password", "adminpass", "formDefId", "application",
            "srcFirstName", "first_name", "scrLastName", "last_name", "srcEmailField", "email", "srcUsernameField", "username",
            "storeDataFormId", "account", "trgFirstNameField", "first_name", "trgLastNameField", "last_name",
            "trgEmailField", "email", "trgUsernameField", "username", "trgPasswordeField", "password", "folderPathField", "folder"};
        for (int i = 0; i < settings.length; i += 2) {
            properties.put(settings[i], settings[i + 1]);
        }
        // appDef and recordId are objects rather than settings, so they are put in separately
        // after the loop.
        properties.put("appDef", appDef);
        properties.put("recordId", "1");
        tool.execute(properties);
        // The tool stores the new account in the "account" form under the same record id, so that
        // row is read back here.
        FormRowSet stored = appService.loadFormData("hr", "1", "account", "1");
        System.out.println("Stored row: " + stored);
        // An empty set means the tool stored nothing, for example after a refused admin login or
        // an existing username; stopping here avoids get(0) throwing below.
        if (stored.isEmpty()) {
            return;
        }

        // These properties only feed the link getters printed next; the action itself is not run.
        action.setProperty("label", "Upload to FileCloud");
        action.setProperty("href", "/jw/web/userview/hr/files/_/upload");
        action.setProperty("hrefParam", "id");
        action.setProperty("recordIdColumn", "id");
        action.setProperty("hrefColumn", "folder");
        action.setProperty("confirmation", "Upload the selected files?");
        System.out.println("Link: label=" + action.getLinkLabel() + ", href=" + action.getHref() + ", target=" + action.getTarget()
                + ", hrefParam=" + action.getHrefParam() + ", hrefColumn=" + action.getHrefColumn() + ", confirmation=" + action.getConfirmation());

        FileCloudUtil util = new FileCloudUtil();
        String username = args[3];
        // The tool generates the password, and this stored row is the only place it can be read
        // from.
        String password = (String) stored.get(0).get("password");
        String folder = (String) stored.get(0).get("folder");
        File file = new File(args[4]);
        // A wrong password gives null instead of a session map.
        Map<String, Object> session = util.performUserLogin(url + "/core/loginguest", username, password);
        System.out.println("User login: " + (session != null ? "session" : "refused"));
        // The upload goes into the folder the tool created, using the user session from the login.
        util.uploadFileFileCloud(url + "/core/upload", file, folder, session);

        MockHttpServletResponse download = new MockHttpServletResponse();
        // downloadFile logs in by itself with the username and password and writes the file, with
        // its headers, into the mock response.
        util.downloadFile(new MockHttpServletRequest(), download, url + "/core/loginguest", url + "/core/downloadfile", username, password, file.getName(), folder);
        print("Download", download, file);

        Map<String, Object> admin = util.performAdminLogin(url + "/admin/adminlogin", "admin", "adminpass");
        System.out.println("Admin login: " + (admin != null ? "session" : "refused"));
        MockHttpServletResponse adminDownload = new MockHttpServletResponse();
        // The admin session fetches the user's file, naming the user explicitly.
        util.adminDownloadFile(new MockHttpServletRequest(), adminDownload, admin, username, url + "/core/downloadfile", file.getName(), folder);
        print("Admin download", adminDownload, file);

        util.deleteFile(url + "/core/deletefile", file.getName(), folder, session);
        MockHttpServletResponse afterDelete = new MockHttpServletResponse();
        // After the delete the same download is expected to report status 404.
        util.downloadFile(new MockHttpServletRequest(), afterDelete, url + "/core/loginguest", url + "/core/downloadfile", username, password, file.getName(), folder);
        System.out.println("Download after delete: status " + afterDelete.getStatus());
        // Felix is stopped before the server so that no plug-in is left running against a closed
        // endpoint.
        felix.stop();
        server.stop();
    }

    /**
     * Prints the response's content type, disposition and size, and whether its bytes match the
     * local file exactly.
     */
    private static void print(String what, MockHttpServletResponse response, File file) throws Exception {
        System.out.println(what + ": " + response.getHeader("Content-Type") + "; " + response.getHeader("Content-Disposition") + "; "
                + response.getContentAsByteArray().length + " bytes, same as the file: " + Arrays.equals(Files.readAllBytes(file.toPath()), response.getContentAsByteArray()));
    }
}
