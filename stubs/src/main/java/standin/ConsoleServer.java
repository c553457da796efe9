// 替身（stand-in）：不是游戏服务器，只做加载本插件所需的那部分——读取 classpath 上的 plugin.yml，
// 创建主类（数据目录为 plugins/<名称>/），注册 plugin.yml 声明的命令，调用 onEnable，再逐行执行控制台输入。
// 另以已加载的插件 "PlaceholderAPI" 充当 PlaceholderAPI。
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import me.clip.placeholderapi.PlaceholderAPI;

public class ConsoleServer {
    public final Map<String, Plugin> plugins = new HashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final Console console = new Console();
    private final File folder;
    private JavaPlugin plugin;

    public ConsoleServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** 加载并启用 classpath 上 plugin.yml 所指的插件 */
    public void enable() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugins.put("PlaceholderAPI", () -> "PlaceholderAPI");
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        plugins.put(plugin.getName(), plugin);
        // Only the usage is read from plugin.yml; aliases and the declared permission are not
        // registered, so no permission check runs before an executor, unlike real Bukkit.
        description.getCommands().forEach((name, settings) ->
                commands.put(name, (PluginCommand) new PluginCommand(name).setUsage(String.valueOf(settings.get("usage")))));
        plugin.onEnable();
    }

    public void disable() {
        plugin.onDisable();
    }

    /** 执行一行控制台输入 */
    public void run(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(rest);
            case "tab" -> console.sendMessage(String.join(", ", tabComplete(console, rest)));
            case "tick" -> scheduler.tick(Long.parseLong(rest));
            case "papi" -> {
                String[] parts = rest.split(" ", 3);
                OfflinePlayer player = players.containsKey(parts[1]) ? players.get(parts[1]) : () -> parts[1];
                console.sendMessage(PlaceholderAPI.setPlaceholders(player, parts[2]));
            }
            default -> dispatch(console, line);
        }
    }

    /** 一个没有任何权限的在线玩家 */
    public OnlinePlayer join(String name) {
        OnlinePlayer player = new OnlinePlayer(name);
        players.put(name, player);
        return player;
    }

    /** 已注册的命令由其执行器执行（返回 false 时发送用法），其他命令只打印为服务器执行 */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            console.sendMessage("服务器执行命令: " + line);
            return false;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // Empty when no completer is set; real Bukkit would try the executor as a TabCompleter and
        // then fall back to online player names.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** 打印并记下收到的每条消息（去掉颜色代码） */
    public abstract static class Sender implements CommandSender {
        public final List<String> messages = new ArrayList<>();
        private final String name;
        private final String prefix;

        Sender(String name, String prefix) {
            this.name = name;
            this.prefix = prefix;
        }

        @Override
        public void sendMessage(String message) {
            String plain = ChatColor.stripColor(message);
            messages.add(plain);
            System.out.println(prefix + plain);
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** 控制台：拥有全部权限 */
    public static final class Console extends Sender implements ConsoleCommandSender {
        Console() {
            super("CONSOLE", "");
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    /** 在线玩家：没有任何权限 */
    public static final class OnlinePlayer extends Sender implements Player {
        OnlinePlayer(String name) {
            super(name, "[" + name + "] ");
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always false, even for permissions that real Bukkit grants every player by default.
            return false;
        }

        @Override
        public boolean isOnline() {
            return true;
        }

        /**
         * Throws here, whereas Paper returns the entity's own scheduler.
         */
        @Override
        public EntityScheduler getScheduler() {
            throw new UnsupportedOperationException("替身服务器不是 Folia");
        }
    }

    /** 控制台入口：参数为服务器目录（默认 server），输入 stop 或输入结束时关闭 */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "server"));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.disable();
        System.exit(0);
    }
}
