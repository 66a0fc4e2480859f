/*
 * Fetches the licence text from the dispatch server. getRequest blocks, so it must run off the UI
 * thread (LicenseAgreement calls it from a worker thread).
 */
package com.elsario.https;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class RestClient {

    private static final String LICENSE_URL = "http://api.dispatch.example/develop/scripts/elsario2/client/license";

    private static RestClient instance;

    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    // Returns the body of a GET of the licence page
    public String getRequest() throws IOException {
        return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(LICENSE_URL)).getEntity(), "UTF-8");
    }
}
