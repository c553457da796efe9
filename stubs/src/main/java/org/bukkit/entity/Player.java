// 替身（stand-in）：服务器 API 的在线玩家，只含本插件调用的成员。
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    boolean isOnline();

    @Override
    String getName();
}
