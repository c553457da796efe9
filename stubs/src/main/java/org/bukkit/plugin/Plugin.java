// 替身（stand-in）：服务器 API 的插件。
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
