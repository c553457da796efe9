/*
 * Handles the /sponsors subcommands. onCommand first requires sponsors.use, then lowercases the
 * first argument, checks that subcommand's permission node and calls one handler; no argument or
 * an unknown one shows the help list. Handlers read from and write to the shared storage and build
 * replies from LanguageManager keys with placeholder maps, though some replies are fixed Chinese
 * strings. add and removemoney also call the notification and reward managers, while export and
 * manual backup are passed to ExportManager rather than the timed BackupManager.
 */
package top.obratro.sponsors.commands;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.obratro.sponsors.Sponsors;
import top.obratro.sponsors.export.ExportManager;
import top.obratro.sponsors.language.LanguageManager;
import top.obratro.sponsors.model.SponsorshipRecord;
import top.obratro.sponsors.notifications.NotificationManager;
import top.obratro.sponsors.rewards.RewardManager;
import top.obratro.sponsors.storage.StorageInterface;

/**
 * 赞助者命令处理器
 * 处理所有/sponsors命令的执行逻辑
 * 包括赞助操作、查询功能、数据导出等所有子命令
 */
public class SponsorsCommand implements CommandExecutor {

    /** 插件实例 */
    private final Sponsors plugin;

    /** 存储接口实例 */
    private final StorageInterface storage;

    /** 通知管理器实例 */
    private final NotificationManager notificationManager;

    /** 数据导出管理器实例 */
    private final ExportManager exportManager;

    /** 语言管理器实例 */
    private final LanguageManager languageManager;

    /** 奖励管理器实例 */
    private final RewardManager rewardManager;

    /**
     * 构造函数
     *
     * @param plugin              插件实例
     * @param storage            存储接口
     * @param notificationManager 通知管理器
     * @param exportManager      导出管理器
     * @param languageManager    语言管理器
     * @param rewardManager     奖励管理器
     */
    public SponsorsCommand(Sponsors plugin, StorageInterface storage, NotificationManager notificationManager, ExportManager exportManager, LanguageManager languageManager, RewardManager rewardManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.notificationManager = notificationManager;
        this.exportManager = exportManager;
        this.languageManager = languageManager;
        this.rewardManager = rewardManager;
    }

