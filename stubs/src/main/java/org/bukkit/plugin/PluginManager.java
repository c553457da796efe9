// 替身（stand-in）：服务器 API 的插件管理器，只能按名称查找已加载的插件。
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);
}
