package top.obratro.sponsors.storage;

import java.util.List;
import java.util.Map;

import top.obratro.sponsors.model.SponsorshipRecord;

/**
 * 数据存储接口
 * 定义赞助总额与操作记录的读写方法，由YAML与MySQL两种存储实现
 */
public interface StorageInterface {

    /**
     * 初始化存储（创建文件或连接数据库）
     */
    void initialize();

    /**
     * 关闭存储，保存数据或断开连接
     */
    void close();

    /**
     * 增加玩家的赞助总额，不记录操作
     *
     * @param playerName 玩家名称
     * @param amount     金额
     */
    void addSponsorship(String playerName, double amount);

    /**
     * 减少玩家的赞助总额，不记录操作；总额最低为0
     *
     * @param playerName 玩家名称
     * @param amount     金额
     */
    void removeSponsorship(String playerName, double amount);

    /**
     * 增加玩家的赞助总额，并记录一条ADD操作
     *
     * @param playerName 玩家名称
     * @param amount     金额
     * @param operator   操作者名称
     */
    void addSponsorship(String playerName, double amount, String operator);

    /**
     * 减少玩家的赞助总额（最低为0），并记录一条REMOVE操作
     *
     * @param playerName 玩家名称
     * @param amount     金额
     * @param operator   操作者名称
     */
    void removeSponsorship(String playerName, double amount, String operator);

    /**
     * 获取玩家的赞助总额
     *
     * @param playerName 玩家名称
     * @return 赞助总额，没有记录时为0
     */
    double getSponsorship(String playerName);

    /**
     * 获取操作记录，按时间从新到旧排列
     *
     * @param playerName 玩家名称，为null时返回所有玩家的记录
     * @param startTime  开始时间（毫秒），0或以下表示不限
     * @param endTime    结束时间（毫秒），0或以下表示不限
     * @return 操作记录列表
     */
    List<SponsorshipRecord> getHistory(String playerName, long startTime, long endTime);

    /**
     * 统计时间段内的净赞助额（增加减去减少），两端都包含在内
     *
     * @param startTime 开始时间（毫秒）
     * @param endTime   结束时间（毫秒）
     * @return 净赞助额
     */
    double getTotalBetween(long startTime, long endTime);

    /**
     * 获取所有玩家赞助总额之和
     *
     * @return 总赞助额
     */
    double getTotalSponsorship();

    /**
     * 获取赞助排行榜，只含总额大于0的玩家，按金额从大到小排列
     *
     * @param limit 最多返回的条数，0或以下返回全部
     * @return 玩家名称与总额的列表
     */
    List<Map.Entry<String, Double>> getTopSponsors(int limit);

    /**
     * 获取所有赞助总额大于0的玩家
     *
     * @return 玩家名称列表
     */
    List<String> getAllSponsors();
}
