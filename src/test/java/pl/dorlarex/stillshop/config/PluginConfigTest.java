/*
 * Checks how PluginConfig turns raw YAML values into either a config or a list of problems:
 * endpoint scheme and URL checks, key and secret checks, which http endpoints are allowed,
 * normalisation of the endpoint, and how numbers are defaulted and clamped. Every case goes
 * through load(), which starts from a valid key and secret so that each test changes only the
 * fields it is about.
 */
package pl.dorlarex.stillshop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.server.YamlSection;

class PluginConfigTest {

    /**
     * Pairs are name then value; later pairs overwrite the valid defaults, and an odd count throws
     * when it reads the missing value.
     */
    private static PluginConfig.Result load(Object... pairs) {
        Map<String, Object> values = new HashMap<>(Map.of(
                "api-key", "ssk_0123456789abcdef", "server-secret", "sss_0123456789abcdef0123456789abcdef"));
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1]);
        return PluginConfig.load(new YamlSection(values));
    }

    @Test
    void listsEachProblem() {
        // Three broken fields at once give three problems in field order: endpoint, then api-key,
        // then server-secret; here the key is too short and the secret, at 85 characters, too
        // long.
        List<String> problems = load("endpoint", "ftp://shop.example", "api-key", "ssk_tooShort",
                "server-secret", "sss_" + "x".repeat(81)).problems();
        assertEquals(3, problems.size());
        assertTrue(problems.get(0).startsWith("endpoint musi zaczynać się od https://"));
        assertTrue(problems.get(1).startsWith("brak api-key"));
        assertTrue(problems.get(2).startsWith("brak server-secret"));
        // An https endpoint with a space in the host passes the scheme check but fails as a URL,
        // and is the only problem.
        assertEquals(List.of("endpoint nie jest poprawnym adresem URL"), load("endpoint", "https://bad host").problems());
    }

    @Test
    void allowsHttpOnlyForLocalhostOrWhenAsked() {
        for (String local : List.of("http://localhost:8787/", "http://127.0.0.1", "http://[::1]:80")) {
            assertTrue(load("endpoint", local).valid(), local);
        }
        assertEquals(1, load("endpoint", "http://shop.example").problems().size());
        assertTrue(load("endpoint", "http://shop.example", "allow-insecure-http", true).valid());
        // Surrounding spaces and trailing slashes are removed from the endpoint.
        assertEquals("http://localhost:8787", load("endpoint", " http://localhost:8787// ").config().endpoint());
        // With no endpoint set, the default https endpoint is used.
        assertEquals("https://shop-api.example", load().config().endpoint());
    }

    @Test
    void defaultsAndClampsNumbers() {
        PluginConfig defaults = load().config();
        assertEquals(List.of(25, 10, 50, 60, 40L, false), List.of(defaults.longPollSeconds(), defaults.pollIntervalSeconds(),
                defaults.batchSize(), defaults.heartbeatSeconds(), defaults.joinDelayTicks(), defaults.debug()));
        // Each value under its floor is raised to it: long poll to 0, poll interval 1 to 2, batch
        // size to 1, heartbeat 5 to 15, join delay to 0.
        PluginConfig low = load("long-poll-seconds", -1, "poll-interval-seconds", 1, "batch-size", 0,
                "heartbeat-seconds", 5, "join-delay-ticks", -5).config();
        assertEquals(List.of(0, 2, 1, 15, 0L), List.of(low.longPollSeconds(), low.pollIntervalSeconds(),
                low.batchSize(), low.heartbeatSeconds(), low.joinDelayTicks()));
        // Each value over its ceiling is lowered to it: long poll 26 to 25, poll interval 301 to
        // 300, batch 500 to 100, heartbeat 601 to 600, join delay 601 to 600.
        PluginConfig high = load("long-poll-seconds", 26, "poll-interval-seconds", 301, "batch-size", 500,
                "heartbeat-seconds", 601, "join-delay-ticks", 601).config();
        assertEquals(List.of(25, 300, 100, 600, 600L), List.of(high.longPollSeconds(), high.pollIntervalSeconds(),
                high.batchSize(), high.heartbeatSeconds(), high.joinDelayTicks()));
    }
}
