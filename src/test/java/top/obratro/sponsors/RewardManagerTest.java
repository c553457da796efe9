/*
 * Checks that rewards go only to online players, and that each reward is granted once, even across
 * a restart. Reward commands are picked out of the console output by the prefix the test server
 * prints when the console dispatches a command.
 */
package top.obratro.sponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ConsoleServer.OnlinePlayer;

class RewardManagerTest extends ServerTest {

    /** 执行一行控制台输入，返回奖励以控制台身份执行的命令 */
    private List<String> rewardCommands(String line) {
        return run(line).stream().filter(message -> message.startsWith("服务器执行命令: ")).toList();
    }

    @Test
    void rewardsGoOnceToOnlinePlayers() throws Exception {
        start();
        OnlinePlayer steve = server.join("Steve");
        assertEquals(List.of("服务器执行命令: give Steve diamond 1"), rewardCommands("sponsors add Steve 10"));
        // Index 0 is the sponsorship broadcast Steve receives as an online player; the reward
        // message follows it.
        assertEquals("感谢你的首次赞助！你获得了一颗钻石。", steve.messages.get(1));
        // The total rises from 10 to 110, which crosses the threshold for the emerald reward.
        assertEquals(List.of("服务器执行命令: give Steve emerald 10"), rewardCommands("sponsors add Steve 100"));
        assertEquals(List.of(), rewardCommands("sponsors add Steve 5"));
        // Bob is offline, so no reward command runs.
        assertEquals(List.of(), rewardCommands("sponsors add Bob 200"));
        server.disable();
        start();
        server.join("Steve");
        // After the restart, rewards.yml still holds Steve's claims, so nothing is granted again.
        assertEquals(List.of(), rewardCommands("sponsors add Steve 5"));
    }
}
