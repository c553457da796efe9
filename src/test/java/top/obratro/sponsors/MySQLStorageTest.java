/*
 * Runs the plugin's commands against a local MariaDB database called sponsors_test. Before each
 * test both tables are dropped and the MySQL settings are written to config.yml, so the plugin
 * recreates the tables on start. The tests check that data survives a restart, that removals floor
 * at 0, and that history and stats respect their time windows.
 */
package top.obratro.sponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 需要本机的MariaDB（由.ci/run安装并启动）；不在CI中且数据库未运行时跳过
 */
class MySQLStorageTest extends ServerTest {
    private static final String URL = "jdbc:mysql://localhost:3306/sponsors_test";

    @BeforeEach
    void useTestDatabase() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "sponsors", "sponsors")) {
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS sponsors, sponsor_history");
        } catch (SQLException e) {
            // Outside CI the failed assumption skips the test. In CI the assumption holds, so the
            // rethrown exception fails it.
            assumeTrue(System.getenv("CI") != null, "MariaDB未运行: " + e.getMessage());
            throw e;
        }
        // The settings must be in config.yml before start, because the plugin reads them when it
        // is enabled.
        config("enable-mysql", true);
        config("mysql.database", "sponsors_test");
        config("mysql.username", "sponsors");
        config("mysql.password", "sponsors");
    }

    @Test
    void sponsorsCommandStoresInDatabaseAndSecondStartReadsBack() throws Exception {
        start();
        run("sponsors add Steve 100");
        run("sponsors add Alex 50.5");
        assertEquals("已为 Alex 减少赞助 10.0，当前总额: 40.5", run("sponsors removemoney Alex 10").get(1));
        // Disabling and starting again creates a new server that can only read the totals back
        // from the database.
        server.disable();
        start();
        // The total shown afterwards is 100 + 40.5 = 140.5.
        assertEquals(List.of("===== 赞助排行榜 =====", "1. Steve - 100.0", "2. Alex - 40.5", "===================="), run("sponsors top"));
        assertEquals(List.of("全服赞助总额: 140.5"), run("sponsors total"));
    }

    @Test
    void removalFloorsAtZeroAndWindowsBoundHistoryAndStats() throws Exception {
        start();
        // This history row is inserted directly, ten days old, without touching table sponsors, so
        // Steve's total reflects only the 20 added below.
        try (Connection connection = DriverManager.getConnection(URL, "sponsors", "sponsors");
             PreparedStatement insert = connection.prepareStatement("INSERT INTO sponsor_history "
                     + "(player_name, amount, operation_type, operator, timestamp) VALUES (?, ?, ?, ?, ?)")) {
            insert.setString(1, "Steve");
            insert.setDouble(2, 30);
            insert.setString(3, "ADD");
            insert.setString(4, "Old");
            insert.setLong(5, System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000L);
            insert.executeUpdate();
        }
        run("sponsors add Steve 20");
        run("sponsors add Bob 10");
        // Bob's 10 minus 15 floors at 0.0, but the reply and the history row both carry the
        // requested 15.
        assertEquals("已为 Bob 减少赞助 15.0，当前总额: 0.0", run("sponsors removemoney Bob 15").get(1));
        assertEquals(List.of("===== 赞助者列表 =====", "Steve - 20.0", "===================="), run("sponsors list"));
        // Seven days: 20 + 10 - 15 = 15. Thirty days also includes the old 30, giving 45.
        assertEquals("净赞助额: 15.0", run("sponsors stats 7").get(1));
        assertEquals("净赞助额: 45.0", run("sponsors stats 30").get(1));
        // The default history window excludes the ten-day-old row: header, ADD 20, footer.
        assertEquals(3, run("sponsors history Steve").size());
        List<String> month = run("sponsors history Steve 30");
        assertEquals(4, month.size());
        // Newest first, so the list is header, ADD 20, the old ADD 30, footer.
        assertTrue(month.get(2).endsWith("增加 30.0 操作者: Old"));
    }
}
