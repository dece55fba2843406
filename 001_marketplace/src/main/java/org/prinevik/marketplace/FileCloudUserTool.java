/*
 * Creates a user account on a remote file server for a person held in a form record, then records
 * the account and opens a personal folder for it. execute reads source and target field names from
 * the plugin property map, loads the record, and logs in as admin. With that admin session it
 * creates the user with a freshly generated password, and on success stores the details into
 * another form. It then logs in as the new user and creates a folder. Each HTTP step uses its own
 * client; performLogin returns the cookie store and context that later calls reuse. Failures are
 * only logged, and execute always returns null.
 */
package org.prinevik.marketplace;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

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
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.json.JSONException;

public class FileCloudUserTool extends DefaultApplicationPlugin{
    /**
     * Character pools for generatePassword; NUMBERS supplies only the single guaranteed digit,
     * since the filler characters draw from the other three pools.
     */
    private static final String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
    private static final String NUMBERS = "1234567890";
    private static final String SPECIAL_CHARACTERS = "!@#$%&*-_=+?";
    
    /**
     * Paths appended directly to the configured serverUrl; because each starts with "/", a
     * serverUrl ending in "/" would produce a double slash.
     */
    private static final String ADMIN_LOGIN_ENDPOINT = "/admin/adminlogin"; 
    private static final String USER_LOGIN_ENDPOINT = "/core/loginguest";
    private static final String CREATE_USER_ENDPOINT = "/admin/adduser";
    private static final String CREATE_FOLDER_ENDPOINT = "/app/explorer/createfolder";
    
    /**
     * Values passed to performLogin to choose which credential field names go into the login
     * request.
     */
    private static final String USER_TYPE_USER = "USER";
    private static final String USER_TYPE_ADMIN = "ADMIN";
    
    
    /**
     * Runs the whole provisioning chain in order: admin login, user creation, storing the account,
     * user login and folder creation. Each later step runs only if the earlier one succeeded.
     */
    @Override
    public Object execute(Map map) {
        AppService appService = (AppService) FormUtil.getApplicationContext().getBean("appService");
        AppDefinition appDef = (AppDefinition) map.get("appDef");             
        WorkflowAssignment wfAssignment = (WorkflowAssignment) map.get("workflowAssignment");
        String appVersion = String.valueOf(appDef.getVersion());
        String appId = appDef.getAppId();
        String recordId;
        
        // Inside a workflow the record is looked up by the origin process id, so the record tied
        // to the process instance is used; outside one, the recordId entry of the map is used.
        if (wfAssignment != null) {
            recordId =  appService.getOriginProcessId(wfAssignment.getProcessId());
        } else {
            recordId = (String) map.get("recordId");
        }
        
        String fcServerUrl  = (String) map.get("serverUrl");
        String fcUsername   = (String) map.get("username");
        String fcPassword   = (String) map.get("password");
        
        String formDefId            = (String) map.get("formDefId");
        String srcFirstName         = (String) map.get("srcFirstName");
        // The last name field is read from the key "scrLastName", and the password target from
        // "trgPasswordeField" below; saved properties must use these exact spellings or the values
        // come back null.
        String srcLastName          = (String) map.get("scrLastName");
        String srcEmailField        = (String) map.get("srcEmailField");
        String srcUsernameField     = (String) map.get("srcUsernameField");
        
        String storeDataFormId          = (String) map.get("storeDataFormId");
        String trgFirstNameField        = (String) map.get("trgFirstNameField");
        String trgLastNameField         = (String) map.get("trgLastNameField");
        String trgEmailField            = (String) map.get("trgEmailField");
        String trgUsernameField         = (String) map.get("trgUsernameField");
        String trgPasswordField         = (String) map.get("trgPasswordeField");
        String folderPathField          = (String) map.get("folderPathField");
        
        // Only the first row of the loaded set is used; the name, email and username are taken
        // from the columns named by the src properties.
        FormRowSet frs = appService.loadFormData(appId, appVersion, formDefId, recordId);
        FormRow formRow = frs.get(0);
        String firstName    = (String) formRow.get(srcFirstName);
        String lastName     = (String) formRow.get(srcLastName);
        String email        = (String) formRow.get(srcEmailField);
        String username     = (String) formRow.get(srcUsernameField);
        // Generated once so that the same value is sent to the server, stored in the form, and
        // then used for the new user's login.
        String randomPassword = generatePassword();
        
        // A null result means the admin login failed or threw, and nothing further happens: no
        // user, no stored row and no folder.
        Map<String, Object> adminLoginResult = performLogin(fcServerUrl + ADMIN_LOGIN_ENDPOINT, fcUsername, fcPassword, USER_TYPE_ADMIN);
        
        if(adminLoginResult != null){
            // The folder name is first and last name joined by a space, e.g. "Ana Lee"; it is also
            // sent as the user's display name.
            String fileCloudFolder = firstName + " " +  lastName;        
            int statusCode = createFileCloudUser(fcServerUrl + CREATE_USER_ENDPOINT, username, fileCloudFolder, randomPassword, email, adminLoginResult);

            // Only an exact 200 continues; createFileCloudUser returns 0 when the request threw.
            if(statusCode == 200){
                FormRowSet rows = new FormRowSet();      
                FormRow row = new FormRow();
                // Giving the row the source record id makes storeFormData write or update the
                // record with that same id in the storeDataFormId form.
                row.setId(recordId);        
                row.put(trgFirstNameField, firstName);        
                row.put(trgLastNameField, lastName);        
                row.put(trgEmailField, email);
                row.put(trgUsernameField, username);
                row.put(trgPasswordField, randomPassword);
                // E.g. username "alee" and folder "Ana Lee" store "/alee/Ana Lee", which matches
                // the name and parent path sent to createUserFolder below.
                row.put(folderPathField, "/" + username + "/" + fileCloudFolder);

                rows.add(row);        
                String tableName = appService.getFormTableName(appDef, storeDataFormId);        
                appService.storeFormData(storeDataFormId, tableName, rows, recordId);
                
                // Logs in as the new user with the generated password in a fresh session, separate
                // from the admin cookies.
                Map<String, Object> userLoginResult = performLogin(fcServerUrl + USER_LOGIN_ENDPOINT, username, randomPassword, USER_TYPE_USER);
                
                if(userLoginResult != null){
                    // The status returned here is ignored; a failure only appears in the log.
                    createUserFolder(fcServerUrl + CREATE_FOLDER_ENDPOINT, fileCloudFolder, "/" + username, userLoginResult);
                }
            } 
        }
        
        return null;
    }
    
    
    
