package top.obratro.sponsors.permissions;

import top.obratro.sponsors.Sponsors;

/**
 * 权限管理器
 * 各命令的权限由命令处理器直接检查，权限节点在plugin.yml中声明
 */
public class PermissionManager {

    /**
     * 构造权限管理器
     *
     * @param plugin 插件主类实例
     */
    public PermissionManager(Sponsors plugin) {
    }
}
