import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener, CommandListener {
	public static int m_devtype = 0;
	public static String m__platform;
	public static boolean m_exitRequested = false;
	public static int m_tick = 0;
	public static final int FONT_GLYPH_COUNT = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
			.length();
	public static final int SMALL_FONT_GLYPH_COUNT = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
			.length();
	public static Image fontImage;
	public static int m_buttonHeight = 24;
	public static int m_keyA;
	public static int m_keyB;
	public TextResource m_textResource;
	public static int m_modeSelected = 0;
	public static int m_modeSlot;
	public static String[] m_supers;
	public static String[] m_languageNames;
	public static String[] m_helpLines;
	public static int m_menuSelection;
	public static int m_visibleMenuItems;
	public static int m_lineHeight;
	/**
	 * Indices 0 to 2 are the colours before the dissolve and 3 to 5 the colours after it.
	 */
	public static int[] palette = {packColor(84, 84, 84), packColor(84, 84, 84), packColor(84, 84, 84),
			packColor(255, 255, 255), packColor(40, 40, 150), packColor(255, 153, 0)};
	public static int m_titleWidth;
	public static int m_titleHeight;
	public static byte[][] m_titlePixels;
	public static int[] colorsA = {packColor(255, 255, 255), packColor(255, 153, 0)};
	public static byte[][] m_borderPixels;
	public static int[] colorsB = {packColor(255, 255, 255), packColor(255, 255, 255), packColor(255, 255, 255),
			packColor(255, 153, 0)};
	public static int m_logoWidth;
	public static int m_logoHeight;
	public static byte[][] m_logoPixels;
	public static Image hudImage;
	public static Image hudImage2;
	public static boolean m_lock;
	public int[] m_startLives = {3, 3, 3, 3, 3, 3, 3, 3};
	public final int[] m_startBombs = {2, 2, 2, 2, 2, 2, 2, 2};
	public final int[] m_playerColors = {255, 65535, 16777215, -1};
	/**
	 * Maps direction d to (d + 2) % 4, so for example 1 maps to 3.
	 */
	public final int[] m_oppositeDir = {2, 3, 0, 1};
	public static int m_volume;
	public static long m_startTime = 0L;
	public static long m_pauseTime = 0L;
	public static boolean m_timerRunning = false;
	public static int m_screenWidth;
	public static int m_screenHeight;
	public static int scoreboardY;
	public static int deviceFullScreen;
	public static int LEF;
	public static int m_offsetY;
	public static int PLYRXOFFSET;
	public static int PLYRYOFFSET;
	public static boolean m_robustMode;
	public static boolean m_demoMode = false;
	public static String[] m_gameTexts;
	public Graphics MDP;
	public Image[] m_frameBuffers1 = new Image[151];
	public Image[] m_frameBuffers2 = new Image[151];
	public Image[] m_iconImages = new Image[4];
	public Image[] m_buttonFrames = new Image[16];
	public Player[] m_sounds = new Player[19];
	public int m_currentSound = 1;
	public int m_playingSound = -1;
	public int oldSMusic = -1;
	public int oldSNo = -1;
	public int m_stereo = 50;
	public final int MAX_HEALTH;
	public final int MAX_LIVES;
	public long m_levelCompletedTime;
	public int m_keyState;
	public int m_elapsedTicks;
	public Font SF;
	public Vector m_bomberman;
	public Random m_random;
	public int m_totalRounds;
	public int m_level_global_counter_action;
	public int m_numBonus;
	public int gameState;
	public int m_currentLevelItem;
	public int m_scores;
	public int m_level_global_counter;
	public int m_life;
	public int m_maximalTime;
	public int m_healthIndex;
	public int m_lastEnemyNumber;
	public int[] m_objectType;
	public int[] m_keyMask;
	public int[] m_objectState;
	public int m_mapRows;
	public int m_mapCols;
	public int[] m_selectionX;
	public int[] m_selectionY;
	public int m_enemyCount;
	public int m_enemyIndex;
	public int m_enemyTimer;
	public int[] m_originX;
	public int[] m_originY;
	public int[] m_enemyPositionY;
	public int[] m_enemyClock;
	public int[] m_path4;
	public int[] m_path5;
	public int[] m_path6;
	public int[] m_path7;
	public int m_mapTimer;
	public boolean m_flipX;
	public final int[] m_levelTemplate;
	public final int[] m_tileAttrs;
	public int[] m_map;
	public int[] m_mapFlags;
	public int[] m_mapItems;
	public int[] m_mapFire;
	public int[] m_mapTimers;
	public final int[] costSoft;
	public final int[] costHard;
	public final int[] costItem;
	public final int[] cooldownTable;
	public final int[] costDoor;
	public String[] m_defaultNames;
	public int[] m_bestScores;
	public int[] m_appUserSlots;
	public int[] m_username;
	public int[] m_playerX;
	public int[] m_playerY;
	public int[] m_playerDir;
	public int[] m_playerFrame;
	public int[] m_playerBombs;
	public int[] m_playerRange;
	public int[] m_playerSpeed;
	public int[] m_playerLives;
	public boolean[] m_playerAlive;
	public int[] m_pressedKeyTime;
	public int[] m_breakPlaceFlag;
	public int[] m_internalStat;
	public int[] m_addScore;
	public int[] m_eachScoreTime;
	public int m_roundTime;
	public int m_roundCounter;
	public int m_winner;
	public int[] m_playerScores;
	public int m_menuIndex;
	public int m_menuOffset;
	public int m_menuCount;
	public int m_menuTimer;
	public boolean m_paused;
	public int[] m_invincibility;
	public int[] m_clearedStages;
	public int[] m_hrs;
	public int m_frameCounter;
	public static boolean m_soundOn = true;
	public static Command m_leftCommand = null;
	public static Command m_rightCommand = null;
	public static int m_commandMode;
	private static Image m_splashImage;
	public int m_textScrollY;
	public int m_textScrollMax;
	public int m_textPage;
	/**
	 * Each sequence uses Canvas key codes: KEY_POUND, KEY_NUM0, KEY_NUM0, KEY_POUND, then a digit
	 * key.
	 */
	public static final int[] CHEAT_CODE_1 = {35, 48, 48, 35, 49};
	public static int m_cheat1Pos = 0;
	public static boolean m_cheat1On = false;
	public static final int[] CHEAT_CODE_2 = {35, 48, 48, 35, 50};
	public static int m_cheat2Pos = 0;
	public static boolean m_cheat2On = false;
	public static final int[] CHEAT_CODE_3 = {35, 48, 48, 35, 51};
	public static int m_cheat3Pos = 0;
	public static boolean m_cheat3On = false;
	public static final int[] CHEAT_CODE_4 = {35, 48, 48, 35, 52};
	public static int m_cheat4Pos = 0;
	public static boolean m_cheat4On = false;

	public MainCanvas() {
		MAX_HEALTH = 100;
		MAX_LIVES = 10;
		m_keyState = 0;
		m_elapsedTicks = 0;
		m_bomberman = new Vector();
		gameState = 0;
		m_objectType = new int[16];
		m_keyMask = new int[16];
		m_objectState = new int[16];
		m_selectionX = new int[4];
		m_selectionY = new int[4];
		m_originX = new int[5];
		m_originY = new int[5];
		m_enemyPositionY = new int[5];
		m_enemyClock = new int[5];
		m_path4 = new int[5];
		m_path5 = new int[5];
		m_path6 = new int[5];
		m_path7 = new int[5];
		m_levelTemplate = new int[] {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 1, 1, 0,
				0, 0, 0, 0, 0, 0, 1, 1, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 512, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 512, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1,
				512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512};
		m_tileAttrs = new int[] {2, 2, 2, 1, 1, 0, 0, 0};
		m_mapTimers = new int[143];
		costSoft = new int[] {-700, -700, -700, -1000, -700, -700, -1000, -1000};
		costHard = new int[] {-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};
		costItem = new int[] {-300, -100, 0, -500, 0, 500, -300, 200};
		cooldownTable = new int[] {50, 50, 250, 50, 50, 50, 50, 50};
		costDoor = new int[] {1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};
		m_defaultNames = new String[3];
		m_username = new int[3];
		m_playerX = new int[4];
		m_playerY = new int[4];
		m_playerDir = new int[4];
		m_playerFrame = new int[4];
		m_playerBombs = new int[4];
		m_playerRange = new int[4];
		m_playerSpeed = new int[4];
		m_playerLives = new int[4];
		m_playerAlive = new boolean[4];
		m_pressedKeyTime = new int[4];
		m_breakPlaceFlag = new int[4];
		m_internalStat = new int[4];
		m_addScore = new int[4];
		m_eachScoreTime = new int[4];
		m_playerScores = new int[4];
		m_invincibility = new int[4];
		m_clearedStages = new int[4];
		m_hrs = new int[4];
	}

	public void gameLoop() {
		m__platform = System.getProperty("microedition.platform");
		if (m__platform == null) {
			m__platform = "";
		}
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		// guess the device family from the screen height and platform name
		if (screenHeight == 299) {
			m_devtype = 23;
		} else if (screenHeight == 204) {
			m_devtype = 21;
		} else if (screenHeight == 182 && m__platform.indexOf("j2me") > -1) {
			m_devtype = 21;
		} else if (screenHeight == 297) {
			m_devtype = 32;
		} else if (screenHeight == 294) {
			m_devtype = 43;
		} else if (m__platform.indexOf("S700") != -1) {
			m_devtype = 72;
		} else if (m__platform.indexOf("K700") != -1) {
			m_devtype = 71;
		} else if (m__platform.indexOf("V800") != -1) {
			m_devtype = 73;
		} else if (m__platform.indexOf("X70") != -1) {
			m_devtype = 100;
		} else {
			m_devtype = 72;
		}
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		if (m_devtype == 30) {
			SF = Font.getDefaultFont();
		} else {
			SF = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
		}

		// The font is enlarged step by step until it is at least 14 pixels high, except on device
		// types 40 to 49.
		if (SF.getHeight() < 14 && m_devtype / 10 != 4) {
			SF = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			if (SF.getHeight() < 14) {
				SF = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
						Font.SIZE_LARGE);
			}
		}

		MDP = getBackBufferGraphics();
		MDP.setFont(SF);
		// Multiplying and then dividing by 240 leaves the value unchanged, for example 320*240/240
		// = 320.
		m_screenWidth = screenWidth * 240 / 240;
		m_screenHeight = screenHeight * 240 / 240;
		// This is the horizontal margin that centres a 240-pixel play area. A width of 320 gives
		// 40.
		deviceFullScreen = m_screenWidth > 240 ? (m_screenWidth - 240) / 2 : 0;
		// For example, a height of 320 gives (320-240-24-12)/3 = 14.
		scoreboardY = (m_screenHeight > 240 + m_buttonHeight + 12) ? (m_screenHeight - 240 - m_buttonHeight - 12) / 3
				: 0;

		LEF = deviceFullScreen;
		// For example, a height of 320 gives (320-240-24)/2 = 28, so PLYRYOFFSET becomes 88.
		m_offsetY = (m_screenHeight > 240 + m_buttonHeight) ? (m_screenHeight - 240 - m_buttonHeight) / 2
				: 0;

		PLYRXOFFSET = 20 + deviceFullScreen;
		PLYRYOFFSET = 60 + m_offsetY;

		m_robustMode = (m_screenHeight < 270);

		// Soft-key codes are chosen by the tens digit of m_devtype. Types 21 and 23 fall under the
		// tens digit 2, while type 100 falls to the default pair.
		if ((m_devtype / 10 == 2)) {
			m_keyA = -21;
			m_keyB = -22;
		} else if ((m_devtype / 10 == 5)) {
			m_keyA = -7;
			m_keyB = -6;
		} else if ((m_devtype / 10 == 6)) {
			m_keyA = -1;
			m_keyB = -4;
		} else if ((m_devtype / 10 == 9)) {
			m_keyA = -21;
			m_keyB = -22;
		} else if (m_devtype == 43) {
			m_keyA = -21;
			m_keyB = -22;
		} else {
			m_keyA = -6;
			m_keyB = -7;
		}

		if (m_screenHeight < 280) {
			m_visibleMenuItems = 3;
		} else if (m_screenHeight < 298) {
			m_visibleMenuItems = 4;
		} else if (m_screenHeight < 316) {
			m_visibleMenuItems = 5;
		} else {
			m_visibleMenuItems = 6;
		}

		// These device types override the row count chosen from the height. All other types keep
		// the height-based count with a line height of 20.
		if (m_devtype == 20) {
			m_visibleMenuItems = 4;
			m_lineHeight = 28;
		} else if (m_devtype == 21) {
			m_visibleMenuItems = 4;
			m_lineHeight = 26;
		} else if (m_devtype != 41 && m_devtype != 42) {
			if (m_devtype == 43) {
				m_visibleMenuItems = 5;
				m_lineHeight = 18;
			} else {
				m_lineHeight = 20;
			}
		} else {
			m_visibleMenuItems = 4;
			m_lineHeight = 24;
		}

		long running = 0L;
		m_random = new Random();
		m_map = new int[143];
		m_mapFlags = new int[143];

		fontImage = loadImage("/f.png");
		// An empty record store marks the first start. Only later starts restore the saved
		// language from record 7.
		m_lock = isRecordStoreEmpty();
		m_maximalTime = loadRecordValue(1);
		m_currentSound = loadRecordValue(2);
		m_bestScores = loadRecordArray(8, 3);
		m_username = loadRecordArray(10, 3);
		m_appUserSlots = loadRecordArray(9, 3);
		loadLocales();
		if (m_lock) {
			// first start: pick the language matching the device locale
			String locale = System.getProperty("microedition.locale");
			if (locale != null) {
				m_modeSelected = 0;
				// m_supers entries are matched as prefixes of the device locale. If nothing
				// matches, index 0 is used.
				while (m_modeSelected < m_modeSlot
						&& !locale.startsWith(m_supers[m_modeSelected])) {
					m_modeSelected++;
				}
				if (m_modeSelected >= m_modeSlot) {
					m_modeSelected = 0;
				}
			} else {
				m_modeSelected = 0;
			}
		} else {
			m_modeSelected = loadRecordValue(7);
			loadLocale(m_modeSelected);
		}
		setScreen(1);
		while (true) {
			int tempKeyState = getKeyStates();
			// keys that went down since the previous frame
			m_elapsedTicks = (m_keyState ^ 0x7fffffff) & tempKeyState;
			m_keyState = tempKeyState;
			try {
				update();
				m_elapsedTicks = 0;
			} catch (Exception e) {
			}

			Thread.yield();
			// limit the frame rate to one frame every 71 ms
			while ((running + 71L) > System.currentTimeMillis())
				Thread.yield();
			// The timestamp is taken after the wait, so frames are at least 71 ms apart. Because
			// running starts at 0, the first frame does not wait.
			running = System.currentTimeMillis();
		}
	}

	public Image loadImage(String f) {
		Image image = null;
		try {
			image = Image.createImage(f);

		} catch (Exception e) {
		}
		return image;
	}

	public void loadImages(Image[] smallFrameBuffers, String file) {
		// Old images are dropped before gc so their memory is free before the new set is decoded.
		for (int i = 0; i < smallFrameBuffers.length; i++) {
			smallFrameBuffers[i] = null;
		}
		System.gc();
		if (gameState == 1) {
		}
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(this.getClass().getResourceAsStream(file));
			// The file format is an int image count, then for each image an int byte length
			// followed by the encoded image bytes.
			int length = dis.readInt();
			for (int i = 0; i < length; i++) {
				// A frame that fails to decode stays null and loading goes on with the next one.
				try {
					byte[] buf = new byte[dis.readInt()];
					dis.read(buf);
					smallFrameBuffers[i] = Image.createImage(buf, 0, buf.length);
					// these frames also get a mirrored copy
					if (smallFrameBuffers == m_frameBuffers1 && (i == 4 || i == 5 || i == 6 || i == 19 || i == 20
							|| i == 21 || i == 34 || i == 35 || i == 36
							|| i == 49 || i == 50 || i == 51)) {
						// Transform 2 is Sprite.TRANS_MIRROR, so only m_frameBuffers1 gets a
						// horizontally mirrored copy in m_frameBuffers2, in the same slot. The
						// check compares array identity, not contents.
						m_frameBuffers2[i] = Image.createImage(
								smallFrameBuffers[i], 0, 0,
								smallFrameBuffers[i].getWidth(),
								smallFrameBuffers[i].getHeight(),
								2);
					}
				} catch (Exception ex) {
				}
				if (gameState == 1) {
					drawLoadingProgress(i);
				}
			}

		} catch (Exception ex2) {
		}

		try {
			// If the resource is missing, reading fails at once and every slot stays null. The
			// close may then throw, which is ignored.
			dis.close();
		} catch (Exception e) {
		}

	}

	public void drawLoadingProgress(int progress) {
		int scrW = getWidth();
		int scrH = getHeight();
		if (progress < 44) {
			int dy = scrH / 60;
			// Only the first call clears the screen and draws every cell. Later calls draw only
			// the newly converted ones.
			if (progress == 0) {
				setFillColor(255, 255, 255);
				fillRect(MDP, 0, 0, getWidth(), getHeight());
			}
			// This converts the percentage that has elapsed, applied to the cells still
			// unconverted, so the dissolve accumulates over calls. For example, progress 22 gives
			// 22*100/44 = 50.
			int k = progress * 100 / 44;
			// Each pair moves a low palette index to the matching upper-half index, which
			// drawTileMap draws once and then sets to -1. Palette index 0 becomes 3, 1 becomes 4
			// and 2 becomes 5; colorsA maps 0 to 1; colorsB maps 0 to 2 and 1 to 3.
			replaceRandomCells(m_titlePixels, (byte) 0, (byte) 3, k);
			replaceRandomCells(m_titlePixels, (byte) 1, (byte) 4, k);
			replaceRandomCells(m_titlePixels, (byte) 2, (byte) 5, k);
			replaceRandomCells(m_borderPixels, (byte) 0, (byte) 1, k);
			replaceRandomCells(m_logoPixels, (byte) 0, (byte) 2, k);
			replaceRandomCells(m_logoPixels, (byte) 1, (byte) 3, k);
			drawTileMap(MDP, m_titlePixels, (scrW - 240) / 2,
					(scrH - 30 - 10) / 2 - dy, 2, 1, palette, progress == 0, true);
			drawTileMap(MDP, m_borderPixels, 0, 0, 2, 1, colorsA, false, false);
			drawTileMap(MDP, m_borderPixels, 0, getHeight() - 15, 2, 1, colorsA,
					false, true);
			drawTileMap(MDP, m_logoPixels, (scrW - m_logoWidth) / 2,
					(scrH + 30 - 10) / 2 + dy, 1, 0, colorsB, false, true);

			// These two device types get an extra pause per step so the dissolve stays visible.
			if ((m_devtype == 32) || (m_devtype == 23)) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}

		} else {
			MDP.setColor(255, 255, 255);
			MDP.fillRect(0, 0, getWidth(), getHeight());
			int leftoverWidth = (scrW - hudImage.getWidth()) / 2;
			int leftoverHeight = (scrH - hudImage.getHeight()) / 2;

			int bar_size = 4;

			MDP.drawImage(hudImage, leftoverWidth,
					(scrH - hudImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			// the bar slides in from the left and is masked by white rectangles
			MDP.drawImage(hudImage2, leftoverWidth - hudImage2.getWidth()
					+ (progress - 44) * 4,
					leftoverHeight, Graphics.TOP | Graphics.LEFT);
			MDP.fillRect(leftoverWidth + (progress - 44) * 4, leftoverHeight, scrW,
					hudImage.getHeight());
			MDP.fillRect(0, leftoverHeight, leftoverWidth, hudImage.getHeight());
			MDP.fillRect(scrW - leftoverWidth, leftoverHeight, leftoverWidth,
					hudImage.getHeight());
			MDP.fillRect(0, leftoverHeight + hudImage.getHeight(), scrW, scrH - leftoverHeight);
		}

		renderFrame();
	}

	public void replaceRandomCells(byte[][] m, byte srcColor, byte dstColor,
			int percentage) {
		try {
			for (int y = 0; y < m.length; y++) {
				// Every row is assumed to be as long as row 0.
				for (int x = 0; x < m[0].length; x++) {
					// Math.abs of nextInt() % 100 lies in 0..99, so a percentage of 100 converts
					// every matching cell and 0 converts none.
					if (m[y][x] == srcColor && Math.abs(m_random.nextInt()
							% 100) < percentage) {
						m[y][x] = dstColor;
					}
				}
			}
			return;
		} catch (Exception ex) {
		}
	}

	public void drawTileMap(Graphics g, byte[][] m, int dx, int dy, int cs,
			int gap, int[] colors, boolean bAll, boolean bClear) {

		for (int y = 0; y < m.length; y++) {
			for (int x = 0; x < m[0].length; x++) {
				// without bAll only the upper half of the palette is drawn
				if (m[y][x] >= 0 && (bAll || m[y][x] >= colors.length / 2)) {
					g.setColor(colors[m[y][x]]);
					// Cell x is placed at dx + x * (cs + gap). For example, with cs 2 and gap 1,
					// cell 3 starts 9 pixels in.
					g.fillRect(dx + x * (cs + gap), dy + y * (cs + gap), cs, cs);
					if (bClear && m[y][x] >= colors.length / 2) {
						m[y][x] = -1;
					}
				}
			}
		}
	}

	public void loadLocales() {
		try {
			m_textResource = new TextResource("lang.txt");
		} catch (Exception e) {
		}
		String[] entries = m_textResource.getArray("lang");
		m_textResource.table.clear();
		m_textResource = null;
		System.gc();
		m_supers = new String[entries.length];
		m_languageNames = new String[entries.length];
		int count = 0;
		for (int i = 0; i < entries.length; i++) {
			// Each "lang" entry must have the form code,name. The code is used both as a locale
			// prefix and in the text file name.
			int comma = entries[i].indexOf(",");
			m_supers[count] = entries[i].substring(0, comma);
			m_languageNames[count] = entries[i].substring(comma + 1, entries[i].length());
			// keep the language only if its text file exists
			try {
				// A missing resource yields a null stream, so close() throws and the language is
				// dropped.
				new DataInputStream(this.getClass()
						.getResourceAsStream("/text__" + m_supers[count] + ".txt")).close();
				System.gc();
				// count advances only when the text file opens; otherwise the next entry
				// overwrites this slot. Only the first m_modeSlot entries of both arrays are
				// valid.
				count++;
			} catch (Exception e) {
			}
		}
		m_modeSlot = count;
		System.gc();
	}

	public void loadLocale(int index) {
		String code = m_supers[index];
		try {
			m_gameTexts = null;
			m_helpLines = null;
			System.gc();
			m_textResource = new TextResource("/text__" + code + ".txt");
			m_gameTexts = m_textResource.getArray("game");
			// The separators are a literal backslash followed by n, not newline characters. The
			// text is wrapped to the screen width minus 20.
			m_helpLines = wrapText(m_textResource.getArray("instr")[0] + " " + m_textResource.getArray("instr")[1]
					+ " " + m_textResource.getArray("instr")[2] + "\\n\\nSuper Bomberman" + "\\nVersion: "
					+ SB.getInstance().getAppProperty("MIDlet-Version") + "\\n"
					+ m_textResource.getArray("instr")[3],
					getWidth() - 20);
			// The language index is stored only after its texts have loaded without an exception.
			saveRecordValue(7, index);
			m_textResource.table.clear();
			m_textResource = null;
			System.gc();
		} catch (Exception e) {
		}
		try {
			loadImages(m_buttonFrames, "/txt__" + m_supers[m_modeSelected] + ".bin");
		} catch (Exception e) {
		}
	}

	/**
	 * Four black copies, each offset by one pixel, form the outline. The white text is drawn last
	 * so it sits on top.
	 */
	private void drawOutlinedText(Graphics g, String text, int x, int y) {
		g.setColor(0);
		drawText(g, text, x + 1, y);
		drawText(g, text, x - 1, y);
		drawText(g, text, x, y - 1);
		drawText(g, text, x, y + 1);
		g.setColor(255, 255, 255);
		drawText(g, text, x, y);
	}

	private int randomInt(int bound) {
		// A zero bound returns 0 instead of dividing by zero. Otherwise the result lies in
		// 0..|bound|-1.
		if (bound == 0) {
			return 0;
		}
		return Math.abs(m_random.nextInt() % bound);
	}
}
