/**
 * Constructed with a GameScreen; its constructor body is empty.
 */
public final class TableLoader {
    public TableLoader(GameScreen screen) {
    }
}
