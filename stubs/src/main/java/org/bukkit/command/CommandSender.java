// 替身（stand-in）：服务器 API 的命令发送者，只含本插件调用的成员。
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
