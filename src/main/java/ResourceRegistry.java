/**
 * Looks up unit animations through the shared static entries table: getResource finds the entry
 * for a unit type's groupId, then builds that entry's animation from its path only once and reuses
 * it.
 */
public final class ResourceRegistry {
    public ResourceRegistry(GameScreen screen) {
    }

    /**
     * Returns the first entry with a matching id, or null when none matches.
     */
    static ResourceEntry findEntry(int id) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id == id) {
                return entries[i];
            }
        }

        return null;
    }

    static Animation getResource(int unitType) {
        ResourceEntry entry;
        // Animations are loaded lazily and cached on their entry
        if ((entry = findEntry(BattleUnit.unitTypes[unitType].groupId)).cache == null) {
            entry.cache = new Animation(entry.path);
        }

        return entry.cache;
    }

    static ResourceEntry[] entries;
}
