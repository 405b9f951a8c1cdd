/*
 * Plays the two maps from the main menu through Phone, with keys -1 to -4 walking up, down, left
 * and right and 53 confirming. Positions and flags are set on the frame thread, and most cases
 * zero encounterRate after every map load so random battles don't break into a walk. Each case
 * starts from a fresh adventure except where a save or the opening itself is under test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 4, 7-10, 19 and 20 on the two shipped maps. */
public class MapTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
	}

	@Test
	public void newAdventureEntersTheWoodAndRunsTheOpening() {
		Phone.toMainMenu();
		Phone.onFrameThread(() -> {
			// Level 7 and flag 12 are set beforehand so the asserts below show that a new
			// adventure resets both.
			game.heroStats[0][1] = 7;
			game.flags[12] = 1;
		});
		Phone.press(53);
		Phone.waitFor(() -> game.screenState == 2 && game.subState == 3, 5);
		// mapId counts from 1, hence the - 1 into mapNames.
		assertEquals("魔法树林", game.mapNames[game.mapId - 1]);
		Phone.waitFor(() -> game.subState == 0 && game.eventPending, 10);
		assertEquals(7, game.playerX);
		assertEquals(12, game.playerY);
		// Facing 2 is up, as the walking case shows.
		assertEquals(2, game.facing);
		Phone.waitFor(() -> game.messageShown, 5);
		assertEquals(0, game.dialogIcon);
		String said = Phone.closeMessages();
		// The opening hands over the sword, item 20, in column 0 of itemCounts.
		assertTrue(said, said.contains("获得1青铜剑"));
		assertEquals(1, game.itemCounts[20][0]);
		assertEquals(1, game.heroStats[0][1]);
		assertEquals(0, game.flags[12]);
	}

	@Test
	public void walkingStepsTurnsAtWallsAndTheCameraStopsAtTheEdge() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> game.encounterRate = 0);
		// The camera starts one column in; the first step left moves it to 0, but over five more
		// steps it only reaches -1 while the player goes from 6 to 1.
		assertEquals(1, game.viewX);
		Phone.walk(-3);
		assertEquals(6, game.playerX);
		assertEquals(0, game.viewX);
		for (int i = 0; i < 5; i++) {
			Phone.walk(-3);
		}
		assertEquals(1, game.playerX);
		assertEquals(-1, game.viewX);
		Phone.walk(-1);
		assertEquals(11, game.playerY);
		assertEquals(2, game.facing);
		// At x = 1 a step left meets a wall: the player only turns, to facing 4, and stays put.
		Phone.walk(-3);
		assertEquals(1, game.playerX);
		assertEquals(4, game.facing);
	}

	@Test
	public void messagesPageTwoLinesAtATimeAndTheMapWaits() {
		Phone.newAdventure();
		// 23 characters run past two lines, so the message has a second page to scroll to.
		Phone.onFrameThread(() -> game.showMessage("一二三四五六七八九十一二三四五六七八九十一二三", -1));
		// While a message is up the arrow keys scroll it and the player neither moves nor turns.
		Phone.press(-3);
		assertEquals(0, game.dialogScroll);
		assertEquals(7, game.playerX);
		assertEquals(2, game.facing);
		Phone.press(-2);
		assertEquals(1, game.dialogScroll);
		Phone.press(-1);
		assertEquals(0, game.dialogScroll);
		// Two presses of 5 are needed before the message is gone.
		Phone.press(53);
		Phone.press(53);
		assertFalse(game.messageShown);
	}

	@Test
	public void villagerGivesOnceThenTalksOnly() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> game.encounterRate = 0);
		// From 7,12: up to 7,11, left twice to 5,11, then the last step up is blocked and only
		// turns the player to face up.
		Phone.walk(-1);
		Phone.walk(-3);
		Phone.walk(-3);
		Phone.walk(-1);
		assertEquals(5, game.playerX);
		assertEquals(11, game.playerY);
		Phone.press(53);
		String said = Phone.closeMessages();
		assertTrue(said, said.contains("获得2面包"));
		assertEquals(2, game.itemCounts[0][0]);
		// Flag 10 marks the gift as given, so the second talk gives only the parting line.
		assertEquals(1, game.flags[10]);
		Phone.press(53);
		assertEquals("路上小心。\n", Phone.closeMessages());
		assertEquals(2, game.itemCounts[0][0]);
	}

	@Test
	public void springRestoresTheParty() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> {
			game.encounterRate = 0;
			game.heroStats[0][2] = 1;
			game.heroStats[0][3] = 0;
		});
		for (int i = 0; i < 4; i++) {
			// Four steps right bring the player to the spring; 5 then uses it.
			Phone.walk(-4);
		}
		Phone.press(53);
		assertEquals("清凉的泉水恢复了全员的体力。\n", Phone.closeMessages());
		// HP refills from 1 to 20 and MP from 0 to 7.
		assertEquals(20, game.heroStats[0][2]);
		assertEquals(7, game.heroStats[0][3]);
	}

	@Test
	public void battleOpensThePassageWhichStaysOpenAfterTheSewer() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> {
			game.encounterRate = 0;
			// Attack 200 and 999 HP and max HP let Phone.fight win the event battle without losing
			// the hero.
			game.heroStats[0][6] = 200;
			game.heroStats[0][2] = game.heroStats[0][4] = 999;
			// One step up from here starts the event.
			game.playerX = 10;
			game.playerY = 8;
		});
		Phone.walk(-1);
		assertEquals("有怪物挡住了去路！\n", Phone.closeMessages());
		assertEquals(3, game.screenState);
		// The event lists kind 4 before kind 3.
		assertEquals(4, game.battleUnits[0][0]);
		assertEquals(3, game.battleUnits[1][0]);
		Phone.fight();
		Phone.closeMessages();
		// Flag 12 records the win, and the way north is open: the next four steps up take y to 6,
		// 5, 4 and 3.
		assertEquals(1, game.flags[12]);
		for (int y = 6; y > 2; y--) {
			Phone.walk(-1);
			assertEquals(y, game.playerY);
		}
		// The next step up leaves the wood for the sewer, which loads through subState 3 and
		// returns to 0 when done.
		Phone.walk(-1);
		Phone.waitFor(() -> game.subState == 3, 5);
		assertEquals("下水道", game.mapNames[game.mapId - 1]);
		Phone.waitFor(() -> game.subState == 0, 10);
		// Each load sets the map's own encounter rate, so it is zeroed again.
		Phone.onFrameThread(() -> game.encounterRate = 0);
		assertEquals(2, game.playerX);
		assertEquals(12, game.playerY);
		// Stepping down at the sewer's entry, 2,12, loads the wood again.
		Phone.walk(-2);
		Phone.waitFor(() -> game.subState == 3, 5);
		assertEquals("魔法树林", game.mapNames[game.mapId - 1]);
		Phone.waitFor(() -> game.subState == 0, 10);
		Phone.onFrameThread(() -> game.encounterRate = 0);
		// Back in the wood one step down lands on 10,5, so the passage is still open.
		Phone.walk(-2);
		assertEquals(10, game.playerX);
		assertEquals(5, game.playerY);
	}

	@Test
	public void bossBattleChainsToTheEndingAndTheMainMenu() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> {
			game.heroStats[0][6] = 500;
			game.heroStats[0][2] = game.heroStats[0][4] = 999;
			game.playerX = 8;
			game.playerY = 4;
			// The position is set before loadMap(3), so the map opens with the hero at 8,4.
			game.loadMap(3);
		});
		Phone.waitFor(() -> game.subState == 0 && game.mapId == 3, 10);
		Phone.onFrameThread(() -> game.encounterRate = 0);
		Phone.walk(-1);
		// The step up faces the boss, and 5 starts the speech that leads into a battle with kind
		// 7.
		Phone.press(53);
		assertTrue(Phone.closeMessages().contains("你们终于来了。"));
		Phone.waitFor(() -> game.screenState == 3, 5);
		assertEquals(7, game.battleUnits[0][0]);
		Phone.fight();
		String said = Phone.closeMessages();
		// After the win the ending text runs and the game goes back to the main menu.
		assertTrue(said, said.contains("黑暗的力量消散了。"));
		Phone.waitFor(() -> game.screenState == 1, 5);
		assertEquals(0, game.subState);
	}

	@Test
	public void savesAreRestoredFromTheMenuAndFromTheSystemMenu() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> {
			game.encounterRate = 0;
			game.flags[10] = 1;
			// Flag, item and join are changed before saving so a load can be told from the fresh
			// state.
			game.itemCounts[5][0] = 3;
			game.heroStats[1][0] = 1;
		});
		// One step left puts the save point at 6,12.
		Phone.walk(-3);
		Phone.press(-6);
		assertEquals(2, game.subState);
		// The pause cursor is forced to 0, so one press down picks entry 1, which saves.
		Phone.onFrameThread(() -> game.pauseCursor = 0);
		Phone.press(-2);
		Phone.press(53);
		assertEquals("保存成功\n", Phone.closeMessages());
		// Two more presses down reach entry 3, which returns to the main menu.
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(53);
		assertEquals(1, game.screenState);
		Phone.onFrameThread(() -> {
			game.flags[10] = 0;
			game.itemCounts[5][0] = 0;
			game.heroStats[1][0] = 0;
			// The values are wiped and item 1, continue, is chosen, so only a load from the save
			// can bring them back.
			game.menuCursor = 1;
		});
		Phone.press(53);
		Phone.waitFor(() -> game.screenState == 2 && game.subState == 0, 10);
		assertSaved();
		Phone.onFrameThread(() -> {
			game.flags[10] = 0;
			game.itemCounts[5][0] = 0;
			game.heroStats[1][0] = 0;
			game.encounterRate = 0;
		});
		// Moving to 6,11 first shows that the pause menu's load puts the player back at 6,12.
		Phone.walk(-1);
		Phone.press(-6);
		// Pause entry 2 loads the save, reloading the map through subState 3.
		Phone.onFrameThread(() -> game.pauseCursor = 2);
		Phone.press(53);
		Phone.waitFor(() -> game.subState == 3, 5);
		Phone.waitFor(() -> game.subState == 0, 10);
		assertSaved();
	}

	/**
	 * Holds for both loads: the save keeps the map, the position, flag 10, item 5, the second
	 * member's join and the opening's sword. Phone.start uses in-memory record stores, so saves
	 * last only while the emulator runs.
	 */
	static void assertSaved() {
		assertEquals(1, game.mapId);
		assertEquals(6, game.playerX);
		assertEquals(12, game.playerY);
		assertEquals(1, game.flags[10]);
		assertEquals(3, game.itemCounts[5][0]);
		assertEquals(1, game.heroStats[1][0]);
		assertEquals(1, game.itemCounts[20][0]);
	}
}
