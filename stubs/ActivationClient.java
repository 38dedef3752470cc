import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS activation/billing service that RegistrationGate calls; the real service
 * cannot be had here. The call blocks until the payment is settled: this one sends nothing and
 * always answers unpaid (false), so the game stays behind the gate; it never writes a key.
 */
public final class ActivationClient {
	private ActivationClient() {
	}

	static boolean activate(MIDlet midlet, Canvas canvas, String text, int image, int n,
			String gameName, String code) {
		return false;
	}
}
