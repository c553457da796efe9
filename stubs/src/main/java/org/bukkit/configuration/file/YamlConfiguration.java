// 替身（stand-in）：服务器 API 的 YAML 配置。
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

public class YamlConfiguration extends FileConfiguration {

    /** 读取文件；文件不存在或读不了时得到空配置 */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // Malformed YAML still throws here; real Bukkit logs it and continues.
        try {
            config.load(file);
        } catch (IOException e) {
            // 与真实服务器一样，得到空配置
        }
        return config;
    }
}
