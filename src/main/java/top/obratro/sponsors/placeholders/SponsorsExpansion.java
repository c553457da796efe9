/*
 * Resolves PlaceholderAPI placeholders under the "sponsors" identifier by asking the storage on
 * every request, with nothing cached between calls. "amount" reads the requesting player's total
 * by name, "total" reads the sum over all players, and "top_<rank>_name" or "top_<rank>_amount"
 * fetch the leaderboard down to that rank and pick its last place. persist keeps the expansion
 * registered when PlaceholderAPI reloads.
 */
package top.obratro.sponsors.placeholders;

import java.util.List;
import java.util.Map;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import top.obratro.sponsors.Sponsors;
import top.obratro.sponsors.storage.StorageInterface;

/**
 * PlaceholderAPI扩展
 * 提供 %sponsors_amount%、%sponsors_total%、%sponsors_top_<名次>_name% 与 %sponsors_top_<名次>_amount%
 */
public class SponsorsExpansion extends PlaceholderExpansion {

    /** 插件实例 */
    private final Sponsors plugin;

    /** 存储接口实例 */
    private final StorageInterface storage;

    /**
     * 构造扩展
     *
     * @param plugin  插件主类实例
     * @param storage 数据存储接口实例
     */
    public SponsorsExpansion(Sponsors plugin, StorageInterface storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    @Override
    public String getIdentifier() {
        return "sponsors";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** 插件重载时保持注册 */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * 解析占位符
     *
     * @param player 玩家，可为null
     * @param params 标识符之后的部分，例如 top_1_name
     * @return 占位符的值；排行榜上没有该名次时为空字符串；未知占位符为null
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params.equals("amount")) {
            // With no player context this gives an empty string rather than null, so the
            // placeholder still counts as known; otherwise the total is looked up by the player's
            // current name.
            return player == null ? "" : String.valueOf(storage.getSponsorship(player.getName()));
        }
        if (params.equals("total")) {
            return String.valueOf(storage.getTotalSponsorship());
        }
        // For example "top_3_name" splits into ["top", "3", "name"]; any other count of parts
        // falls through to null.
        String[] parts = params.split("_");
        // The rank pattern allows 1 to 9 digits with no leading zero, so rank is at least 1 and at
        // most 999999999, which fits in an int and cannot overflow parseInt.
        if (parts.length == 3 && parts[0].equals("top") && parts[1].matches("[1-9]\\d{0,8}")
                && (parts[2].equals("name") || parts[2].equals("amount"))) {
            int rank = Integer.parseInt(parts[1]);
            // Only the first rank entries are fetched; the list is shorter when fewer players have
            // a positive total, e.g. rank 3 with two sponsors returns two entries.
            List<Map.Entry<String, Double>> top = storage.getTopSponsors(rank);
            if (top.size() < rank) {
                return "";
            }
            // Ranks are 1-based while the list is 0-based, so rank 1 reads index 0.
            Map.Entry<String, Double> entry = top.get(rank - 1);
            // The amount is printed with Double's default formatting, e.g. 100 becomes "100.0".
            return parts[2].equals("name") ? entry.getKey() : String.valueOf(entry.getValue());
        }
        // Unmatched input such as "top_0_name" or "top_1_uuid" returns null.
        return null;
    }
}
