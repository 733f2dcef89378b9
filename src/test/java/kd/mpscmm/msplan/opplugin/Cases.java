package kd.mpscmm.msplan.opplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import example.OperationRunner;

/** Runs a case through the example's pipeline and reads its result. */
final class Cases {

    private Cases() {
    }

    static JsonObject run(String caseJson) {
        return OperationRunner.run(caseJson);
    }

    /** The errors' messages by the pk of their bill, a bill's messages joined by " | ". */
    static Map<String, String> errors(JsonObject result) {
        Map<String, String> errors = new LinkedHashMap<>();
        for (JsonElement error : result.getAsJsonArray("errors")) {
            String pk = error.getAsJsonObject().get("pk").toString();
            String message = error.getAsJsonObject().get("message").getAsString();
            errors.merge(pk, message, (a, b) -> a + " | " + b);
        }
        return errors;
    }

    /** The stored row of the entity with that id, or null. */
    static JsonObject stored(JsonObject result, String entity, long id) {
        JsonObject store = result.getAsJsonObject("store");
        if (!store.has(entity)) {
            return null;
        }
        for (JsonElement row : store.getAsJsonArray(entity)) {
            if (row.getAsJsonObject().get("id").getAsLong() == id) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    static int storedCount(JsonObject result, String entity) {
        JsonObject store = result.getAsJsonObject("store");
        return store.has(entity) ? store.getAsJsonArray(entity).size() : 0;
    }

    static JsonObject entity(JsonObject result, int index) {
        return result.getAsJsonArray("entities").get(index).getAsJsonObject();
    }
}