    /**
     * Posts the folder name and parent path as multipart text fields using the session from
     * performLogin. It returns the HTTP status, or 0 if an exception was caught.
     */
    private int createUserFolder(String url, String folderName, String folderPath, Map<String, Object> loginResults){
        CloseableHttpClient httpClient = HttpClients.createDefault();
        int statusCode = 0;

        try {
            // Create an HttpPost object
            HttpPost httpPost = new HttpPost(url);

            // Create a MultipartEntityBuilder
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

            //folder name
            entityBuilder.addTextBody("name", folderName);

            //folder path
            entityBuilder.addTextBody("path", folderPath);

            // Build the multipart entity
            HttpEntity multipartEntity = entityBuilder.build();

            // Set the multipart entity to the HttpPost
            httpPost.setEntity(multipartEntity);

            // A new client is built per call, so the login session survives only through this
            // cookie store and context; without them the request would go out with no session
            // cookies.
            CookieStore cookieStore = (CookieStore) loginResults.get("cookieStore");
            HttpClientContext context = (HttpClientContext) loginResults.get("context");
            context.setCookieStore(cookieStore);

            HttpResponse response = httpClient.execute(httpPost, context);
            String responseBody = EntityUtils.toString(response.getEntity());
            statusCode = response.getStatusLine().getStatusCode();

            // Non-200 response bodies are logged at info level and the status is still returned to
            // the caller.
            if (statusCode != 200) {
                LogUtil.info(getClassName(), responseBody);
            }
        } catch (IOException | ParseException | JSONException ex) {
            LogUtil.error(getClassName(), ex, ex.getMessage());
        } finally {
            // The client is closed in finally so it is released whether the request succeeded or
            // threw.
            try {
                httpClient.close();
            } catch (IOException ex) {
                LogUtil.error(getClassName(), ex, ex.getMessage());
            }
        }

        return statusCode;
    }
    
    /**
     * Posts the new account's username, display name, password and email as multipart fields under
     * the admin session, with authtype "0" and status "1" sent as fixed values. It returns the
     * HTTP status, or 0 on a caught exception.
     */
    private int createFileCloudUser(String url, String username, String displayname, String password, String email, Map<String, Object> loginResults) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        int statusCode = 0;
        
