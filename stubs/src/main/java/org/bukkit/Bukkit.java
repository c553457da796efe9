// 替身（stand-in）：服务器 API 的 Bukkit 入口，只含本插件调用的成员，全部转给控制台替身服务器 standin.ConsoleServer。
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import standin.ConsoleServer;

public final class Bukkit {
    private static ConsoleServer server;

    private Bukkit() {
    }

    /** 替身专用：设置当前的服务器 */
    public static void setServer(ConsoleServer consoleServer) {
        server = consoleServer;
    }

    public static PluginManager getPluginManager() {
        return server.plugins::get;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static Player getPlayerExact(String name) {
        // Case-sensitive map lookup here, while the real getPlayerExact ignores case.
        return server.players.get(name);
    }

    /** 发给所有在线玩家和控制台，返回收到的玩家数 */
    public static int broadcastMessage(String message) {
        server.players.values().forEach(player -> player.sendMessage(message));
        server.console.sendMessage(message);
        return server.players.size();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.console;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }

    public static PluginCommand getPluginCommand(String name) {
        return server.commands.get(name);
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    /** 替身服务器不是 Folia，没有区域调度器 */
    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("替身服务器不是 Folia");
    }
}
