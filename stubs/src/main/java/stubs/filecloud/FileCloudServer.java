/*
 * Each POST reads the FCSESSION cookie, treats the session as admin, as a user or as neither, and
 * then picks its action by the request URI. Admin login, guest login and adding a user run before
 * the session gate; every other URI, even an unknown one, needs a session and then passes check,
 * which tests the home folder before existence, so a path outside the home gets 403 even when it
 * is absent. Only download lets an admin act for another user, through adminproxyuserid; folder
 * creation, upload and delete go by the user session alone, so an admin session without one gets
 * 403 there. All state is held in memory by this object, and stop needs start to have run first.
 */
package stubs.filecloud;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the FileCloud server, which is not on these machines: a small working replacement that listens on
 * this machine's loopback and keeps users, their passwords, sessions (a cookie), folders and files in memory, for
 * the endpoints that the plug-ins post to. It answers 200 with what it did or holds, and refuses with another
 * status a wrong password (401), no session (401), a path outside the user's home (403), a folder or file that is
 * not there (404) and a user or folder that already exists (409).
 */
public class FileCloudServer extends HttpServlet {

    private static final String SESSION_COOKIE = "FCSESSION";

    private final String adminUser;
    private final String adminPassword;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> userSessions = new ConcurrentHashMap<String, String>();
    private final Set<String> adminSessions = ConcurrentHashMap.newKeySet();
    private final Set<String> folders = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private Server server;

    public FileCloudServer(String adminUser, String adminPassword) {
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
    }

    /** Listens on 127.0.0.1 at the port (0 takes a free one) and gives the server's URL. */
    public String start(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(this);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String session = null;
        for (Cookie cookie : req.getCookies() != null ? req.getCookies() : new Cookie[0]) {
            if (SESSION_COOKIE.equals(cookie.getName())) {
                session = cookie.getValue();
            }
        }
        boolean admin = session != null && adminSessions.contains(session);
        String user = session != null ? userSessions.get(session) : null;
        String uri = req.getRequestURI();

        if (uri.equals("/admin/adminlogin")) {
            if (!adminUser.equals(req.getParameter("adminuser")) || !adminPassword.equals(req.getParameter("adminpassword"))) {
                answer(resp, 401, "wrong admin user or password");
            } else {
                adminSessions.add(newSession(resp));
                answer(resp, 200, "admin " + adminUser + " logged in");
            }
        } else if (uri.equals("/core/loginguest")) {
            String userid = req.getParameter("userid");
            if (userid == null || !passwords.containsKey(userid) || !passwords.get(userid).equals(req.getParameter("password"))) {
                answer(resp, 401, "wrong user or password");
            } else {
                userSessions.put(newSession(resp), userid);
                answer(resp, 200, "user " + userid + " logged in");
            }
        } else if (uri.equals("/admin/adduser")) {
            String username = req.getParameter("username");
            if (!admin) {
                answer(resp, 401, "no admin session");
            } else if (!addUser(username, req.getParameter("password"))) {
                answer(resp, 409, "user " + username + " exists");
            } else {
                answer(resp, 200, "user " + username + " added: " + req.getParameter("displayname") + " <" + req.getParameter("email") + ">");
            }
        } else if (!admin && user == null) {
            answer(resp, 401, "no session");
        } else if (uri.equals("/app/explorer/createfolder")) {
            String parent = req.getParameter("path");
            String folder = parent + "/" + req.getParameter("name");
            if (check(resp, user, parent, folders, "folder")) {
                if (folders.add(folder)) {
                    answer(resp, 200, "folder " + folder + " created");
                } else {
                    answer(resp, 409, "folder " + folder + " exists");
                }
            }
        } else if (uri.equals("/core/upload")) {
            String parent = req.getParameter("path");
            String file = parent + "/" + req.getParameter("filename");
            if (check(resp, user, parent, folders, "folder")) {
                files.put(file, req.getPart("file").getInputStream().readAllBytes());
                answer(resp, 200, "file " + file + " uploaded");
            }
        } else if (uri.equals("/core/downloadfile")) {
            String file = req.getParameter("filepath");
            String owner = admin ? req.getParameter("adminproxyuserid") : user;
            if (check(resp, owner, file, files.keySet(), "file")) {
                resp.setContentType("application/octet-stream");
                resp.getOutputStream().write(files.get(file));
            }
        } else if (uri.equals("/core/deletefile")) {
            String file = req.getParameter("path") + "/" + req.getParameter("name");
            if (check(resp, user, file, files.keySet(), "file")) {
                files.remove(file);
                answer(resp, 200, "file " + file + " deleted");
            }
        } else {
            answer(resp, 404, "no such endpoint " + uri);
        }
    }

    /** Adds a user with a home folder "/username"; false when the name is empty or taken. */
    public boolean addUser(String username, String password) {
        if (username == null || username.isEmpty() || passwords.putIfAbsent(username, password) != null) {
            return false;
        }
        folders.add("/" + username);
        return true;
    }

    /** True when the path is in the user's home and among those there; otherwise answers why not. */
    private boolean check(HttpServletResponse resp, String user, String path, Set<String> there, String kind) throws IOException {
        if (!inHome(user, path)) {
            answer(resp, 403, path + " is outside the home of " + user);
        } else if (!there.contains(path)) {
            answer(resp, 404, "no " + kind + " " + path);
        } else {
            return true;
        }
        return false;
    }

    private boolean inHome(String user, String path) {
        return user != null && path != null && (path.equals("/" + user) || path.startsWith("/" + user + "/"));
    }

    private String newSession(HttpServletResponse resp) {
        String session = UUID.randomUUID().toString();
        Cookie cookie = new Cookie(SESSION_COOKIE, session);
        cookie.setPath("/");
        resp.addCookie(cookie);
        return session;
    }

    private void answer(HttpServletResponse resp, int status, String message) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().print(message);
    }
}
