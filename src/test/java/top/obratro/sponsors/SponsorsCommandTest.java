/*
 * End-to-end tests of the /sponsors command, run as console input with the default Chinese
 * messages, plus a few online players. They cover data files written on start and totals read back
 * after a restart, help and permission refusal, add and removemoney, the leaderboard, list and
 * total, the history and stats windows, CSV export, backup zips, language switching, tab
 * completion, and the special-amount announcements.
 */
package top.obratro.sponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.ConsoleServer.OnlinePlayer;

class SponsorsCommandTest extends ServerTest {

    @Test
    void startWritesDataFilesAndSecondStartReadsTotals() throws Exception {
        start();
        // The first start writes the config, the data file and seven language files.
        for (String name : List.of("config.yml", "sponsors.yml", "lang/zh_CN.yml", "lang/en_US.yml", "lang/zh_TW.yml",
                "lang/ja_JP.yml", "lang/ko_KR.yml", "lang/ru_RU.yml", "lang/fr_FR.yml")) {
            assertTrue(dataFile(name).isFile(), name);
        }
        run("sponsors add Steve 100");
        server.disable();
        start();
        assertEquals(List.of("玩家 Steve 的赞助总额为: 100.0"), run("sponsors check Steve"));
    }

    @Test
    void helpListsCommandsAndRefusesSenderWithoutPermission() throws Exception {
        start();
        List<String> help = run("sponsors");
        // The help is 12 lines. An unknown subcommand shows the same help.
        assertEquals(12, help.size());
        assertEquals("===== 赞助者插件帮助 =====", help.get(0));
        assertEquals(help, run("sponsors foo"));
        OnlinePlayer steve = server.join("Steve");
        // Steve lacks the admin permission, so his only reply is the refusal.
        server.dispatch(steve, "sponsors top");
        assertEquals(List.of("你没有权限使用此命令！"), steve.messages);
    }

    @Test
    void addRaisesTotalBroadcastsAndRefusesBadInput() throws Exception {
        start();
        OnlinePlayer alex = server.join("Alex");
        // Each add broadcasts a line to everyone, then replies to the sender. Online Alex receives
        // only the broadcast.
        assertEquals(List.of("玩家 Steve 赞助了 100.0，感谢支持！", "已为 Steve 增加赞助 100.0，当前总额: 100.0"),
                run("sponsors add Steve 100"));
        assertEquals(List.of("玩家 Steve 赞助了 100.0，感谢支持！"), alex.messages);
        assertEquals("已为 Steve 增加赞助 50.5，当前总额: 150.5", run("sponsors add Steve 50.5").get(1));
        // Zero and non-numeric amounts give the same error; a missing amount is a usage error
        // instead.
        assertEquals(List.of("金额无效，必须是大于 0 的数字！"), run("sponsors add Steve 0"));
        assertEquals(List.of("金额无效，必须是大于 0 的数字！"), run("sponsors add Steve abc"));
        assertEquals(List.of("用法错误！输入 /sponsors 查看帮助。"), run("sponsors add Steve"));
        assertEquals(List.of("玩家 Steve 的赞助总额为: 150.5"), run("sponsors check Steve"));
    }

    @Test
    void removeMoneyStopsAtZeroAndIsRecordedNewestFirst() throws Exception {
        start();
        run("sponsors add Steve 30");
        // 30 minus 50 floors at 0.0, but both messages report the requested 50.
        assertEquals(List.of("管理员减少了玩家 Steve 的赞助金额 50.0", "已为 Steve 减少赞助 50.0，当前总额: 0.0"),
                run("sponsors removemoney Steve 50"));
        List<String> history = run("sponsors history Steve");
        // The history has four lines: header, the REMOVE, the ADD, footer, newest first.
        assertEquals(4, history.size());
        assertTrue(history.get(1).endsWith("减少 50.0 操作者: CONSOLE"), history.get(1));
        assertTrue(history.get(2).endsWith("增加 30.0 操作者: CONSOLE"), history.get(2));
    }

    @Test
    void checkTopListAndTotalReadTheTotals() throws Exception {
        start();
        // P1 to P11 get amounts equal to their number, and Bob ends at 0.
        for (int i = 1; i <= 11; i++) {
            run("sponsors add P" + i + " " + i);
        }
        run("sponsors add Bob 10");
        run("sponsors removemoney Bob 10");
        assertEquals(List.of("玩家 P3 的赞助总额为: 3.0"), run("sponsors check P3"));
        List<String> top = run("sponsors top");
        // The leaderboard shows ten places between header and footer, so place 10 is P2 and P1 is
        // cut off.
        assertEquals(12, top.size());
        assertEquals("1. P11 - 11.0", top.get(1));
        assertEquals("10. P2 - 2.0", top.get(10));
        List<String> list = run("sponsors list");
        // The list shows all 11 positive totals plus header and footer. Bob, at 0, is left out.
        assertEquals(13, list.size());
        assertTrue(list.stream().noneMatch(line -> line.startsWith("Bob")));
        // 1 + 2 + ... + 11 = 66, and Bob adds nothing.
        assertEquals(List.of("全服赞助总额: 66.0"), run("sponsors total"));
    }

