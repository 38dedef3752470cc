// 道具数据条目
public final class ItemRecord {
    String name;     // 道具名称
    String text;     // 道具文本描述
    String title;    // 道具标题
    /**
     * Byte fields hold -128 to 127 and short fields -32768 to 32767; wider values wrap when cast
     * in.
     */
    byte level;      // 道具等级
    short value;     // 道具数值
    short maxValue;  // 道具最大值
    byte flag;       // 道具标志
    short price;     // 道具需求数量
    byte limit;      // 道具消耗数量
    byte slot;       // 道具槽位类型
    byte tier;       // 道具品质
    byte kind;       // 道具类型
    byte grade;      // 道具等级（另一个）
}
