/*
 * Runs MicroEmulator headless in the test JVM and steps the game on its own frame thread: every
 * change to game state goes through Display.callSerially, and every wait polls a field the game
 * updates, such as frameStartTime, keyCode or screenState, until it holds or a time limit fails
 * the test. start must run first, since the other helpers read the game field it sets.
 */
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
		// Set before MicroEmulator starts, so AWT never tries to open a window.
		System.setProperty("java.awt.headless", "true");
		// In-memory record stores keep saves for this run only; the system class loader makes the
		// MIDlet's classes the ones the test sees, so static fields such as GameMidlet.midlet and
		// GameCanvas.random are shared.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		waitFor(() -> GameMidlet.midlet != null
				&& Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameCanvas, 10);
		game = (GameCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
		// screenState 1 is the main menu, reached after the logos.
		waitFor(() -> game.screenState == 1, 20);
		return game;
	}

	public static void waitFor(BooleanSupplier condition, int seconds) {
		// The long multiply keeps large timeouts from overflowing an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the deadline, so one already true never fails; otherwise
		// it is polled every 20 ms.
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
		// callSerially runs the task on the event thread, so it never lands halfway through a
		// frame; the latch blocks the test until it has run and fails after 10 s.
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
		// Counts n + 1 changes of frameStartTime, because the first change may only end a frame
		// already under way: frames(1) waits for two frame starts.
		for (int i = 0; i <= n; i++) {
			final long start = game.frameStartTime;
			waitFor(() -> game.frameStartTime != start, 10);
		}
	}

	/** Presses and releases a key, and waits until a frame has taken it. */
	public static void press(int key) {
		onFrameThread(() -> game.keyPressed(key));
		// seen[0] is the last frame start observed and seen[1] how many new frames have begun
		// since the press.
		final long[] seen = { game.frameStartTime, 0 };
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

	/**
	 * Pages through messages until no message or event is left, or a battle starts, and returns
	 * their text, a line each.
	 */
	public static String closeMessages() {
		StringBuilder seen = new StringBuilder();
		String last = null;
		long end = System.currentTimeMillis() + 30000;
		// Stops early when a battle begins, so battle messages are left for fight.
		while ((game.messageShown || game.eventPending) && game.screenState != 3) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			String text = game.dialogText;
			// A text that stays up across several polls is recorded once; two equal messages in a
			// row also come out as one line.
			if (game.messageShown && !text.equals(last)) {
				seen.append(text).append('\n');
				last = text;
			}
			if (game.messageShown) {
				press(53);
			} else {
				// An event between messages gets a frame to run on.
				frames(1);
			}
		}
		return seen.toString();
	}

	/** Takes one step with an arrow key on the map: pressed for a frame, then released. */
	public static void walk(int key) {
		onFrameThread(() -> game.keyPressed(key));
		frames(1);
		onFrameThread(() -> game.keyReleased(key));
		// moveState 1 is taken as the sign the step is over; a blocked step, which only turns the
		// player, also ends there.
		waitFor(() -> game.moveState == 1, 5);
	}

	/** From anywhere, back to the main menu. */
	public static void toMainMenu() {
		onFrameThread(() -> {
			// Forces the state by hand rather than through menus, so it works from the map, a
			// message or an event.
			game.clearMap();
			game.eventPending = game.messageShown = false;
			game.screenState = 1;
			game.subState = 0;
			game.menuCursor = 0;
		});
	}

	/** From anywhere, into a new adventure, past its opening. */
	public static String newAdventure() {
		toMainMenu();
		// menuCursor is 0 after toMainMenu, so 5 picks the first item and starts a new adventure.
		press(53);
		waitFor(() -> game.screenState == 2 && game.subState == 0 && game.eventPending, 10);
		return closeMessages();
	}

	/** Fights with the first command (攻击) on the first target until the battle ends. */
	public static String fight() {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 60000;
		while (game.screenState == 3) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (game.messageShown) {
				// Each message is recorded when first seen, then 5 is pressed until it is gone.
				seen.append(game.dialogText).append('\n');
				while (game.messageShown) {
					press(53);
				}
			} else if (game.subState == 1) {
				// subState 1 asks for a command; 4 asks for a target, which 5 confirms on the
				// first one.
				command(0);
			} else if (game.subState == 4) {
				press(53);
			} else {
				frames(1);
			}
		}
		return seen.toString();
	}

	/** Starts a battle with enemies of the given kinds, as an event does, and waits for a command. */
	public static void battle(int... kinds) {
		onFrameThread(() -> {
			game.clearBattleState();
			for (int kind : kinds) {
				game.addBattleUnit(kind);
			}
			game.startBattle();
		});
		// subState 1 is the first command prompt.
		waitFor(() -> game.subState == 1, 10);
	}

	/** Picks a battle command (攻击 物品 魔法 装备 取消) for the acting member. */
	public static void command(int index) {
		// -2 steps down the command menu until index is reached.
		while (game.menuIndex != index) {
			press(-2);
		}
		press(53);
	}

	/** Waits until the round has run: the next command, or the result. */
	public static void round() {
		// subState 7 is the battle result.
		waitFor(() -> game.subState == 1 || game.subState == 7, 30);
	}
}
