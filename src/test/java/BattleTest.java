/*
 * Drives one emulated phone through battle mode as ordered steps that share the canvas c. Each
 * test starts on the screen where the previous one stopped, so the name-ascending method order,
 * set by the t1 to t5 prefixes, is required. Settings chosen in t1 feed the setup checked in t2,
 * and the rounds-to-win value picked in t2 decides when t5's match ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One session of battle: opponent settings, setup, rounds won and lost, a drawn round, the match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static MainCanvas c;

	@BeforeClass
	public static void startPhone() throws Exception {
		// DOWN then FIRE from the main menu reaches state 6, where t1 starts.
		c = Phone.startInMainMenu();
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 6);
	}

	@Test
	public void t1_job10_opponentSettingsChangeStatsAndAreSaved() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 9);
		assertEquals(0, c.opponentIndex);
		Phone.press(Phone.FIRE);
		// The first FIRE on row 0 moves opponent 0's type from 0 to 1.
		assertEquals("second name", 1, c.opponentType[0]);
		Phone.press(Phone.UP);
		// animFrame holds the cursor row, so UP from row 0 wraps to row 1.
		assertEquals("cursor wraps to the skill row", 1, c.animFrame);
		// Six presses raise skill 0 to 6; the stats checked belong to player slot 1.
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(6, c.opponentSkill[0]);
		assertEquals(3, c.bombRange[1]);
		assertEquals(3, c.maxBombs[1]);
		assertEquals(8, c.playerSpeed[1]);
		// A seventh press wraps skill to 0, and range drops back to 1.
		Phone.press(Phone.FIRE);
		assertEquals("skill wraps", 0, c.opponentSkill[0]);
		assertEquals(1, c.bombRange[1]);
		// Skill 1 is left set here; t2 checks it as bombRange[1] == 2.
		Phone.press(Phone.FIRE);
		Phone.pressUntil(Phone.SOFT_RIGHT, 6);
		// Leaving with SOFT_RIGHT has written records 8 and 10, each read as 1.
		assertEquals(1, Phone.record(8));
		assertEquals(1, Phone.record(10));
	}

	@Test
	public void t2_job09_battleSetupPicksRoundsAndArena() throws Exception {
		Phone.press(Phone.UP);
		assertEquals("cursor wraps to the last opponent", 3, c.animFrame);
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 7);
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 11);
		// Three rounds to win is what t5's loop of three wins relies on.
		assertEquals("rounds to win", 3, c.roundsToWin);
		Phone.press(Phone.UP);
		assertEquals("arena list wraps", 5, c.animFrame);
		Phone.pressUntil(Phone.FIRE, 14);
		assertEquals(5, c.arena);
		assertEquals("skill 1 from the settings", 2, c.bombRange[1]);
	}

	@Test
	public void t3_job11_opponentsPlayAndTheLastOneStandingWins() throws Exception {
		// Snapshot of slots 1 to 3; after 20 frames at least one coordinate must differ.
		int[] corners = {c.playerX[1], c.playerY[1], c.playerX[2], c.playerY[2], c.playerX[3], c.playerY[3]};
		Phone.frames(20);
		int[] now = {c.playerX[1], c.playerY[1], c.playerX[2], c.playerY[2], c.playerX[3], c.playerY[3]};
		assertFalse("opponents move", java.util.Arrays.equals(corners, now));
		// Dropping a bomb without moving makes the player its victim; the loop gives up after 20
		// seconds.
		Phone.press('5');
		long end = System.currentTimeMillis() + 20000;
		while (c.alive[0] && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertFalse("the player is out", c.alive[0]);
		Phone.frames(2);
		if (c.gameState == 14) {
			Phone.press(Phone.SOFT_LEFT);
		}
		Phone.waitState(18);
		int winner = c.winner;
		assertTrue("an opponent won", winner > 0);
		assertEquals(1, c.roundsWon[winner]);
		// Record 9 keeps one byte per opponent, with slot w in byte w-1: for winner 2, shift by 8,
		// then mask 0xff.
		assertEquals("opponent wins are kept", 1, Phone.record(9) >> (8 * (winner - 1)) & 0xff);
		Phone.pressUntil(Phone.FIRE, 14);
	}

	@Test
	public void t4_job13_codeDrawsTheRound() throws Exception {
		Phone.type("#00#4");
		Phone.waitState(16);
		assertEquals(0, c.roundsWon[0]);
		Phone.pressUntil(Phone.FIRE, 14);
	}

	@Test
	public void t5_job11_theMatchEndsWhenATallyReachesTheRounds() throws Exception {
		// Each "#00#2" wins a round for slot 0; the third win meets roundsToWin 3, so state 19
		// follows instead of 14.
		for (int round = 1; round <= 3; round++) {
			Phone.type("#00#2");
			Phone.waitState(18);
			assertEquals(0, c.winner);
			assertEquals(round, c.roundsWon[0]);
			Phone.press(Phone.FIRE);
			if (round < 3) {
				Phone.waitState(14);
			}
		}
		Phone.waitState(19);
		Phone.pressUntil(Phone.FIRE, 6);
	}
}
