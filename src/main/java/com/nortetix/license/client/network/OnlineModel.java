/*
 * Validates a product registration against a remote license server over HTTP with OkHttp and keeps
 * the resulting session. contactServer tries a cheap heartbeat GET for an existing session first.
 * If that does not succeed, it falls back to a handshake POST that sends the registration as XML.
 * Response headers then decide between success, a license failure and a protocol error. Successful
 * checks record the server's replacement license key, the last response body, the heartbeat
 * interval and a connected flag, and the synchronized getters expose these to other threads. close
 * belongs at the end: it sends a disconnect only if a check succeeded, then shuts down the
 * client's threads, pooled connections and cache.
 */
package com.nortetix.license.client.network;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.jetbrains.annotations.Nullable;

/**
 * OnlineModel is responsible for connecting to the license server.
 */
public class OnlineModel {

    private static final Logger log = Logger.getLogger(OnlineModel.class.getName());
    /**
     * Each action name is appended to the base URL, so it becomes the first path segment of the
     * request.
     */
    private static final String ACTION_HANDSHAKE = "handshake";
    private static final String ACTION_HEARTBEAT = "heartbeat";
    private static final String ACTION_DISCONNECT = "disconnect";
    /** System property with the base URL of the license server (ending in "/"); the licence server stand-in in stubs/ can be set here. */
    public static final String SERVER_URL_PROPERTY = "com.nortetix.license.serverUrl";
    /**
     * Every action name is appended to this as a string, so it must end in "/" for the action to
     * form a new path segment.
     */
    private final URL serverBaseUrl;
    private final LicenseParams params;

    /**
     * Milliseconds between heartbeats; it is replaced whenever a successful call returns a
     * "heartbeat" header.
     */
    private int _heartbeat = 40000; // default to 40 seconds
    /**
     * The license key returned by the license server when the session is started.
     * This may differ from the key supplied at registration time.
     */
    public String _licenseKey;
    /**
     * Body of the latest successful check whose body was non-empty; an empty body leaves the
     * earlier value in place.
     */
    private String _lastResponse;

    private final OkHttpClient client = new OkHttpClient.Builder().build();

    /**
     * Set true only when a response carries LicenseSuccess; close reads it to decide whether a
     * disconnect message is owed, then clears it.
     */
    private boolean connected;


    public OnlineModel(LicenseParams params) {
        // Uses the system property when it is set, otherwise the built-in server address.
        this(params, System.getProperty(SERVER_URL_PROPERTY, "https://licensecheck.examplesoft.example/WSMRegister/LicenseCheck/"));
    }

    /**
     * Takes the base URL directly, so callers in this package can target any server without
     * setting a system property.
     */
    OnlineModel(LicenseParams params, String spec) {
        log.info("OnlineModel is using OkHTTP OnlineModel");
        this.params = params;
        this.serverBaseUrl = IOUtils.toUrl(spec);
    }

    /**
     * Make a connection to the license server to secure all necessary parameters for this license to operate.
     *
     * @param optionalSessionId may be null to start a new session with the license server or may be the
     *                          required session id to heartbeat and see if session still valid
     * @return the connected session ID
     */
    public String contactServer(@Nullable String optionalSessionId) throws IOException, InvalidLicenseException {

        // Stays true unless a heartbeat gets HTTP 200, so no session ID, a non-200 answer or a
        // network error all lead to a full handshake.
        boolean doHandshake = true;
        String response = null;
        okhttp3.Response httpResponse = null;
        okhttp3.Request request = null;

        if (optionalSessionId != null) {
            // The heartbeat is a body-less GET that carries the session ID in the "session"
            // header.
            request = createHttpRequest(this.serverBaseUrl, ACTION_HEARTBEAT, 6000, optionalSessionId, null, params.updateFromDatabaseOnEveryRequest);
            log.fine("Connecting to server URL " + request.url() + " for heartbeat request");

            try {
                httpResponse = client.newCall(request).execute();
                try (ResponseBody responseBody = httpResponse.body()) {
                    response = (responseBody == null) ? null : responseBody.string();
                }
                // Any code other than 200 triggers the handshake below, and the handshake's body
                // then replaces the one just read.
                doHandshake = httpResponse.code() != 200;
            } catch (IOException e) {
                // Network errors are only logged: httpResponse stays null and doHandshake stays
                // true, so the handshake decides the outcome.
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Error sending heartbeat request; will switch to initial handshake", e);
                }
            }
        }

