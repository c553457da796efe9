// 替身（stand-in）：服务器 API 的已调度任务。
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
