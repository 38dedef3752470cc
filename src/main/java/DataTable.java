/**
 * Looks up TableEntry records by id in the shared static tables array. findEntry scans the array
 * in order, getNameById and getCountById read the match's name or value, and getAllIds copies the
 * ids in array order.
 */
public final class DataTable {
    static TableEntry[] tables = null;
    int tableId = -1;
    boolean loaded = false;
    boolean dirty = false;

    public DataTable(GameScreen screen, int id) {
        this.tableId = id;
        loaded = false;
        dirty = false;
    }

    static String getNameById(int id, GameScreen screen) {
        new TableLoader(screen);
        return findEntry(id).name;
    }

    static int getCountById(int id, GameScreen screen) {
        new TableLoader(screen);
        return findEntry(id).value;
    }

    /**
     * Entry ids are bytes, so an id outside -128 to 127 never matches and null is returned.
     */
    static TableEntry findEntry(int id) {
        for (int idx = 0; idx < tables.length; idx++) {
            if (tables[idx].id == id) {
                return tables[idx];
            }
        }
        return null;
    }

    static int[] getAllIds() {
        int[] ids = new int[tables.length];
        for (int idx = 0; idx < tables.length; idx++) {
            ids[idx] = tables[idx].id;
        }
        return ids;
    }
}
