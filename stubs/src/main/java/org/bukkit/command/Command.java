// 替身（stand-in）：服务器 API 的命令，只含名称与用法。
package org.bukkit.command;

public abstract class Command {
    private final String name;
    /**
     * Starts empty, unlike Bukkit, whose constructor sets slash plus name.
     */
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }
}
