// 替身（stand-in）：服务器 API 的调度器。不按真实时间运行，由控制台的 tick 命令推进。
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Timer> timers = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Period is raised to at least 1, so a task always repeats; real Bukkit runs a task with a
        // negative period only once.
        Timer timer = new Timer(task, currentTick + Math.max(1, delay), Math.max(1, period));
        timers.add(timer);
        return timer;
    }

    /** 替身专用：一次跑完 n 个 tick，到期的任务依次执行 */
    public void tick(long n) {
        for (long i = 0; i < n; i++) {
            currentTick++;
            timers.removeIf(timer -> timer.cancelled);
            for (Timer timer : new ArrayList<>(timers)) {
                if (!timer.cancelled && timer.nextTick == currentTick) {
                    timer.nextTick += timer.period;
                    timer.task.run();
                }
            }
        }
    }

    private static final class Timer implements BukkitTask {
        private final Runnable task;
        private final long period;
        private long nextTick;
        private boolean cancelled;

        private Timer(Runnable task, long nextTick, long period) {
            this.task = task;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
