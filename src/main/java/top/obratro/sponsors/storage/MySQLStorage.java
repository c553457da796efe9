/*
 * Implements the storage interface over one JDBC connection, opened in initialize and closed in
 * close. Every other method prepares a fresh statement on that connection, so initialize must run
 * first. Totals live in table sponsors, one row per name, and each change is recorded in
 * sponsor_history. The operator overloads update the total and then append a history row, while
 * the two-argument overloads touch only the total. SQL errors are logged and swallowed: writes
 * then have no effect, and queries return 0 or an empty list.
 */
package top.obratro.sponsors.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

import top.obratro.sponsors.Sponsors;
import top.obratro.sponsors.model.SponsorshipRecord;

/**
 * 基于MySQL数据库的存储实现
 * 表sponsors保存每位玩家的赞助总额，表sponsor_history保存操作记录
 */
public class MySQLStorage implements StorageInterface {

    private final Sponsors plugin;
    private Connection connection;

    public MySQLStorage(Sponsors plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        FileConfiguration config = plugin.getConfig();
        String url = "jdbc:mysql://" + config.getString("mysql.host", "localhost") + ":" + config.getInt("mysql.port", 3306)
                + "/" + config.getString("mysql.database", "sponsors") + "?characterEncoding=utf8";
        try {
            // If connecting fails, the error is logged and connection is left null.
            connection = DriverManager.getConnection(url, config.getString("mysql.username", "root"), config.getString("mysql.password", ""));
            try (Statement statement = connection.createStatement()) {
                // 玩家名称区分大小写，与YAML存储一致
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS sponsors ("
                        + "player_name VARCHAR(64) NOT NULL PRIMARY KEY, amount DOUBLE NOT NULL DEFAULT 0"
                        + ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin");
                // The timestamp index serves the time-range filters in getHistory and
                // getTotalBetween.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS sponsor_history ("
                        + "id BIGINT AUTO_INCREMENT PRIMARY KEY, player_name VARCHAR(64) NOT NULL, amount DOUBLE NOT NULL, "
                        + "operation_type VARCHAR(16) NOT NULL, operator VARCHAR(64) NOT NULL, timestamp BIGINT NOT NULL, "
                        + "INDEX idx_timestamp (timestamp)) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("无法连接MySQL数据库: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("关闭MySQL连接失败: " + e.getMessage());
        }
    }

    @Override
    public void addSponsorship(String playerName, double amount) {
        // This is an upsert. A new name gets a row holding amount, and an existing row adds it,
        // e.g. 100 then 50.5 gives 150.5. amount is bound twice because the placeholders are
        // positional.
        update("INSERT INTO sponsors (player_name, amount) VALUES (?, ?) ON DUPLICATE KEY UPDATE amount = amount + ?",
                playerName, amount, amount);
    }

    /**
     * A name with no row gets a row at 0. Such a row is left out of getTopSponsors and
     * getAllSponsors, because those keep only amounts above 0.
     */
    @Override
    public void removeSponsorship(String playerName, double amount) {
        // 总额最低为0，操作记录中仍保存实际减少的金额
        update("INSERT INTO sponsors (player_name, amount) VALUES (?, 0) ON DUPLICATE KEY UPDATE amount = GREATEST(0, amount - ?)",
                playerName, amount);
    }

    @Override
    public void addSponsorship(String playerName, double amount, String operator) {
        // The total and the history row are written by separate statements, so if one fails the
        // other still stands.
        addSponsorship(playerName, amount);
        addHistory(playerName, amount, "ADD", operator);
    }

    @Override
    public void removeSponsorship(String playerName, double amount, String operator) {
        removeSponsorship(playerName, amount);
        addHistory(playerName, amount, "REMOVE", operator);
    }

    @Override
    public double getSponsorship(String playerName) {
        // A name with no row yields no result row, so the result is 0.0.
        return queryDouble("SELECT amount FROM sponsors WHERE player_name = ?", playerName);
    }

    @Override
    public List<SponsorshipRecord> getHistory(String playerName, long startTime, long endTime) {
        List<SponsorshipRecord> records = new ArrayList<>();
        // 玩家名称为null时不限玩家；开始或结束时间为0或以下时该端不限
        String sql = "SELECT timestamp, player_name, operation_type, amount, operator FROM sponsor_history"
                + " WHERE (? IS NULL OR player_name = ?) AND (? <= 0 OR timestamp >= ?) AND (? <= 0 OR timestamp <= ?)"
                + " ORDER BY timestamp DESC, id DESC";
        // Each filter value is bound twice to fill both of its placeholders. A null name makes "?
        // IS NULL" true for every row, and a start of 0 disables the lower bound. Rows sharing a
        // millisecond are ordered by id, newest insert first.
        try (PreparedStatement statement = prepare(sql, playerName, playerName, startTime, startTime, endTime, endTime);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Columns are read by position in SELECT order: timestamp, name, type, amount,
                // operator.
                records.add(new SponsorshipRecord(resultSet.getLong(1), resultSet.getString(2), resultSet.getString(3),
                        resultSet.getDouble(4), resultSet.getString(5)));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("读取赞助记录失败: " + e.getMessage());
        }
        return records;
    }

    @Override
    public double getTotalBetween(long startTime, long endTime) {
        // BETWEEN includes both ends. ADD counts as positive and REMOVE as negative, so ADD 20,
        // REMOVE 5 and ADD 7 give 22. With no rows, SUM is SQL NULL, which getDouble reads as 0.
        return queryDouble("SELECT SUM(CASE operation_type WHEN 'ADD' THEN amount WHEN 'REMOVE' THEN -amount ELSE 0 END)"
                + " FROM sponsor_history WHERE timestamp BETWEEN ? AND ?", startTime, endTime);
    }

    @Override
    public double getTotalSponsorship() {
        // An empty table gives a NULL sum, which reads as 0.0.
        return queryDouble("SELECT SUM(amount) FROM sponsors");
    }

    @Override
    public List<Map.Entry<String, Double>> getTopSponsors(int limit) {
        // LIMIT always needs a number, so a limit of 0 or below is bound as Integer.MAX_VALUE. The
        // query does not fix the order of equal amounts.
        List<Map.Entry<String, Double>> topList = new ArrayList<>();
        // limit为0或以下时返回全部
        try (PreparedStatement statement = prepare("SELECT player_name, amount FROM sponsors WHERE amount > 0 ORDER BY amount DESC LIMIT ?",
                limit > 0 ? limit : Integer.MAX_VALUE);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                topList.add(new AbstractMap.SimpleEntry<>(resultSet.getString(1), resultSet.getDouble(2)));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("读取赞助排行榜失败: " + e.getMessage());
        }
        return topList;
    }

    @Override
    public List<String> getAllSponsors() {
        List<String> sponsors = new ArrayList<>();
        // Because this reuses the full leaderboard, names come out ordered by amount, highest
        // first, and zero totals are excluded.
        for (Map.Entry<String, Double> entry : getTopSponsors(0)) {
            sponsors.add(entry.getKey());
        }
        return sponsors;
    }

    // 私有辅助方法
    private void addHistory(String playerName, double amount, String operationType, String operator) {
        // The timestamp is the server's wall-clock time in milliseconds when the row is written.
        update("INSERT INTO sponsor_history (player_name, amount, operation_type, operator, timestamp) VALUES (?, ?, ?, ?, ?)",
                playerName, amount, operationType, operator, System.currentTimeMillis());
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based, so params[0] fills the first placeholder.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private void update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("写入MySQL数据库失败: " + e.getMessage());
        }
    }

    /** 执行返回单个数值的查询，没有结果时为0 */
    private double queryDouble(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            // Only the first column of the first row is read.
            return resultSet.next() ? resultSet.getDouble(1) : 0.0;
        } catch (SQLException e) {
            plugin.getLogger().severe("查询MySQL数据库失败: " + e.getMessage());
            return 0.0;
        }
    }
}
