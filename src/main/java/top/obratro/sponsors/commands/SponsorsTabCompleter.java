/*
 * Suggests arguments for the sponsors admin command by position: the first argument completes
 * subcommand names, the second depends on the chosen subcommand (online player names, export
 * types, loaded language codes or day counts), and the third offers preset amounts for add and
 * removemoney. Senders without the sponsors.admin permission get an empty list at every position.
 * Matching is by prefix on the lowercased input, so an empty argument lists every candidate and
 * "ad" yields only "add".
 */
package top.obratro.sponsors.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import top.obratro.sponsors.Sponsors;

public class SponsorsTabCompleter implements TabCompleter {
    private final List<String> subCommands = Arrays.asList(
        "add", "removemoney", "check", "top", "list", "total",
        "history", "stats", "export", "backup"
    );

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The permission check runs before any position is examined, so a sender without it never
        // sees even the subcommand names.
        if (!sender.hasPermission("sponsors.admin")) {
            return completions;
        }

        if (args.length == 1) {
            // 补全子命令
            String input = args[0].toLowerCase();
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
            // 添加语言命令（仅权限用户可见）
            if (sender.hasPermission("sponsors.admin") && "language".startsWith(input)) {
                completions.add("language");
            }
        } else if (args.length == 2) {
            String input = args[1].toLowerCase();
            String subCmd = args[0].toLowerCase();

            switch (subCmd) {
                // Both sides are lowercased, so input "st" matches an online player named Steve,
                // while the suggestion keeps its original case.
                case "add":
                case "removemoney":
                case "check":
                case "history":
                    // 补全在线玩家名
                    completions.addAll(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .collect(Collectors.toList()));
                    break;
                case "export":
                    List<String> exportTypes = Arrays.asList("sponsors", "history");
                    completions.addAll(exportTypes.stream()
                        .filter(type -> type.startsWith(input))
                        .collect(Collectors.toList()));
                    break;
                case "language":
                    Sponsors plugin = Sponsors.getPlugin(Sponsors.class);
                    // Codes come from the language files the manager has loaded, so only languages
                    // present in the lang folder are suggested.
                    completions.addAll(Arrays.stream(plugin.getLanguageManager().getAvailableLanguages())
                        .filter(lang -> lang.toLowerCase().startsWith(input))
                        .collect(Collectors.toList()));
                    break;
                case "stats":
                    // 补全常用天数
                    completions.addAll(Arrays.asList("7", "30", "90").stream()
                        .filter(days -> days.startsWith(input))
                        .collect(Collectors.toList()));
                    break;
            }
        } else if (args.length == 3) {
            String subCmd = args[0].toLowerCase();
            // Third arguments for other subcommands, and any later position, return the empty
            // list; for example, "add Steve 1" suggests 10, 100 and 1000.
            if ("add".equals(subCmd) || "removemoney".equals(subCmd)) {
                // 补全常用金额
                String input = args[2].toLowerCase();
                completions.addAll(Arrays.asList("10", "50", "100", "500", "1000").stream()
                    .filter(amount -> amount.startsWith(input))
                    .collect(Collectors.toList()));
            }
        }

        return completions;
    }
}
