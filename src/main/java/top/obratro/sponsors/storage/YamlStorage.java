/*
 * Keeps per-player sponsorship totals and an operation log in sponsors.yml in the plugin data
 * folder, loaded into memory once by initialize. Totals live under "sponsors.<player>" as numbers,
 * and log entries are a list of maps under "history". Every mutating call rewrites the whole file
 * through saveConfig, and the operator-taking overloads update the total first (one save) and then
 * append a log entry (a second save). initialize must run before any other method, because the
 * file and config fields stay null until then.
 */
package top.obratro.sponsors.storage;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import top.obratro.sponsors.Sponsors;
import top.obratro.sponsors.model.SponsorshipRecord;

/**
 * 基于YAML文件的存储实现
 */
public class YamlStorage implements StorageInterface {

    private final Sponsors plugin;
    private File sponsorsFile;
    private FileConfiguration sponsorsConfig;

    public YamlStorage(Sponsors plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        sponsorsFile = new File(plugin.getDataFolder(), "sponsors.yml");
        if (!sponsorsFile.exists()) {
            // Copies the bundled default file only when none exists; false means an existing file
            // is never overwritten.
            plugin.saveResource("sponsors.yml", false);
        }
        // All later reads use this in-memory copy, so edits made to the file on disk afterwards
        // are not seen until initialize runs again.
        sponsorsConfig = YamlConfiguration.loadConfiguration(sponsorsFile);
    }

