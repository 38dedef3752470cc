/**
 * Start-up state read by GameMidlet. initialized turns true once the canvas has been shown, so a
 * later startApp (a resume) leaves the current screen in place.
 */
public final class GameState {
	static boolean initialized = false;
}
