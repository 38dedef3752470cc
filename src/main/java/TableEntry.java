/**
 * Pairs a byte id with a name and an integer value.
 */
public final class TableEntry {
    byte id;
    String name = "";
    int value;
}
