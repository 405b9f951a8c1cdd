/*
 * Each case begins on the main menu left by Phone.start or by the case before, and returns to it,
 * so the cases can run in any order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2, 4 (no save) and 5: each case starts and ends on the main menu. */
public class StartTest {
	static GameCanvas game;
	static boolean titleLoaded;

	@BeforeClass
	public static void start() {
		game = Phone.start();
		// Read once at start, so the check below sees the title as the logos left it, whatever
		// case ran before.
		titleLoaded = game.titleImage != null;
	}

	@Test
	public void logosEndOnTheMainMenu() {
		assertEquals(1, game.screenState);
		assertEquals(0, game.subState);
		assertTrue(titleLoaded);
		assertNotNull(game.roleSprite);
		assertNotNull(game.spriteSheets[2]);
	}

	@Test
	public void cursorWrapsBothWays() {
		// Puts the cursor on item 0 first, since an earlier case may have left it elsewhere.
		while (game.menuCursor != 0) {
			Phone.press(-2);
		}
		Phone.press(-1);
		assertEquals(4, game.menuCursor);
		Phone.press(-2);
		assertEquals(0, game.menuCursor);
	}

	@Test
	public void helpAndAboutPageAndGoBack() {
		for (int item = 2; item <= 3; item++) {
			// Reset each time so the press down always turns to page 1.
			Phone.onFrameThread(() -> game.textPage = 0);
			while (game.menuCursor != item) {
				Phone.press(-2);
			}
			Phone.press(53);
			// Items 2 and 3 open subStates 3 and 4, and -7 goes back to the menu.
			assertEquals(item + 1, game.subState);
			Phone.press(-2);
			assertEquals(1, game.textPage);
			Phone.press(-1);
			assertEquals(0, game.textPage);
			Phone.press(-7);
			assertEquals(0, game.subState);
			assertEquals(1, game.screenState);
		}
	}

	@Test
	public void continueWithNoSaveSaysSoAndStaysOnTheMenu() {
		while (game.menuCursor != 1) {
			Phone.press(-2);
		}
		Phone.press(53);
		Phone.waitFor(() -> game.messageShown, 5);
		// Holds only while no save exists in the in-memory store.
		assertEquals("没有进度", Phone.closeMessages().trim());
		assertEquals(1, game.screenState);
		assertEquals(0, game.subState);
	}
}
