/*
 * Gates a script command on a one-time activation. checkRegistration either finds a stored flag or
 * runs ActivationClient.activate, then reports the outcome through GameScreen.pushResult using the
 * yes and no targets held by the active Element. Only a success is remembered in a record, so a
 * failed attempt is offered again the next time the command runs. drawWaitText draws waitText
 * centred in a framed box over the canvas.
 */
import javax.microedition.lcdui.Graphics;

public final class RegistrationGate {

	private static String codeA = "10000000";
	private static String codeB = "X00000000";

	private static int pendingFlag = 0;
	static int state = 0;
	private static String waitText = "\u8bf7\u7a0d\u7b49"; // 请稍等
	private static String prefixOne = "01";
	private static String prefixTen = "10";
	static boolean ready = false;
	private static int counter = 0;
	static boolean enabled = false;

	/**
	 * Centres a box half the canvas wide and 30 high. On a 240x320 canvas the box is 120 wide at x
	 * = 60, y = 145.
	 */
	static void drawWaitText(Graphics g) {
		int boxW = GameScreen.canvas.getWidth() / 2;
		GameScreen.drawFrame(g, (GameScreen.canvas.getWidth() - boxW) / 2,
				(GameScreen.canvas.getHeight() - 30) / 2, boxW, 30);
		// The previous colour is saved and restored so the caller's drawing colour is left
		// unchanged.
		int oldColor = g.getColor();
		g.setColor(255, 255, 255);
		int fontH = GameCanvas.font.getHeight();
		// The minus binds tighter than the shift, so each coordinate is (canvas size - text
		// extent) / 2.
		g.drawString(waitText,
				GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(waitText) >> 1,
				GameScreen.canvas.getHeight() - fontH >> 1, 0);
		g.setColor(oldColor);
	}

	/**
	 * image is only passed through to activate. The result goes to pushResult instead of being
	 * returned.
	 */
	static void checkRegistration(GameScreen s, int image) {
		String regFlag;
		// The SEND_SMS_EVENT command, Element(35, 0, yes, no), holds the yes and no script targets.
		Element sms = (Element) GameScreen.activeAction;
		// already activated earlier: report success right away
		if ((regFlag = Util.readRecord(new StringBuffer().append(GameCanvas.gameName)
				.append("reg").toString())) != null && regFlag.equals("TRUE")) {
			s.pushResult(sms.posX, sms.posY, GameScreen.activeAction, true);
			return;
		} else {
			int oldState;
			oldState = GameScreen.state;
			// State 83 holds while activate runs; afterwards the caller's state comes back.
			GameScreen.state = 83;
			boolean activated;
			// Only a true result writes the flag below, so a declined or failed activation leaves
			// nothing stored.
			activated = ActivationClient.activate(
					GameScreen.canvas.midlet,
					GameScreen.canvas,
					"\u53d1\u9001\u4fe1\u606f\u6c38\u4e45\u6fc0\u6d3b\u6e38\u620f\u3002",
					image, 0, GameCanvas.gameName, new StringBuffer().append("##01")
							.append(prefixTen).toString());
			GameScreen.state = oldState;
			if (activated) {
				Util.writeRecord(new StringBuffer().append(GameCanvas.gameName).append(
						"reg").toString(), "TRUE");
				s.pushResult(sms.posX, sms.posY, GameScreen.activeAction, true);
			} else {
				s.pushResult(sms.posX, sms.posY, GameScreen.activeAction, false);
			}
		}
	}
}