    /**
     * 处理命令执行
     * 根据不同的子命令执行相应的功能
     *
     * @param sender 命令发送者
     * @param command 命令对象
     * @param label 命令标签
     * @param args 命令参数
     * @return 命令是否执行成功
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // 检查基本权限
        if (!sender.hasPermission("sponsors.use")) {
            // Every subcommand, help included, is blocked without sponsors.use; returning true
            // keeps Bukkit from also sending its usage text.
            sender.sendMessage(ChatColor.RED + "你没有权限使用此命令！");
            return true;
        }

        // 检查命令参数
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, e.g. ADD and Add both reach the add
        // case.
        String action = args[0].toLowerCase();
        switch (action) {
            case "add":
                if (!sender.hasPermission("sponsors.add")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限添加赞助！");
                    return true;
                }
                // add and removemoney share one handler, which tells them apart by reading args[0]
                // again.
                handleMoneyOperation(sender, args);
                break;
            case "removemoney":
                if (!sender.hasPermission("sponsors.removemoney")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限减少赞助！");
                    return true;
                }
                handleMoneyOperation(sender, args);
                break;
            case "check":
                if (!sender.hasPermission("sponsors.check")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限查看赞助信息！");
                    return true;
                }
                handleCheck(sender, args);
                break;
            case "top":
                if (!sender.hasPermission("sponsors.top")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限查看排行榜！");
                    return true;
                }
                // top, list and total take no further arguments; any extra words are ignored.
                handleTop(sender);
                break;
            case "list":
                if (!sender.hasPermission("sponsors.list")) {
                    // From here on the denial text comes from the language file, while the cases
                    // above use fixed strings.
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                handleList(sender);
                break;
            case "total":
                if (!sender.hasPermission("sponsors.total")) {
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                handleTotal(sender);
                break;
            case "history":
                if (!sender.hasPermission("sponsors.history")) {
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                handleHistory(sender, args);
                break;
            case "stats":
                if (!sender.hasPermission("sponsors.stats")) {
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                handleStats(sender, args);
                break;
            case "export":
                if (!sender.hasPermission("sponsors.export")) {
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                handleExport(sender, args);
                break;
            case "backup":
                if (!sender.hasPermission("sponsors.backup")) {
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                handleBackup(sender);
                break;
            case "language":
                // language 命令需要管理员权限
                if (!sender.hasPermission("sponsors.admin")) {
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                // With no language argument, the current language and the available ones, joined
                // with a comma and a space, are shown from a single placeholder map.
                if (args.length == 1) {
                    String currentLang = languageManager.getCurrentLanguage();
                    String availableLangs = String.join(", ", languageManager.getAvailableLanguages());
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("language", currentLang);
                    placeholders.put("languages", availableLangs);
                    sender.sendMessage(languageManager.formatMessage("language.current", placeholders));
                    sender.sendMessage(languageManager.formatMessage("language.available", placeholders));
                } else if (args.length == 2) {
                    String newLang = args[1];
                    // On success the change message goes to each online player rather than to the
                    // sender as such, so a console sender gets no reply.
                    if (languageManager.setServerLanguage(newLang)) {
                        // 在线玩家广播语言变更
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("language", newLang);
                        String message = languageManager.formatMessage("language.changed", placeholders);
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            player.sendMessage(message);
                        }
                    } else {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("language", newLang);
                        sender.sendMessage(languageManager.formatMessage("language.not-found", placeholders));
                    }
                } else {
                    // More than one language argument returns false, which makes Bukkit send the
                    // command's usage text.
                    return false;
                }
                break;
            default:
                // Unknown subcommands fall back to the help list rather than an error.
                sendHelpMessage(sender);
                break;
        }
        return true;
    }

    /**
     * 处理check命令
     * 查询指定玩家的赞助总额
     *
     * @param sender 命令发送者
     * @param args 命令参数
     */
    private void handleCheck(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "用法: /sponsors check <玩家名称>");
            return;
        }
        
        String playerName = args[1];
        // The amount is printed as a raw double, e.g. 50.0, without going through the language
        // file.
        double amount = storage.getSponsorship(playerName);
        sender.sendMessage(ChatColor.YELLOW + "玩家 " + playerName + " 的赞助总额为: " + amount);
    }

    /**
     * 处理top命令
     * 显示赞助排行榜前10名玩家
     *
     * @param sender 命令发送者
     */
    private void handleTop(CommandSender sender) {
        // Requests 10 entries; ranks are numbered from 1 in the order the list comes back.
        List<Map.Entry<String, Double>> topSponsors = storage.getTopSponsors(10);
        sender.sendMessage(languageManager.getMessage("top.header"));
        if (topSponsors.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("top.empty"));
        } else {
            int rank = 1;
            for (Map.Entry<String, Double> entry : topSponsors) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("rank", String.valueOf(rank));
                placeholders.put("player", entry.getKey());
                // String.valueOf gives Java's default double text, so 50 shows as 50.0.
                placeholders.put("amount", String.valueOf(entry.getValue()));
                sender.sendMessage(languageManager.formatMessage("top.format", placeholders));
                rank++;
            }
        }
        sender.sendMessage(languageManager.getMessage("top.footer"));
    }

    /**
     * 处理list命令
     * 显示所有赞助过的玩家列表
     *
     * @param sender 命令发送者
     */
    private void handleList(CommandSender sender) {
        List<String> sponsors = storage.getAllSponsors();
        sender.sendMessage(languageManager.getMessage("list.header"));
        if (sponsors.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("list.empty"));
        } else {
            for (String sponsor : sponsors) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", sponsor);
                // Each listed player costs one more storage lookup for its total, so N sponsors
                // make N + 1 storage calls.
                placeholders.put("amount", String.valueOf(storage.getSponsorship(sponsor)));
                sender.sendMessage(languageManager.formatMessage("list.format", placeholders));
            }
        }
        sender.sendMessage(languageManager.getMessage("list.footer"));
    }

    /**
     * 处理total命令
     * 显示所有赞助的总额
     *
     * @param sender 命令发送者
     */
    private void handleTotal(CommandSender sender) {
        // The storage-wide total is shown as default double text.
        double total = storage.getTotalSponsorship();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("amount", String.valueOf(total));
        sender.sendMessage(languageManager.formatMessage("total.message", placeholders));
    }

    /**
     * 处理history命令
     * 显示指定玩家的历史记录
     *
     * @param sender 命令发送者
     * @param args 命令参数
     */
    private void handleHistory(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }

        String playerName = args[1];
        int days;
        try {
            // Days defaults to 7 when only the player name is given; a non-number replies with
            // invalid-usage and queries nothing.
            days = args.length > 2 ? Integer.parseInt(args[2]) : 7;
        } catch (NumberFormatException e) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }
        
        long endTime = System.currentTimeMillis();
        // days × 86,400 is computed as int before the 1000L multiply: 7 days gives 604,800 × 1000
        // = 604,800,000 ms before now.
        long startTime = endTime - days * 24 * 60 * 60 * 1000L;
        
        // The player name is passed exactly as typed, so matching depends on how the storage
        // backend compares names.
        List<SponsorshipRecord> history = storage.getHistory(playerName, startTime, endTime);

        Map<String, String> headerPlaceholders = new HashMap<>();
        headerPlaceholders.put("player", playerName);
        headerPlaceholders.put("days", String.valueOf(days));
        sender.sendMessage(languageManager.formatMessage("history.header", headerPlaceholders));

        // The header is sent first even when no records fall in the range.
        if (history.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("history.empty"));
        } else {
            for (SponsorshipRecord record : history) {
                Map<String, String> placeholders = new HashMap<>();
                // Date.toString prints the timestamp in the server's default time zone, not in a
                // language-file format.
                placeholders.put("date", new Date(record.getTimestamp()).toString());
                // Only an exact, case-sensitive ADD is shown as an addition; any other operation
                // type is labelled as a removal.
                String operationType = record.getOperationType().equals("ADD") ? 
                    languageManager.getMessage("operation.add") :
                    languageManager.getMessage("operation.remove");
                placeholders.put("type", operationType);
                placeholders.put("amount", String.valueOf(record.getAmount()));
                placeholders.put("operator", record.getOperator());
                sender.sendMessage(languageManager.formatMessage("history.format", placeholders));
            }
        }
        sender.sendMessage(languageManager.getMessage("history.footer"));
    }

    /**
     * 处理stats命令
     * 显示指定天数内的赞助统计信息
     *
     * @param sender 命令发送者
     * @param args 命令参数
     */
    private void handleStats(CommandSender sender, String[] args) {
        int days;
        try {
            // The optional day count is args[1] here and defaults to 30, which spans 2,592,000 ×
            // 1000 = 2,592,000,000 ms.
            days = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        } catch (NumberFormatException e) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }
        long endTime = System.currentTimeMillis();
        long startTime = endTime - days * 24 * 60 * 60 * 1000L;
        
        // Unlike history, stats takes no player name; only the time range goes to storage.
        double total = storage.getTotalBetween(startTime, endTime);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("days", String.valueOf(days));
        placeholders.put("amount", String.valueOf(total));
        sender.sendMessage(languageManager.formatMessage("stats.header", placeholders));
        // The same map is given to the header and total lines, so either message may use days or
        // amount.
        sender.sendMessage(languageManager.formatMessage("stats.total", placeholders));
        sender.sendMessage(languageManager.getMessage("stats.footer"));
    }

    /**
     * 处理add/removemoney命令
     * 处理赞助的添加和减少操作
     * 包括金额计算、存储更新和通知发送
     *
     * @param sender 命令发送者
     * @param args 命令参数
     */
    private void handleMoneyOperation(CommandSender sender, String[] args) {
        // Needs subcommand, player and amount, e.g. add <player> 50; fewer arguments reply with
        // invalid-usage.
        if (args.length < 3) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }

        String playerName = args[1];
        double amount;
        try {
            // Decimal amounts are accepted, e.g. 12.5.
            amount = Double.parseDouble(args[2]);
            // Zero and negative amounts are rejected, so removemoney is the only way to lower a
            // total.
            if (amount <= 0) {
                sender.sendMessage(languageManager.getMessage("invalid-amount"));
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(languageManager.getMessage("invalid-amount"));
            return;
        }

        // onCommand routes only add and removemoney here, so any value other than add means
        // removal.
        boolean isAdd = args[0].equalsIgnoreCase("add");
        
        // 获取操作前的赞助金额，用于判断是否是首次赞助
        double previousAmount = storage.getSponsorship(playerName);
        
        // 执行操作
        if (isAdd) {
            // The total read just before this write is what lets the reward check below detect a
            // first donation.
            storage.addSponsorship(playerName, amount, sender.getName());
        } else {
            storage.removeSponsorship(playerName, amount, sender.getName());
        }

        // Notification is sent for both directions after storage is updated, whether or not the
        // target is online.
        notificationManager.notifySponsorship(playerName, amount, isAdd);

        // 检查奖励条件
        if (isAdd) {
            // 检查是否是在线玩家
            Player targetPlayer = Bukkit.getPlayerExact(playerName);
            // Rewards need the target online under that name; an offline target gets the higher
            // total but no reward from this command. Example: previous total 0, add 50, new total
            // 50, so the first-donation reward is given and checkTotalRewards then runs with 50.
            if (targetPlayer != null && targetPlayer.isOnline()) {
                // 获取新的总赞助金额
                double newTotal = storage.getSponsorship(playerName);
                
                // 检查是否是首次赞助
                if (previousAmount <= 0 && newTotal > 0) {
                    // 发放首次赞助奖励
                    rewardManager.giveFirstDonationReward(targetPlayer);
                }
                
                // 检查累计赞助金额奖励
                rewardManager.checkTotalRewards(targetPlayer, newTotal);
            }
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", playerName);
        placeholders.put("amount", String.valueOf(amount));
        // Read again after the reward step, since newTotal exists only for an online add.
        double currentAmount = storage.getSponsorship(playerName);
        placeholders.put("total", String.valueOf(currentAmount));

        if (isAdd) {
            // The reply shows the requested amount and the stored total after the change.
            sender.sendMessage(languageManager.formatMessage("add.success", placeholders));
        } else {
            sender.sendMessage(languageManager.formatMessage("remove.success", placeholders));
        }
    }
    
    /**
     * 处理export命令
     * 导出赞助数据或历史记录为CSV格式
     * 根据参数决定导出类型
     *
     * @param sender 命令发送者
     * @param args 命令参数
     */
    private void handleExport(CommandSender sender, String[] args) {
        // This usage reply is a fixed string, not a language key.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "用法: /sponsors export <sponsors|history>");
            return;
        }
        
        // The type is lowercased before validation, so SPONSORS is accepted as sponsors.
        String type = args[1].toLowerCase();
        if (!type.equals("sponsors") && !type.equals("history")) {
            sender.sendMessage(ChatColor.RED + "导出类型必须是 sponsors 或 history！");
            return;
        }
        
        exportManager.exportToCSV(sender, type);
    }
    
    /**
     * 处理backup命令
     * 通过导出管理器创建数据备份
     *
     * @param sender 命令发送者
     */
    private void handleBackup(CommandSender sender) {
        // Manual backups go through ExportManager.createBackup with the sender, not through
        // BackupManager's timed archive writer.
        exportManager.createBackup(sender);
    }

    /**
     * 发送帮助信息
     * 根据发送者的权限显示可用的命令列表
     * 不同权限级别显示不同的命令选项
     *
     * @param sender 命令发送者
     */
    private void sendHelpMessage(CommandSender sender) {
        // Each help line is gated by the same node its subcommand checks in onCommand, and the
        // language line uses sponsors.admin, so a sender with none of these nodes sees only the
        // header.
        sender.sendMessage(languageManager.getMessage("help.header"));
        
        // 基本命令
        if (sender.hasPermission("sponsors.add")) {
            sender.sendMessage(languageManager.getMessage("help.commands.add"));
        }
        if (sender.hasPermission("sponsors.removemoney")) {
            sender.sendMessage(languageManager.getMessage("help.commands.removemoney"));
        }
        if (sender.hasPermission("sponsors.check")) {
            sender.sendMessage(languageManager.getMessage("help.commands.check"));
        }
        if (sender.hasPermission("sponsors.top")) {
            sender.sendMessage(languageManager.getMessage("help.commands.top"));
        }
        if (sender.hasPermission("sponsors.list")) {
            sender.sendMessage(languageManager.getMessage("help.commands.list"));
        }
        if (sender.hasPermission("sponsors.total")) {
            sender.sendMessage(languageManager.getMessage("help.commands.total"));
        }
        
        // 高级功能命令
        if (sender.hasPermission("sponsors.history")) {
            sender.sendMessage(languageManager.getMessage("help.commands.history"));
        }
        if (sender.hasPermission("sponsors.stats")) {
            sender.sendMessage(languageManager.getMessage("help.commands.stats"));
        }
        if (sender.hasPermission("sponsors.export")) {
            sender.sendMessage(languageManager.getMessage("help.commands.export"));
        }
        if (sender.hasPermission("sponsors.backup")) {
            sender.sendMessage(languageManager.getMessage("help.commands.backup"));
        }
        if (sender.hasPermission("sponsors.admin")) {
            sender.sendMessage(languageManager.getMessage("help.commands.language"));
        }
    }
}
