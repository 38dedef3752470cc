// 道具数据视图 - 封装道具属性的读取和描述生成
public final class SkillInfo {
    
    static ItemRecord[] cache  = null;  // 道具数据缓存

    // 构造函数
    public SkillInfo(GameScreen screen) { }

    // 获取道具等级
    static int getLevel(int id) {
        // Each getter looks up the entry and returns one field widened to int; byte and short
        // fields keep their sign.
        ItemRecord entry = ItemView.findEntry(id);
        return entry.level;
    }

    // 获取道具最大值
    static int getMaxValue(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.maxValue;
    }

    // 获取道具品质
    static int getTier(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.tier;
    }

    // 获取道具类型
    static int getKind(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.kind;
    }

    // 获取道具消耗数量
    static int getLimit(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.limit;
    }

    // 获取道具标志
    static int getFlag(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.flag;
    }

    // 获取道具需求数量
    static int getPrice(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.price;
    }

    // 获取道具效果值
    static int getValue(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.value;
    }

    // 获取道具名称
    static String getText(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.text;
    }

    // 获取道具槽位类型
    static int getSlot(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        // getSlot is the only getter here that returns 0 for a missing entry; the others read the
        // field directly.
        if (entry == null) {
            return 0;
        } else {
            return entry.slot;
        }
    }

    // 构建道具描述文本
    final String buildDescription(int id) {
        // Builds name + "&" + a cost label + "#" + maxValue + "/". For example, id 16 with name X
        // and maxValue 30 gives "X&消耗怒气#30/".
        ItemRecord entry = ItemView.findEntry(id);
        String desc = entry.name + "&";
        
        int maxValue = getMaxValue(id);
        // The range is inclusive, so ids 15 through 23 get the 怒气 label and every other id gets
        // 内力.
        if (id >= 15 && id <= 23) {
            desc += "消耗怒气#";
        } else {
            desc += "消耗内力#";
        }
        desc += maxValue + "/";
        
        BadgeDrawer badge = new BadgeDrawer();
        // The names do not line up: badge.level receives entry.value, badge.price receives
        // entry.level, and badge.value receives entry.price.
        badge.limit = entry.limit;
        badge.level = entry.value;
        badge.price = entry.level;
        badge.value = entry.price;
        
        return desc;
    }

    // 获取道具标题
    static String getTitle(int id) {
        ItemRecord entry = ItemView.findEntry(id);
        return entry.title;
    }
}
