// 替身（stand-in）：服务器 API 的颜色代码，只含本插件用到的颜色。
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** 去掉文本中的 § 颜色代码 */
    public static String stripColor(String input) {
        // Removes § with any following character, not only valid codes.
        return input == null ? null : input.replaceAll("§.", "");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
