/*
 * Starts and stops the sponsorship plugin on a Bukkit-style server. onEnable builds the parts in a
 * fixed order. The default config is saved first because the storage choice and the backup
 * manager's constructor both read config values. One storage backend is then picked and
 * initialized before the same instance is handed to the export and backup managers, the command
 * executor and the optional PlaceholderAPI expansion, and onDisable closes it. reloadPluginConfig
 * rereads the config file and passes the change on to the backup manager.
 */
package top.obratro.sponsors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import top.obratro.sponsors.backup.BackupManager;
import top.obratro.sponsors.commands.SponsorsCommand;
import top.obratro.sponsors.commands.SponsorsTabCompleter;
import top.obratro.sponsors.export.ExportManager;
import top.obratro.sponsors.language.LanguageManager;
import top.obratro.sponsors.notifications.NotificationManager;
import top.obratro.sponsors.permissions.PermissionManager;
import top.obratro.sponsors.placeholders.SponsorsExpansion;
import top.obratro.sponsors.rewards.RewardManager;
import top.obratro.sponsors.storage.MySQLStorage;
import top.obratro.sponsors.storage.StorageInterface;
import top.obratro.sponsors.storage.YamlStorage;
import top.obratro.sponsors.utils.FoliaUtils;

/**
 * Sponsors 插件主类
 * 负责插件的初始化、命令注册和服务管理
 */
public final class Sponsors extends JavaPlugin {

    /** 数据存储接口 */
    private StorageInterface storage;

    /** 通知管理器 */
    private NotificationManager notificationManager;

    /** 数据导出管理器 */
    private ExportManager exportManager;

    /** 数据备份管理器 */
    private BackupManager backupManager;

    /** 权限管理器 */
    private PermissionManager permissionManager;

    /** 语言管理器 */
    private LanguageManager languageManager;

    /** 奖励管理器 */
    private RewardManager rewardManager;

    /**
     * 打印插件的LOGO艺术字
     * 根据状态使用不同颜色显示
     * 
     * @param isEnabled true表示启用状态（绿色），false表示禁用状态（红色）
     */
    private void printLogo(boolean isEnabled) {
        // 根据状态设置颜色
        String color = isEnabled ? "§a" : "§c";
        // Section-sign codes are Minecraft formatting codes: §a is green, §c is red and §e is
        // yellow; the chosen prefix is put before every line of the art.
        getLogger().info(
            "\n" + 
            color + "   _____                                        \n" +
            color + "  / ___/____  ____  ____  _____  ____  _____\n" +
            color + "  \\__ \\/ __ \\/ __ \\/ __ \\/ ___/ / __ \\/ ___/\n" +
            color + " ___/ / /_/ / /_/ / / / (__  ) / /_/ / /    \n" +
            color + "/____/ .___/\\____/_/ /_/____/  \\____/_/     \n" +
            color + "     /_/                                        \n" +
            (isEnabled ? "§e赞助者插件已启用！" : "§e赞助者插件已禁用！")
        );
    }

    /**
     * 插件启用时的初始化方法
     * 创建管理器实例、注册命令、连接服务
     */
    @Override
    public void onEnable() {
        // 检测是否为Folia服务器
        boolean isFolia = FoliaUtils.isFolia();
        // Detection only logs here; the flag is not passed to any manager in this method.
        if (isFolia) {
            getLogger().info("检测到Folia服务器，启用Folia兼容模式");
        }

        // 初始化配置
        saveDefaultConfig();

        // 初始化语言管理器、通知管理器
        languageManager = new LanguageManager(this);
        notificationManager = new NotificationManager(this);

        // 初始化存储系统
        boolean enableMysql = getConfig().getBoolean("enable-mysql", false);
        // enable-mysql defaults to false, so a missing key selects YAML file storage.
        if (enableMysql) {
            storage = new MySQLStorage(this);
            getLogger().info("使用MySQL数据库存储");
        } else {
            storage = new YamlStorage(this);
            getLogger().info("使用YAML文件存储");
        }
        // Runs before any manager receives the storage, so the backend is ready before the backup
        // manager's constructor can schedule its timer.
        storage.initialize();

        // 初始化各个管理器
        exportManager = new ExportManager(this, storage);
        backupManager = new BackupManager(this, storage);
        permissionManager = new PermissionManager(this);
        rewardManager = new RewardManager(this); // 初始化奖励管理器

        // 注册命令执行器
        getCommand("sponsors").setExecutor(new SponsorsCommand(this, storage, notificationManager, exportManager, languageManager, rewardManager));
        getCommand("sponsors").setTabCompleter(new SponsorsTabCompleter());

        // 注册PlaceholderAPI扩展
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Registered only when PlaceholderAPI is loaded, so the plugin still starts without
            // it.
            new SponsorsExpansion(this, storage).register();
            getLogger().info("PlaceholderAPI 扩展已注册");
        }

        // 打印启用状态的LOGO
        printLogo(true);
    }

    /**
     * 插件禁用时的清理方法
     * 关闭存储
     */
    @Override
    public void onDisable() {
        // 关闭存储连接
        if (storage != null) {
            // storage is still null if onEnable stopped before assigning it, hence the check
            // before close.
            storage.close();
        }
        // 打印禁用状态的LOGO
        printLogo(false);
    }

    /**
     * 重新加载插件配置
     * 刷新配置文件和相关服务
     */
    public void reloadPluginConfig() {
        // Only the backup manager is told about the reload; the null check covers a reload before
        // onEnable created it, and it compares the new backup settings with its current ones.
        reloadConfig();
        if (backupManager != null) {
            backupManager.reloadConfig();
        }
    }

    /**
     * 获取语言管理器实例
     *
     * @return LanguageManager 语言管理器
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * 获取奖励管理器实例
     * 
     * @return RewardManager 奖励管理器
     */
    public RewardManager getRewardManager() {
        return rewardManager;
    }
}
