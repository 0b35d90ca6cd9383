package com.bridatra.logintc;

import com.bridatra.logintc.resource.AsyncJob;
import com.bridatra.logintc.resource.Domain;
import com.bridatra.logintc.resource.User;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the LoginTC admin API for domain user syncs and their async jobs.
 */
public class LoginTC extends LoginTCCommon {

    /**
     * Any failed call: an error answer, whose status and message it holds, or an I/O or parse
     * failure.
     */
    public static class LoginTCException extends Exception {

        private static final long serialVersionUID = 1L;

        public LoginTCException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * host is "hostname:port"; secure picks https over http.
     */
    public LoginTC(String apiKey, String host, Boolean secure) {
        super(null, apiKey, host, secure, NAME);
    }

    public void setProxy(String host, Integer port) {
        adminRestClient.setProxy(host, port);
    }

    public void setProxy(String host, Integer port, String user, String pass) {
        adminRestClient.setProxy(host, port, user, pass);
    }

    /**
     * Returns null when the API knows no job with this id.
     */
    public AsyncJob getAsyncJob(String jobId) throws LoginTCException {
        try {
            return AsyncJob.getAsyncJobFromJSONObject(adminRestClient.get(String.format("/api/asyncjobs/%s", jobId)));
        } catch (AdminRestClient.AdminRestClientException e) {
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw new LoginTCException(e.getMessage(), e);
        } catch (JSONException | ParseException e) {
            throw new LoginTCException(e.toString(), e);
        }
    }

    /**
     * Starts a job that makes the domain's users match the given list. emailNotification and
     * group may be null.
     */
    public AsyncJob syncDomainUsers(String domainId, List<User> users, Domain.SyncMode mode, Domain.SyncTokenMode tokenMode,
            Integer maxRemoveActions, String emailNotification, String group) throws LoginTCException {
        JSONArray jsonUsers = new JSONArray();
        for (User user : users) {
            JSONObject jsonUser = new JSONObject();
            jsonUser.put("username", JSONObject.wrap(user.getUsername()));
            jsonUser.put("email", JSONObject.wrap(user.getEmail()));
            jsonUser.put("name", JSONObject.wrap(user.getName()));
            jsonUser.putOpt("alias1", user.getAlias1());
            jsonUser.putOpt("alias2", user.getAlias2());
            jsonUser.putOpt("alias3", user.getAlias3());
            jsonUser.putOpt("phone", user.getPhone());
            jsonUsers.put(jsonUser);
        }

        JSONObject body = new JSONObject();
        body.put("users", jsonUsers);
        body.put("syncMode", mode.toString());
        body.put("syncTokenMode", tokenMode.toString());
        body.put("maxRemoveActions", maxRemoveActions);
        body.putOpt("emailNotification", emailNotification);
        body.putOpt("group", group);

        try {
            return AsyncJob.getAsyncJobFromJSONObject(adminRestClient.post(String.format("/api/domains/%s/users/sync", domainId), body));
        } catch (AdminRestClient.AdminRestClientException e) {
            throw new LoginTCException(e.getMessage(), e);
        } catch (JSONException | ParseException e) {
            throw new LoginTCException(e.toString(), e);
        }
    }

}
