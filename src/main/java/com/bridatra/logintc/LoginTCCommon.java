/*
 * Base for client classes: shares a library name, a default host and an ISO 8601 date pattern, and
 * holds the admin REST client that subclasses call.
 */
package com.bridatra.logintc;

import java.text.SimpleDateFormat;

abstract class LoginTCCommon {

    protected final static String NAME = "LoginTC-Java";
    protected final static String DEFAULT_HOST = "cloud.logintc.com";
    protected final static SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    protected AdminRestClient adminRestClient = null;

    protected LoginTCCommon(AdminRestClient adminRestClient, String apiKey, String host, Boolean secure, String userAgent) {
        // A supplied client wins, and the key, host, secure flag and user agent are then ignored;
        // otherwise a client is built from them.
        this.adminRestClient = adminRestClient != null ? adminRestClient : AdminRestClient.from(apiKey, host, secure, userAgent);
    }

}
