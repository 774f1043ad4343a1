/*
 * Plays one phone through the normal game as ordered steps sharing canvas c, each test starting
 * where the previous one left off. Stage progress saved in t3 is what t5 continues from, and the
 * high score quit in t4 is compared against in t6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One session of the normal game: stage, game over, hide, codes, pause, continue, ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	static MainCanvas c;

	@BeforeClass
	public static void startPhone() throws Exception {
		c = Phone.startInMainMenu();
	}

	/**
	 * A bomb dropped without moving costs a life: state 28, then back to 21.
	 */
	static void dieByOwnBomb() throws Exception {
		Phone.press('5');
		Phone.waitState(28);
		Phone.waitState(21);
	}

	@Test
	public void t1_job06_stageWalkBombLifeAndGameOver() throws Exception {
		// FIRE on main menu row 0 starts stage 0 with 2 lives and 3 of the 5 actor slots active.
		Phone.pressUntil(Phone.FIRE, 21);
		assertEquals("stage 1", 0, c.stage);
		assertEquals(2, c.lives);
		int enemies = 0;
		for (int i = 0; i < 5; i++) {
			enemies += c.actorState[i] != 0 ? 1 : 0;
		}
		assertEquals(3, enemies);
		Phone.hold(Phone.RIGHT, 3);
		assertTrue("walked right", c.playerX[0] > 18);
		Phone.press('5');
		assertEquals(1, c.bombs.size());
		assertEquals(1, c.bombsPlaced[0]);
		Phone.waitState(28);
		Phone.waitState(21);
		assertEquals("one life lost", 1, c.lives);
		dieByOwnBomb();
		assertEquals(0, c.lives);
		// With 0 lives, a further death leads to state 30; record 5 stays 0, and FIRE retries with
		// 2 lives.
		Phone.press('5');
		Phone.waitState(30);
		assertEquals("no stage to continue", 0, Phone.record(5));
		Phone.pressUntil(Phone.FIRE, 21);
		assertEquals("retry", 2, c.lives);
	}

	@Test
	public void t2_job14_hidingPausesAndClearsKeys() throws Exception {
		c.keyPressed(Phone.RIGHT);
		Phone.frames(2);
		// Showing another screen while RIGHT is down gives state 22 with keys cleared and 21 kept
		// to resume.
		SB.display.setCurrent(new Form("away"));
		Phone.waitState(22);
		assertEquals(0, c.heldKeys);
		assertEquals(21, c.resumeState);
		c.keyReleased(Phone.RIGHT);
		SB.display.setCurrent(c);
		Phone.pressUntil(Phone.FIRE, 21);
	}

	@Test
	public void t3_job13_codesToggleContactAndClearTheStage() throws Exception {
		Phone.type("#00#1");
		Phone.frames(2);
		assertTrue(MainCanvas.invincible);
		Phone.type("#00#1");
		Phone.frames(2);
		assertFalse(MainCanvas.invincible);
		// "#00#2" clears the stage through 23 and 20, saving stage 1 and the player's stats in
		// records 5, 3, 4 and 6.
		Phone.type("#00#2");
		Phone.waitState(23);
		Phone.waitState(20);
		assertEquals("stage 2", 1, c.stage);
		assertEquals(1, Phone.record(5));
		assertEquals(c.bombRange[0], Phone.record(3));
		assertEquals(c.maxBombs[0], Phone.record(4));
		assertEquals(c.powerFlags[0], Phone.record(6));
		assertTrue("clear bonus", c.score > 0);
		Phone.waitState(21);
	}

	@Test
	public void t4_job08_pauseResumesOrQuitsSavingTheHighScore() throws Exception {
		Phone.pressUntil(Phone.SOFT_RIGHT, 22);
		Phone.pressUntil(Phone.FIRE, 21);
		// After resuming once, a second state 22 with DOWN and FIRE returns to the menu and writes
		// the high score to record 1.
		Phone.pressUntil(Phone.SOFT_RIGHT, 22);
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 3);
		assertTrue(c.highScore > 0);
		assertEquals(c.highScore, Phone.record(1));
	}

	@Test
	public void t5_job07_continueResumesTheSavedStage() throws Exception {
		// FIRE to state 32, then DOWN and FIRE resume at the saved stage 1.
		Phone.pressUntil(Phone.FIRE, 32);
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 21);
		assertEquals(1, c.stage);
	}

	@Test
	public void t6_job13_codeJumpsToTheEnding() throws Exception {
		// A score above the high score shows that the ending saves it; record 5 is reset to 0.
		c.score = c.highScore + 100;
		Phone.type("#00#3");
		Phone.waitState(24);
		assertEquals(0, Phone.record(5));
		Phone.pressUntil(Phone.FIRE, 3);
		assertEquals(c.score, Phone.record(1));
	}
}