        if (doHandshake) {
            Registration reg = params.registration;
            // The registration is sent as an XML-like body built by concatenation; null dates
            // become empty elements, and other dates are sent as their getTime() value.
            String postArgs = "<LicenseCheck>"
                    + "<RegisteredTo>" + reg.getCompanyName() + "</RegisteredTo>"
                    + "<LicenseKey>" + reg.getLicenseKey() + "</LicenseKey>"
                    + "<ProductCode>" + reg.getStoreNumber() + "</ProductCode>"
                    + "<MajorVersion>" + reg.getMajorVersion() + "</MajorVersion>"
                    + "<MinimumMajorVersion>" + reg.getMinimumMajorVersion() + "</MinimumMajorVersion>"
                    + "<BuildDate>" + (reg.getBuildDate() == null ? "" : reg.getBuildDate().getTime()) + "</BuildDate>"
                    + "<MajorReleaseDate>" + (reg.getMajorReleaseDate() == null ? "" : reg.getMajorReleaseDate().getTime()) + "</MajorReleaseDate>"
                    + "<VersionString>" + reg.getVersionName() + "</VersionString>"
                    + "<ExtraInfo>" + (params.extraInfo == null ? "" : params.extraInfo) + "</ExtraInfo>"
                    + "<FmEnvironment>" + (params.fmEnvironment == null ? "" : params.fmEnvironment) + "</FmEnvironment>"
                    + "</LicenseCheck>";
            // The session ID, if any, is still attached, so after a failed heartbeat the server
            // also sees the old session.
            request = createHttpRequest(this.serverBaseUrl, ACTION_HANDSHAKE, 46000, optionalSessionId, postArgs, params.updateFromDatabaseOnEveryRequest);
            log.fine("Connecting to server URL " + request.url() + " to send initial license check and validate license key");
            try {
                // Closes the rejected heartbeat response before it is replaced; it is null when
                // the heartbeat threw or was never sent.
                if (httpResponse != null) httpResponse.close();
                httpResponse = client.newCall(request).execute();
                try(ResponseBody responseBody = httpResponse.body()) {
                    response = (responseBody == null) ? null : responseBody.string();
                }
            } catch (IOException e) {
                URI uri = request.url().uri();
                // With a localhost base URL, a connection failure becomes an IllegalStateException
                // reporting a development build; any other host gets a wrapped IOException.
                if ("localhost".equals(uri.getHost())) {
                    throw new IllegalStateException("This build of MirrorSync is in development mode, and cannot communicate with" +
                            " the license server. Please contact Examplesoft for a production build.", e);
                } else {
                    throw new IOException("Error while connecting to " + uri, e);
                }
            }
        }

