package pl.dorlarex.stillshop.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.UUID;

/** A single command handed to this server by the StillShop API. */
public record DeliveredCommand(
        String id,
        String command,
        String trigger,
        boolean requiresOnline,
        UUID playerUuid,   // may be null
        String playerNick, // may be null
        String orderId,    // may be null
        int attempt
) {

    /**
     * This trigger needs the player online even when requiresOnline is false.
     */
    public static final String ON_PLAYER_JOIN = "ON_PLAYER_JOIN";

    /** True when this command can only run while its player is online. */
    public boolean needsPlayerOnline() {
        // For example, requiresOnline=false with trigger "ON_PLAYER_JOIN" returns true.
        return requiresOnline || ON_PLAYER_JOIN.equals(trigger);
    }

    /** Parses a command from its JSON form. */
    public static DeliveredCommand fromJson(JsonObject json) {
        // id, command, trigger and requiresOnline are required, and a missing one throws here. A
        // malformed playerUuid throws from UUID.fromString. A missing attempt defaults to 1.
        return new DeliveredCommand(
                json.get("id").getAsString(),
                json.get("command").getAsString(),
                json.get("trigger").getAsString(),
                json.get("requiresOnline").getAsBoolean(),
                optionalString(json, "playerUuid").map(UUID::fromString).orElse(null),
                optionalString(json, "playerNick").orElse(null),
                optionalString(json, "orderId").orElse(null),
                json.has("attempt") ? json.get("attempt").getAsInt() : 1
        );
    }

    private static Optional<String> optionalString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // An absent key and an explicit JSON null are both treated as missing.
        return value == null || value.isJsonNull()
                ? Optional.empty()
                : Optional.of(value.getAsString());
    }
}
