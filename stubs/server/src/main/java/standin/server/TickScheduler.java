// Stand-in for the Paper scheduler (not Paper itself): one main thread that runs due tasks tick by
// tick, 20 ticks a second, and a pool for async tasks. TPS is measured from the tick loop.
package standin.server;

import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class TickScheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;
    /** Ticks in the 1, 5 and 15 minute windows of getTPS(). */
    private static final double[] WINDOWS = {1_200, 6_000, 18_000};

    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private final Thread main = new Thread(this::loop, "Server thread");
    private final double[] tps = {20, 20, 20};
    private volatile boolean running = true;
    private long tick;
    private long seq;

    TickScheduler() { main.start(); }

    private final class Task implements BukkitTask, Comparable<Task> {
        final Plugin plugin;
        final Runnable body;
        final long period;
        final boolean isAsync;
        long due;
        long order;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long period, boolean isAsync) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.isAsync = isAsync;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (TickScheduler.this) { queue.remove(this); }
        }

        @Override
        public int compareTo(Task o) { return due != o.due ? Long.compare(due, o.due) : Long.compare(order, o.order); }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task generated an exception", t);
            }
        }
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    public synchronized double[] tps() { return tps.clone(); }

    private void loop() {
        long next = System.nanoTime();
        long last = next;
        while (running) {
            long now = System.nanoTime();
            synchronized (this) {
                for (int i = 0; i < tps.length; i++) {
                    tps[i] += (1e9 / Math.max(1, now - last) - tps[i]) / WINDOWS[i];
                }
                tick++;
            }
            last = now;
            Task task;
            while ((task = nextDue()) != null) {
                if (task.isAsync) async.execute(task::run); else task.run();
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) LockSupport.parkNanos(sleep); else next = System.nanoTime();
        }
    }

    private synchronized Task nextDue() {
        Task task = queue.peek();
        if (task == null || task.due > tick) return null;
        queue.poll();
        if (task.period > 0) schedule(task, task.period);
        return task;
    }

    private synchronized BukkitTask schedule(Task task, long delay) {
        task.due = tick + Math.max(1, delay);
        task.order = seq++;
        if (!task.cancelled) queue.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // Bukkit throws IllegalPluginAccessException when the plugin is disabled; this schedules
        // the task regardless.
        return schedule(new Task(plugin, task, 0, false), delay);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, true);
        async.execute(t::run);
        return t;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; in Bukkit it means run once, and only 0
        // becomes 1.
        return schedule(new Task(plugin, task, Math.max(1, period), true), delay);
    }

    /** Drops a disabled plugin's pending tasks, as Bukkit does. */
    synchronized void cancelTasks(Plugin plugin) { queue.removeIf(t -> t.plugin == plugin); }

    /** Runs the call on the main thread and waits for it; the host's own steps go through here. */
    <T> T call(Callable<T> call) {
        if (isPrimaryThread()) {
            try { return call.call(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        schedule(new Task(null, () -> {
            try { result.complete(call.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        }, 0, false), 1);
        return result.join();
    }

    /** Ends the tick loop after the current tick and stops the async pool. */
    void shutdown() {
        running = false;
        async.shutdown();
        try {
            if (!isPrimaryThread()) main.join();
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
