/*
 * Tests FileCloudUtil's login, upload, download, admin download and delete calls against one
 * FileCloudServer. The server is started on port 0 before all tests, and the user ada/secret is
 * added once. The helpers upload a temporary file to folder "/ada" under a fresh user session, and
 * download a file by name into a mock servlet response. Uploaded files stay on the server between
 * tests, so each test uses its own file name.
 */
package org.prinevik.marketplace.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.filecloud.FileCloudServer;

public class FileCloudUtilTest {

    private static final FileCloudServer server = new FileCloudServer("admin", "adminpass");
    private static String url;
    private final FileCloudUtil util = new FileCloudUtil();

    @TempDir
    Path dir;

    @BeforeAll
    public static void start() throws Exception {
        url = server.start(0);
        // The user is added once for the whole class because the server lives across every test.
        server.addUser("ada", "secret");
    }

    @AfterAll
    public static void stop() throws Exception {
        server.stop();
    }

    private void upload(String name, String content) throws Exception {
        File file = Files.writeString(dir.resolve(name), content).toFile();
        // Each upload logs in anew, so no session is shared between tests.
        util.uploadFileFileCloud(url + "/core/upload", file, "/ada", util.performUserLogin(url + "/core/loginguest", "ada", "secret"));
    }

    private MockHttpServletResponse download(String name) {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // downloadFile takes the login URL and credentials and logs in by itself before fetching
        // the file.
        util.downloadFile(new MockHttpServletRequest(), response, url + "/core/loginguest", url + "/core/downloadfile", "ada", "secret", name, "/ada");
        return response;
    }

    @Test
    public void loginGivesASessionOnlyForTheRightPassword() {
        assertNotNull(util.performUserLogin(url + "/core/loginguest", "ada", "secret"));
        assertNotNull(util.performAdminLogin(url + "/admin/adminlogin", "admin", "adminpass"));
        // A refused login is expected to return null rather than throw.
        assertNull(util.performUserLogin(url + "/core/loginguest", "ada", "wrong"));
        assertNull(util.performAdminLogin(url + "/admin/adminlogin", "admin", "wrong"));
    }

    @Test
    public void uploadedFileDownloadsWithItsHeaders() throws Exception {
        upload("report.txt", "quarterly figures");
        MockHttpServletResponse response = download("report.txt");
        assertEquals("quarterly figures", response.getContentAsString());
        // The content type is expected to follow the ".txt" name, and the disposition to carry the
        // file name in quotes.
        assertEquals("text/plain", response.getHeader("Content-Type"));
        assertEquals("attachment; filename=\"report.txt\"", response.getHeader("Content-Disposition"));
    }

    @Test
    public void adminDownloadsAUsersFile() throws Exception {
        upload("minutes.txt", "minutes of the meeting");
        Map<String, Object> admin = util.performAdminLogin(url + "/admin/adminlogin", "admin", "adminpass");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The admin session reads a file in ada's folder by naming ada as the user.
        util.adminDownloadFile(new MockHttpServletRequest(), response, admin, "ada", url + "/core/downloadfile", "minutes.txt", "/ada");
        assertEquals("minutes of the meeting", response.getContentAsString());
    }

    @Test
    public void deletedFileIsGoneAndItsDownloadsFail() throws Exception {
        upload("old.txt", "outdated");
        util.deleteFile(url + "/core/deletefile", "old.txt", "/ada", util.performUserLogin(url + "/core/loginguest", "ada", "secret"));
        MockHttpServletResponse response = download("old.txt");
        // A missing file gives status 404 with an empty body instead of an exception.
        assertEquals(404, response.getStatus());
        assertEquals("", response.getContentAsString());
        MockHttpServletResponse adminResponse = new MockHttpServletResponse();
        util.adminDownloadFile(new MockHttpServletRequest(), adminResponse, util.performAdminLogin(url + "/admin/adminlogin", "admin", "adminpass"), "ada", url + "/core/downloadfile", "old.txt", "/ada");
        assertEquals(404, adminResponse.getStatus());
        // No Content-Disposition is set, so a failed admin download does not look like an
        // attachment.
        assertNull(adminResponse.getHeader("Content-Disposition"));
    }
}
