/*
 * Drives the backup timer by ticking the test server. The first test shows that nothing happens
 * until tick 72000, one hour at 20 ticks per second. At that tick a zip with the two CSV files is
 * written and a backup dated eight days back is deleted. The second test shows that reloading the
 * config with backups off stops the timer, and turning them back on restarts it.
 */
package top.obratro.sponsors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class BackupManagerTest extends ServerTest {

    @Test
    void timerBacksUpAfterAnHourAndDeletesOldBackups() throws Exception {
        start();
        File old = dataFile("backups/backup_old.zip");
        Files.write(old.toPath(), new byte[0]);
        // The backup is backdated eight days so the retention check treats it as old.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);
        // One tick short of the hour: only the pre-existing file is present.
        server.run("tick 71999");
        assertArrayEquals(new String[] {"backup_old.zip"}, dataFile("backups").list());
        run("sponsors add Steve 10");
        server.run("tick 1");
        assertFalse(old.exists());
        File[] backups = dataFile("backups").listFiles();
        assertEquals(1, backups.length);
        // The timed backup holds only the two CSV files, while the backup command's zip also
        // contains the config and data files.
        assertEquals(List.of("sponsors.csv", "history.csv"), zipEntries(backups[0]));
    }

    @Test
    void reloadPluginConfigStopsAndRestartsTheTimer() throws Exception {
        start();
        config("backup.enabled", false);
        JavaPlugin.getPlugin(Sponsors.class).reloadPluginConfig();
        server.run("tick 72000");
        // After the timer restarts, a full 72000 ticks yields exactly one backup.
        assertEquals(0, dataFile("backups").list().length);
        config("backup.enabled", true);
        JavaPlugin.getPlugin(Sponsors.class).reloadPluginConfig();
        server.run("tick 72000");
        assertEquals(1, dataFile("backups").list().length);
    }
}
