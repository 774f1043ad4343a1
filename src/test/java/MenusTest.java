/*
 * Runs one phone from an empty record store through first start, language choice, main menu,
 * options, help, sound and exit, then starts a second phone on the same store. Each test continues
 * from the screen the previous one left, so method names set the order. The fresh user.home and
 * the file-backed record store make the store empty at first, then keep the saved language across
 * both starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One session on a new phone: first start, language, main menu, options, help, sound, exit, and a
 * later start. The records are kept in files, so that they outlive the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	static MainCanvas c;

	@BeforeClass
	public static void startPhone() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		c = Phone.start("--rms", "file");
	}

	@Test
	public void job01_firstStartLoadsThenListsLanguages() throws Exception {
		Phone.waitState(2);
		// firstStart is true only because the temporary home begins with no records.
		assertTrue("the store was empty", MainCanvas.firstStart);
		for (int i = 0; i < 151; i++) {
			assertNotNull("sprite " + i, c.sprites[i]);
		}
		// Only the products are checked: 80 × 10 = 800 and 120 × 12 = 1440.
		assertEquals("title and logo sizes from lm.bin and url.bin", 80 * 10, MainCanvas.titleWidth * MainCanvas.titleHeight);
		assertEquals(120 * 12, MainCanvas.logoWidth * MainCanvas.logoHeight);
		assertNull("loading tables released", MainCanvas.titlePixels);
		assertEquals(2, MainCanvas.localeCount);
		assertArrayEquals(new String[] {"en", "es"}, MainCanvas.localeCodes);
		assertEquals("Español", MainCanvas.languageNames[1]);
	}

	@Test
	public void job02_languageListWrapsAndSelectLoadsAndSaves() throws Exception {
		Phone.press(Phone.UP);
		// With two languages, UP from row 0 wraps to row 1.
		assertEquals("cursor wraps to the last language", 1, c.animFrame);
		Phone.press(Phone.DOWN);
		assertEquals(0, c.animFrame);
		Phone.press(Phone.DOWN);
		// DOWN selects the second language and FIRE loads it; state 3 follows.
		Phone.pressUntil(Phone.FIRE, 3);
		assertEquals(1, MainCanvas.locale);
		assertEquals("música", MainCanvas.gameStrings[0]);
		assertEquals(45, MainCanvas.gameStrings.length);
		assertNotNull(c.buttonImages[15]);
		// Record 7 stores the chosen locale index.
		assertEquals(1, Phone.record(7));
	}

	@Test
	public void job03_mainMenuWrapsShowsHighScoreAndOpensItsRows() throws Exception {
		assertEquals(Phone.record(1), c.highScore);
		Phone.press(Phone.UP);
		assertEquals("cursor wraps to options", 2, c.animFrame);
		Phone.press(Phone.DOWN);
		assertEquals(0, c.animFrame);
		// DOWN then FIRE opens state 6, SOFT_RIGHT returns to state 3, and UP wraps to row 2,
		// whose FIRE opens state 4.
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 6);
		Phone.pressUntil(Phone.SOFT_RIGHT, 3);
		Phone.press(Phone.UP);
		Phone.pressUntil(Phone.FIRE, 4);
	}

	@Test
	public void job04_optionsCycleMusicAndLanguage() throws Exception {
		assertEquals(4, c.gameState);
		assertEquals(2, c.currentMusic);
		// Each FIRE moves music through 2, 3, 0 and back to 2, and record 2 follows every step.
		int[] cycle = {3, 0, 2};
		for (int mode : cycle) {
			Phone.press(Phone.FIRE);
			assertEquals(mode, c.currentMusic);
			assertEquals(mode, Phone.record(2));
		}
		Phone.press(Phone.DOWN);
		// FIRE on the language row wraps locale 1 to 0, reloads the strings and command labels,
		// and writes record 7.
		Phone.press(Phone.FIRE);
		assertEquals("language wraps to the first", 0, MainCanvas.locale);
		assertEquals("music", MainCanvas.gameStrings[0]);
		assertEquals(MainCanvas.gameStrings[20], MainCanvas.okCommand.getLabel());
		assertEquals("back", MainCanvas.backCommand.getLabel());
		assertEquals(0, Phone.record(7));
		// A second FIRE sets Spanish again, which job17 expects after the restart.
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.record(7));
		Phone.press(Phone.DOWN);
		Phone.pressUntil(Phone.FIRE, 5);
	}

	@Test
	public void job05_helpScrollsWithinItsBounds() throws Exception {
		String[] lines = MainCanvas.instructionLines;
		assertTrue(String.join("|", lines).contains("Version: 1.0.0"));
		// The highest scroll offset is the line count minus visible rows; holding past it clamps
		// there.
		int max = lines.length - MainCanvas.visibleRows;
		assertTrue(max > 0);
		Phone.hold(Phone.DOWN, max + 10);
		assertEquals(max, MainCanvas.scrollOffset);
		Phone.hold(Phone.UP, 2);
		assertTrue(MainCanvas.scrollOffset < max);
		Phone.hold(Phone.UP, max + 10);
		assertEquals(0, MainCanvas.scrollOffset);
		Phone.pressUntil(Phone.SOFT_RIGHT, 4);
		Phone.pressUntil(Phone.SOFT_RIGHT, 3);
	}

	@Test
	public void job15_soundAsksForTracksStopsThemAndKeepsTheVolumeInRange() throws Exception {
		assertEquals(2, c.currentMusic);
		assertEquals("the menu music", 8, c.startedTrack);
		assertEquals(Player.STARTED, c.players[8].getState());
		Phone.hold('9', 30);
		assertEquals(100, c.volume);
		Phone.hold('7', 30);
		assertEquals(10, c.volume);
		Phone.press(Phone.UP);
		// UP then FIRE from the main menu reaches options, and two FIREs turn music 2 into 3 and
		// then 0.
		Phone.pressUntil(Phone.FIRE, 4);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("music off", 0, c.currentMusic);
		for (int i = 0; i < c.players.length; i++) {
			assertTrue("player " + i + " stopped", c.players[i] == null || c.players[i].getState() != Player.STARTED);
		}
		// Resetting startedTrack shows whether a later key starts any track.
		c.startedTrack = -1;
		Phone.press(Phone.DOWN);
		// '9' is held off the music row; with music off it changes neither track nor volume.
		Phone.hold('9', 10);
		assertEquals("no sound and no volume change with music off", -1, c.startedTrack);
		assertEquals(10, c.volume);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(2, c.currentMusic);
		assertEquals(8, c.startedTrack);
		Phone.pressUntil(Phone.SOFT_RIGHT, 3);
	}

	@Test
	public void job16_exitPlaysItsAnimationThenEnds() throws Exception {
		// SOFT_RIGHT stays down until state 99 is seen, then is released.
		c.keyPressed(Phone.SOFT_RIGHT);
		Phone.waitState(99);
		c.keyReleased(Phone.SOFT_RIGHT);
		assertNotNull("exit images", c.backgrounds[3]);
		Phone.waitState(-1);
		// The exit animation stops at frame 18 with the state at -1.
		assertEquals(18, c.animFrame);
	}

	@Test
	public void job17_laterStartOpensTheMainMenuInTheSavedLanguage() throws Exception {
		SB.display = null;
		// The second start reads the files the first session wrote, so firstStart is false and
		// Spanish returns.
		c = Phone.start("--rms", "file");
		Phone.waitState(3);
		assertEquals(false, MainCanvas.firstStart);
		assertEquals(1, MainCanvas.locale);
		assertEquals("música", MainCanvas.gameStrings[0]);
	}
}
