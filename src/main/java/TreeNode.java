// 树形菜单节点
public final class TreeNode {
    GameScreen owner;
    TreeNode[] children;
    String position   = "middle";
    int startIndex    = 0;
    int endIndex      = 0;
    boolean selected   = false;
    AnimationData image    = null;

    // 构造函数
    public TreeNode(GameScreen owner) {
        // Only owner is assigned; children stays null and the other fields keep their initial
        // values.
        this.owner        = owner;
    }
}
