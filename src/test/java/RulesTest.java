/*
 * Checks game rules on bare MainCanvas boards built by board(), calling methods directly and
 * private ones through call. startAndLeaveTheGame first takes the phone to state -1 so that no
 * running loop writes the canvas statics the boards share. Every test builds its own board, and
 * the seeded Random keeps random choices the same on every run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, on boards of their own. The phone's game is first taken to its
 * exit, so that no game loop shares the canvas statics with these boards.
 */
public class RulesTest {

	@BeforeClass
	public static void startAndLeaveTheGame() throws Exception {
		Phone.startInMainMenu();
		Phone.canvas.keyPressed(Phone.SOFT_RIGHT);
		Phone.waitState(-1);
		Phone.canvas.keyReleased(Phone.SOFT_RIGHT);
	}

	/** An empty arena: the outer walls and pillars of the template, every other cell open. */
	static MainCanvas board() {
		// The grid has 13 × 13 = 143 cells, with index y * 13 + x; only template walls (512) are
		// kept, and baseMap starts as a copy of cells.
		MainCanvas b = new MainCanvas();
		b.cells = new int[143];
		b.baseMap = new int[143];
		for (int i = 0; i < 143; i++) {
			b.cells[i] = b.baseGrid[i] == 512 ? 512 : 0;
		}
		System.arraycopy(b.cells, 0, b.baseMap, 0, 143);
		// A fixed seed keeps random placement the same on every run; music 0 keeps sound out.
		b.random = new Random(7);
		b.opponentType = new int[4];
		b.currentMusic = 0;
		return b;
	}

	static int cell(int x, int y) {
		return y * 13 + x;
	}

	static Bomb bomb(MainCanvas b, int x, int y, int range) {
		// Pixel centre of a cell is cell * 18 + 9: cell 5 gives 99. Each call counts one placed
		// bomb for slot 0.
		Bomb bomb = new Bomb(x * 18 + 9, y * 18 + 9, range, false, 0);
		b.bombs.addElement(bomb);
		b.bombsPlaced[0]++;
		return bomb;
	}

