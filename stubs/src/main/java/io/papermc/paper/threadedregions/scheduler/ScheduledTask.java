// 替身（stand-in）：Folia 的已调度任务，只为 FoliaUtils 能编译；替身服务器不是 Folia。
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
