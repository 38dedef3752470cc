import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player behind GameScreen.menu, played while GameScreen.musicOn (music on) is set.
 * Tracks are numbered as the callers use them (0 map, 1 main menu, 2 battle) and loaded from
 * /music/<n>.mid; -1 means the current track. A missing or unplayable track is silence.
 */
public final class InputHandler {

	private Player player;
	private int track = 0;

	InputHandler(Canvas canvas) {
	}

	/**
	 * Plays the track in a loop. The current track, or -1, carries on from where it was stopped;
	 * another one replaces it.
	 */
	final void play(int n) {
		if (n != -1 && n != track) {
			stop();
			track = n;
		}
		try {
			if (player == null) {
				InputStream in = getClass().getResourceAsStream("/music/" + track + ".mid");
				if (in == null) {
					return;
				}
				player = Manager.createPlayer(in, "audio/midi");
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {
			stop();
		}
	}

	/** Stops the music and frees the player. */
	final void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** Called when the game is hidden: the music stops where it is. */
	final void onPause() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	/** Called by the key that ends the pause prompt: the music goes on. */
	final void onKey(int n) {
		play(n);
	}

	/** Starts the track from its beginning. */
	final void reset(int n) {
		stop();
		play(n);
	}

	/** Switches to the track, e.g. 2 when a battle starts. */
	final void setMode(int n) {
		play(n);
	}
}
