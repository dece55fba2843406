/*
 * Signs in to a remote file service over HTTP, then uploads, downloads and deletes files on it
 * using the session that sign-in creates. Each login method posts multipart credentials and, only
 * on status 200, returns a map holding the cookie store and client context that received the
 * session cookies. Every other method posts its own multipart request through that same context,
 * so a login result must be obtained before an upload, delete or admin download. The two download
 * methods stream the remote body straight into the servlet response as an attachment. Each call
 * builds its own HTTP client and closes it in a finally block, while the returned context outlives
 * it.
 */
package org.prinevik.marketplace.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.prinevik.commons.util.LogUtil;
import org.json.JSONException;

public class FileCloudUtil {

    /**
     * Posts the user's credentials as multipart text fields and returns a map with keys
     * "cookieStore" and "context", or null if the status is not 200 or the request throws; callers
     * must check for null.
     */
    public Map<String, Object> performUserLogin(String endpoint, String username, String password) {
        Map<String, Object> returnResult = new HashMap<String, Object>();

        // A fresh client is used per call and closed in the finally block; only the context and
        // cookie store survive past this method.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost httpPost = new HttpPost(endpoint);
            
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("userid", username);
            entityBuilder.addTextBody("password", password);
            
            httpPost.setEntity(entityBuilder.build());
            
            // HttpClient writes the cookies from the login response into this store during
            // execute, and that stored session is what later requests replay.
            CookieStore cookieStore = new BasicCookieStore();
            HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(cookieStore);
            context.setCredentialsProvider(new BasicCredentialsProvider());
            
            HttpResponse response = httpClient.execute(httpPost, context);
            int sCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success; a 302 redirect or a 401, for example, is logged
            // and the method falls through to return null.
            if (sCode == 200) {
                returnResult.put("cookieStore", cookieStore);
                returnResult.put("context", context);
                return returnResult;
            } else {
                LogUtil.info(getClassName(), "HTTP Request failed with status code: " + sCode);
            }
        } catch (IOException | ParseException ex) {
            LogUtil.error(getClassName(), ex, ex.getMessage());
        } finally {
            try {
                httpClient.close();
            } catch (IOException ex) {
                LogUtil.error(getClassName(), ex, ex.getMessage());
            }
        }
        // Reached after a non-200 status or a caught exception, so null means login did not
        // succeed.
        return null;
    }

    /**
     * Works like performUserLogin and returns the same two-key map, but sends the credentials
     * under the admin field names.
     */
    public Map<String, Object> performAdminLogin(String endpoint, String username, String password) {
        Map<String, Object> returnResult = new HashMap<String, Object>();

        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost httpPost = new HttpPost(endpoint);
            
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("adminuser", username);
            entityBuilder.addTextBody("adminpassword", password);
            
            httpPost.setEntity(entityBuilder.build());
            
            CookieStore cookieStore = new BasicCookieStore();
            HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(cookieStore);
            context.setCredentialsProvider(new BasicCredentialsProvider());
            
            HttpResponse response = httpClient.execute(httpPost, context);
            int sCode = response.getStatusLine().getStatusCode();
            
            if (sCode == 200) {
                returnResult.put("cookieStore", cookieStore);
                returnResult.put("context", context);
                return returnResult;
            } else {
                LogUtil.info(getClassName(), "HTTP Request failed with status code: " + sCode);
            }
        } catch (IOException | ParseException ex) {
            LogUtil.error(getClassName(), ex, ex.getMessage());
        } finally {
            try {
                httpClient.close();
            } catch (IOException ex) {
                LogUtil.error(getClassName(), ex, ex.getMessage());
            }
        }
        return null;
    }

    /**
     * The loginResults map must come from one of the login methods; its entries are cast to
     * CookieStore and HttpClientContext without checks. Failures are only logged, so the caller
     * cannot tell whether the upload worked.
     */
    public void uploadFileFileCloud(String url, File file, String uploadPath, Map<String, Object> loginResults) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            // The fixed query parameters are appended with a bare "?", so url must not already
            // carry a query string of its own.
            String fullUrl = url + "?appname=explorer&offset=0&complete=1";
            HttpPost httpPost = new HttpPost(fullUrl);
            
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            // The remote file name is taken from the local file, so a file at /tmp/a.txt is sent
            // with filename "a.txt" into the folder given by uploadPath.
            entityBuilder.addBinaryBody("file", file);
            entityBuilder.addTextBody("path", uploadPath);
            entityBuilder.addTextBody("filename", file.getName());
            httpPost.setEntity(entityBuilder.build());
            
            CookieStore cookieStore = (CookieStore) loginResults.get("cookieStore");
            HttpClientContext context = (HttpClientContext) loginResults.get("context");
            // Attaches the stored cookie store to the context so this request carries the session
            // cookies set at login.
            context.setCookieStore(cookieStore);
            
            HttpResponse response = httpClient.execute(httpPost, context);
            
            // The body is read in full before the status is checked, so the server's reply is
            // logged even when the upload fails.
            String responseBody = EntityUtils.toString(response.getEntity());
            LogUtil.info(getClass().getName(), responseBody);
            
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                LogUtil.info(getClassName(), "HTTP Request failed with status code: " + statusCode);
            }
        } catch (IOException | ParseException | JSONException ex) {
            LogUtil.error(getClassName(), ex, ex.getMessage());
        } finally {
            try {
                httpClient.close();
            } catch (IOException ex) {
                LogUtil.error(getClassName(), ex, ex.getMessage());
            }
        }
    }

    /**
     * Logs in afresh with the user credentials on every call, then proxies the remote file to the
     * browser. If login fails, nothing is written to httpResponse.
     */
    public void downloadFile(HttpServletRequest request, HttpServletResponse httpResponse, String loginEndPoint, String downloadEndPoint, String username, String password, String filename, String filePath) {
        Map<String, Object> loginResult = performUserLogin(loginEndPoint, username, password);
        if (loginResult != null) {
            CloseableHttpClient httpClient = HttpClients.createDefault();

            // Build HTTP POST Request
            HttpPost httpPost = new HttpPost(downloadEndPoint);
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            // The remote path joins folder and name with "/", e.g. filePath "/docs" and filename
            // "report.pdf" give "/docs/report.pdf".
            entityBuilder.addTextBody("filepath", filePath+ "/" +filename);
            entityBuilder.addTextBody("filename", filename);
            httpPost.setEntity(entityBuilder.build());
            CookieStore cookieStore = (CookieStore) loginResult.get("cookieStore");
            HttpClientContext context = (HttpClientContext) loginResult.get("context");
            try {
                context.setCookieStore(cookieStore);
                
                // Stream content back to UI
                HttpResponse apiResponse = httpClient.execute(httpPost, context);
                HttpEntity entity = apiResponse.getEntity();
                int statusCode = apiResponse.getStatusLine().getStatusCode();
                
                // The upstream status is passed through to the browser, so a 404 from the file
                // service becomes a 404 here.
                if (statusCode != 200) {
                    httpResponse.sendError(statusCode);
                } else if (entity != null) {
                    // The content type is looked up from the file name's extension via the servlet
                    // context.
                    String contentType = request.getSession().getServletContext().getMimeType(filename);
                    httpResponse.setHeader("Content-Type", contentType);
                    // For "report.pdf" this yields: attachment; filename="report.pdf", which makes
                    // the browser save the file.
                    String headerValue = String.format("attachment; filename=\"%s\"", filename);
                    httpResponse.setHeader("Content-Disposition", headerValue);
                    
                    // Try-with-resources closes both streams even if the copy fails partway.
                    try (InputStream inputStream = entity.getContent();
		             ServletOutputStream outputStream = httpResponse.getOutputStream()) {
		            // Copies up to 4096 bytes per read until read returns -1; a 10000-byte body,
		            // for instance, may arrive as 4096, 4096 and 1808 bytes.
		            final byte[] buffer = new byte[4096];
		            int length;
		            while ((length = inputStream.read(buffer)) != -1) {
		                outputStream.write(buffer, 0, length);
		            }
		            outputStream.flush();
		        } finally {
		            // Consuming the entity makes sure its content stream is fully read and closed
		            // before the client is closed in the outer finally.
		            EntityUtils.consume(entity);
		        }
                    
                }
            } catch (IOException ex) {
                LogUtil.error(getClassName(), ex, ex.getMessage());
            } finally {
                try {
                    httpClient.close();
                } catch (IOException ex) {
                    LogUtil.error(getClassName(), ex, ex.getMessage());
                }
            }
        }
    }

    /**
     * Posts the folder and name of the file to delete, reusing the session from loginResults. The
     * resulting status is only logged, not returned.
     */
    public void deleteFile(String url, String filename, String filepath, Map<String, Object> loginResults) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost httpPost = new HttpPost(url);
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("path", filepath);
            entityBuilder.addTextBody("name", filename);
            httpPost.setEntity(entityBuilder.build());
            CookieStore cookieStore = (CookieStore) loginResults.get("cookieStore");
            HttpClientContext context = (HttpClientContext) loginResults.get("context");
            context.setCookieStore(cookieStore);
            HttpResponse response = httpClient.execute(httpPost, context);
            int statusCode = response.getStatusLine().getStatusCode();
            LogUtil.info(getClassName(), statusCode + "");
        } catch (IOException | ParseException | JSONException ex) {
            LogUtil.error(getClassName(), ex, ex.getMessage());
        } finally {
            try {
                httpClient.close();
            } catch (IOException ex) {
                LogUtil.error(getClassName(), ex, ex.getMessage());
            }
        }
    }

    /**
     * Like downloadFile, but it reuses a login result the caller already holds instead of signing
     * in, and it sends the admin user name as an extra field. A null loginResult leaves the
     * response untouched.
     */
    public void adminDownloadFile(HttpServletRequest request, HttpServletResponse httpResponse, Map<String, Object> loginResult, String adminUsername, String downloadEndPoint, String filename, String filePath) {
        
        if (loginResult != null) {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(downloadEndPoint);
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("filepath", filePath + "/" + filename);
            entityBuilder.addTextBody("filename", filename);
            // The admin user name is sent alongside the path and name fields in the same multipart
            // request.
            entityBuilder.addTextBody("adminproxyuserid", adminUsername);

            httpPost.setEntity(entityBuilder.build());
            CookieStore cookieStore = (CookieStore) loginResult.get("cookieStore");
            HttpClientContext context = (HttpClientContext) loginResult.get("context");
            try {
                context.setCookieStore(cookieStore);

                // Stream content back to UI
                HttpResponse apiResponse = httpClient.execute(httpPost, context);
                HttpEntity entity = apiResponse.getEntity();
                int statusCode = apiResponse.getStatusLine().getStatusCode();
                
                // Same status pass-through as in downloadFile.
                if (statusCode != 200) {
                    httpResponse.sendError(statusCode);
                } else if (entity != null) {
                    String contentType = request.getSession().getServletContext().getMimeType(filename);
                    httpResponse.setHeader("Content-Type", contentType);
                    String headerValue = String.format("attachment; filename=\"%s\"", filename);
                    httpResponse.setHeader("Content-Disposition", headerValue);
                    
                    try (InputStream inputStream = entity.getContent();
		             ServletOutputStream outputStream = httpResponse.getOutputStream()) {
		            final byte[] buffer = new byte[4096];
		            int length;
		            while ((length = inputStream.read(buffer)) != -1) {
		                outputStream.write(buffer, 0, length);
		            }
		            outputStream.flush();
		        } finally {
		            // Releases the entity on every path out of the copy, as in downloadFile.
		            EntityUtils.consume(entity);
		        }
                    
                }
            } catch (IOException ex) {
                LogUtil.error(getClassName(), ex, ex.getMessage());
            } finally {
                try {
                    httpClient.close();
                } catch (IOException ex) {
                    LogUtil.error(getClassName(), ex, ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns the runtime class name, which every log call in this class uses as its tag, so a
     * subclass logs under its own name.
     */
    private String getClassName() {
        return this.getClass().getName();
    }
}
