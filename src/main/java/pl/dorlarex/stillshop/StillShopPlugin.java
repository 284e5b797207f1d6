/*
 * Opens the local cache, prunes old executed-log rows, registers the command and the optional
 * PlaceholderAPI hook, then starts the queue bridge on an async task once the first server tick
 * has run. The bridge is the API client, report service, queue manager, join listener and
 * heartbeat task. startBridge builds it from a validated config, stopBridge tears it down, and
 * reloadBridge runs the two in that order. All three methods synchronize on the plugin instance,
 * so a reload cannot interleave with the first start. The bridge fields are volatile because
 * commands, the heartbeat and reload read them from different threads.
 */
package pl.dorlarex.stillshop;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import pl.dorlarex.stillshop.command.StillShopCommand;
import pl.dorlarex.stillshop.config.PluginConfig;
import pl.dorlarex.stillshop.hook.PlaceholderHook;
import pl.dorlarex.stillshop.listener.JoinListener;
import pl.dorlarex.stillshop.net.ApiClient;
import pl.dorlarex.stillshop.queue.CommandQueueManager;
import pl.dorlarex.stillshop.queue.CommandReportService;
import pl.dorlarex.stillshop.queue.ExecutionEngine;
import pl.dorlarex.stillshop.storage.OfflineCache;

public final class StillShopPlugin extends JavaPlugin {

    /** Retencja tabeli executed. */
    private static final long EXECUTED_LOG_RETENTION_MS = Duration.ofDays(45).toMillis();

    /**
     * Opened once in onEnable and kept across reloads, since stopBridge never touches it; only
     * onDisable closes it.
     */
    private OfflineCache cache;
    private ExecutionEngine engine;

    // Poniższe pola zmieniają się przy /stillshop reload i są czytane z różnych wątków.
    private volatile ApiClient api;
    private volatile CommandQueueManager queueManager;
    private volatile CommandReportService reportService;
    /**
     * Problems from the latest config load, an empty list when it was valid, kept so status can
     * show them while the bridge is down.
     */
    private volatile List<String> configProblems = List.of();
    private JoinListener joinListener;
    private BukkitTask heartbeatTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the first load has keys to read.
        saveDefaultConfig();

        try {
            cache = new OfflineCache(getDataFolder().toPath().resolve("cache.db").toFile());
            int pruned = cache.pruneExecuted(System.currentTimeMillis() - EXECUTED_LOG_RETENTION_MS);
            if (pruned > 0) getLogger().fine("Pruned " + pruned + " old executed-log entries.");
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Cannot open the local cache; disabling StillShop", e);
            // Every bridge part takes the cache, so without one the plugin disables itself and
            // returns before anything else is registered.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        engine = new ExecutionEngine(this);

        PluginCommand command = getCommand("stillshop");
        // getCommand gives null when plugin.yml declares no such command, and then no executor is
        // set.
        if (command != null) {
            StillShopCommand executor = new StillShopCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
        }

        // Most startuje asynchronicznie, dopiero po pierwszym ticku serwera.
        Bukkit.getScheduler().runTask(this,
                () -> Bukkit.getScheduler().runTaskAsynchronously(this, this::startBridge));
    }

    @Override
    public void onDisable() {
        // The bridge stops before the cache closes, so the queue and heartbeat stop using it
        // first.
        stopBridge();
        if (cache != null) {
            try { cache.close(); } catch (SQLException e) {
                getLogger().log(Level.WARNING, "Error closing the local cache", e);
            }
        }
    }

    /** Restartuje most kolejki po /stillshop reload. Zwraca listę problemów configu (pustą gdy OK). */
    public synchronized List<String> reloadBridge() {
        // Stopping first removes the old queue, heartbeat and listener before replacements are
        // built; an invalid new config leaves the bridge stopped and returns its problems.
        stopBridge();
        reloadConfig();
        return startBridge();
    }

