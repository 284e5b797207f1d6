package pl.dorlarex.stillshop;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import standin.server.StandInServer;
import standin.shop.ShopApi;

/**
 * StillShop as a server owner runs it: enabled by the stand-in server from its plugin.yml, with
 * plugins/StillShop/config.yml pointing at a stand-in store API on a loopback port.
 */
final class Harness implements AutoCloseable {

    static final String KEY = "ssk_test_key_0123456789";
    static final String SECRET = "sss_test_secret_0123456789abcdefghijkl";

    /** Printed text, echoed to the test's output, that a test waits on. */
    static final class Output {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintStream stream = new PrintStream(bytes, true, StandardCharsets.UTF_8) {
            @Override
            public void println(String line) {
                super.println(line);
                System.out.println(line);
            }
        };

        String text() { return bytes.toString(StandardCharsets.UTF_8); }

        void await(String regex) { await(regex, 1); }

        void await(String regex, int times) {
            until(() -> count(regex) >= times, () -> "Never printed /" + regex + "/ " + times + " times in:\n" + text());
        }

        long count(String regex) {
            return Pattern.compile(regex, Pattern.MULTILINE).matcher(text()).results().count();
        }
    }

    final Output console = new Output();
    final Output store = new Output();
    final Path dir;
    final ShopApi shop;
    StandInServer server;
    StillShopPlugin plugin;

    Harness(Path dir) throws IOException {
        this.dir = dir;
        shop = new ShopApi(0, KEY, SECRET, "Test Store", "Lobby", store.stream);
        shop.start();
    }

    /** Writes config.yml with short settings, as an owner edits it before starting or reloading. */
    Harness config(String endpoint, String secret) throws IOException {
        Path file = dir.resolve("plugins/StillShop/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", "endpoint: " + endpoint, "api-key: " + KEY,
                "server-secret: " + secret, "long-poll-seconds: 1", "poll-interval-seconds: 2",
                "join-delay-ticks: 0", "heartbeat-seconds: 15"));
        return this;
    }

    Harness config(String secret) throws IOException {
        return config("http://localhost:" + shop.port(), secret);
    }

    Harness start() {
        server = new StandInServer(dir, console.stream);
        plugin = (StillShopPlugin) server.enable(getClass().getClassLoader());
        return this;
    }

    /** Starts with the stand-in store's credentials and waits until the first poll came back. */
    Harness connected() throws IOException {
        config(SECRET).start();
        console.await("Connected to StillShop store 'Test Store'");
        awaitStatus("CONNECTED");
        return this;
    }

    void awaitStatus(String state) {
        until(() -> plugin.queueManager() != null && plugin.queueManager().state().name().equals(state),
                () -> "State never became " + state);
    }

    /** Waits up to 30 s for the condition; a Callable, so it may read the cache, which throws SQLException. */
    static void until(Callable<Boolean> done, Supplier<String> failure) {
        try {
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                if (done.call()) return;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail(failure.get());
    }

    /** Types a purchase into the stand-in store. */
    void purchase(String id, String command, String more) {
        shop.offer("{\"id\":\"" + id + "\",\"command\":\"" + command + "\",\"trigger\":\"ON_PURCHASE\"," + more + "}");
    }

    @Override
    public void close() {
        if (server != null) server.stop();
        shop.stop();
    }
}
