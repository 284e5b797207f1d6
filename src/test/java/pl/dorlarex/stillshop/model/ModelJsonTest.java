/*
 * Covers both directions of the wire format: parsing a delivered command, with its optional
 * fields, defaults and invalid input, and writing a report, where each status writes only its own
 * fields and long errors are shortened.
 */
package pl.dorlarex.stillshop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** DeliveredCommand.fromJson and Report.toJson. */
class ModelJsonTest {

    private static DeliveredCommand parse(String json) {
        return DeliveredCommand.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void readsCommandsWithOptionalFieldsAndDefaults() {
        DeliveredCommand plain = parse("{\"id\":\"1\",\"command\":\"say\",\"trigger\":\"ON_PURCHASE\",\"requiresOnline\":false,\"playerNick\":null}");
        // Absent or null optional fields become null, and a missing attempt becomes 1.
        assertEquals(new DeliveredCommand("1", "say", "ON_PURCHASE", false, null, null, null, 1), plain);
        assertFalse(plain.needsPlayerOnline());
        // A join-triggered command needs its player online even when requiresOnline is false.
        assertTrue(parse("{\"id\":\"2\",\"command\":\"say\",\"trigger\":\"ON_PLAYER_JOIN\",\"requiresOnline\":false,\"attempt\":3}")
                .needsPlayerOnline());
        // A playerUuid that is not a UUID fails parsing with IllegalArgumentException instead of
        // being ignored.
        assertThrows(IllegalArgumentException.class, () -> parse(
                "{\"id\":\"3\",\"command\":\"say\",\"trigger\":\"ON_PURCHASE\",\"requiresOnline\":true,\"playerUuid\":\"nope\"}"));
        // A missing command field fails with NullPointerException.
        assertThrows(NullPointerException.class, () -> parse("{\"id\":\"4\",\"trigger\":\"ON_PURCHASE\",\"requiresOnline\":true}"));
    }

    @Test
    void writesOnlyEachStatusFields() {
        // The claim token "t" is kept out of the JSON; an EXECUTED report writes only id, status
        // and executedAt.
        assertEquals(JsonParser.parseString("{\"id\":\"a\",\"status\":\"EXECUTED\",\"executedAt\":7}"), Report.executed("a", "t", 7).toJson());
        // An EXECUTED report built directly with nulls writes only id and status.
        assertEquals(Set.of("id", "status"), new Report("a", "t", Report.Status.EXECUTED, null, false, null).toJson().keySet());
        assertEquals(Set.of("id", "status"), Report.deferred("a", "t").toJson().keySet());
        JsonObject failed = Report.failed("a", "t", "x".repeat(2500), true).toJson();
        // A 2500-character error is cut to 2000 characters.
        assertEquals(2000, failed.get("error").getAsString().length());
        assertTrue(failed.get("retryable").getAsBoolean());
        // A failed report with no error omits the error key but still writes retryable.
        assertEquals(Set.of("id", "status", "retryable"), Report.failed("a", "t", null, false).toJson().keySet());
    }
}