        try {
            // Create an HttpPost object
            HttpPost httpPost = new HttpPost(url);

            // Create a MultipartEntityBuilder
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

            //username
            entityBuilder.addTextBody("username", username);

            //display name
            entityBuilder.addTextBody("displayname", displayname);

            //password
            entityBuilder.addTextBody("password", password);

            //type
            entityBuilder.addTextBody("authtype", "0");

            //email
            entityBuilder.addTextBody("email", email);

            //state
            entityBuilder.addTextBody("status", "1");

            // Build the multipart entity
            HttpEntity multipartEntity = entityBuilder.build();

            // Set the multipart entity to the HttpPost
            httpPost.setEntity(multipartEntity);

            CookieStore cookieStore = (CookieStore) loginResults.get("cookieStore");
            HttpClientContext context = (HttpClientContext) loginResults.get("context");
            context.setCookieStore(cookieStore);

            HttpResponse response = httpClient.execute(httpPost, context);
            String responseBody = EntityUtils.toString(response.getEntity());
            statusCode = response.getStatusLine().getStatusCode();
            
            if (statusCode != 200) {
                LogUtil.info(getClassName(), responseBody);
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
        
        return statusCode;
    }

    /**
     * Sends the credentials under field names chosen by userType: adminuser/adminpassword for
     * ADMIN and userid/password for USER, compared ignoring case. Any other type sends an empty
     * body. On status 200 it returns a map holding "cookieStore" and "context" for later requests;
     * otherwise it returns null.
     */
    private Map<String, Object> performLogin(String endpoint, String username, String password, String userType) {
        Map<String, Object> returnResult = new HashMap<>();
        CloseableHttpClient httpClient = HttpClients.createDefault();

        try {

            HttpPost httpPost = new HttpPost(endpoint);

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            if (USER_TYPE_ADMIN.equalsIgnoreCase(userType)) {
                entityBuilder.addTextBody("adminuser", username);
                entityBuilder.addTextBody("adminpassword", password);
            } else if (USER_TYPE_USER.equalsIgnoreCase(userType)) {
                entityBuilder.addTextBody("userid", username);
                entityBuilder.addTextBody("password", password);
            }

            HttpEntity multipartEntity = entityBuilder.build();
            httpPost.setEntity(multipartEntity);

            // A new cookie store per login keeps the admin and user sessions apart, so cookies set
            // by the server on this response are what later calls send.
            CookieStore cookieStore = new BasicCookieStore();
            HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(cookieStore);

            // The credentials provider is attached empty; authentication relies on the posted form
            // fields and the cookies the server returns.
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            context.setCredentialsProvider(credentialsProvider);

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
     * Builds a 14-character password. The first four characters are one uppercase letter, one
     * digit, one lowercase letter and one special character. The other ten come from upper, lower
     * and special characters, with no digits. The result is then shuffled so the guaranteed
     * characters do not sit at fixed positions.
     */
    public String generatePassword() {
        StringBuilder password = new StringBuilder();

        // Add at least one character from each category
        password.append(getRandomChar(UPPERCASE));
        password.append(getRandomChar(NUMBERS));
        password.append(getRandomChar(LOWERCASE));
        password.append(getRandomChar(SPECIAL_CHARACTERS));

        // Add remaining characters randomly
        int remainingLength = 14 - password.length();
        for (int i = 0; i < remainingLength; i++) {
            password.append(getRandomChar(UPPERCASE + LOWERCASE + SPECIAL_CHARACTERS));
        }

        // Shuffle the password characters
        char[] passwordArray = password.toString().toCharArray();
        // Fisher–Yates shuffle: for i from 13 down to 1, position i swaps with a random index in
        // 0..i, e.g. i = 13 picks from 0..13.
        for (int i = passwordArray.length - 1; i > 0; i--) {
            int index = new SecureRandom().nextInt(i + 1);
            char temp = passwordArray[index];
            passwordArray[index] = passwordArray[i];
            passwordArray[i] = temp;
        }

        return new String(passwordArray);
    }

    /**
     * Returns a character at a uniformly chosen index of charSet; an empty charSet would make
     * nextInt(0) throw IllegalArgumentException.
     */
    private static char getRandomChar(String charSet) {
        int index = new SecureRandom().nextInt(charSet.length());
        return charSet.charAt(index);
    }
  
    @Override
    public String getName() {
        return "FileCloud User Tool";
    }

    @Override
    public String getVersion() {
        return "8.0.0";
    }

    @Override
    public String getDescription() {
        return "FileCloud User Tool";
    }

    @Override
    public String getLabel(){
        return "FileCloud User Tool";
    }
    
    @Override
    public String getClassName(){
        return this.getClass().getName();
    }
    
    @Override
    public String getPropertyOptions(){
        // Property definitions come from the bundled JSON resource, so the map keys read in
        // execute must match the names defined there.
        return AppUtil.readPluginResource(getClass().getName(), "/properties/fileCloudUserTool.json", null, true, null);
    }
}
