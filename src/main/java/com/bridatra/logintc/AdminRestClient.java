package com.bridatra.logintc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON requests to the admin REST API and returns the JSON object of each answer.
 */
class AdminRestClient {

    /**
     * A failed call. statusCode is the HTTP status, or 0 when no answer could be read.
     */
    public static class AdminRestClientException extends Exception {

        private static final long serialVersionUID = 1L;

        private int statusCode = 0;

        public AdminRestClientException(int statusCode, String message, Throwable cause) {
            super(message, cause);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    private String apiKey = null;
    private String baseUrl = null;
    private String userAgent = null;
    private ProxySelector proxySelector = null;
    private String proxyAuthorization = null;
    private HttpClient httpClient = null;

    private AdminRestClient(String apiKey, String baseUrl, String userAgent) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.userAgent = userAgent;
    }

    /**
     * host is "hostname:port"; secure picks https over http.
     */
    public static AdminRestClient from(String apiKey, String host, Boolean secure, String userAgent) {
        return new AdminRestClient(apiKey, String.format("%s://%s", secure ? "https" : "http", host), userAgent);
    }

    /**
     * Sends every request through this HTTP proxy.
     */
    public void setProxy(String host, int port) {
        this.proxySelector = ProxySelector.of(new InetSocketAddress(host, port));
    }

    /**
     * Sends every request through this HTTP proxy, with Basic credentials for it.
     */
    public void setProxy(String host, int port, String user, String pass) {
        setProxy(host, port);
        // The JDK drops Basic proxy credentials from tunnels (https targets) unless this is
        // cleared before the first client is built.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        this.proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                String.format("%s:%s", user, pass).getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject get(String path) throws AdminRestClientException {
        return send(newRequest(path).GET());
    }

    public JSONObject post(String path, JSONObject body) throws AdminRestClientException {
        return send(newRequest(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private HttpRequest.Builder newRequest(String path) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + apiKey)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json");
        if (proxyAuthorization != null) {
            request.header("Proxy-Authorization", proxyAuthorization);
        }
        return request;
    }

    /**
     * A 2xx answer gives its JSON object. Any other status throws with the message of the
     * answer's {"code": ..., "message": ...} body, or the body itself where it has none.
     */
    private JSONObject send(HttpRequest.Builder request) throws AdminRestClientException {
        // Built on first use, after any setProxy, and kept for the polls that follow.
        if (httpClient == null) {
            HttpClient.Builder builder = HttpClient.newBuilder();
            if (proxySelector != null) {
                builder.proxy(proxySelector);
            }
            httpClient = builder.build();
        }

        HttpResponse<String> response = null;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new AdminRestClientException(0, e.toString(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AdminRestClientException(0, e.toString(), e);
        }

        int status = response.statusCode();
        if (status >= 200 && status < 300) {
            try {
                return JsonHelper.getJson(response.body());
            } catch (JSONException | ClassCastException e) {
                throw new AdminRestClientException(status, String.format("%d Invalid response: %s", status, e.getMessage()), e);
            }
        }

        // A proxy's refusal of a tunnel comes with no body.
        String message = response.body() == null ? "" : response.body();
        try {
            message = JsonHelper.getJson(message).optString("message", message);
        } catch (JSONException | ClassCastException e) {
            // Not a JSON error body: the body itself is the message.
        }
        throw new AdminRestClientException(status, String.format("%d %s", status, message), null);
    }

}
