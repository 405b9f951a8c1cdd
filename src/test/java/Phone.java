import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game as MicroEmulator does, headless, and drives it from a test. */
public final class Phone {
	public static GameCanvas game;

	/** Starts the MIDlet and waits for the main menu. */
	public static GameCanvas start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		waitFor(() -> GameMidlet.midlet != null
				&& Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameCanvas, 10);
		game = (GameCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
		waitFor(() -> game.screenState == 1, 20);
		return game;
	}

	public static void waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs a set-up on the frame thread, between frames. */
	public static void onFrameThread(Runnable task) {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
			task.run();
			done.countDown();
		});
		try {
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until n whole frames have run. */
	public static void frames(int n) {
		for (int i = 0; i <= n; i++) {
			final long start = game.frameStartTime;
			waitFor(() -> game.frameStartTime != start, 10);
		}
	}

	/** Presses and releases a key, and waits until a frame has taken it. */
	public static void press(int key) {
		onFrameThread(() -> game.keyPressed(key));
		final long start = game.frameStartTime;
		final long[] seen = { start, 0 };
		// Taken once a handler clears it; a key that no handler clears waits two frames.
		waitFor(() -> {
			if (game.frameStartTime != seen[0]) {
				seen[0] = game.frameStartTime;
				seen[1]++;
			}
			return game.keyCode == 8888 || seen[1] >= 2;
		}, 10);
		onFrameThread(() -> game.keyReleased(key));
	}

	/** Pages through open messages, collecting their text. */
	public static String closeMessages() {
		StringBuilder seen = new StringBuilder();
		while (game.messageShown) {
			String text = game.dialogText;
			if (text != null && seen.indexOf(text) < 0) {
				seen.append(text).append('\n');
			}
			press(53);
		}
		return seen.toString();
	}
}
