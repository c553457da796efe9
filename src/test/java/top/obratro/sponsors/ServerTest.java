/*
 * Shared base for the plugin tests. It gives each test a fresh temporary server folder. start
 * builds a ConsoleServer on that folder and enables the plugin. A test can disable the server and
 * call start again to simulate a restart on the same files. Helpers run console lines, locate
 * plugin data files, list zip entries and edit config.yml.
 */
package top.obratro.sponsors;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/**
 * 测试基类：在临时目录上启动替身服务器并启用插件
 */
abstract class ServerTest {
    @TempDir
    File folder;
    ConsoleServer server;

    void start() throws Exception {
        server = new ConsoleServer(folder);
        server.enable();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.disable();
        }
    }

    /** 执行一行控制台输入，返回控制台因此收到的消息 */
    List<String> run(String line) {
        List<String> messages = server.console.messages;
        // The message count is recorded first, so only lines produced by this input are returned.
        // They are copied, so later output does not change the result.
        int from = messages.size();
        server.run(line);
        return new ArrayList<>(messages.subList(from, messages.size()));
    }

    File dataFile(String path) {
        // This is the plugin's data folder inside the server folder.
        return new File(folder, "plugins/Sponsors/" + path);
    }

    /** ZIP文件中各条目的名称 */
    List<String> zipEntries(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.stream().map(entry -> entry.getName()).toList();
        }
    }

    /** 修改数据目录中的config.yml */
    void config(String path, Object value) throws IOException {
        File file = dataFile("config.yml");
        // The folder is created here so config can be written before the first start.
        file.getParentFile().mkdirs();
        // The existing file is loaded so that other keys are kept when one key is set.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }
}
