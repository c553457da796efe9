/*
 * Writes periodic ZIP snapshots of the sponsorship data and prunes old ones. The constructor reads
 * backup.enabled, backup.interval (hours) and backup.keep-days and, when enabled, schedules a
 * repeating task through FoliaUtils. Each run calls createBackup, which streams sponsors.csv and
 * then history.csv from the shared storage into one archive and deletes archives older than the
 * keep period. backupTaskRunning and cancelBackupTask track the single timer; stopBackupTask
 * clears both, and reloadConfig uses that pair to restart the timer when the enabled flag or
 * interval changes.
 */
package top.obratro.sponsors.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import top.obratro.sponsors.Sponsors;
import top.obratro.sponsors.model.SponsorshipRecord;
import top.obratro.sponsors.storage.StorageInterface;
import top.obratro.sponsors.utils.FoliaUtils;

/**
 * 数据备份管理器
 * 负责自动备份赞助数据和历史记录，支持定时备份和备份清理
 * 备份文件将以ZIP格式保存，包含CSV格式的数据文件
 */
public class BackupManager {

    /** 插件实例 */
    private final Sponsors plugin;

    /** 存储接口实例 */
    private final StorageInterface storage;

    /** 备份文件保存目录 */
    private final File backupDir;

    /** 日期格式化器，用于生成备份文件名 */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /** 是否启用自动备份 */
    private boolean backupEnabled;

    /** 备份间隔（tick） */
    private long backupInterval;

    /** 备份文件保留天数 */
    private int keepDays;

    /**
     * 构造备份管理器
     * 初始化备份配置并启动自动备份任务
     *
     * @param plugin  插件主类实例
     * @param storage 数据存储接口实例
     */
    public BackupManager(Sponsors plugin, StorageInterface storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.backupDir = new File(plugin.getDataFolder(), "backups");

        // 确保备份目录存在
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        // 从配置文件加载备份相关设置
        this.backupEnabled = plugin.getConfig().getBoolean("backup.enabled",true);
        // 配置文件中的间隔是小时，转换为tick（20 ticks = 1秒）
        int intervalHours = plugin.getConfig().getInt("backup.interval", 24);
        // Hours become ticks at 20 per second: the default 24 gives 24 × 3600 × 20 = 1,728,000
        // ticks, with the last step done in long through 20L.
        this.backupInterval = intervalHours * 60 * 60 * 20L;
        this.keepDays = plugin.getConfig().getInt("backup.keep-days", 7);

        // 启动自动备份任务
        if (backupEnabled) {
            startBackupTask();
        }
    }

    /** 备份任务运行状态标记，防止重复启动 */
    private boolean backupTaskRunning = false;

    /** 取消自动备份任务的回调 */
    private Runnable cancelBackupTask;

    /**
     * 启动自动备份任务
     * 按照配置的间隔自动执行备份操作
     */
    private void startBackupTask() {
        // A second call without stopBackupTask in between returns here, so only one timer is
        // scheduled.
        if (backupTaskRunning) {
            return;
        }
        backupTaskRunning = true;
        // 配置的小时数转换为tick
        int interval = plugin.getConfig().getInt("backup.interval", 24) * 20 * 60 * 60;

        // 使用FoliaUtils的兼容方法创建定时任务
        cancelBackupTask = FoliaUtils.runTaskTimer(
            plugin,
            null, // 不指定实体
            () -> {
                // Errors are caught inside the task, so a failure is logged as a warning instead
                // of escaping the scheduled run.
                try {
                    createBackup();
                    // createBackup already prunes after a successful write and catches its own
                    // IOException, so this call also runs after a failed write.
                    cleanupOldBackups();
                } catch (Exception e) {
                    plugin.getLogger().warning("自动备份过程中发生错误: " + e.getMessage());
                }
            },
            72000L, // 1小时后开始
            interval // 按配置间隔重复
        );

        // The first run waits 72,000 ticks, one hour at 20 ticks per second; the log turns the
        // interval back into hours, e.g. 1,728,000 / 20 / 60 / 60 = 24.
        plugin.getLogger().info("自动备份任务已启动，间隔: " + (interval / 20 / 60 / 60) + " 小时");
    }

    /**
     * 停止自动备份任务
     * 取消已调度的任务，之后可再次启动
     */
    public void stopBackupTask() {
        if (cancelBackupTask != null) {
            // Runs the cancel callback from FoliaUtils, then drops it so a repeated stop does
            // nothing; clearing backupTaskRunning lets startBackupTask schedule again.
            cancelBackupTask.run();
            cancelBackupTask = null;
        }
        backupTaskRunning = false;
    }

