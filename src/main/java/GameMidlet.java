/*
 * Keeps its one instance in the static midlet field from the constructor on, builds a single
 * GameCanvas on the first startApp and shows that same canvas on every later start; destroyApp
 * only tells the platform the MIDlet is finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The program's start: the MIDlet that the phone creates. It shows the one GameCanvas. */
public final class GameMidlet extends MIDlet {
	public static GameMidlet midlet;
	public GameCanvas canvas;

	public GameMidlet() {
		midlet = this;
	}

	public final void startApp() {
		// A start after a pause shows the same canvas again.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
