/*
 * Represents a server-side asynchronous job and builds one from a JSON object.
 * getAsyncJobFromJSONObject reads the required id, type and status, maps the two strings through
 * the nested enums' fromString, reads optional counters and ISO 8601 timestamps, and passes
 * everything to the constructor. The enums convert between their constants and display text, and
 * isDone reports whether a status is final.
 */
package com.bridatra.logintc.resource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncJob {

    /**
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, so each thread gets its
     * own instance; the Z pattern letter expects a numeric offset such as +0000.
     */
    private final static ThreadLocal<SimpleDateFormat> DATE_FORMAT_ISO8601 = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"));

    public static enum AsyncJobType {
         SyncUsersJob;

         /**
          * Matches case-insensitively; null and any unrecognised text give null rather than an
          * exception, so callers must handle a null type.
          */
         public static AsyncJobType fromString(String text) {
             if (text == null) {
                 return null;
             } else if (text.equalsIgnoreCase("syncusersjob")) {
                 return SyncUsersJob;
             }
             return null;
         }

         /**
          * Yields the display name; the fallback after the switch is reached only if a constant is
          * added without a case.
          */
         @Override
         public String toString() {
             switch (this) {
                 case SyncUsersJob:
                     return "SyncUsersJob";
             }
             return "Unknown";
         }
    }

    public static enum AsyncJobStatus {
        COMPLETED, CREATED, IN_PROGRESS, FAILED;

        /**
         * Matches the server's spaced wording case-insensitively, so "In Progress" maps to
         * IN_PROGRESS but "IN_PROGRESS" returns null, as do null and unknown text.
         */
        public static AsyncJobStatus fromString(String text) {
            if (text == null) {
                return null;
            } else if (text.equalsIgnoreCase("completed")) {
                return COMPLETED;
            } else if (text.equalsIgnoreCase("created")) {
                return CREATED;
            } else if (text.equalsIgnoreCase("in progress")) {
                return IN_PROGRESS;
            } else if (text.equalsIgnoreCase("failed")) {
                return FAILED;
            }
            return null;
        }

        /**
         * Inverse of fromString: each constant's text parses back to the same constant.
         */
        @Override
        public String toString() {
            switch (this) {
                case COMPLETED:
                    return "Completed";
                case CREATED:
                    return "Created";
                case IN_PROGRESS:
                    return "In Progress";
                case FAILED:
                    return "Failed";
            }
            return "Unknown";
        }

        /**
         * COMPLETED and FAILED are terminal and return true; CREATED and IN_PROGRESS return false.
         */
        public boolean isDone() {
            switch (this) {
                case COMPLETED:
                case FAILED:
                    return true;
            }
            return false;
        }
    }

    private String id = null;
    private AsyncJobType type = null;
    private AsyncJobStatus status = null;
    private String errorCode = null;
    private String errorMessage = null;
    private Integer totalActions = null;
    private Integer completedActions = null;
    private Date dtCreated = null;
    private Date dtStarted = null;
    private Date dtCompleted = null;

    /**
     * Stores every argument as given without checks; null marks an absent optional value.
     */
    public AsyncJob(String id, AsyncJobType type, AsyncJobStatus status, String errorCode, String errorMessage,
            Integer totalActions, Integer completedActions, Date dtCreated, Date dtStarted, Date dtCompleted) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.totalActions = totalActions;
        this.completedActions = completedActions;
        this.dtCreated = dtCreated;
        this.dtStarted = dtStarted;
        this.dtCompleted = dtCompleted;
    }

    /**
     * id, type and status are required, and getString throws JSONException when one is missing.
     * Every other key is optional and stays null when absent, while a present but unparseable date
     * throws ParseException and a non-numeric counter throws JSONException.
     */
    public static AsyncJob getAsyncJobFromJSONObject(JSONObject jsonobject) throws JSONException, ParseException {
        String id = jsonobject.getString("id");
        // An unknown type or status string does not fail here; it becomes a null field.
        AsyncJobType type = AsyncJobType.fromString(jsonobject.getString("type"));
        AsyncJobStatus status = AsyncJobStatus.fromString(jsonobject.getString("status"));
        String errorCode = null;
        String errorMessage = null;
        Integer totalActions = null;
        Integer completedActions = null;
        Date dtCreated = null;
        Date dtStarted = null;
        Date dtCompleted = null;

        if (jsonobject.has("errorCode")) {
            errorCode = jsonobject.getString("errorCode");
        }

        if (jsonobject.has("errorMessage")) {
            errorMessage = jsonobject.getString("errorMessage");
        }

        if (jsonobject.has("totalActions")) {
            // A boxed Integer keeps an absent counter distinct from zero; with totalActions 10 and
            // completedActions 4 a caller can show 4 of 10.
            totalActions = jsonobject.getInt("totalActions");
        }

        if (jsonobject.has("completedActions")) {
            completedActions = jsonobject.getInt("completedActions");
        }

        if (jsonobject.has("dtCreated")) {
            // All three dates use the current thread's formatter from get(), so the ThreadLocal
            // creates at most one formatter per thread.
            dtCreated = DATE_FORMAT_ISO8601.get().parse(jsonobject.getString("dtCreated"));
        }

        if (jsonobject.has("dtStarted")) {
            dtStarted = DATE_FORMAT_ISO8601.get().parse(jsonobject.getString("dtStarted"));
        }

        if (jsonobject.has("dtCompleted")) {
            dtCompleted = DATE_FORMAT_ISO8601.get().parse(jsonobject.getString("dtCompleted"));
        }

        return new AsyncJob(id, type, status, errorCode, errorMessage, totalActions, completedActions, dtCreated, dtStarted, dtCompleted);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AsyncJobType getType() {
        return type;
    }

    public void setType(AsyncJobType type) {
        this.type = type;
    }

    public AsyncJobStatus getStatus() {
        return status;
    }

    public void setStatus(AsyncJobStatus status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Integer getTotalActions() {
        return totalActions;
    }

    public void setTotalActions(Integer totalActions) {
        this.totalActions = totalActions;
    }

    public Integer getCompletedActions() {
        return completedActions;
    }

    public void setCompletedActions(Integer completedActions) {
        this.completedActions = completedActions;
    }

    public Date getDtCreated() {
        return dtCreated;
    }

    public void setDtCreated(Date dtCreated) {
        this.dtCreated = dtCreated;
    }

    public Date getDtStarted() {
        return dtStarted;
    }

    public void setDtStarted(Date dtStarted) {
        this.dtStarted = dtStarted;
    }

    public Date getDtCompleted() {
        return dtCompleted;
    }

    public void setDtCompleted(Date dtCompleted) {
        this.dtCompleted = dtCompleted;
    }

}