    /**
     * 创建数据备份
     * 将赞助数据和历史记录打包为ZIP格式保存
     */
    public void createBackup() {
        // Names are stamped to the second, so two backups in the same second share a file name and
        // the later one overwrites the earlier.
        String timestamp = dateFormat.format(new Date());
        File backupFile = new File(backupDir, "backup_" + timestamp + ".zip");

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile))) {
            // 备份赞助数据
            backupSponsorsData(zos);
            // 备份历史记录
            backupHistoryData(zos);

            plugin.getLogger().info("自动备份已完成: " + backupFile.getName());
            // Pruning happens only after both entries were written; if writing throws, the catch
            // below skips it.
            cleanOldBackups();
        } catch (IOException e) {
            plugin.getLogger().severe("自动备份失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 备份赞助数据到ZIP文件
     *
     * @param zos ZIP输出流
     * @throws IOException 写入失败时抛出
     */
    private void backupSponsorsData(ZipOutputStream zos) throws IOException {
        // 创建CSV文件条目
        zos.putNextEntry(new ZipEntry("sponsors.csv"));
        // The writer is flushed but not closed, because closing it would also close the
        // ZipOutputStream that still needs the next entry and the archive's end.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(zos, "UTF-8"));

        // 写入CSV头
        writer.println("玩家名称,赞助总额");

        // 导出所有赞助数据
        List<Map.Entry<String, Double>> sponsors = storage.getTopSponsors(Integer.MAX_VALUE);
        // The list is requested with Integer.MAX_VALUE as its count; each row is the name and the
        // total to two decimal places, e.g. 12.5 becomes 12.50.
        for (Map.Entry<String, Double> sponsor : sponsors) {
            writer.printf("%s,%.2f%n", sponsor.getKey(), sponsor.getValue());
        }

        writer.flush();
        zos.closeEntry();
    }

    /**
     * 备份历史记录到ZIP文件
     *
     * @param zos ZIP输出流
     * @throws IOException 写入失败时抛出
     */
    private void backupHistoryData(ZipOutputStream zos) throws IOException {
        // 创建CSV文件条目
        zos.putNextEntry(new ZipEntry("history.csv"));
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(zos, "UTF-8"));

        // 写入CSV头
        writer.println("时间,玩家名称,操作类型,金额,操作者");

        // 导出所有历史记录
        long endTime = System.currentTimeMillis();
        long startTime = 0; // 从最早开始
        // History is requested with a null player name over the range from epoch time 0 up to now.
        List<SponsorshipRecord> history = storage.getHistory(null, startTime, endTime);

        SimpleDateFormat recordDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (SponsorshipRecord record : history) {
            writer.printf("%s,%s,%s,%.2f,%s%n",
                    recordDateFormat.format(new Date(record.getTimestamp())),
                    record.getPlayerName(),
                    record.getOperationType(),
                    record.getAmount(),
                    record.getOperator());
        }

        writer.flush();
        zos.closeEntry();
    }

    /**
     * 清理过期的备份文件
     * 删除超过保留天数的旧备份
     */
    private void cleanOldBackups() {
        if (keepDays <= 0) {
            return;
        }

        // Only names matching createBackup's backup_*.zip pattern are considered; listFiles
        // returns null when the directory cannot be read, handled next.
        File[] backups = backupDir.listFiles((dir, name) -> name.startsWith("backup_") && name.endsWith(".zip"));
        if (backups == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // keepDays × 86,400 is computed as int and then widened by 1000L: the default 7 gives
        // 604,800,000 ms, and any matching file last modified longer ago than that is deleted.
        long keepTime = keepDays * 24 * 60 * 60 * 1000L;

        for (File backup : backups) {
            if (now - backup.lastModified() > keepTime) {
                if (!backup.delete()) {
                    plugin.getLogger().warning("无法删除旧备份文件: " + backup.getName());
                } else {
                    plugin.getLogger().info("已删除过期备份: " + backup.getName());
                }
            }
        }
    }

    /**
     * 清理过期备份，委托给cleanOldBackups
     */
    private void cleanupOldBackups() {
        cleanOldBackups();
    }

    /**
     * 重新加载配置
     * 当配置文件更新后，重新设置备份参数
     */
    public void reloadConfig() {
        boolean newBackupEnabled = plugin.getConfig().getBoolean("backup.enabled", true);
        // 配置文件中的间隔是小时，转换为tick
        int newIntervalHours = plugin.getConfig().getInt("backup.interval", 24);
        long newBackupInterval = newIntervalHours * 60 * 60 * 20L;

        // 如果配置有变化，重新启动备份任务
        if (newBackupEnabled != backupEnabled || newBackupInterval != backupInterval) {
            stopBackupTask();
            if (newBackupEnabled) {
                // startBackupTask reads the interval from the freshly reloaded config, not from
                // the fields, so it already uses the new value before they are updated below.
                startBackupTask();
            }
        }
        backupEnabled = newBackupEnabled;
        backupInterval = newBackupInterval;
        keepDays = plugin.getConfig().getInt("backup.keep-days", 7);
    }
}
