/*
 * Holds the result reported for one delivered command, built through one factory per status so
 * that only the fields relevant to that status are set. toJson writes the id and status plus the
 * status-specific fields: executedAt for EXECUTED, error and retryable for FAILED, nothing more
 * for DEFERRED.
 */
package pl.dorlarex.stillshop.model;

import com.google.gson.JsonObject;

/** One result the plugin reports back for a delivered command. */
public record Report(String id, String claimToken, Status status, String error, boolean retryable, Long executedAt) {

    public enum Status { EXECUTED, FAILED, DEFERRED }

    /**
     * The primitive executedAt is boxed into the nullable Long field.
     */
    public static Report executed(String id, String claimToken, long executedAt) {
        return new Report(id, claimToken, Status.EXECUTED, null, false, executedAt);
    }

    public static Report failed(String id, String claimToken, String error, boolean retryable) {
        return new Report(id, claimToken, Status.FAILED, error, retryable, null);
    }

    public static Report deferred(String id, String claimToken) {
        return new Report(id, claimToken, Status.DEFERRED, null, false, null);
    }

    /** Serializes this report as JSON; errors are truncated to 2000 characters. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("status", status.name());
        switch (status) {
            // executedAt can only be null when the constructor is called directly; then the field
            // is omitted.
            case EXECUTED -> { if (executedAt != null) json.addProperty("executedAt", executedAt); }
            case FAILED -> {
                // Example: a 2500-character error is sent as its first 2000 characters; a null
                // error is omitted.
                if (error != null) json.addProperty("error", error.length() > 2000 ? error.substring(0, 2000) : error);
                // retryable is written for every FAILED report, even without an error text.
                json.addProperty("retryable", retryable);
            }
            case DEFERRED -> { /* no extra fields */ }
        }
        return json;
    }
}
