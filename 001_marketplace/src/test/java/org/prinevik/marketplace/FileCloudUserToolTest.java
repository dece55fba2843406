/*
 * Tests FileCloudUserTool against one FileCloudServer started on port 0 before all tests and
 * stopped after them. Each test stores an application row under a record id, builds the tool's
 * properties and runs execute. It then reads back the "account" row stored under the same id. The
 * AppService comes from an application context that AppUtil creates once and keeps. Rows therefore
 * outlive each test, and every test uses its own record id and username.
 */
package org.prinevik.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.marketplace.util.FileCloudUtil;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.filecloud.FileCloudServer;

public class FileCloudUserToolTest {

    /**
     * The admin credentials here must match what properties() passes; passing "wrong" instead
     * produces the refused admin login.
     */
    private static final FileCloudServer server = new FileCloudServer("admin", "adminpass");
    private static String url;
    private final AppService appService = (AppService) FormUtil.getApplicationContext().getBean("appService");
    private final FileCloudUserTool tool = new FileCloudUserTool();

    @BeforeAll
    public static void start() throws Exception {
        url = server.start(0);
    }

    @AfterAll
    public static void stop() throws Exception {
        server.stop();
    }

    /** Stores a submitted application form row, as the host does before the tool runs. */
    private void submit(String id, String username) {
        FormRow row = new FormRow();
        row.setId(id);
        row.put("first", "Ada");
        row.put("last", "Lovelace");
        row.put("email", username + "@example.org");
        row.put("login", username);
        FormRowSet rows = new FormRowSet();
        rows.add(row);
        // The field names first, last, email and login are the sources that the src* settings in
        // properties() point at.
        appService.storeFormData("application", "application", rows, id);
    }

    /**
     * Builds the tool's settings: source fields of the application form, target fields of the
     * account form, the server URL and the admin login. Each test adds recordId or a workflow
     * assignment itself.
     */
    private Map<String, Object> properties(String adminPassword) {
        Map<String, Object> map = new HashMap<String, Object>();
        String[] settings = {"serverUrl", url, "username", "admin", "password", adminPassword, "formDefId", "application",
            "srcFirstName", "first", "scrLastName", "last", "srcEmailField", "email", "srcUsernameField", "login",
            "storeDataFormId", "account", "trgFirstNameField", "firstName", "trgLastNameField", "lastName",
            "trgEmailField", "email", "trgUsernameField", "username", "trgPasswordeField", "password", "folderPathField", "folder"};
        // Reads the settings two at a time as key and value; an odd-length array would throw.
        for (int i = 0; i < settings.length; i += 2) {
            map.put(settings[i], settings[i + 1]);
        }
        map.put("appDef", new AppDefinition("hr", 1L));
        return map;
    }

    private FormRowSet stored(String id) {
        // Returns an empty set when the tool stored no account row under this id.
        return appService.loadFormData("hr", "1", "account", id);
    }

    @Test
    public void runCreatesTheUserStoresTheRowAndMakesTheFolder(@TempDir Path dir) throws Exception {
        submit("r1", "ada");
        Map<String, Object> map = properties("adminpass");
        map.put("recordId", "r1");
        tool.execute(map);

        FormRow row = stored("r1").get(0);
        // Worked example: username "ada" with names "Ada" and "Lovelace" is expected to give the
        // folder "/ada/Ada Lovelace".
        assertEquals("Ada Lovelace ada@example.org ada /ada/Ada Lovelace",
                row.get("firstName") + " " + row.get("lastName") + " " + row.get("email") + " " + row.get("username") + " " + row.get("folder"));
        // The password is generated by the tool, so it is read from the stored row and then proven
        // by a real login.
        String password = (String) row.get("password");
        FileCloudUtil util = new FileCloudUtil();
        Map<String, Object> session = util.performUserLogin(url + "/core/loginguest", "ada", password);
        assertNotNull(session);
        // The folder is there: a file uploaded into it comes back.
        util.uploadFileFileCloud(url + "/core/upload", Files.writeString(dir.resolve("cv.txt"), "cv").toFile(), "/ada/Ada Lovelace", session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        util.downloadFile(new MockHttpServletRequest(), response, url + "/core/loginguest", url + "/core/downloadfile", "ada", password, "cv.txt", "/ada/Ada Lovelace");
        assertEquals("cv", response.getContentAsString());
    }

    @Test
    public void recordIdComesFromTheWorkflowAssignmentsProcess() {
        submit("process-7", "grace");
        Map<String, Object> map = properties("adminpass");
        // No recordId is given; the assignment's process id "process-7" has to serve as the record
        // id, since getOriginProcessId returns it unchanged.
        map.put("workflowAssignment", new WorkflowAssignment("process-7"));
        tool.execute(map);
        assertEquals("grace", stored("process-7").get(0).get("username"));
    }

    @Test
    public void failedAdminLoginOrExistingUserStoresNothing() {
        submit("r2", "alan");
        // The wrong admin password must stop the tool before anything is stored.
        Map<String, Object> map = properties("wrong");
        map.put("recordId", "r2");
        tool.execute(map);
        assertTrue(stored("r2").isEmpty());

        // A user named "linus" already exists on the server, so creating that account must fail
        // and again leave no row.
        server.addUser("linus", "taken");
        submit("r3", "linus");
        map = properties("adminpass");
        map.put("recordId", "r3");
        tool.execute(map);
        assertTrue(stored("r3").isEmpty());
    }

    @Test
    public void propertyOptionsNameEveryKeyExecuteReads() {
        Set<String> names = new HashSet<String>();
        // The options are a JSON array of pages, each with a "properties" array of objects that
        // carry a "name".
        JSONArray pages = new JSONArray(tool.getPropertyOptions());
        for (int i = 0; i < pages.length(); i++) {
            for (Object property : pages.getJSONObject(i).getJSONArray("properties")) {
                names.add(((JSONObject) property).getString("name"));
            }
        }
        // The keys are built with an empty admin password since only the names count; appDef is
        // dropped because it is an object passed to execute, not a configurable setting.
        Set<String> keys = new HashSet<String>(properties("").keySet());
        keys.remove("appDef");
        // Set equality fails on either side: an option that execute never reads, or a key that has
        // no option.
        assertEquals(keys, names);
    }

    @Test
    public void generatedPasswordHasFourteenCharactersOfEveryKind() {
        // The password is random, so 200 runs give each character class many chances to be
        // missing.
        for (int i = 0; i < 200; i++) {
            String password = tool.generatePassword();
            assertEquals(14, password.length());
            // Each lookahead requires at least one capital letter, lowercase letter, digit and one
            // symbol from the listed set.
            assertTrue(password.matches("(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])(?=.*[!@#$%&*\\-_=+?]).*"), password);
        }
    }
}
