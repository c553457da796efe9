/*
 * Chooses between the Folia and Bukkit schedulers at runtime. Folia is detected once, when the
 * class loads, by probing for a Folia-only class. runTaskTimer hides the choice by returning a
 * Runnable that cancels whichever task was scheduled. Callers keep only that Runnable.
 */
package top.obratro.sponsors.utils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

/**
 * Folia兼容工具类
 * 检测服务器是否为Folia，并选用对应的调度器
 */
public final class FoliaUtils {

    /** 是否为Folia服务器，类加载时检测一次 */
    private static final boolean FOLIA = detectFolia();

    private FoliaUtils() {
    }

    /**
     * 通过Folia特有的类判断服务器类型
     *
     * @return 是Folia时为true
     */
    private static boolean detectFolia() {
        try {
            // Only whether the class can be found matters; it is never used.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 是否为Folia服务器
     *
     * @return 是Folia时为true
     */
    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * 创建定时重复任务
     * Folia上给出实体时使用实体调度器，否则使用全局区域调度器；其他服务器使用服务器调度器
     *
     * @param plugin 插件实例
     * @param entity 任务所属实体，可为null
     * @param task   要执行的任务
     * @param delay  首次执行前的延迟（tick）
     * @param period 重复间隔（tick）
     * @return 调用即取消该任务
     */
    public static Runnable runTaskTimer(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
        if (!FOLIA) {
            // The returned Runnable calls cancel on the BukkitTask.
            return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
        }
        // The entity scheduler receives no retired callback (null), so nothing runs if the entity
        // is removed. Each wrapper ignores the ScheduledTask argument and calls the plain
        // Runnable.
        ScheduledTask scheduled = entity != null
                ? entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), null, delay, period)
                : Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delay, period);
        return scheduled::cancel;
    }
}