        // Headers are checked after every handshake, and also after a successful heartbeat when
        // updateFromDatabaseOnEveryRequest is set; httpResponse is non-null here, since a failed
        // handshake has already thrown.
        if (doHandshake || params.updateFromDatabaseOnEveryRequest) {
            if (httpResponse.header("LicenseSuccess") != null) {

                // License check was successful
                log.fine("Registered successfully with license server at " + this.serverBaseUrl);

                // Only a new session (no ID passed in) reads the replacement key; checks of an
                // existing session keep the key already stored.
                if (optionalSessionId == null) {
                    // get the current license key (which might be different than the one the user used to register)
                    String startTag = "<replacementKey>";
                    String endTag = "</replacementKey>";
                    // Example: for "<replacementKey>ABC</replacementKey>", from becomes 0 + 16 =
                    // 16 and to becomes 19, giving "ABC". Without the start tag, from stays -1 and
                    // the check below throws even if an end tag exists.
                    int from = response.indexOf(startTag);
                    if (from != -1) from += startTag.length();
                    int to = response.indexOf(endTag, from);
                    if (to == -1 || from == -1) {
                        throw new IOException("Communication with the licensing server; got an unexpected responses: " + response);
                    }
                    String replacementLicenseKey = response.substring(from, to);
                    if (replacementLicenseKey.equals(params.registration.getLicenseKey())) {
                        log.info("Registration license key is " + params.registration.getLicenseKey() + "; replacement license key is the same");
                    } else {
                        log.info("Registration license key is " + params.registration.getLicenseKey() + "; replacement license key is " + replacementLicenseKey);
                    }
                    setLicenseKey(replacementLicenseKey);
                }

                //Save last response
                if (response.length() > 0) {
                    setLastResponse(response);
                } else {
                    log.fine("Received empty response from license server");
                }
                connected = true;
            } else if (httpResponse.header("LicenseFailure") != null) {

                // License check was NOT successful
                handleLicenseFailure(response, httpResponse.header("LicenseFailure"), Boolean.valueOf(httpResponse.header("LicenseExceeded")));
            } else {
                // Neither header means the server did not answer in the license protocol, so the
                // request URL and body are reported in an IOException.
                String message = "Response from license server did not contain either a LicenseSuccess or LicenseFailure header.\n" +
                        "Request URI: " + request.url() + "\n" +
                        "Response body: " + response;
                throw new IOException(message);
            }
        }

        // Save the session ID
        String result;
        if (doHandshake) {
            // A handshake must return a session ID in the "session" header; if StringUtils.isEmpty
            // rejects the value, the call fails even after a LicenseSuccess.
            result = httpResponse.header("session");
            if (StringUtils.isEmpty(result)) {
                throw new IOException("License check was successful, but no sessionId was provided by the server");
            }
            log.fine("Connected to license server with session ID " + result);
        } else {
            // A successful heartbeat keeps the caller's session ID unchanged.
            result = optionalSessionId;
            log.fine("Heartbeat successful to license server for session ID " + result);
        }

        // Save the heartbeat duration
        String heartbeat = httpResponse.header("heartbeat");
        if (heartbeat != null) {
            // The header is parsed as a whole number of milliseconds; a non-numeric value throws
            // NumberFormatException out of contactServer.
            setHeartbeat(Integer.valueOf(heartbeat));
        }

