/*
 * Builds request URLs by joining a base address with a path, and sends form POSTs through a new
 * AsyncHttpClient made for each call. The client either carries an Authorization header or has
 * none. post and postNoHeader both resolve their path with getUrl, which also puts index between
 * the base and the path.
 */
package com.ixvora.app;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ServerClass {
    /**
     * Taken from the system property ixvora.server when it is set, otherwise from the fallback
     * given here.
     */
    private static String baseUrl = System.getProperty("ixvora.server", "https://server.example/");
    private static String index = "";
    private static AsyncHttpClient client = new AsyncHttpClient();
    public static String getUrl(String relativeUrl) {
        return baseUrl + index + relativeUrl;
    }
    public static String baseUrl(String relativeUrl) {
        return baseUrl + relativeUrl;
    }

    public static void post(String token, String urlString, RequestParams para, AsyncHttpResponseHandler myHandler) {
        getClient(token).post(getUrl(urlString), para, myHandler);
    }

    public static void postNoHeader(String urlString, RequestParams para, AsyncHttpResponseHandler myHandler) {
        getClientNoHeader().post(getUrl(urlString), para, myHandler);
    }

    public static AsyncHttpClient getClient(String token) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is used as the whole header value, so any scheme prefix must already be part
        // of it.
        client.addHeader("Authorization", token);
        // Each client gets one retry and a 5000 ms timeout.
        client.setMaxRetriesAndTimeout(1,5000);
        return client;
    }

    public static AsyncHttpClient getClientNoHeader() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(1,5000);
        return client;
    }
}
