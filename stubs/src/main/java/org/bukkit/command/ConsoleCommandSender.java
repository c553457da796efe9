// 替身（stand-in）：服务器 API 的控制台发送者。
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
