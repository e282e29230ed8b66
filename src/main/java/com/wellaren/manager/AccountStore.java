/*
 * Keeps one ForumAccount per module id and talks to the forum server on their behalf. Every
 * request goes through call, which builds <ServerUrl>/<action>?module=<id>, sends the saved
 * session cookie, stores any new one, and parses the JSON answer into a ServiceResult.
 * refreshModule, refreshAccount, signOut and getStatistics turn that result into the account's
 * config, its user, a yes/no answer or ForumStatistics. A single user name and password pair is
 * held for all modules, so setCredentials must come before refreshAccount. Accounts are changed in
 * place, so screens that hold one see each update.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.model.forum.ForumAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The forum accounts, one a module, and the session with the forum server (the address in the
 * settings). The server answers each call with JSON: success, data and message.
 */
public final class AccountStore {
    /**
     * Holds the first name=value pair of the last Set-Cookie value received. It is sent as Cookie
     * on every later call, whichever module the call is for.
     */
    public String sessionCookies;
    public String sessionId;
    private final ConfigManager configManager;
    /**
     * Filled lazily by getAccount and never emptied, so an account object lives as long as this
     * store.
     */
    private final Map<Long, ForumAccount> accounts = new HashMap<>();
    /**
     * One pair serves every module and lives in memory only. It is null until setCredentials and
     * is cleared by signOut.
     */
    private String userName;
    private String password;

    public AccountStore(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Synchronized, so two threads asking for the same new module get one object. For example,
     * getAccount(1) called twice returns the same instance.
     */
    public synchronized ForumAccount getAccount(final long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean hasCredentials() {
        // Both values must be present. A name with a null password counts as no credentials, and
        // refreshAccount then skips the server.
        return userName != null && password != null;
    }

    public void setCredentials(final String userName, final String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Fetches the module's forum config; the account keeps none when the server has no such forum.
     */
    public void refreshModule(final long moduleId) throws IOException, JSONException {
        final ServiceResult<JSONObject> result = call("GET", "config", moduleId, null);
        // On a refused call the account keeps whatever config it had, which is null if none was
        // ever fetched.
        if (!result.success) {
            return;
        }
        final ForumAccount.Config config = new ForumAccount.Config();
        // optString gives an empty string for a missing key, which ForumAccount treats as off,
        // since only "1" means on.
        config.guestPeopleEnabled = result.data.optString("guestPeopleEnabled");
        config.signUpEnabled = result.data.optString("signUpEnabled");
        config.guestSearchEnabled = result.data.optString("guestSearchEnabled");
        config.peopleDisabled = result.data.optString("peopleDisabled");
        config.messagesEnabled = result.data.optString("messagesEnabled");
        config.conversationsEnabled = result.data.optString("conversationsEnabled");
        getAccount(moduleId).config = config;
    }

    /**
     * Signs in with the credentials held here and sets the account's user; with none, or when
     * the server refuses them, the account has no user.
     */
    public void refreshAccount(final long moduleId) throws IOException, JSONException {
        final ForumAccount account = getAccount(moduleId);
        // The user is cleared first, so every way out that misses the assignment below leaves the
        // account signed out. That covers no credentials, a refused answer, and a thrown
        // IOException or JSONException.
        account.user = null;
        if (!hasCredentials()) {
            return;
        }
        // Each value is URL-encoded so that & or = in a password cannot split the form; for
        // example "a b&c" is sent as "a+b%26c".
        final ServiceResult<JSONObject> result = call("POST", "signin", moduleId,
                "userName=" + URLEncoder.encode(userName, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8"));
        if (result.success) {
            final ForumAccount.User user = new ForumAccount.User();
            // getString throws JSONException when a field is missing, which ends the method before
            // the user is set.
            user.userName = result.data.getString("userName");
            user.userId = result.data.getString("userId");
            // The null default leaves avatarUrl null, rather than an empty string, when the server
            // sends none.
            user.avatarUrl = result.data.optString("avatarUrl", null);
            sessionId = result.data.getString("sessionId");
            account.user = user;
        }
    }

    /**
     * Forgets the credentials held here and ends the session on the server; answers whether the
     * server ended one.
     */
    public boolean signOut(final long moduleId) {
        // The credentials are dropped before the request, so they are gone even when the server
        // cannot be reached. The saved cookie still goes with the request.
        setCredentials(null, null);
        try {
            // The empty form makes this a POST with a form content type and an empty body, unlike
            // the bodiless GET calls.
            return call("POST", "signout", moduleId, "").success;
        } catch (final IOException | JSONException ex) {
            // Network and parse failures answer false instead of throwing, so callers only ever
            // get a yes or no.
            return false;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(final long moduleId)
            throws IOException, JSONException {
        final ServiceResult<JSONObject> answer = call("GET", "statistics", moduleId, null);
        final ServiceResult<ForumStatistics> result = new ServiceResult<>();
        // success and message are copied in every case, so a caller can show the server's message
        // even when data stays null.
        result.success = answer.success;
        result.message = answer.message;
        if (answer.success) {
            result.data = new ForumStatistics();
            // An answer of {"totalThreads": 5} gives totalThreads 5 and leaves the other five
            // figures null.
            result.data.totalThreads = optLong(answer.data, "totalThreads");
            result.data.totalPosts = optLong(answer.data, "totalPosts");
            result.data.totalMembers = optLong(answer.data, "totalMembers");
            result.data.activeMembers = optLong(answer.data, "activeMembers");
            result.data.totalOnline = optLong(answer.data, "totalOnline");
            result.data.guestOnline = optLong(answer.data, "guestOnline");
        }
        return result;
    }

    private static Long optLong(final JSONObject data, final String name) throws JSONException {
        // has separates absent from present. A present value that is not a number makes getLong
        // throw JSONException.
        return data.has(name) ? data.getLong(name) : null;
    }

    /**
     * One call to the forum server, with the session cookie when there is one; a body is sent
     * as a form.
     */
    private ServiceResult<JSONObject> call(final String method, final String action,
            final long moduleId, final String form) throws IOException, JSONException {
        // For example, action "statistics" for module 2 requests <ServerUrl>/statistics?module=2.
        final URL url = new URL(configManager.config.ServerUrl + "/" + action + "?module=" + moduleId);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            // The first call goes without a cookie, because none has been saved yet.
            if (sessionCookies != null) {
                connection.setRequestProperty("Cookie", sessionCookies);
            }
            if (form != null) {
                // Output has to be enabled and the body written before getInputStream sends the
                // request and reads the answer.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws IOException on an HTTP error status. Such an answer therefore
            // ends as an exception and never becomes success false.
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream and never returns 0 with a non-empty
                // buffer, so > 0 stops only at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // getHeaderField yields a single value even when several Set-Cookie headers arrive.
            // "sid=x; Path=/" is kept as "sid=x", and an answer with no such header leaves the
            // previous cookie in place.
            final String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                sessionCookies = cookie.split(";")[0];
            }
            // The body is decoded as UTF-8. A body that is not a JSON object throws JSONException.
            final JSONObject json = new JSONObject(body.toString("UTF-8"));
            final ServiceResult<JSONObject> result = new ServiceResult<>();
            // Missing keys give success false, data null and message null.
            result.success = json.optBoolean("success");
            result.data = json.optJSONObject("data");
            result.message = json.optString("message", null);
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * What the forum server answered: whether it succeeded, its data, and its message.
     */
    public static final class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }
}
