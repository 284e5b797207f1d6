// Stand-in for the Paper server and the host side of PlaceholderAPI (not Paper itself): loads
// plugins/*.jar, enables them on the main thread, fires player joins, fills %placeholders% and
// dispatches the console lines read from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server, PluginManager {

    public static final String BUKKIT_VERSION = "1.21.4-R0.1-SNAPSHOT";
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static volatile StandInServer current;

    private final Path folder;
    private final PrintStream out;
    private final TickScheduler scheduler;
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<EventMethod> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final Map<UUID, Person> online = new ConcurrentHashMap<>();
    private final Map<String, Person> seen = new ConcurrentHashMap<>();
    private final CommandSender console = this::print;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private PluginDescriptionFile loading;

    private record EventMethod(Plugin plugin, Listener listener, Method method, EventPriority priority) {}

    private static final class Person implements Player {
        private final UUID id;
        private final String name;
        private volatile boolean isOnline;

        Person(UUID id, String name, boolean isOnline) {
            this.id = id;
            this.name = name;
            this.isOnline = isOnline;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return isOnline; }
    }

    /** Starts the tick loop; the server answers Bukkit's static calls from now on. */
    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        current = this;
        scheduler = new TickScheduler();
    }

    /** Run in a server folder: enables plugins/*.jar, then reads console lines until stop. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), System.out);
        // Jars load in listFiles order, which is unspecified, and plugin.yml depend and softdepend
        // are not read, unlike Bukkit, which orders plugins by them.
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (IOException | RuntimeException e) {
                server.print("Could not load " + jar + ": " + e);
            }
        }
        server.print("Done! Console: join <nick> [uuid], quit <nick>, say <text>, papi <nick> <text>, stop, or a plugin's command.");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) server.run(line);
                }
            } catch (IOException ignored) {
                // Standard input closed: stop as on end of input.
            }
            server.stop();
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.stopped.await();
        System.exit(0);
    }

    public static StandInServer current() { return current; }

    public TickScheduler scheduler() { return scheduler; }

    public Path folder() { return folder; }

    /** The plugin.yml of the plugin being constructed. */
    public PluginDescriptionFile loading() { return loading; }

    public CommandSender console() { return console; }

    public Collection<? extends Player> onlinePlayers() { return online.values(); }

    public Player player(UUID id) { return online.get(id); }

    public Player playerExact(String name) {
        return online.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public PluginCommand command(String name, Plugin owner) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == owner ? command : null;
    }

    /** Loads the plugin whose plugin.yml the loader holds and enables it on the main thread. */
    public JavaPlugin enable(ClassLoader loader) {
        return scheduler.call(() -> {
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                loading = new PluginDescriptionFile(YamlSection.read(in));
            }
            JavaPlugin plugin = Class.forName(loading.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            // Only command names are registered, so plugin.yml aliases never resolve, unlike
            // Bukkit, which registers each alias too.
            loading.getCommands().forEach(name ->
                    commands.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(plugin)));
            plugins.put(plugin.getName(), plugin);
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + loading.getVersion());
            try {
                // Each plugin is enabled right after it is constructed, so jars later in the list
                // are not loaded yet; Bukkit loads every plugin and calls onLoad before enabling
                // any.
                plugin.onEnable();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                disablePlugin(plugin);
            }
            return plugin;
        });
    }

    /** Dispatches one console line on the main thread and waits for it, as the console does. */
    public boolean run(String line) {
        return scheduler.call(() -> {
            try {
                return dispatchCommand(console, line);
            } catch (IllegalArgumentException e) {
                print(e.getMessage());
                return false;
            } catch (RuntimeException e) {
                print("An internal error occurred while attempting to perform this command: " + e);
                return false;
            }
        });
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        if (!scheduler.isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch: " + line);
        String[] words = line.trim().split("\\s+");
        String label = words[0].replaceFirst("^/", "").toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (label) {
            case "say" -> print("[Server] " + String.join(" ", args));
            case "join" -> join(need(args, "join <nick> [uuid]"),
                    args.length > 1 ? UUID.fromString(args[1]) : offlineUuid(args[0]));
            case "quit" -> quit(need(args, "quit <nick>"));
            case "papi" -> print(placeholders(need(args, "papi <nick> <text>"),
                    String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
            case "stop" -> stop();
            default -> {
                PluginCommand command = commands.get(label);
                if (command == null) {
                    sender.sendMessage("Unknown command. Type \"/help\" for help.");
                    return false;
                }
                command.execute(sender, label, args);
            }
        }
        return true;
    }

    private static String need(String[] args, String usage) {
        if (args.length == 0) throw new IllegalArgumentException("Usage: " + usage);
        return args[0];
    }

    /** The UUID an offline-mode server gives this nick. */
    private static UUID offlineUuid(String nick) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String nick, UUID id) {
        if (playerExact(nick) != null || online.containsKey(id)) {
            print(nick + " is already online.");
            return;
        }
        Person person = new Person(id, nick, true);
        online.put(id, person);
        seen.put(nick.toLowerCase(Locale.ROOT), person);
        print(nick + " joined the game");
        PlayerJoinEvent event = new PlayerJoinEvent(person);
        handlers.stream().sorted(Comparator.comparing(EventMethod::priority))
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .forEach(h -> {
                    try {
                        h.method().invoke(h.listener(), event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        h.plugin().getLogger().log(Level.SEVERE, "Could not pass PlayerJoinEvent to " + h.plugin().getName(),
                                e instanceof InvocationTargetException ite ? ite.getCause() : e);
                    }
                });
    }

    /**
     * Leaving fires no PlayerQuitEvent, unlike Paper, where listeners hear each quit.
     */
    private void quit(String nick) {
        Person person = (Person) playerExact(nick);
        if (person == null) {
            print(nick + " is not online.");
            return;
        }
        person.isOnline = false;
        online.remove(person.id);
        print(nick + " left the game");
    }

    /** Fills each %identifier_params% through the registered expansions, for an online or offline player. */
    private String placeholders(String nick, String text) {
        Player found = playerExact(nick);
        OfflinePlayer player = found != null ? found
                : seen.getOrDefault(nick.toLowerCase(Locale.ROOT), new Person(offlineUuid(nick), nick, false));
        return PLACEHOLDER.matcher(text).replaceAll(m -> {
            PlaceholderExpansion expansion = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            return Matcher.quoteReplacement(value == null ? m.group() : value);
        });
    }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Disables every plugin on the main thread, then ends the tick loop. */
    public void stop() {
        if (stopped.getCount() == 0) return;
        scheduler.call(() -> {
            // Plugins disable in map order here, not in reverse load order as in Bukkit.
            new ArrayList<>(plugins.values()).forEach(this::disablePlugin);
            return null;
        });
        scheduler.shutdown();
        print("Server stopped.");
        stopped.countDown();
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned, so a private @EventHandler is
        // skipped, and any one-parameter method qualifies with no enabled check; Bukkit also scans
        // declared non-public methods, requires an Event parameter, and throws
        // IllegalPluginAccessException for a disabled plugin.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new EventMethod(plugin, listener, method, handler.priority()));
            }
        }
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugins.remove(plugin.getName(), plugin)) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).onDisable();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
        commands.values().removeIf(c -> c.getPlugin() == plugin);
    }

    /** PlaceholderAPI counts as enabled: this server hosts its expansions. */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals("PlaceholderAPI") || plugins.containsKey(name);
    }

    /** A logger that prints as the console does; FINE records show once the plugin lowers its level. */
    public Logger logger(String name) {
        // Bukkit gives each plugin a PluginLogger whose parent is the server logger; here each
        // plugin gets an anonymous logger with its own handler, so handlers on other loggers never
        // see these records.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter text = new StringWriter();
                text.append('[').append(String.valueOf(LocalTime.now().truncatedTo(ChronoUnit.SECONDS)))
                        .append(' ').append(record.getLevel().getName()).append("]: [").append(name).append("] ")
                        .append(record.getMessage());
                if (record.getThrown() != null) {
                    text.append(System.lineSeparator());
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                print(text.toString().stripTrailing());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Prints a console line without colour codes. */
    public void print(String line) { out.println(line.replaceAll("\u00a7[0-9a-fk-or]", "")); }
}
