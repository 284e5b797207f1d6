/*
 * Reads a configuration section into an immutable record and collects readable problems instead of
 * throwing. A Result is valid only when that list is empty. Numeric settings are clamped, never
 * rejected, so a config object is built even when problems exist.
 */
package pl.dorlarex.stillshop.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

public record PluginConfig(
        String endpoint,
        String apiKey,
        String serverSecret,
        int longPollSeconds,
        int pollIntervalSeconds,
        int batchSize,
        int heartbeatSeconds,
        long joinDelayTicks,
        boolean debug
) {

    /**
     * config is filled even when problems exist, so callers must check valid() before using it.
     */
    public record Result(PluginConfig config, List<String> problems) {
        public boolean valid() { return problems.isEmpty(); }
    }

    private static final String DEFAULT_ENDPOINT = "https://shop-api.example";
    /**
     * matches() needs the whole key, "ssk_" followed by 16–60 letters, digits, underscores or
     * dashes; the secret below uses "sss_" with 32–80.
     */
    private static final Pattern API_KEY = Pattern.compile("ssk_[A-Za-z0-9_-]{16,60}");
    private static final Pattern SECRET = Pattern.compile("sss_[A-Za-z0-9_-]{32,80}");
    /**
     * URI.getHost keeps the brackets on an IPv6 literal, so the bracketed form of ::1 is listed
     * too.
     */
    private static final Set<String> LOCAL_HOSTS = Set.of("localhost", "127.0.0.1", "::1", "[::1]");

    /** Wczytuje i waliduje config; wykryte problemy trafiają do Result.problems(). */
    public static Result load(ConfigurationSection section) {
        List<String> problems = new ArrayList<>();

        String endpoint = section.getString("endpoint", "").trim().replaceAll("/+$", "");
        if (endpoint.isEmpty()) endpoint = DEFAULT_ENDPOINT;
        String apiKey = section.getString("api-key", "").trim();
        String secret = section.getString("server-secret", "").trim();
        boolean allowHttp = section.getBoolean("allow-insecure-http", false);

        try {
            URI uri = URI.create(endpoint);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            boolean local = uri.getHost() != null && LOCAL_HOSTS.contains(uri.getHost());
            // HTTP dopuszczamy tylko lokalnie albo przy allow-insecure-http.
            if (!scheme.equals("https") && !(scheme.equals("http") && (allowHttp || local))) {
                problems.add("endpoint musi zaczynać się od https:// (jest '" + endpoint + "')");
            }
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException on malformed syntax.
            problems.add("endpoint nie jest poprawnym adresem URL");
        }
        if (!API_KEY.matcher(apiKey).matches()) {
            problems.add("brak api-key albo zły format (powinien zaczynać się od ssk_) — skopiuj go z panelu: Serwery");
        }
        if (!SECRET.matcher(secret).matches()) {
            problems.add("brak server-secret albo zły format (powinien zaczynać się od sss_) — skopiuj go z panelu: Serwery");
        }

        // Out-of-range numbers are clamped, e.g. batch-size 500 → 100, long-poll-seconds 40 → 25,
        // heartbeat-seconds 5 → 15.
        PluginConfig config = new PluginConfig(
                endpoint,
                apiKey,
                secret,
                clamp(section.getInt("long-poll-seconds", 25), 0, 25),
                clamp(section.getInt("poll-interval-seconds", 10), 2, 300),
                clamp(section.getInt("batch-size", 50), 1, 100),
                clamp(section.getInt("heartbeat-seconds", 60), 15, 600),
                clamp(section.getInt("join-delay-ticks", 40), 0, 600),
                section.getBoolean("debug", false));
        // copyOf gives callers an unmodifiable problem list.
        return new Result(config, List.copyOf(problems));
    }

    private static int clamp(int value, int min, int max) {
        // E.g. clamp(1, 2, 300) = max(2, min(300, 1)) = 2.
        return Math.max(min, Math.min(max, value));
    }
}
