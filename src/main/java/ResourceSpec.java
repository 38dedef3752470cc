/**
 * Plain data holder whose values and table stay null until assigned.
 */
public final class ResourceSpec {
    byte category;
    String name;
    byte groupId;
    int[] values = null;
    int[][] table = null;

    public ResourceSpec() {
    }
}
