// 进度条数据实体
public final class Progress {
    
    int current;      // 当前进度值
    int start;    // 起始进度值
    int step;      // 进度步长
    int max; // 进度最大值
    boolean done;          // 进度完成标志
    int index;             // 进度条索引

    // 构造函数
    public Progress() {
        current = 0;
        start = 0;
        index = 0;
        done = false;
    }
}
