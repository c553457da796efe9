// 替身（stand-in）：服务器 API 的实体，只含 FoliaUtils 调用的调度器。
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {
    EntityScheduler getScheduler();
}
