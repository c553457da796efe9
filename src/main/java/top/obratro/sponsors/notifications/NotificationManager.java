/*
 * Broadcasts sponsorship changes to all online players, using the add.broadcast and
 * remove.broadcast messages from the language manager. Settings are read from the config once in
 * the constructor, so later config changes are not seen by this instance. For additions, a second
 * message from the configured special-amount thresholds may follow the main broadcast.
 */
package top.obratro.sponsors.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

import top.obratro.sponsors.Sponsors;
import top.obratro.sponsors.language.LanguageManager;

public class NotificationManager {
    private final Sponsors plugin;
    private final LanguageManager languageManager;
    private final boolean broadcastEnabled;
    private final String addFormat;
    private final String removeFormat;
    private final List<SpecialAmount> specialAmounts;

    public NotificationManager(Sponsors plugin) {
        this.plugin = plugin;
        // The language manager is captured once here, so the plugin must create it before this
        // manager.
        this.languageManager = plugin.getLanguageManager();
        this.broadcastEnabled = plugin.getConfig().getBoolean("notifications.broadcast-enabled", true);
        this.addFormat = plugin.getConfig().getString("notifications.formats.add", "&a玩家 &b%player% &a赞助了 &6%amount%&a，感谢支持！");
        this.removeFormat = plugin.getConfig().getString("notifications.formats.remove", "&c管理员减少了玩家 &b%player% &c的赞助金额 &6%amount%");
        this.specialAmounts = loadSpecialAmounts();
    }

    private List<SpecialAmount> loadSpecialAmounts() {
        List<SpecialAmount> amounts = new ArrayList<>();
        // Each child of thresholds is a section with an amount and a message; children that are
        // not sections are skipped, and a missing amount reads as 0.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("notifications.special-amounts.thresholds");
        if (section != null) {
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                ConfigurationSection threshold = section.getConfigurationSection(entry.getKey());
                if (threshold != null) {
                    amounts.add(new SpecialAmount(
                        threshold.getDouble("amount"),
                        threshold.getString("message")
                    ));
                }
            }
        }
        amounts.sort((a, b) -> Double.compare(b.amount, a.amount)); // 按金额从大到小排序
        return amounts;
    }

    public void notifySponsorship(String playerName, double amount, boolean isAdd) {
        if (!broadcastEnabled) return;

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", playerName);
        // String.valueOf prints the raw double, so an amount of 50 appears as 50.0.
        placeholders.put("amount", String.valueOf(amount));

        String message;
        if (isAdd) {
            message = languageManager.formatMessage("add.broadcast", placeholders);
        } else {
            message = languageManager.formatMessage("remove.broadcast", placeholders);
        }

        Bukkit.broadcastMessage(message);

        // 增加的金额达到特殊金额时，再公告其中最大的一档
        if (isAdd) {
            // With thresholds 100, 500 and 1000 sorted descending, an amount of 600 skips 1000,
            // matches 500 and stops there.
            for (SpecialAmount special : specialAmounts) {
                if (amount >= special.amount) {
                    // Threshold messages take the same %player% and %amount% placeholders and &
                    // color codes, but come from the config instead of the language files.
                    Bukkit.broadcastMessage(special.message.replace("%player%", playerName)
                        .replace("%amount%", String.valueOf(amount)).replace('&', '§'));
                    break;
                }
            }
        }
    }

    private static class SpecialAmount {
        final double amount;
        final String message;

        SpecialAmount(double amount, String message) {
            this.amount = amount;
            this.message = message;
        }
    }
}