    @Override
    public void close() {
        try {
            // Failures are logged rather than thrown, so shutdown continues even if the final
            // write fails.
            sponsorsConfig.save(sponsorsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存sponsors.yml文件！");
            e.printStackTrace();
        }
    }

    @Override
    public void addSponsorship(String playerName, double amount) {
        double currentAmount = getSponsorship(playerName);
        // Read-modify-write on the stored total, e.g. 10.0 stored plus 5.0 gives 15.0.
        sponsorsConfig.set("sponsors." + playerName, currentAmount + amount);
        saveConfig();
    }

    @Override
    public void removeSponsorship(String playerName, double amount) {
        double currentAmount = getSponsorship(playerName);
        // The total is clamped at zero, so 10.0 minus 15.0 stores 0.0, not -5.0.
        double newAmount = Math.max(0, currentAmount - amount);
        sponsorsConfig.set("sponsors." + playerName, newAmount);
        saveConfig();
    }

    @Override
    public double getSponsorship(String playerName) {
        // A player with no entry reads as 0.0.
        return sponsorsConfig.getDouble("sponsors." + playerName, 0.0);
    }

    @Override
    public List<SponsorshipRecord> getHistory(String playerName, long startTime, long endTime) {
        List<SponsorshipRecord> records = new ArrayList<>();

        if (!sponsorsConfig.contains("history")) {
            return records;
        }

        List<Map<?, ?>> historyList = sponsorsConfig.getMapList("history");
        for (Map<?, ?> recordMap : historyList) {
            Object playerNameObj = recordMap.get("player_name");
            if (playerNameObj == null) continue;
            
            String recordPlayerName = playerNameObj.toString();
            // A null playerName disables the filter and returns entries for every player.
            if (playerName != null && !playerName.equals(recordPlayerName)) continue;

            Object timestampObj = recordMap.get("timestamp");
            long timestamp;
            // YAML may load a small number as Integer and a large one as Long, and a quoted value
            // as String; any other type, or an unparsable string, skips the entry.
            if (timestampObj instanceof Long) {
                timestamp = (Long) timestampObj;
            } else if (timestampObj instanceof Integer) {
                timestamp = ((Integer) timestampObj).longValue();
            } else if (timestampObj instanceof String) {
                try {
                    timestamp = Long.parseLong((String) timestampObj);
                } catch (NumberFormatException e) {
                    continue;
                }
            } else {
                continue;
            }

            // A bound of zero or less turns that side off, and both bounds are inclusive, e.g.
            // start 0 and end 1000 keep every entry with timestamp up to 1000.
            if ((startTime > 0 && timestamp < startTime) || (endTime > 0 && timestamp > endTime)) continue;

            Object amountObj = recordMap.get("amount");
            Object operatorObj = recordMap.get("operator");
            
            // Missing fields fall back to defaults: operation type "ADD", amount 0.0 when not
            // numeric, and an empty operator.
            SponsorshipRecord record = new SponsorshipRecord(
                    timestamp,
                    recordPlayerName,
                    recordMap.get("operation_type") != null ? recordMap.get("operation_type").toString() : "ADD",
                    amountObj instanceof Number ? ((Number) amountObj).doubleValue() : 0.0,
                    operatorObj != null ? operatorObj.toString() : ""
            );
            records.add(record);
        }

        // Sorted newest first by timestamp.
        records.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        return records;
    }

    @Override
    public double getTotalBetween(long startTime, long endTime) {
        double total = 0;

        if (!sponsorsConfig.contains("history")) {
            return total;
        }

        List<Map<?, ?>> historyList = sponsorsConfig.getMapList("history");
        for (Map<?, ?> record : historyList) {
            // Unlike getHistory, this casts directly, so an entry whose timestamp or amount is
            // missing or not numeric throws instead of being skipped; both bounds are always
            // applied inclusively.
            long timestamp = ((Number) record.get("timestamp")).longValue();
            if (timestamp >= startTime && timestamp <= endTime) {
                String operationType = (String) record.get("operation_type");
                double amount = ((Number) record.get("amount")).doubleValue();
                // Gives a net figure: ADD entries add and REMOVE entries subtract, while any other
                // type is ignored.
                if ("ADD".equals(operationType)) {
                    total += amount;
                } else if ("REMOVE".equals(operationType)) {
                    total -= amount;
                }
            }
        }

        return total;
    }

    @Override
    public void addSponsorship(String playerName, double amount, String operator) {
        // 更新赞助总额
        addSponsorship(playerName, amount);

        // 添加操作记录
        List<Map<String, Object>> history = loadHistoryList();
        Map<String, Object> record = new HashMap<>();
        record.put("player_name", playerName);
        record.put("amount", amount);
        record.put("operation_type", "ADD");
        record.put("operator", operator);
        // Wall-clock milliseconds, the same unit the range filters compare against.
        record.put("timestamp", System.currentTimeMillis());
        history.add(record);

        // Replaces the whole history list with the reloaded list plus the new entry.
        sponsorsConfig.set("history", history);
        saveConfig();
    }

    @Override
    public void removeSponsorship(String playerName, double amount, String operator) {
        // 更新赞助总额
        removeSponsorship(playerName, amount);

        // 添加操作记录
        List<Map<String, Object>> history = loadHistoryList();
        Map<String, Object> record = new HashMap<>();
        record.put("player_name", playerName);
        record.put("amount", amount);
        // The logged amount is the requested one, even when the stored total was clamped at zero.
        record.put("operation_type", "REMOVE");
        record.put("operator", operator);
        record.put("timestamp", System.currentTimeMillis());
        history.add(record);

        sponsorsConfig.set("history", history);
        saveConfig();
    }

    /**
     * 获取总赞助额
     */
    @Override
    public double getTotalSponsorship() {
        double total = 0;
        if (!sponsorsConfig.contains("sponsors")) {
            return total;
        }

        // getKeys(false) returns only the direct children of "sponsors", i.e. one key per player.
        for (String playerName : sponsorsConfig.getConfigurationSection("sponsors").getKeys(false)) {
            total += sponsorsConfig.getDouble("sponsors." + playerName, 0.0);
        }
        return total;
    }

    /**
     * 获取赞助排行榜
     */
    @Override
    public List<Map.Entry<String, Double>> getTopSponsors(int limit) {
        List<Map.Entry<String, Double>> topList = new ArrayList<>();
        if (!sponsorsConfig.contains("sponsors")) {
            return topList;
        }

        for (String playerName : sponsorsConfig.getConfigurationSection("sponsors").getKeys(false)) {
            double amount = sponsorsConfig.getDouble("sponsors." + playerName, 0.0);
            // Players whose total is zero or less are left off the leaderboard.
            if (amount > 0) {
                topList.add(new AbstractMap.SimpleEntry<>(playerName, amount));
            }
        }

        topList.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

        // A limit of zero or less, or one at least the list size, returns every entry; otherwise,
        // e.g. a limit of 3 with 5 players returns the top 3.
        if (limit > 0 && limit < topList.size()) {
            // subList returns a view backed by topList, not a separate copy.
            return topList.subList(0, limit);
        }
        return topList;
    }

    /**
     * 获取所有赞助玩家
     */
    @Override
    public List<String> getAllSponsors() {
        List<String> sponsors = new ArrayList<>();
        if (!sponsorsConfig.contains("sponsors")) {
            return sponsors;
        }

        for (String playerName : sponsorsConfig.getConfigurationSection("sponsors").getKeys(false)) {
            // Only players with a positive total are listed.
            if (sponsorsConfig.getDouble("sponsors." + playerName, 0.0) > 0) {
                sponsors.add(playerName);
            }
        }
        return sponsors;
    }

    // 私有辅助方法
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> loadHistoryList() {
        List<Map<String, Object>> history = new ArrayList<>();
        if (sponsorsConfig.contains("history")) {
            // Entries that are not maps are dropped, so they disappear from the file the next time
            // the list is written back.
            List<?> raw = sponsorsConfig.getList("history");
            if (raw != null) {
                for (Object item : raw) {
                    if (item instanceof Map) {
                        // Unchecked cast: keys are assumed to be strings, as written by the two
                        // logging overloads.
                        history.add((Map<String, Object>) item);
                    }
                }
            }
        }
        return history;
    }

    private void saveConfig() {
        try {
            // Writes the entire file on every call; on failure the in-memory changes remain and
            // the error is only logged.
            sponsorsConfig.save(sponsorsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存sponsors.yml文件！");
            e.printStackTrace();
        }
    }
}