    @Test
    void historyAndStatsCountOnlyTheirWindow() throws Exception {
        long tenDaysAgo = System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000L;
        dataFile("").mkdirs();
        // The data file is seeded before start, with a total and a history row from ten days ago.
        Files.writeString(dataFile("sponsors.yml").toPath(), "sponsors:\n  Steve: 30.0\nhistory:\n"
                + "- {player_name: Steve, amount: 30.0, operation_type: ADD, operator: Old, timestamp: " + tenDaysAgo + "}\n");
        start();
        run("sponsors add Steve 20");
        run("sponsors removemoney Steve 5");
        run("sponsors add Alex 7");
        // Seven days counts every player: 20 - 5 + 7 = 22.
        assertEquals(List.of("===== 最近 7 天的赞助统计 =====", "净赞助额: 22.0", "===================="), run("sponsors stats 7"));
        // Without days, the old 30 is included: 30 + 22 = 52.
        assertEquals("净赞助额: 52.0", run("sponsors stats").get(1));
        // The default history window leaves out the old row. With 30 days, the list is header,
        // REMOVE 5, ADD 20, old ADD 30, footer.
        assertEquals(4, run("sponsors history Steve").size());
        assertTrue(run("sponsors history Steve 30").get(3).endsWith("增加 30.0 操作者: Old"));
    }

    @Test
    void exportWritesCsvAndRefusesOtherTypes() throws Exception {
        start();
        run("sponsors add Steve 12.5");
        // Export writes amounts with two decimals, so 12.5 becomes 12.50.
        assertEquals(List.of("玩家名称,赞助总额", "Steve,12.50"), Files.readAllLines(exported(run("sponsors export sponsors"))));
        List<String> history = Files.readAllLines(exported(run("sponsors export history")));
        assertTrue(history.get(1).endsWith(",Steve,ADD,12.50,CONSOLE"), history.get(1));
        assertEquals(List.of("导出类型必须是 sponsors 或 history！"), run("sponsors export foo"));
    }

    private Path exported(List<String> reply) {
        String line = reply.get(0);
        // The file name is read from after ": " in the reply's first line and resolved under
        // exports.
        return dataFile("exports/" + line.substring(line.indexOf(": ") + 2)).toPath();
    }

    @Test
    void backupZipsConfigDataAndCsv() throws Exception {
        start();
        run("sponsors add Steve 10");
        String name = run("sponsors backup").get(0).replace("备份已创建: ", "");
        // A manual backup goes to exports and nests the CSV files under data/.
        assertEquals(List.of("config.yml", "sponsors.yml", "data/sponsors.csv", "data/history.csv"),
                zipEntries(dataFile("exports/" + name)));
    }

    @Test
    void languageSwitchesSavesAndTellsOnlinePlayers() throws Exception {
        start();
        OnlinePlayer steve = server.join("Steve");
        List<String> shown = run("sponsors language");
        assertEquals("当前语言: zh_CN", shown.get(0));
        // The second line lists the seven available languages, separated by ", ".
        assertEquals(7, shown.get(1).split(", ").length);
        // Switching prints nothing to the console. The online player is told in the new language,
        // and the choice is saved as language.default.
        assertEquals(List.of(), run("sponsors language en_US"));
        assertEquals(List.of("Language switched to: en_US"), steve.messages);
        assertEquals("en_US", YamlConfiguration.loadConfiguration(dataFile("config.yml")).getString("language.default"));
        assertEquals(List.of("Language not found: xx"), run("sponsors language xx"));
        // Replies after the switch use the English messages.
        assertEquals("Total sponsorship of the server: 0.0", run("sponsors total").get(0));
    }

    @Test
    void tabCompletesForAdminsOnly() throws Exception {
        start();
        OnlinePlayer steve = server.join("Steve");
        assertEquals(List.of("export"), server.tabComplete(server.console, "sponsors ex"));
        assertEquals(List.of("language"), server.tabComplete(server.console, "sponsors la"));
        // Matching ignores case, so "st" completes to Steve. The amount and stats suggestions are
        // filtered by the typed prefix.
        assertEquals(List.of("Steve"), server.tabComplete(server.console, "sponsors add st"));
        assertEquals(List.of("history"), server.tabComplete(server.console, "sponsors export h"));
        assertEquals(List.of("en_US"), server.tabComplete(server.console, "sponsors language en"));
        assertEquals(List.of("30"), server.tabComplete(server.console, "sponsors stats 3"));
        assertEquals(List.of("10", "100", "1000"), server.tabComplete(server.console, "sponsors add Steve 1"));
        // A player without the permission gets no suggestions.
        assertEquals(List.of(), server.tabComplete(steve, "sponsors "));
    }

    @Test
    void specialAmountAnnouncesTheHighestReachedOnAddsOnly() throws Exception {
        start();
        OnlinePlayer alex = server.join("Alex");
        // 1000 and 600 each announce only the highest tier they reach. 100 reaches no tier, and
        // removals never announce.
        for (String line : List.of("add Bob 1000", "add Bob 600", "add Bob 100", "removemoney Bob 1000")) {
            server.run("sponsors " + line);
        }
        assertEquals(List.of("[巨额赞助] Bob 一次赞助了 1000.0！", "[大额赞助] Bob 一次赞助了 600.0！"),
                alex.messages.stream().filter(message -> message.startsWith("[")).toList());
    }
}
