/*
 * A timer task that fetches an ad once. While GameState.adPending is set, it reads the "/ad" text,
 * splits its first line into host and resource path, and stores AdService.requestAd's result; on
 * IOException it sets fetchStatus to 2 instead. It then clears adPending, so the next run sets
 * adStopped and every later run returns at once.
 */
import java.io.IOException;
import java.util.TimerTask;

final class AdFetchTask extends TimerTask {
	public final void run() {
		if (GameState.adStopped) {
			return;
		}

		if (!GameState.adPending) {
			GameState.adStopped = true;
		}

		if (GameState.adPending) {
			String config = AdService.loadText("/ad");
			int schemeEnd = config.indexOf("//", 0);
			// hostEnd is the first slash after the scheme's double slash. The host lies between
			// the two, and the resource runs from after hostEnd up to the first CRLF or the end of
			// the text.
			int hostEnd = config.indexOf("/", schemeEnd + 3);
			String host = config.substring(schemeEnd + 2, hostEnd);
			int lineEnd;
			if (config.indexOf("\r\n", hostEnd) == -1) {
				lineEnd = config.length();
			} else {
				lineEnd = config.indexOf("\r\n", hostEnd);
			}

			String resource = config.substring(hostEnd + 1, lineEnd);

			try {
				GameState.adContent = AdService.requestAd(host, resource);
			} catch (IOException e) {
				GameState.fetchStatus = 2;
			}

			GameState.adPending = false;
		}
	}
}
