/*
 * Writes sponsor data from the storage layer in two forms: a CSV export chosen by type, and a zip
 * backup in the plugin's exports folder. Both paths share exportSponsors and exportHistory, which
 * fill an already-open UTF-8 writer. The export writes straight to a timestamped file. The backup
 * first writes each CSV to a system temp file, then copies it, along with config.yml and
 * sponsors.yml, into the zip. Results and I/O errors are reported to the command sender instead of
 * being thrown.
 */
package top.obratro.sponsors.export;

import java.io.File;
import java.io.FileInputStream;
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

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

import top.obratro.sponsors.Sponsors;
import top.obratro.sponsors.model.SponsorshipRecord;
import top.obratro.sponsors.storage.StorageInterface;

public class ExportManager {
    private final Sponsors plugin;
    private final StorageInterface storage;
    private final File exportDir;
    /**
     * The stamp is precise to the second, so exports of the same type made in different seconds
     * get distinct file names.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public ExportManager(Sponsors plugin, StorageInterface storage) {
        this.plugin = plugin;
        this.storage = storage;
        // The exports folder is created up front, so later exports can open files in it directly.
        this.exportDir = new File(plugin.getDataFolder(), "exports");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
    }

    public void exportToCSV(CommandSender sender, String type) {
        String timestamp = dateFormat.format(new Date());
        File file = new File(exportDir, type + "_" + timestamp + ".csv");
        
        // The file is opened before the type is checked, so an unknown type closes and deletes it
        // again.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            // The type is lowercased only for matching, so "History" picks the history export
            // while the file name keeps the type as typed.
            switch (type.toLowerCase()) {
                case "sponsors":
                    exportSponsors(writer);
                    break;
                case "history":
                    exportHistory(writer);
                    break;
                default:
                    writer.close();
                    file.delete();
                    sender.sendMessage(ChatColor.RED + "无效的导出类型！");
                    return;
            }
            
            sender.sendMessage(ChatColor.GREEN + "数据已导出到: " + file.getName());
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "导出失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void exportSponsors(PrintWriter writer) {
        // 写入CSV头
        writer.println("玩家名称,赞助总额");
        
        // 获取所有赞助者数据
        List<Map.Entry<String, Double>> sponsors = storage.getTopSponsors(Integer.MAX_VALUE);
        
        // 写入数据
        for (Map.Entry<String, Double> sponsor : sponsors) {
            // Amounts get two decimals, for example 12.5 is written as 12.50.
            writer.printf("%s,%.2f%n", sponsor.getKey(), sponsor.getValue());
        }
    }

    private void exportHistory(PrintWriter writer) {
        // 写入CSV头
        writer.println("时间,玩家名称,操作类型,金额,操作者");
        
        // 获取所有历史记录
        long endTime = System.currentTimeMillis();
        long startTime = 0; // 获取所有记录
        // Times are epoch milliseconds, and the range ends at the moment this export starts.
        List<SponsorshipRecord> history = storage.getHistory(null, startTime, endTime);
        
        // 写入数据
        SimpleDateFormat recordDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (SponsorshipRecord record : history) {
            writer.printf("%s,%s,%s,%.2f,%s%n",
                recordDateFormat.format(new Date(record.getTimestamp())),
                record.getPlayerName(),
                record.getOperationType(),
                record.getAmount(),
                record.getOperator()
            );
        }
    }

    public void createBackup(CommandSender sender) {
        String timestamp = dateFormat.format(new Date());
        File backupFile = new File(exportDir, "backup_" + timestamp + ".zip");
        
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile))) {
            // 添加配置文件
            addFileToZip(zos, new File(plugin.getDataFolder(), "config.yml"), "config.yml");
            addFileToZip(zos, new File(plugin.getDataFolder(), "sponsors.yml"), "sponsors.yml");
            
            // 添加导出的数据
            File sponsorsCSV = exportToTempCSV("sponsors");
            File historyCSV = exportToTempCSV("history");
            
            addFileToZip(zos, sponsorsCSV, "data/sponsors.csv");
            addFileToZip(zos, historyCSV, "data/history.csv");
            
            // 清理临时文件
            sponsorsCSV.delete();
            historyCSV.delete();
            
            sender.sendMessage(ChatColor.GREEN + "备份已创建: " + backupFile.getName());
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "备份创建失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private File exportToTempCSV(String type) throws IOException {
        // createTempFile gives a unique name in the system temp directory, which keeps scratch
        // files out of the exports folder.
        File tempFile = File.createTempFile(type + "_temp", ".csv");
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"))) {
            // Any type other than "sponsors" produces the history export.
            if ("sponsors".equals(type)) {
                exportSponsors(writer);
            } else {
                exportHistory(writer);
            }
        }
        return tempFile;
    }

    private void addFileToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        // A missing source file adds no entry, so a backup still succeeds when, for example,
        // sponsors.yml has never been written.
        if (!file.exists()) return;
        
        byte[] buffer = new byte[1024];
        try (FileInputStream fis = new FileInputStream(file)) {
            zos.putNextEntry(new ZipEntry(entryName));
            int length;
            // read returns -1 at end of file; the loop copies the file in 1 KB chunks into the
            // current entry.
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        }
    }
}
