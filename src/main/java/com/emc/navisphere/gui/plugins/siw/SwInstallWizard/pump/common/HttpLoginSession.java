package com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common;

import com.emc.navisphere.commapi.http.JNfxHTTPResponse;
import com.emc.navisphere.commapi.http.client.JNfxHTTPClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A login to one web application of an SP's management server, through which the pump
 * actions read and change the server's settings.
 */
public class HttpLoginSession
{
    /** The web applications of the management server, by their path. */
    public enum HttpApp
    {
        SETUP("setup");

        private final String _path;

        HttpApp(String path)
        {
            _path = path;
        }
    }

    /** The timeout of a request, in seconds. */
    private static final int TIMEOUT = 60;

    private final String _appUrl;
    private final String _authHeader;

    /**
     * @param url the URL of the management server
     */
    public HttpLoginSession(String url, String userName, String password, HttpApp app)
    {
        // The URL is taken without a trailing slash: "U" with SETUP gives "U/setup/", and each
        // setting name is appended to that.
        _appUrl = url + "/" + app._path + "/";
        // No login request is made here. The Basic credentials, Base64 of "user:password" in
        // UTF-8, go with every request.
        _authHeader = "Authorization: Basic " + Base64.getEncoder().encodeToString(
                (userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Logs in to the application again.
     * @throws Exception when the server does not take the login
     */
    public void refreshLoginToken() throws Exception
    {
        // This is an empty post to "login"; a server without it answers 404 and post throws.
        post("login", "");
    }

    /**
     * @return the value of the application's setting, null when the application has no such setting
     * @throws Exception when the server cannot be asked
     */
    String get(String setting) throws Exception
    {
        // Each request uses a new client with a 60 second timeout.
        return _answer(setting, new JNfxHTTPClient(TIMEOUT).sendGet(_appUrl + setting, _authHeader, null));
    }

    /**
     * Sends a value to the application: a setting's new value, or an order's.
     * @throws Exception when the server does not take it
     */
    void post(String setting, String value) throws Exception
    {
        if (_answer(setting, new JNfxHTTPClient(TIMEOUT).sendPost(_appUrl + setting, _authHeader, null, value)) == null) {
            throw new Exception("The management server at " + _appUrl + " has no " + setting);
        }
    }

    private String _answer(String setting, JNfxHTTPResponse response) throws Exception
    {
        // A 404 means the application has no such setting: get answers null and post throws. Any
        // status other than 200 throws.
        if ("404".equals(response.getStatus())) {
            return null;
        }
        if (!"200".equals(response.getStatus())) {
            throw new Exception("The management server answered " + response.getStatus() + " for " + setting);
        }
        try (InputStream in = response.getInputStream()) {
            // The whole body, as UTF-8 and untrimmed, is the answer.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
