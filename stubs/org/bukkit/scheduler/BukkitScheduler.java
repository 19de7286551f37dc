// Stand-in for the Bukkit API's scheduler: tasks wait in a queue that the stand-in server's main
// thread runs in order.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** Called by the stand-in server's main thread: waits for the next task. */
    public Runnable nextTask() throws InterruptedException {
        return tasks.take();
    }
}
