/*
 * Grants sponsorship rewards configured in config.yml: a single first-donation section, plus
 * threshold sections under rewards.total.thresholds. Both paths end in giveReward, which runs the
 * section's commands as the console and then messages the player. The first-donation reward keeps
 * no record here, so the caller decides when it applies. Claimed threshold keys are stored per
 * player name in rewards.yml. That file is loaded once in the constructor and rewritten only when
 * a new key is claimed, so each threshold is granted once per name, even across restarts.
 */
package top.obratro.sponsors.rewards;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import top.obratro.sponsors.Sponsors;

/**
 * 奖励管理器
 * 根据config.yml的rewards配置发放首次赞助奖励与累计赞助奖励
 * 已领取的累计奖励记录在数据目录的rewards.yml中，重启后依然有效
 */
public class RewardManager {

    /** 插件实例 */
    private final Sponsors plugin;

    /** 已领取记录文件 */
    private final File rewardsFile;

    /** 已领取记录：玩家名称 -> 已领取的累计奖励名称列表 */
    private final FileConfiguration rewardsConfig;

    /**
     * 构造奖励管理器
     *
     * @param plugin 插件主类实例
     */
    public RewardManager(Sponsors plugin) {
        this.plugin = plugin;
        this.rewardsFile = new File(plugin.getDataFolder(), "rewards.yml");
        // A missing rewards.yml loads as an empty configuration, so on a first run no player has
        // claimed anything.
        this.rewardsConfig = YamlConfiguration.loadConfiguration(rewardsFile);
    }

    /**
     * 发放首次赞助奖励
     *
     * @param player 赞助的在线玩家
     */
    public void giveFirstDonationReward(Player player) {
        // When the section is absent, null is passed and giveReward does nothing.
        giveReward(player, plugin.getConfig().getConfigurationSection("rewards.first-donation"));
    }

    /**
     * 检查累计赞助奖励
     * 发放所有金额不超过新总额、且该玩家尚未领取过的累计奖励
     *
     * @param player   赞助的在线玩家
     * @param newTotal 玩家新的赞助总额
     */
    public void checkTotalRewards(Player player, double newTotal) {
        ConfigurationSection thresholds = plugin.getConfig().getConfigurationSection("rewards.total.thresholds");
        if (thresholds == null) {
            return;
        }
        // Claims are keyed by the exact player name. A renamed player therefore starts with an
        // empty claim list.
        List<String> claimed = rewardsConfig.getStringList(player.getName());
        int claimedBefore = claimed.size();
        // Every threshold is checked on each call, so several can be granted at once. With
        // thresholds of 100 and 500, a new total of 600 grants both in config order.
        for (String key : thresholds.getKeys(false)) {
            ConfigurationSection threshold = thresholds.getConfigurationSection(key);
            // The comparison is >=, so a total of exactly the configured amount qualifies. A
            // threshold with no amount reads as 0.
            if (threshold != null && newTotal >= threshold.getDouble("amount") && !claimed.contains(key)) {
                giveReward(player, threshold);
                claimed.add(key);
            }
        }
        // 没有新领取的奖励时不写文件
        if (claimed.size() == claimedBefore) {
            return;
        }
        // The updated list is written back under the player name before saving.
        rewardsConfig.set(player.getName(), claimed);
        try {
            // If saving fails, the claim is still in memory, so the reward is not repeated until
            // the plugin restarts and rereads the file.
            rewardsConfig.save(rewardsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存rewards.yml文件！");
            e.printStackTrace();
        }
    }

    /**
     * 以控制台身份执行奖励命令，并向玩家发送奖励消息
     * 命令与消息中的%player%替换为玩家名称，&替换为颜色代码§
     *
     * @param player 玩家
     * @param reward 奖励配置，为null时不发放
     */
    private void giveReward(Player player, ConfigurationSection reward) {
        if (reward == null) {
            return;
        }
        for (String command : reward.getStringList("commands")) {
            // Commands run immediately through the console sender, after every %player% is
            // replaced with the player's name.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.getName()));
        }
        String message = reward.getString("message");
        if (message != null) {
            // Every '&' in the message becomes a '§' colour code, including any '&' meant as plain
            // text.
            player.sendMessage(message.replace("%player%", player.getName()).replace('&', '§'));
        }
    }
}
