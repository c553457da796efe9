// 替身（stand-in）：服务器 API 的离线玩家，只含本插件调用的成员。
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