	/**
	 * The first declared method with this name and argument count is taken, so overloads are told
	 * apart only by count; int arguments arrive boxed as Integer.
	 */
	static Object call(MainCanvas b, String name, Object... args) throws Exception {
		for (Method m : MainCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(b, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void blastSpreadsUntilWallsBlocksItemsAndChainsBombs() throws Exception {
		MainCanvas b = board();
		// 256 marks a block, and 0x41 an item cell in the 0x40 | kind form used in the item test.
		b.cells[cell(7, 3)] = b.baseMap[cell(7, 3)] = 256;
		b.cells[cell(5, 5)] = b.baseMap[cell(5, 5)] = 0x41;
		// Only the range-3 bomb at (5,3) is exploded; the range-1 bomb at (3,3) is not.
		Bomb fired = bomb(b, 5, 3, 3);
		fired.exploded = true;
		Bomb chained = bomb(b, 3, 3, 1);
		call(b, "spreadBlast");
		assertEquals("own cell", 32, b.baseMap[cell(5, 3)]);
		assertEquals("inner vertical flame", 34, b.baseMap[cell(5, 2)]);
		assertEquals(34, b.baseMap[cell(5, 1)]);
		// Upward, (5,2) and (5,1) take flame 34 and the wall at (5,0) keeps 512. To the right, the
		// block at (7,3) becomes 263 and (8,3) stays 0.
		assertEquals("the outer wall stops it", 512, b.baseMap[cell(5, 0)]);
		assertEquals("inner horizontal flame", 37, b.baseMap[cell(6, 3)]);
		assertEquals("a block breaks and stops it", 263, b.baseMap[cell(7, 3)]);
		assertEquals(263, b.cells[cell(7, 3)]);
		assertEquals(0, b.baseMap[cell(8, 3)]);
		// The item at (5,5) becomes 111 in cells, and (5,6) beyond it stays 0.
		assertEquals("an item starts burning and stops it", 111, b.cells[cell(5, 5)]);
		assertEquals(0, b.baseMap[cell(5, 6)]);
		assertEquals(37, b.baseMap[cell(4, 3)]);
		assertEquals("the chained bomb stops it", 0, b.baseMap[cell(2, 3)]);
		// Reaching the unexploded bomb sets its timer to 1, so one tick later it explodes with
		// timer 6.
		assertEquals(1, chained.timer);
		b.updateBombs();
		assertTrue("the chained bomb goes off next tick", chained.exploded);
		assertEquals(6, chained.timer);
		// With the first bomb gone and baseMap rebuilt from cells, only the chained range-1 blast
		// remains: 36 at (2,3), nothing at (1,3).
		b.bombs.removeElement(fired);
		b.baseMap = new int[143];
		System.arraycopy(b.cells, 0, b.baseMap, 0, 143);
		call(b, "spreadBlast");
		assertEquals("range 1 ends in an end piece", 36, b.baseMap[cell(2, 3)]);
		assertEquals(0, b.baseMap[cell(1, 3)]);
	}

	@Test
	public void fuseExplodesUnlessArmedAndTheRemoteSetsArmedBombsOff() throws Exception {
		MainCanvas b = board();
		Bomb timed = bomb(b, 3, 3, 1);
		Bomb remote = bomb(b, 5, 3, 1);
		remote.armed = true;
		// Forty ticks use up the initial timer of 40.
		for (int i = 0; i < 40; i++) {
			b.updateBombs();
		}
		assertTrue(timed.exploded);
		assertFalse("armed bombs wait for the remote", remote.exploded);
		// Only the timed bomb has given its slot back; detonateBomb fires the armed one and brings
		// the count to 0.
		assertEquals(1, b.bombsPlaced[0]);
		b.detonateBomb();
		assertTrue(remote.exploded);
		assertEquals(0, b.bombsPlaced[0]);
		for (int i = 0; i < 6; i++) {
			b.updateBombs();
		}
		assertTrue("blasts end after 6 ticks", b.bombs.isEmpty());
	}

	@Test
	public void kickedBombSlidesToTheCellBeforeABlock() throws Exception {
		MainCanvas b = board();
		b.cells[cell(7, 3)] = b.baseMap[cell(7, 3)] = 256;
		Bomb kicked = bomb(b, 3, 3, 1);
		// Arguments are the pixel centre and direction 3, which moves toward larger x here.
		call(b, "kickBomb", 3 * 18 + 9, 3 * 18 + 9, 3);
		assertTrue(kicked.moving);
		for (int i = 0; i < 10; i++) {
			b.updateBombs();
		}
		assertFalse(kicked.moving);
		// The block at (7,3) stops it in cell 6: 6 * 18 + 9 = 117.
		assertEquals("centre of cell 6", 6 * 18 + 9, kicked.x);
		assertEquals(3 * 18 + 9, kicked.y);
		// A bomb at (4,5) stops the kick from (1,5) in cell 3, and the kicked bomb explodes at
		// once.
		Bomb other = bomb(b, 1, 5, 1);
		bomb(b, 4, 5, 1);
		call(b, "kickBomb", 1 * 18 + 9, 5 * 18 + 9, 3);
		for (int i = 0; i < 5; i++) {
			b.updateBombs();
		}
		assertEquals("stops before the other bomb", 3 * 18 + 9, other.x);
		assertTrue("and goes off at once", other.exploded);
	}

	@Test
	public void itemsChangeStatsUpToTheirCaps() throws Exception {
		// Example row {7, 2, 1, 6, 8, ...}: item 7 lifts range from 2 to 8. Caps show where range
		// 8, bombs 9 and speed 10 stay unchanged; items 3, 6, 5, 9 and 8 set flags 1, 2, 4, 8 and
		// 0x10.
		int[][] cases = {
			// item, bombRange, maxBombs, playerSpeed before; bombRange, maxBombs, playerSpeed, powerFlags after
			{1, 1, 1, 6, 2, 1, 6, 0}, {1, 8, 1, 6, 8, 1, 6, 0}, {2, 1, 1, 6, 1, 2, 6, 0}, {2, 1, 9, 6, 1, 9, 6, 0},
			{3, 1, 1, 6, 1, 1, 6, 1}, {5, 1, 1, 6, 1, 1, 6, 4}, {6, 1, 1, 6, 1, 1, 6, 2}, {7, 2, 1, 6, 8, 1, 6, 0},
			{8, 1, 1, 6, 1, 1, 6, 0x10}, {9, 1, 1, 6, 1, 1, 6, 8}, {11, 1, 1, 6, 1, 1, 7, 0}, {11, 1, 1, 10, 1, 1, 10, 0}};
		for (int[] k : cases) {
			MainCanvas b = board();
			b.alive[0] = true;
			// Pixel (18,18) lies in cell (1,1), where the item is placed.
			b.playerX[0] = b.playerY[0] = 18;
			b.bombRange[0] = k[1];
			b.maxBombs[0] = k[2];
			b.playerSpeed[0] = k[3];
			b.itemCount = 1;
			b.itemCol[0] = b.itemRow[0] = 1;
			b.itemKind[0] = k[0];
			b.cells[cell(1, 1)] = 0x40 | k[0];
			b.updateGame();
			String item = "item " + k[0];
			assertArrayEquals(item, new int[] {k[4], k[5], k[6], k[7]},
					new int[] {b.bombRange[0], b.maxBombs[0], b.playerSpeed[0], b.powerFlags[0]});
			assertEquals(item + " taken", 0, b.cells[cell(1, 1)]);
			assertEquals(0, b.itemKind[0]);
			assertEquals(1, b.bonusTaken);
		}
		// Items 4, 10 and 12 are taken in turn on one board, each replacing the cell at (1,1).
		MainCanvas b = board();
		b.alive[0] = true;
		b.playerX[0] = b.playerY[0] = 18;
		b.cells[cell(1, 1)] = 0x44;
		b.updateGame();
		assertEquals("item 4: a life", 1, b.lives);
		b.cells[cell(1, 1)] = 0x4a;
		b.updateGame();
		assertEquals("item 10: a shield", 150, b.blinkTimer);
		b.cells[cell(1, 1)] = 0x4c;
		b.updateGame();
		assertEquals("item 12: an effect for 300 ticks", 300, b.effectTimer[0]);
		assertTrue(b.effectKind[0] >= 1 && b.effectKind[0] <= 5);
	}

	@Test
	public void enemiesDieInFlamesForDoublingScoresAndTheClearNeedsTheExit() throws Exception {
		MainCanvas b = board();
		b.gameState = 21;
		b.stage = 3;
		b.playerX[0] = b.playerY[0] = 18;
		// Three enemies stand in flame 32 at (3,5), (5,5) and (7,5).
		for (int i = 0; i < 3; i++) {
			b.actorState[i] = 1;
			b.enemyX[i] = (3 + 2 * i) * 18;
			b.enemyY[i] = 5 * 18;
			b.baseMap[cell(3 + 2 * i, 5)] = 32;
		}
		b.checkCollisions();
		// Each kill in one check doubles the award: 200 + 400 + 800 = 1400.
		assertEquals("200, then 400, then 800", 1400, b.score);
		for (int i = 0; i < 3; i++) {
			assertEquals(9, b.actorState[i]);
			assertEquals(7, b.actorDelay[i]);
		}
		b.checkCollisions();
		assertEquals("not on the exit", 21, b.gameState);
		// Value 2 under the player at (1,1) is what moves state 21 to 23 once all enemies are
		// dead.
		b.baseMap[cell(1, 1)] = 2;
		b.checkCollisions();
		assertEquals("all enemies dead and on the exit", 23, b.gameState);

		MainCanvas touched = board();
		touched.gameState = 21;
		touched.actorState[0] = 1;
		// An enemy 10 pixels to the right counts as contact; blinkTimer 5 prevents it, 0 gives
		// state 28.
		touched.enemyX[0] = 18 + 10;
		touched.enemyY[0] = 18;
		touched.playerX[0] = touched.playerY[0] = 18;
		touched.blinkTimer = 5;
		touched.checkCollisions();
		assertEquals("a shield keeps the player", 21, touched.gameState);
		touched.blinkTimer = 0;
		touched.checkCollisions();
		assertEquals("enemy contact", 28, touched.gameState);
	}

	@Test
	public void escapeCheckLeavesOutTheTestBombsBlast() throws Exception {
		MainCanvas b = board();
		b.mapFlags = new int[143];
		b.visitedCells = new int[143];
		// Per flag at start (5,5) with third argument 0: reach is 1 only for 0 and 64; count is 1
		// for 0, 1024 and 64. visitedCells is reset before each call.
		int[] flags = {0, 1024, 64, 512, 256, 128, 32};
		int[] reach = {1, 0, 1, 0, 0, 0, 0};
		int[] count = {1, 1, 1, 0, 0, 0, 0};
		for (int i = 0; i < flags.length; i++) {
			b.mapFlags[cell(5, 5)] = flags[i];
			b.visitedCells = new int[143];
			assertEquals("reachCost of " + flags[i], reach[i], call(b, "reachCost", 5, 5, 0, 0));
			b.visitedCells = new int[143];
			assertEquals("countReachable of " + flags[i], count[i], call(b, "countReachable", 5, 5, 0, 0));
		}
		b.mapFlags[cell(5, 5)] = 1024;
		b.visitedCells = new int[143];
		// With third argument 2, a start cell flagged 1024 is crossed and open cells beyond count.
		assertEquals("a blast cell is crossed to the open cells beyond", true,
				(Integer) call(b, "reachCost", 5, 5, 2, 0) > 0);

		// Unit 1 at (1,1) has a block at (1,2); with (3,1) blocked too it drops no bomb, with
		// (3,1) open it drops one.
		for (boolean escape : new boolean[] {false, true}) {
			MainCanvas unit = board();
			unit.alive[0] = unit.alive[1] = true;
			unit.playerX[1] = unit.playerY[1] = 18;
			unit.bombRange[1] = 1;
			unit.maxBombs[1] = 1;
			unit.playerSpeed[1] = 6;
			unit.baseMap[cell(1, 2)] = 256;
			unit.baseMap[cell(3, 1)] = escape ? 0 : 256;
			unit.updateUnit(1);
			assertEquals(escape ? "a way out: the bomb is dropped" : "a dead end: no bomb", escape ? 1 : 0,
					unit.bombs.size());
		}
	}

	@Test
	public void battleItemsLieUnderDistinctBlocks() throws Exception {
		MainCanvas b = board();
		b.opponentSkill = new int[4];
		// Twenty resetLevel calls with the seeded Random must each place all 16 items under 256
		// blocks at pairwise distinct cells.
		for (int round = 0; round < 20; round++) {
			b.resetLevel();
			for (int i = 0; i < 16; i++) {
				assertEquals("under a block", 256, b.cells[cell(b.itemCol[i], b.itemRow[i])]);
				for (int k = 0; k < i; k++) {
					assertFalse("item cells " + k + " and " + i + " differ",
							b.itemCol[i] == b.itemCol[k] && b.itemRow[i] == b.itemRow[k]);
				}
			}
		}
	}

	@Test
	public void dangerMapMarksTheReachOfEveryBomb() throws Exception {
		MainCanvas b = board();
		// Values are 40 minus the timer: 10 and 30. The bomb's own cell also has bit 128, and
		// ranges 1 and 2 reach (4,3), (9,9) and (11,7).
		bomb(b, 3, 3, 1).timer = 30;
		bomb(b, 9, 7, 2).timer = 10;
		call(b, "buildCostMap");
		assertEquals("first bomb, 10 ticks gone", 128 | 10, b.dangerMap[cell(3, 3)]);
		assertEquals(10, b.dangerMap[cell(4, 3)]);
		assertEquals("second bomb, 30 ticks gone", 128 | 30, b.dangerMap[cell(9, 7)]);
		assertEquals(30, b.dangerMap[cell(9, 9)]);
		assertEquals(30, b.dangerMap[cell(11, 7)]);
	}

	@Test
	public void recordsPackLittleEndianAndFillGaps() throws Exception {
		MainCanvas b = board();
		// Saving record 14 leaves record 13 as padding that reads 0.
		b.saveRecordValue(14, 300);
		assertEquals(300, Phone.record(14));
		assertEquals(300, b.loadRecordValue(14));
		assertEquals("a padding record reads as 0", 0, b.loadRecordValue(13));
		assertEquals("and now holds it", 0, Phone.record(13));
		// Only the low byte of the first four entries is kept: 0x105 becomes 5, and 200 reads back
		// as 200 - 256 = -56.
		b.saveRecordArray(12, new int[] {1, 200, 0x105, 3, 9});
		assertEquals("the low bytes of the first four", 3 << 24 | 5 << 16 | 200 << 8 | 1, Phone.record(12));
		assertArrayEquals("bytes come back signed, at least four", new int[] {1, -56, 5, 3},
				b.loadRecordArray(12, 3));
		b.saveRecordValue(14, -1);
		assertEquals("a negative value comes back", -1, b.loadRecordValue(14));
		// A four-entry array read with length 5 gives 0 for the fifth entry.
		b.saveRecordArray(12, new int[] {1, 2, 3, -1});
		assertArrayEquals("a negative last entry comes back, and entries past four are 0",
				new int[] {1, 2, 3, -1, 0}, b.loadRecordArray(12, 5));
	}

	@Test
	public void textWrapsAtSpacesAndLineBreaksAndMeasuresGlyphCells() throws Exception {
		MainCanvas b = board();
		// wrapText measures with this graphics' font.
		b.graphics = Image.createImage(240, 320).getGraphics();
		assertArrayEquals(new String[] {"short"}, b.wrapText("short", 200));
		String[] lines = b.wrapText("one two three four five six seven eight nine ten eleven twelve", 100);
		assertTrue(lines.length > 1);
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			assertTrue(line, b.graphics.getFont().stringWidth(line.trim()) < 100);
			joined.append(line.trim()).append(' ');
		}
		assertEquals("no word is split", "one two three four five six seven eight nine ten eleven twelve",
				joined.toString().trim());
		// The two characters backslash and n break a line; two in a row give an empty line.
		assertArrayEquals("a literal \\n breaks the line", new String[] {"first line", "", "second line here"},
				b.wrapText("first line\\n\\nsecond line here", 200));
		assertEquals(37, b.getTextWidth("abc"));
		assertEquals(1, b.getTextWidth(""));
	}

	@Test
	public void keysSetTheirBitsWhileHeldAndSoftKeysAreSeenOnce() throws Exception {
		MainCanvas b = board();
		// Digits map to their own bit, * to 10, # to 11, LEFT 16, UP 17, FIRE 20; a held key keeps
		// its bit until release.
		int[][] keys = {{Canvas.KEY_NUM2, 1 << 2}, {Canvas.KEY_NUM5, 1 << 5}, {Canvas.KEY_STAR, 1 << 10},
				{Canvas.KEY_POUND, 1 << 11}, {Phone.LEFT, 1 << 16}, {Phone.UP, 1 << 17}, {Phone.FIRE, 1 << 20}};
		for (int[] k : keys) {
			b.keyPressed(k[0]);
			assertEquals("key " + k[0], k[1], b.consumeKeyState());
			assertEquals("held", k[1], b.consumeKeyState());
			b.keyReleased(k[0]);
			assertEquals(0, b.consumeKeyState());
		}
		// Soft keys set bits 21 and 22 and are reported only once per press.
		b.keyPressed(Phone.SOFT_LEFT);
		assertEquals(1 << 21, b.consumeKeyState());
		assertEquals("seen once", 0, b.consumeKeyState());
		b.keyReleased(Phone.SOFT_LEFT);
		b.keyPressed(Phone.SOFT_RIGHT);
		assertEquals(1 << 22, b.consumeKeyState());
		b.keyReleased(Phone.SOFT_RIGHT);
	}
}
