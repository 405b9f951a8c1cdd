/*
 * Moves the main-menu cursor up from 0, which wraps to the last item 4, confirms it, and expects
 * screen 100, then runFlag to fall with frameCounter at 15 and the emulator to drop the game's
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: 退出游戏 shows the closing screen, then the MIDlet is destroyed. */
public class ExitTest {
	@Test
	public void exitShowsThanksThenDestroys() throws Exception {
		GameCanvas game = Phone.start();
		Phone.press(-1);
		assertEquals(4, game.menuCursor);
		Phone.press(53);
		Phone.waitFor(() -> game.screenState == 100, 5);
		Phone.waitFor(() -> !GameCanvas.runFlag, 10);
		assertEquals(15, game.frameCounter);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet, 5);
	}
}
