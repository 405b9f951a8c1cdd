/*
 * Checks the character menu that key -7 opens on the map, and the battle commands that reach the
 * same equip, item and magic screens; cases set stats on the frame thread, open a page and compare
 * dialogText, stats and item counts. heroSlot is the member tab on the map and the acting member
 * in battle, with slots 2 to 4 held by summons.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15-18: the character menu's status, equip, item and magic pages, on the map and in battle. */
public class MenuTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
	}

	/** Opens the character menu on the map and the page under status command 0-2. */
	static void openPage(int command) {
		// -2 steps the command cursor down until it reaches the page wanted; 53 opens it.
		Phone.press(-7);
		while (game.menuCursorSecondary != command) {
			Phone.press(-2);
		}
		Phone.press(53);
	}

	@Test
	public void statusTabsFollowTheJoinAndTheSummons() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> game.encounterRate = 0);
		Phone.press(-7);
		// With only the hero joined, right stays on tab 0.
		Phone.press(-4);
		assertEquals(0, game.heroSlot);
		Phone.onFrameThread(() -> game.heroStats[1][0] = 1);
		Phone.press(-4);
		assertEquals(1, game.heroSlot);
		Phone.press(-4);
		assertEquals(0, game.heroSlot);
		Phone.press(-7);
		// The join is undone so the walk below adds her through the event.
		Phone.onFrameThread(() -> game.heroStats[1][0] = 0);
		// 葡灵丝 joins at 9,10 and teaches the summons.
		Phone.walk(-1);
		Phone.walk(-4);
		Phone.walk(-4);
		Phone.walk(-1);
		Phone.press(53);
		String said = Phone.closeMessages();
		assertTrue(said, said.contains("我是葡灵丝"));
		assertEquals(1, game.heroStats[1][0]);
		Phone.press(-7);
		// After the event tabs 1 to 4 exist; right wraps from 4 back to 0 and left from 0 to 4.
		for (int slot = 1; slot <= 4; slot++) {
			Phone.press(-4);
			assertEquals(slot, game.heroSlot);
		}
		Phone.press(-4);
		assertEquals(0, game.heroSlot);
		Phone.press(-3);
		assertEquals(4, game.heroSlot);
	}

	@Test
	public void equipOnTheMapAndForTheActingMemberInBattle() {
		Phone.newAdventure();
		openPage(0);
		Phone.press(53);
		// The first slot rejects the sword; one press down reaches the slot that takes it.
		Phone.press(53);
		assertEquals("青铜剑不能装在此位置！", game.dialogText);
		Phone.closeMessages();
		Phone.press(-2);
		Phone.press(53);
		Phone.press(53);
		assertEquals("斯尔德装备上青铜剑", game.dialogText);
		Phone.closeMessages();
		// The sword adds 1 to stat 6, and its item id 20 goes into stat 21.
		assertEquals(6, game.heroStats[0][6]);
		assertEquals(20, game.heroStats[0][21]);
		Phone.press(-2);
		Phone.press(53);
		Phone.press(53);
		assertEquals("斯尔德卸下青铜剑\n", game.dialogText);
		Phone.closeMessages();
		assertEquals(5, game.heroStats[0][6]);
		// Taking it off returns it to the bag and stat 6 to 5.
		assertEquals(1, game.itemCounts[20][0]);
		Phone.press(-7);
		Phone.press(-7);
		// 葡灵丝's page is the last one shown before the battle.
		Phone.onFrameThread(() -> {
			game.heroStats[1][0] = 1;
			game.itemCounts[21][0] = 1;
		});
		// Opening the menu, moving to her tab and closing leaves her page the last one shown.
		Phone.press(-7);
		Phone.press(-4);
		Phone.press(-7);
		Phone.battle(3);
		// Command 3 is equip; the two down-and-confirm pairs pick the slot and the item.
		Phone.command(3);
		Phone.press(-2);
		Phone.press(53);
		Phone.press(-2);
		Phone.press(53);
		assertEquals("斯尔德装备上白金剑", game.dialogText);
		assertEquals(21, game.heroStats[0][21]);
		assertEquals(11, game.heroStats[0][6]);
		// The acting member gets it, not the last page shown: her stat 21 stays 0 and her stat 6
		// stays 9, while the hero's attack goes from 5 to 11.
		assertEquals(0, game.heroStats[1][21]);
		assertEquals(9, game.heroStats[1][6]);
	}

	@Test
	public void itemsOnTheMapAtOnceAndInBattleOnATarget() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> {
			game.heroStats[0][2] = 5;
			game.itemCounts[2][0] = 1;
		});
		openPage(1);
		// On the map an item acts at once on the member shown, raising HP from 5 to 20 and
		// spending the only chocolate.
		Phone.press(53);
		assertEquals("斯尔德使用了一个巧克力", game.dialogText);
		assertEquals(20, game.heroStats[0][2]);
		assertEquals(0, game.itemCounts[2][0]);
		Phone.closeMessages();
		Phone.press(-7);
		Phone.press(-7);
		Phone.onFrameThread(() -> {
			game.heroStats[1][0] = 1;
			game.heroStats[1][2] = 10;
			game.itemCounts[0][0] = 2;
		});
		Phone.battle(3);
		Phone.command(1);
		Phone.press(53);
		// In battle an item goes on to target choice, subState 4, where -2 moves to the second
		// member.
		assertEquals(4, game.subState);
		Phone.press(-2);
		Phone.press(53);
		// Choosing a target ends the hero's turn, so the second member acts next, and one bread is
		// held back at once.
		assertEquals(1, game.heroSlot);
		assertEquals(1, game.itemCounts[0][0]);
		Phone.command(4);
		// Command 4, cancel, steps back to the hero and returns the bread.
		assertEquals(0, game.heroSlot);
		assertEquals(2, game.itemCounts[0][0]);
		Phone.command(1);
		Phone.press(53);
		Phone.press(-2);
		Phone.press(53);
		Phone.command(0);
		Phone.press(53);
		// The bread is used in the round: one left, and her HP 10 + 15 = 25.
		Phone.round();
		assertEquals(1, game.itemCounts[0][0]);
		assertEquals(25, game.heroStats[1][2]);
	}

	@Test
	public void spellsCostMpAndCancelRefundsNoSpell() {
		Phone.newAdventure();
		Phone.onFrameThread(() -> {
			GameCanvas.random.setSeed(3);
			game.heroStats[0][24] = 1;
			game.heroStats[0][3] = 20;
			game.heroStats[1][0] = 1;
			game.heroStats[1][24] = 1;
			game.itemCounts[49][0] = 2;
		});
		// Both members know spell 1, the hero with 20 MP, and 999 enemy HP keeps the battle going.
		Phone.battle(4);
		Phone.onFrameThread(() -> game.battleUnits[0][1] = 999);
		Phone.command(2);
		Phone.press(53);
		Phone.command(2);
		Phone.press(53);
		// Her cast takes one more 53 than the hero's before the round runs.
		Phone.press(53);
		Phone.round();
		// 30 * 2 + 15 = 75, + 2 * 75 / 5 + 1 = 106, - 3 / 2
		assertEquals(999 - 105, game.battleUnits[0][1]);
		// Her MP is 13 after her cast.
		assertEquals(13, game.heroStats[1][3]);
		Phone.command(0);
		Phone.press(53);
		// 5 MP is below her spell's cost, so the cast is refused with MP不足.
		Phone.onFrameThread(() -> game.heroStats[1][3] = 5);
		Phone.command(2);
		Phone.press(53);
		assertEquals("MP不足", game.dialogText);
		Phone.closeMessages();
		Phone.press(-7);
		Phone.onFrameThread(() -> game.heroStats[1][3] = 25);
		Phone.command(2);
		Phone.press(53);
		Phone.press(53);
		// With 25 MP her cast goes through and the turn passes to slot 2.
		assertEquals(2, game.heroSlot);
		Phone.command(4);
		// Cancel returns to her turn, and item 24 stays at 0.
		assertEquals(1, game.heroSlot);
		assertEquals(0, game.itemCounts[24][0]);
	}
}
