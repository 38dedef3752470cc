// 道具模板类 - 纯数据容器，定义道具基础属性和显示信息

public final class ItemTemplate {
    int id;       // 道具唯一标识ID
    String name;               // 道具名称
    String tag;  // 道具标签
    byte rank;       // 道具品质等级
    byte status;    // 道具状态
    byte flags;        // 状态标志位
    byte type;               // 道具类型
    int cost;         // 基础属性
    int range;           // 效果范围
    short speed;               // 移动速度
    short power;           // 攻击倍率
    short defense;  // 防御值
    
    /**
     * status alone starts at -1; name and tag start non-null, and unset numeric fields stay 0.
     */
    public ItemTemplate() {
        id = 0;
        name = "";     // 道具名字
        tag = "";   // 道具标签
        rank = 0;       // 道具品质
        status = -1;     // 道具状态
        flags = 0;         // 标志位
    }
}
