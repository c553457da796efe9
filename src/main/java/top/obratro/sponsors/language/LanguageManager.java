/*
 * Loads every .yml file in the plugin's lang folder into memory, keyed by file name without the
 * extension. The current code comes from language.default in the config, with zh_CN as the
 * default. getMessage looks up messages.<key> in that file, falls back to the zh_CN file when the
 * current code has no loaded file, and turns & color codes into §. setServerLanguage switches the
 * code and saves it back to the config.
 */
package top.obratro.sponsors.language;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import top.obratro.sponsors.Sponsors;

public class LanguageManager {
    private final Sponsors plugin;
    private final Map<String, FileConfiguration> languages;
    private String currentLanguage;

    public LanguageManager(Sponsors plugin) {
        this.plugin = plugin;
        this.languages = new HashMap<>();
        this.currentLanguage = plugin.getConfig().getString("language.default", "zh_CN");
        loadLanguages();
    }

    private void loadLanguages() {
        File langDir = new File(plugin.getDataFolder(), "lang");
        // Bundled files are copied only when the folder itself is missing; files added later by
        // hand are still loaded by the scan below.
        if (!langDir.exists()) {
            langDir.mkdirs();
            // 保存默认语言文件
            plugin.saveResource("lang/zh_CN.yml", false);
            plugin.saveResource("lang/en_US.yml", false);
            plugin.saveResource("lang/zh_TW.yml", false);
            plugin.saveResource("lang/ja_JP.yml", false);
            plugin.saveResource("lang/ko_KR.yml", false);
            plugin.saveResource("lang/ru_RU.yml", false);
            plugin.saveResource("lang/fr_FR.yml", false);
        }

        for (File file : langDir.listFiles()) {
            if (file.getName().endsWith(".yml")) {
                // For example, en_US.yml becomes the key en_US, the exact code that
                // setServerLanguage and the tab completer use.
                String langCode = file.getName().replace(".yml", "");
                languages.put(langCode, YamlConfiguration.loadConfiguration(file));
            }
        }
    }

    public String getMessage(String key) {
        FileConfiguration lang = languages.get(currentLanguage);
        if (lang == null) {
            plugin.getLogger().warning("找不到语言文件: " + currentLanguage + "，使用默认语言");
            lang = languages.get("zh_CN");
        }
        String message = lang.getString("messages." + key, "Message not found: " + key);
        return message.replace('&', '§');
    }

    public String formatMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Placeholders take the %name% form, so the entry player→Steve replaces %player%;
            // because & is converted again afterwards, an & inside a value also becomes a color
            // code.
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message.replace('&', '§');
    }

    public boolean setServerLanguage(String langCode) {
        // The map lookup is case-sensitive, so EN_US is rejected when only en_US.yml was loaded.
        if (!languages.containsKey(langCode)) {
            return false;
        }
        currentLanguage = langCode;
        plugin.getConfig().set("language.default", langCode);
        plugin.saveConfig();
        return true;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public String[] getAvailableLanguages() {
        // The order follows the HashMap keys and is not sorted.
        return languages.keySet().toArray(new String[0]);
    }
}