        httpResponse.close();
        return result;
    }

    /**
     * @return the number of milliseconds between server heartbeats
     */
    public synchronized int getHeartbeat() {
        return this._heartbeat;
    }

    /**
     * Writes take the same lock as getHeartbeat, so a thread reading the interval sees the
     * server's latest value.
     */
    private synchronized void setHeartbeat(int heartbeat) {
        this._heartbeat = heartbeat;
    }

    /**
     * @return the license key provided by the license server for this session
     */
    public synchronized String getLicenseKey() {
        return _licenseKey;
    }

    /**
     * Called only from contactServer, after a new session's successful check.
     */
    private void setLicenseKey(String licenseKey) {
        _licenseKey = licenseKey;
    }

    private synchronized void setLastResponse(String lastResponse) {
        this._lastResponse = lastResponse;
    }

    public synchronized String getLastResponse() {
        return this._lastResponse;
    }

    /**
     * Turns a LicenseFailure into an exception and never returns normally. A "true"
     * LicenseExceeded header (any case, through Boolean.valueOf at the caller) gives a
     * LicenseExceededException, and any other value gives an InvalidLicenseException.
     */
    private void handleLicenseFailure(String responseBody, String failureMessage, Boolean licenseExceeded) throws IOException, InvalidLicenseException {
        if (failureMessage == null) {
            throw new IOException("Unknown response from License server. Make sure the registration server is running at " + this.serverBaseUrl + "\n" + responseBody);
        } else if (Boolean.TRUE.equals(licenseExceeded)) {
            throw new LicenseExceededException("INVALID - " + failureMessage, this.params.registration.getLicense());
        } else {
            throw new InvalidLicenseException("INVALID - " + failureMessage, this.params.registration.getLicenseKey());
        }
    }

    /**
     * Let the license server know that this session is ending.
     */
    void sendServerDisconnect(@Nullable String sessionId) {
        try {
            // The disconnect is a body-less GET without the readFromDatabase header, and it
            // carries the session ID when one is given.
            okhttp3.Request request = createHttpRequest(this.serverBaseUrl, ACTION_DISCONNECT, 300, sessionId, null, false);
            log.config("Closing connection to license server at " + request.url());
            // The response is closed unread, and an IOException is only logged, so close still
            // goes on to release the client.
            client.newCall(request).execute().close();
        } catch (IOException e) {
            log.log(Level.WARNING, "Error occurred while sending disconnect message to LicenseServer: " + e.toString(), e);
        }
    }

    void close(@Nullable String sessionId) {
        log.info("Closing online model");
        if (connected) {
            sendServerDisconnect(sessionId);
            connected = false;
        } else {
            log.config("OnlineModel is not connected, no need to send server disconnect message");
        }

        // close the okhttp client and all threads
        client.dispatcher().executorService().shutdownNow();
        client.connectionPool().evictAll();
        Cache cache = client.cache();
        // The builder above sets no cache, so this normally finds null.
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException e) {
                log.log(Level.WARNING, "Error closing OKHttp client cache", e);
            }
        }
        log.info("Online model has been closed");
    }

    /**
     * Builds the request for one action. The URL is baseUrl + action +
     * "?commitDate=...&productCode=...". It is a GET when postArgs is null and a UTF-8 text/plain
     * POST otherwise, with optional readFromDatabase and session headers. Example: action
     * "heartbeat" with no deployment info appends
     * "heartbeat?commitDate=Unknown&productCode=Unknown" to the base URL.
     */
    private static okhttp3.Request createHttpRequest(URL baseUrl, String action, int readTimeout, @Nullable String optionalSessionId, String postArgs,
                                                     boolean updateFromDatabaseOnEveryRequest) throws IOException {
        DeploymentInfo deploymentInfo;
        String commitDate;
        String path = action;
        String productCode = "Unknown";
        try {
            // If the deployment info cannot be obtained, both query values stay "Unknown" and
            // nothing is logged; if only the date fails, a product code already read is kept.
            deploymentInfo = DeploymentInfo.getApplicationInstance();
            try {
                productCode= deploymentInfo.getProductCode();
                // A new SimpleDateFormat per call avoids sharing that non-thread-safe class
                // between threads.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                commitDate = format.format(deploymentInfo.getCommitDate());
            } catch (Exception e){
                log.log(Level.WARNING, "Could not get commit date (or could not format it)", e);
                commitDate = "Unknown";
            }
        } catch (Exception e){
            commitDate = "Unknown";
        }
        path = path + "?commitDate=" + commitDate + "&productCode=" + productCode;
        URI uri = URI.create(baseUrl + path);
        Request.Builder builder = new Request.Builder().url(uri.toURL());
        if(postArgs == null){
            builder.get();
        } else {
            builder.post(new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("text/plain");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The body is encoded on each writeTo call, so a repeated write sends the same
                    // bytes.
                    sink.write(postArgs.getBytes(StandardCharsets.UTF_8));
                }
            });
        }
        if (updateFromDatabaseOnEveryRequest) builder.header("readFromDatabase", "1");
        if (optionalSessionId != null) builder.header("session", optionalSessionId);



        return builder.build();
    }

    private static Set<String> callingThreads = new HashSet<>();
    private static final AtomicInteger keepAliveThreadCount = new AtomicInteger();
}
