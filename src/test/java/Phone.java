import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

/**
 * The phone of the tests: starts SB in MicroEmulator's headless host inside this JVM and presses
 * keys on its canvas across frames, as a player does.
 */
public final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MainCanvas canvas;

	static MainCanvas start(String... options) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String[] base = {"--appclassloader", "system", "--propertiesjad", "SB.jad", "--resizableDevice", "240", "320"};
		String[] args = new String[base.length + options.length + 1];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(options, 0, args, base.length, options.length);
		args[args.length - 1] = "SB";
		org.microemu.app.Headless.main(args);
		long end = System.currentTimeMillis() + 20000;
		while (SB.canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		canvas = SB.canvas;
		return canvas;
	}

	/** Starts a new phone and picks the first language, which leads to the main menu. */
	static MainCanvas startInMainMenu() throws Exception {
		start("--rms", "memory");
		waitState(2);
		pressUntil(FIRE, 3);
		return canvas;
	}

	/** Waits until the game loop has drawn n more frames (setState sets the counter back to 0). */
	static void frames(int n) throws Exception {
		int last = MainCanvas.frameCounter;
		long end = System.currentTimeMillis() + 20000;
		while (n > 0) {
			if (System.currentTimeMillis() > end) {
				fail("no frame drawn in state " + canvas.gameState);
			}
			Thread.sleep(2);
			if (MainCanvas.frameCounter != last) {
				last = MainCanvas.frameCounter;
				n--;
			}
		}
	}

	static void hold(int key, int frames) throws Exception {
		canvas.keyPressed(key);
		frames(frames);
		canvas.keyReleased(key);
		frames(2);
	}

	static void press(int key) throws Exception {
		hold(key, 3);
	}

	/** Presses each key of a code such as "#00#2". */
	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	static void waitState(int state) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (canvas.gameState != state && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertEquals("game state", state, canvas.gameState);
	}

	static void pressUntil(int key, int state) throws Exception {
		press(key);
		waitState(state);
	}

	/** Reads record id of the store "sbman" as the little-endian int that the game writes. */
	static int record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("sbman", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		int value = 0;
		for (int i = data.length - 1; i >= 0; i--) {
			value = (value << 8) | (data[i] & 0xff);
		}
		return value;
	}
}
