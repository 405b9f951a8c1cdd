/*
 * Drives battles through Phone: each case starts a fresh adventure, sets stats and the random seed
 * on the frame thread so no frame sees half a change, then picks commands and confirms with key
 * 53, the 5 key, and checks HP, turn order, experience and messages. Seeding GameCanvas.random
 * fixes every roll, so the expected numbers hold only with the seeds used here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11-14: encounters, attacks, enemy attacks, battle ends, level ups and summons. */
public class BattleTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() {
		game = Phone.start();
	}

	@Test
	public void aStepRollsAnEncounterOfTheMapsKinds() {
		Phone.newAdventure();
		assertEquals(50, game.encounterRate);
		// Seed 38 rolls under 50 per mille, then three enemies of kinds 3, 4, 4.
		Phone.onFrameThread(() -> GameCanvas.random.setSeed(38));
		// One step up on the map is enough to roll the encounter.
		Phone.walk(-1);
		Phone.waitFor(() -> game.screenState == 3, 5);
		assertEquals(3, game.battleUnits[0][0]);
		assertEquals(4, game.battleUnits[1][0]);
		assertEquals(4, game.battleUnits[2][0]);
		// Column 1 of a battle unit is its HP, 20 for the last enemy here.
		assertEquals(20, game.battleUnits[2][1]);
	}

	@Test
	public void attacksWinWithExperienceDropsAndALevelUp() {
		Phone.newAdventure();
		Phone.battle(3);
		Phone.onFrameThread(() -> {
			GameCanvas.random.setSeed(3);
			game.enemyStats[3][6] = 1000;
			game.heroExp[0] = 28;
			game.heroStats[0][6] = 20;
			game.heroStats[0][18] = 3;
			// 22 HP is one more than the first hit takes, so the enemy comes out of round one with
			// exactly 1 HP.
			game.battleUnits[0][1] = 22;
		});
		// Command 0 is 攻击 and 53 confirms the first target.
		Phone.command(0);
		Phone.press(53);
		Phone.round();
		// 20 + 20 * 3 / 20 - 2
		assertEquals(1, game.battleUnits[0][1]);
		// Dropping attack to 1 makes the level-up's rise to 3 in stat 6 visible below, and the hit
		// still takes the enemy's last HP.
		Phone.onFrameThread(() -> game.heroStats[0][6] = 1);
		Phone.command(0);
		Phone.press(53);
		Phone.round();
		// Experience 28 plus the 2 won reaches level 2; the bread drop lands in itemCounts[0][0].
		assertEquals("战斗获胜！获得面包，得到2点经验值！斯尔德等级上升至2级！\n", Phone.fight());
		assertEquals(2, game.screenState);
		assertEquals(1, game.itemCounts[0][0]);
		assertEquals(2, game.heroStats[0][1]);
		assertEquals(23, game.heroStats[0][4]);
		assertEquals(3, game.heroStats[0][6]);
	}

	@Test
	public void enemiesHitWithTheirMinimumAndAllDownEndsTheGame() {
		Phone.newAdventure();
		Phone.battle(4);
		Phone.onFrameThread(() -> {
			GameCanvas.random.setSeed(3);
			// Stat 2 is HP: 4 minus the 3-point hit below leaves 1.
			game.heroStats[0][2] = 4;
			game.heroStats[0][7] = 10;
			game.heroStats[0][19] = 4;
		});
		Phone.command(0);
		Phone.press(53);
		Phone.round();
		// 15 - (10 + 10 * 4 / 20)
		assertEquals(1, game.heroStats[0][2]);
		// Defense 100 is far above the enemy's 15, yet the next hit still takes the last HP, and
		// with the only member down the game returns to the main menu, screenState 1.
		Phone.onFrameThread(() -> game.heroStats[0][7] = 100);
		Phone.command(0);
		Phone.press(53);
		Phone.round();
		assertEquals(0, game.heroStats[0][2]);
		assertEquals("一切都结束了。\n", Phone.fight());
		assertEquals(1, game.screenState);
	}

	@Test
	public void theFasterActsFirst() {
		Phone.newAdventure();
		Phone.battle(3);
		// In battleOrder 0 is the hero and 10 the first enemy; at the starting speed the enemy
		// goes first.
		assertEquals(10, game.battleOrder[0]);
		// Raising stat 8 to 3 puts the hero ahead in the next battle.
		Phone.onFrameThread(() -> game.heroStats[0][8] = 3);
		Phone.battle(3);
		assertEquals(0, game.battleOrder[0]);
		assertEquals(10, game.battleOrder[1]);
	}

	@Test
	public void the35thAttackRaisesProficiency() {
		Phone.newAdventure();
		Phone.battle(3);
		Phone.onFrameThread(() -> {
			// 999 HP keeps the enemy alive, so the proficiency message is not followed by the
			// battle result.
			game.battleUnits[0][1] = 999;
			// 34 attacks are already counted, so this command is the 35th and lifts stat 18 from 0
			// to 1.
			game.heroStats[0][16] = 34;
		});
		Phone.command(0);
		Phone.press(53);
		Phone.waitFor(() -> game.messageShown, 10);
		assertEquals("攻击熟练度上升", game.dialogText);
		assertEquals(1, game.heroStats[0][18]);
	}

	@Test
	public void secondMemberLearnsHerFirstSpellAtLevel5() {
		Phone.newAdventure();
		// She is joined by hand; the one-HP fight below lifts her to level 5 and sets her stat 24
		// to 1.
		Phone.onFrameThread(() -> game.heroStats[1][0] = 1);
		Phone.battle(3);
		Phone.onFrameThread(() -> game.battleUnits[0][1] = 1);
		String said = Phone.fight();
		assertTrue(said, said.contains("葡灵丝等级上升至5级！葡灵丝学会闪电术"));
		assertEquals(1, game.heroStats[1][24]);
	}

	@Test
	public void summonJoinsNextRoundAndKeepsItsExperience() {
		Phone.newAdventure();
		// Two fights check that the summon's experience carries over: after fight 1 it holds
		// expTable[3] + 2, after fight 2 expTable[3] + 4.
		for (int fight = 1; fight <= 2; fight++) {
			Phone.battle(3);
			Phone.onFrameThread(() -> {
				// Stat 24 at 1 gives the hero the summon spell, 20 MP pays its 12, and 999 enemy
				// HP keeps the battle going through the cast.
				game.heroStats[0][24] = 1;
				game.heroStats[0][3] = 20;
				game.battleUnits[0][1] = 999;
			});
			Phone.command(2);
			Phone.press(53);
			Phone.round();
			assertEquals(0, game.summonKind);
			// The summon takes party slot 2 as soon as the cast resolves.
			assertEquals(1, game.heroStats[2][0]);
			// The spell costs 12 MP, counts a cast and takes no item.
			assertEquals(8, game.heroStats[0][3]);
			assertEquals(fight, game.itemCounts[46][1]);
			assertEquals(0, game.itemCounts[17][0]);
			Phone.command(0);
			Phone.press(53);
			// The summon gets its command in the second round.
			assertEquals(2, game.heroSlot);
			// With one HP left, Phone.fight ends the battle in the next round.
			Phone.onFrameThread(() -> game.battleUnits[0][1] = 1);
			Phone.fight();
			assertEquals(game.expTable[3] + 2 * fight, game.summonExp[0]);
		}
	}
}