    /** Wczytuje i waliduje config; kolejka rusza tylko wtedy, gdy config jest poprawny. */
    private synchronized List<String> startBridge() {
        PluginConfig.Result result = PluginConfig.load(getConfig());
        configProblems = result.problems();
        // Returning here leaves every bridge field null, so queueManager() returns null and status
        // lists the stored problems.
        if (!result.valid()) {
            getLogger().severe("StillShop nie działa, dopóki nie poprawisz plugins/StillShop/config.yml:");
            result.problems().forEach(p -> getLogger().severe(" - " + p));
            return result.problems();
        }
        PluginConfig config = result.config();
        // FINE is needed for the fine-level messages, such as pruning counts and heartbeat
        // failures, to be logged.
        if (config.debug()) getLogger().setLevel(Level.FINE);

        String userAgent = "StillShop-Plugin/" + getDescription().getVersion()
                + " (" + Bukkit.getName() + " " + Bukkit.getBukkitVersion() + ")";
        api = new ApiClient(config.endpoint(), config.apiKey(), config.serverSecret(), userAgent);
        reportService = new CommandReportService(api, cache, getLogger());
        // handshakeBody is passed as a method reference rather than a built body, so the manager
        // can call it itself.
        queueManager = new CommandQueueManager(config, api, cache, engine, reportService,
                this::handshakeBody, getLogger());

        joinListener = new JoinListener(this, cache, engine, reportService,
                config.joinDelayTicks());
        // Rejestrujemy listener na wątku głównym, niezależnie od tego skąd wołamy start.
        Bukkit.getScheduler().runTask(this, () ->
                getServer().getPluginManager().registerEvents(joinListener, this));

        // Seconds to ticks at 20 per second; the default 60 gives 1200 ticks for both the first
        // delay and the period.
        long period = config.heartbeatSeconds() * 20L;
        heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                this::heartbeat, period, period);

        queueManager.start();
        return List.of();
    }

    private synchronized void stopBridge() {
        // Each part is null-checked because stopBridge also runs after a start that stopped at an
        // invalid config, or after a cache failure.
        if (queueManager != null) queueManager.stop();
        if (heartbeatTask != null) heartbeatTask.cancel();
        // Copied to a local so the deferred lambda still unregisters this listener after the field
        // is nulled below.
        JoinListener listener = joinListener;
        if (listener != null) {
            if (Bukkit.isPrimaryThread()) {
                HandlerList.unregisterAll(listener);
            } else {
                // Poza wątkiem głównym wyrejestrowanie odkładamy na wątek główny.
                Bukkit.getScheduler().runTask(this, () -> HandlerList.unregisterAll(listener));
            }
        }
        if (api != null) api.shutdown();
        // Clearing the fields makes queueManager() return null and the heartbeat skip its post
        // until the next start.
        queueManager = null;
        reportService = null;
        heartbeatTask = null;
        joinListener = null;
        api = null;
    }

    private JsonObject handshakeBody() {
        JsonObject body = new JsonObject();
        body.addProperty("pluginVersion", getDescription().getVersion());
        // Keeps only the text before the first dash of the Bukkit version, e.g.
        // "1.20.4-R0.1-SNAPSHOT" gives "1.20.4".
        body.addProperty("minecraftVersion", Bukkit.getBukkitVersion().split("-")[0]);
        body.addProperty("serverType", detectServerType());
        body.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
        return body;
    }

    private void heartbeat() {
        // The volatile field is read once, so a stopBridge running at the same time cannot null it
        // between the check and the post.
        ApiClient client = api;
        if (client == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
        body.addProperty("pluginVersion", getDescription().getVersion());
        body.addProperty("deferredCount", cache.deferredTotal());
        try {
            // Index 0 is the one-minute average; it is rounded to two decimals and capped at 20,
            // e.g. 18.4567 → round(1845.67) = 1846 → 18.46, and 20.004 → 20.0.
            double tps = Bukkit.getTPS()[0];
            body.addProperty("tps", Math.min(20.0, Math.round(tps * 100) / 100.0));
        } catch (NoSuchMethodError ignored) {
            // Bukkit.getTPS() jest dostępne tylko na Paperze.
        }
        try {
            client.post("/api/v1/servers/heartbeat", body, Duration.ofSeconds(15));
        } catch (IOException e) {
            // Best-effort: błąd heartbeatu tylko logujemy.
            getLogger().fine("Heartbeat failed: " + e.getMessage());
        }
    }

    private static String detectServerType() {
        // Folia is tested first, so a server that also has the Paper classes is reported as FOLIA.
        if (classExists("io.papermc.paper.threadedregions.RegionizedServer")) return "FOLIA";
        if (classExists("io.papermc.paper.configuration.Configuration")
                || classExists("com.destroystokyo.paper.PaperConfig")) return "PAPER";
        return "SPIGOT";
    }

    private static boolean classExists(String name) {
        try {
            // Passing false loads the class without running its static initializers.
            Class.forName(name, false, StillShopPlugin.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public OfflineCache cache() { return cache; }
    /**
     * Null while the bridge is down.
     */
    public CommandQueueManager queueManager() { return queueManager; }
    public List<String> configProblems() { return configProblems; }
}
