/*
 * Converts a TaskError to and from a JSON object with the keys id, message and details. readError
 * turns each missing key into null, and writeError leaves details out when it is null.
 */
package rs.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TaskError as JSON: {"id": ..., "message": ..., "details": ...}.
 */
public final class ErrorJson {
    private ErrorJson() {
    }

    public static TaskError readError(JSONObject json) {
        String id = json.optString("id", null);
        String message = json.optString("message", null);
        String details = json.optString("details", null);
        return new TaskError(id, message, details);
    }

    public static void writeError(TaskError error, JSONObject json) {
        try {
            json.put("id", error.getId());
            json.put("message", error.getUserMessage());
            if (error.getDetails() != null) {
                json.put("details", error.getDetails());
            }
        } catch (JSONException e) {
            // JSONException is checked; it is rethrown unchecked so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
