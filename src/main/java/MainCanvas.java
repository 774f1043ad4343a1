import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements PlayerListener, CommandListener {

	/**
	 * Device family code chosen in gameLoop from the screen height and the platform string. Its
	 * tens digit (deviceModel / 10) selects the soft-key codes, the font fallback, the command
	 * types and several audio and timing branches, while exact values switch on single-device
	 * adjustments such as extra sleeps or a different help-row layout.
	 */
	public static int deviceModel = 0;
	public static String platform;
	public static boolean busy = false;
	/**
	 * Nonzero makes drawImage take frames from alternateSprites instead of the requested array.
	 * The draw code sets it to 1 just before one call and back to 0 right after, so it never stays
	 * set across frames.
	 */
	public static int mirrored = 0;
	/**
	 * Number of characters in the bitmap font strip. drawBitmapText stops its search at this
	 * count, and a search index equal to it means the character has no glyph and is drawn as a
	 * 6-pixel blank.
	 */
	public static final int glyphCount = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
			.length();
	/**
	 * Equal to glyphCount, so the whole font sits in one row of fontImage. letterPosition /
	 * glyphsPerRow is therefore always 0, and each glyph is selected only by its horizontal
	 * offset, 13 pixels per glyph.
	 */
	public static final int glyphsPerRow = "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#"
			.length();
	/**
	 * Font strip image loaded from /f.png at start-up; while it is null drawBitmapText returns
	 * without drawing anything.
	 */
	public static Image fontImage;
	/**
	 * Height in pixels of the soft-key strip at the bottom of the screen. Layout code subtracts it
	 * from the screen height, drawMap leaves it unpainted, and drawSoftKeys paints the banner
	 * sprite into it.
	 */
	public static int bannerHeight = 24;
	/**
	 * Key code treated as the left soft key; setKeyState maps it to KEY_EXTRA_1, which menus read
	 * as select. gameLoop sets it per device family.
	 */
	public static int altA;
	/**
	 * Key code treated as the right soft key; setKeyState maps it to KEY_EXTRA_2, which menus read
	 * as back and rounds read as pause.
	 */
	public static int altB;
	public TextResource textResource;
	/**
	 * Index of the active language into localeCodes and languageNames; loadLocale saves it as
	 * record 7 and loadLocale's image load reads this field rather than its own argument.
	 */
	public static int locale = 0;
	/**
	 * Number of languages whose text file could be opened in loadLocales. Only indices below it
	 * are valid in localeCodes and languageNames, and drawLanguageMenu divides by it.
	 */
	public static int localeCount;
	public static String[] localeCodes;
	public static String[] languageNames;
	/**
	 * Help text already wrapped to the screen width by wrapText, one entry per displayed line,
	 * rebuilt on every language change.
	 */
	public static String[] instructionLines;
	/**
	 * Index of the first help line shown; state 5 keeps it between 0 and instructionLines.length -
	 * visibleRows, and setState(5) resets it to 0.
	 */
	public static int scrollOffset;
	/**
	 * Number of help lines shown at once, 3 to 6 from the screen height in gameLoop, with
	 * overrides for some device codes.
	 */
	public static int visibleRows;
	/**
	 * Pixel distance between help lines; paintHelp also uses it to size the band it clears while
	 * scrolling.
	 */
	public static int rowHeight;
	/**
	 * Palette for the title pixel table. drawLoadingProgress moves cells from indices 0..2 to 3..5
	 * at random, and drawTileMap without bAll paints only the upper three, so the title fills in
	 * cell by cell as loading advances.
	 */
	public static int[] titleColors = {packColor(84, 84, 84), packColor(84, 84, 84), packColor(84, 84, 84),
			packColor(255, 255, 255), packColor(40, 40, 150), packColor(255, 153, 0)};
	public static int titleWidth;
	public static int titleHeight;
	/**
	 * Title picture as palette indices, one byte per cell, read row by row from /lm.bin in state
	 * 1. drawTileMap sets painted cells to -1 so each is drawn once; the table is dropped after
	 * loading.
	 */
	public static byte[][] titlePixels;
	public static int[] borderColors = {packColor(255, 255, 255), packColor(255, 153, 0)};
	/**
	 * Border pattern allocated as 5 rows of 88 zero bytes in state 1 and drawn at the top and
	 * bottom of the loading screen; dropped after loading.
	 */
	public static byte[][] borderPixels;
	public static int[] logoColors = {packColor(255, 255, 255), packColor(255, 255, 255), packColor(255, 255, 255),
			packColor(255, 153, 0)};
	/**
	 * Width of logoPixels, taken from the first byte of /url.bin.
	 */
	public static int logoWidth;
	public static int logoHeight;
	public static byte[][] logoPixels;
	/**
	 * Frame image for the second loading phase, used from picture 44 on; dropped after loading.
	 */
	public static Image progressImage;
	/**
	 * Bar image that slides into progressImage by 4 pixels per loaded picture; dropped after
	 * loading.
	 */
	public static Image progressBarImage;
	/**
	 * True when the record store held no records at start. It sends the loading state to the
	 * language menu instead of the main menu and makes gameLoop pick the language from the device
	 * locale.
	 */
	public static boolean firstStart;

    /**
     * This is the search depth per type, indexed by opponentType[unit - 1]; every type reaches 3
     * steps.
     */
    public int[] searchSteps = {3, 3, 3, 3, 3, 3, 3, 3};
	/**
	 * Flood depth per opponent type for pickMove while the human is alive. Every entry is 2, so
	 * pickMove indexes blockedCost[2] then, and blockedCost[1] once the human is dead.
	 */
	public final int[] floodRange = {2, 2, 2, 2, 2, 2, 2, 2};

    /**
     * Worst-case cost per flood depth, indexed by range. pickMove starts its minimum search from
     * blockedCost[range] and gives this value to directions leading off the grid, so a direction
     * whose cost is not below it counts as blocked.
     */
    public final int[] blockedCost = {255, 65535, 16777215, -1};
	/**
	 * Reverse of each direction in the numbering used by playerDir and lastDir (0 up, 1 left, 2
	 * down, 3 right): up and down swap, left and right swap.
	 */
	public final int[] oppositeDir = {2, 3, 0, 1};
	/**
	 * Frames pushed by renderFrame since the last setState; drives the blinking cursor and the
	 * blinking texts of the result screens.
	 */
	public static int frameCounter;
	/**
	 * Time read at the start of update and compared with lastTime, so update waits until at least
	 * 70 ms have passed since the previous frame.
	 */
	public static long lastFrameTime = 0L;
	public static long lastTime = 0L;
	/**
	 * True while the canvas is hidden; set by hideNotify and cleared by showNotify. stopPlayer
	 * reads it for device code 12.
	 */
	public static boolean isPaused = false;
	/**
	 * Canvas size stored once by gameLoop; most drawing code uses these two fields instead of
	 * calling getWidth and getHeight.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Vertical margin above the board: a third of the height left after 240 pixels, the banner and
	 * 12 more, or 0 on short screens.
	 */
	public static int boardY;
	/**
	 * Horizontal margin that centres the 240-pixel-wide board; 0 on screens 240 pixels wide or
	 * less.
	 */
	public static int boardX;
	/**
	 * Left edge of the HUD rows, equal to boardX.
	 */
	public static int hudX;
	/**
	 * Half the height left after a 240-pixel board and the banner; shifts menus and the grid down
	 * on tall screens.
	 */
	public static int offsetY;
	/**
	 * Screen x of grid column 1: drawMap draws column j at mapOriginX + (j - 1) * 18, so the outer
	 * wall column comes only from the frame picture.
	 */
	public static int mapOriginX;
	/**
	 * Screen y of grid row 1, built the same way from offsetY; sprites are drawn relative to it.
	 */
	public static int mapOriginY;
	/**
	 * Set for screens under 270 pixels high; it tightens menu row spacing and raises the result
	 * panels by 12 pixels.
	 */
	public static boolean compactLayout;
	/**
	 * Toggled by the first key sequence in states 14 and 21. While set, checkCollisions ignores
	 * enemy contact; flames still kill.
	 */
	public static boolean invincible = false;
	/**
	 * Text table of the active language from the "game" key. Code reads it by fixed index, so
	 * every language file must keep the same order of entries.
	 */
	public static String[] gameStrings;

    // 图像资源
    public Graphics graphics;
    /**
     * Slots 146 to 149 hold the four portraits indexed by winner.
     */
    public Image[] sprites = new Image[151];
	/**
	 * Horizontally mirrored copies of the left-facing walk frames of each slot; every other slot
	 * stays null, and drawImage draws nothing for it while mirrored is set.
	 */
	public Image[] alternateSprites = new Image[151];
	/**
	 * Four background pictures reloaded per arena from /bgN.bin: drawMap draws slot 0 as the arena
	 * frame, slot 1 for blocks and slots 1 to 3 for exploding blocks. The exit animation reloads
	 * it from /e.bin, and states 19 and 24 reuse slot 0 for a portrait.
	 */
	public Image[] backgrounds = new Image[4];
	/**
	 * Language-specific text pictures loaded from /txt__code.bin by loadLocale; menus, panels and
	 * HUD draw them by fixed index.
	 */
	public Image[] buttonImages = new Image[16];
	/**
	 * MIDI players indexed by track number 0..18, created on first use by playTrack and, on some
	 * device families, released again by stopPlayer.
	 */
	public Player[] players = new Player[19];
	/**
	 * Sound setting cycled in the settings menu: 0 is off, 2 and 3 are two modes that switchMusic
	 * filters differently. Saved as record 2; its default is 3 on device code 100 and 2 elsewhere.
	 */
	public int currentMusic = 1;
	/**
	 * Track most recently started by playTrack.
	 */
	public int startedTrack = -1;
	/**
	 * Last track started in looping mode 1 by switchMusic; stopTrack(2) stops it.
	 */
	public int bgmTrack = -1;
	/**
	 * Last track started in one-shot mode 2 by switchMusic; stopTrack(3) stops it.
	 */
	public int lastMusic = -1;
	/**
	 * Level given to every player's VolumeControl, kept between 10 and 100 by update.
	 */
	public int volume = 50;
	public final int MAX_HEALTH;
	public final int MAX_LIVES;
	/**
	 * Time stamp taken when a timed screen starts; state 13 waits 3000 ms and state 20 waits 2400
	 * ms from it.
	 */
	public long gameTime;
    // 事件
    public int heldKeys; // 按键状态
    public int pressedKeys; // 按键事件
	public Font font;
	/**
	 * Live bombs as Bomb objects, appended when placed, so list order is placing order.
	 * updateBombs removes them once their flame time runs out, and setState empties the list when
	 * a round or stage begins or ends.
	 */
	public Vector bombs;
	public Random random;
	/**
	 * Number of item slots scanned each frame. Battle rounds set it to 10..12, while stage mode
	 * sets it to 1 so only slot 0, the stage bonus, is used; updateBombs scans the same count for
	 * burning items.
	 */
	public int itemCount;
	/**
	 * Shared per-state counter: the cursor row in menus and a frame count in animations. setState
	 * resets it to 0, so every state opens on its first row or frame.
	 */
	public int animFrame;
	public int selectedItem;
	public int gameState; // 当前状态
	/**
	 * State to return to from the pause menu, 14 or 21; set by setState(22) and by hideNotify.
	 */
	public int resumeState;
	/**
	 * State that was active before the last setState call.
	 */
	public int previousState;
	/**
	 * Round or stage clock in frames. The HUD shows timeLeft / 14, and the stage-clear bonus is
	 * computed from what is left.
	 */
	public int timeLeft;
	/**
	 * Stage-mode score, kept across stages and set to 0 when a new game or a retry starts.
	 */
	public int score;
	/**
	 * Best stage-mode score, loaded from and saved to record 1.
	 */
	public int highScore;
	/**
	 * Stage-mode protection counter set to 150 by item 0x0a. While nonzero, enemy contact and
	 * flames do not kill the human, who is hidden on odd values so he blinks.
	 */
	public int blinkTimer;
	/**
	 * Set to 1 by any pickup. In stage mode it keeps the bonus from reappearing and stops
	 * startLevel from placing a new bonus until a stage is cleared or the main menu is entered.
	 */
	public int bonusTaken;
	/**
	 * Grid column of each hidden item; index 0 is the stage bonus in stage mode.
	 */
	public int[] itemCol;
	public int[] itemRow;
	/**
	 * Item kind per slot, the low nibble of the item cell code 64 + kind. 0 means the slot is
	 * empty, taken or burned.
	 */
	public int[] itemKind;
	/**
	 * Grid cell of the stage exit, chosen under a block so it appears only after that block is
	 * destroyed.
	 */
	public int exitCol;
	public int exitRow;
	/**
	 * Pixel centre of the bomb each slot last placed, or -1 after the slot leaves that cell. While
	 * it matches the slot's cell, movement lets the slot step off its own fresh bomb.
	 */
	public int[] anchorX;
	public int[] anchorY;
	public int lives;
	public int stage;
	/**
	 * Battle arena 0..5 chosen in state 11, or stage % 6 in stage mode. It selects the background
	 * file and, in battle mode, the bonusTable row.
	 */
	public int arena;
	/**
	 * Pixel top-left of each of the five stage enemies; moveActors moves them in 6-pixel steps, so
	 * they reach a cell boundary every third step.
	 */
	public int[] enemyX;
	public int[] enemyY;
	/**
	 * Start positions recorded by startLevel next to the live ones.
	 */
	public int[] enemyStartX;
	public int[] enemyStartY;
        /**
         * Enemy slot state: 0 empty, 1 to 8 the enemy type plus one, 9 dying. moveActors,
         * checkCollisions and drawScene switch on it.
         */
        public int[] actorState;
	/**
	 * Enemy direction in its own numbering, 0 up, 1 right, 2 down, 3 left, which differs from
	 * playerDir's order.
	 */
	public int[] actorDir;
	/**
	 * Frames until the enemy acts again; in state 9 it counts the dying animation down from 7 to
	 * 0.
	 */
	public int[] actorDelay;
	/**
	 * Steps since the enemy last turned; moveActors uses it to force occasional turns into side
	 * passages.
	 */
	public int[] actorTurns;
	/**
	 * Calls to moveActors since the stage started; drawScene derives enemy animation frames from
	 * it.
	 */
	public int actorTicks;
	/**
	 * Set by isSolid during fireRays when another unit lies in line with the current unit within
	 * its bomb range; updateUnit then drops a bomb.
	 */
	public boolean chase;
	/**
	 * Template of the 13 x 11 arena, row after row: 512 for the outer ring and the pillars at even
	 * rows and columns, 0 for free cells and 1 for the cells in the four playfield corners, which
	 * stay free because block placement only takes cells equal to 0.
	 */
	public final int[] baseGrid;

    // 爆炸格子的图像偏移
    public final int[] explosionFrames;
	/**
	 * Persistent grid: walls, blocks, exploding blocks, items and the exit. Bombs and flames are
	 * not stored here; updateGame overlays them into baseMap each frame.
	 */
	public int[] cells;
        /**
         * Working copy of cells that updateGame refills each frame and overlays with bombs (128 to
         * 130) and flames (32 plus a piece code). Movement, pickups and drawing read it;
         * resetLevel and startLevel also use it briefly as a scratch list of cell indices.
         */
        public int[] baseMap;
	/**
	 * Copy of baseMap built per computer unit in updateUnit, with the other units written as 2048,
	 * bombs as 128 and predicted blast cells as 1024.
	 */
	public int[] mapFlags;
	/**
	 * Marks for the recursive searches; searches that share it without a reset never score a cell
	 * twice.
	 */
	public int[] visitedCells;
	/**
	 * Per-frame danger grid from buildCostMap: wall, block, bomb and flame cells keep their codes,
	 * other cells are 0, and the low 6 bits hold 40 minus the timer of the most urgent bomb whose
	 * blast reaches the cell.
	 */
	public int[] dangerMap;
	/**
	 * pathCost weight for a cell inside a predicted blast, one entry per opponent type.
	 */
	public final int[] blastCost;
	/**
	 * pathCost weight for a bomb cell, per opponent type.
	 */
	public final int[] bombCost;
	/**
	 * pathCost weight for a cell holding another unit, per opponent type; positive for types 5 and
	 * 7, negative for types 0, 1, 3 and 6.
	 */
	public final int[] unitCost;
	/**
	 * pathCost weight per remaining step for a block cell, so a block found earlier in the search
	 * scores more.
	 */
	public final int[] blockCost;
	/**
	 * pathCost weight for an item cell, per opponent type.
	 */
	public final int[] itemCost;
	public String[] m_defaultNames;
	/**
	 * Behaviour type 0..7 of each battle opponent; selects its cost-table column and the type name
	 * shown in state 9. Saved as record 8.
	 */
	public int[] opponentType;
	/**
	 * Matches won by each battle opponent; saved as record 9 whenever it rises.
	 */
	public int[] opponentWins;
	/**
	 * Strength code 0..6 of each battle opponent, which resetLevel turns into range, bombs and
	 * speed. Saved as record 10.
	 */
	public int[] opponentSkill;
	/**
	 * Per-slot power bits: 0x01 is passed to each new Bomb, 0x02 lets the slot walk over bombs,
	 * 0x04 over blocks, 0x08 kicks bombs, and 0x10 marks new bombs as kicked with type 8.
	 */
	public int[] powerFlags;
	/**
	 * Flame length in cells per slot, capped at 8 by pickups.
	 */
	public int[] bombRange;
	/**
	 * Bombs a slot may have on the field at once, capped at 9 by pickups.
	 */
	public int[] maxBombs;
	/**
	 * Bombs a slot has live; updateBombs and detonateBomb lower it when one explodes.
	 */
	public int[] bombsPlaced;
	/**
	 * Pixel top-left of each slot: 0 is the human, 1..3 the computer units. The cell under a slot
	 * is (coordinate + 9) / 18.
	 */
	public int[] playerX;
	public int[] playerY;
    /**
     * Facing per slot: 0 up, 1 left, 2 down, 3 right.
     */
    public int[] playerDir;
	/**
	 * Walk frame 0..3 while the slot moves. During death and win animations it keeps counting, and
	 * states 15 and 17 wait on the sum.
	 */
	public int[] playerFrame;
	/**
	 * Whether each slot is still in the round; in stage mode only slot 0 is ever set.
	 */
	public boolean[] alive;
	/**
	 * Rounds won per slot in the current match; cleared on entering state 6.
	 */
	public int[] roundsWon;
	/**
	 * Pixels moved per frame while walking: 6 at start, at most 10 from pickups, 18 or 3 during
	 * effects.
	 */
	public int[] playerSpeed;
	/**
	 * Temporary effect 1..5 from item 0x0c, 0 for none: 1 forces range-1 bombs, 2 stops bomb
	 * placing, 3 drops bombs automatically, 4 sets speed 18, 5 sets speed 3.
	 */
	public int[] effectKind;
	/**
	 * Frames left for effectKind, starting at 300; drawGame hides the slot on odd values so it
	 * blinks.
	 */
	public int[] effectTimer;
	/**
	 * Speed at the moment the current effect began.
	 */
	public int[] speedBeforeEffect;
	/**
	 * Battle opponent edited in state 9, 0..2; per-slot arrays use opponentIndex + 1 because slot
	 * 0 is the human.
	 */
	public int opponentIndex;
	/**
	 * Slot that won the last round, 0..3.
	 */
	public int winner;
	/**
	 * Rounds needed to win the match: 1, 3 or 5.
	 */
	public int roundsToWin;
	/**
	 * Direction each unit last chose, in player numbering; chooseDirection and pickFreeDirection
	 * avoid its reverse.
	 */
	public int[] lastDir;
	/**
	 * Stage read from record 5 when a stage game starts; state 32 offers to continue from it.
	 */
	public int savedStage;
	/**
	 * Cells with the bomb bit 0x80 in baseMap, counted each battle frame by countTiles.
	 */
	public int bombCells;
	/**
	 * Cells with the block bit 0x100 in baseMap, counted the same way; few remaining blocks switch
	 * the computer units to their end-game rules.
	 */
	public int blockCells;
	public int weaponLevel;
	public boolean weaponFired;
	/**
	 * Last pickMove result per unit, reset to 255 at the start of each battle frame by
	 * buildCostMap.
	 */
	public int[] pathScore;
	/**
	 * Unit position when pathScore was stored, reset to -1 each frame.
	 */
	public int[] savedX;
	public int[] savedY;
	/**
	 * Computer units alive at the start of the frame; a value of 1 makes pickTargetDirection chase
	 * the human.
	 */
	public int opponentsLeft;

	//While set, paint() skips drawing; cleared only while renderFrame pushes a frame
	public static boolean holdPaint = true;
	public static Command okCommand = null;
	public static Command backCommand = null;
	/**
	 * Key bitmask set and cleared from the key callbacks with the KEY_ constants; gameLoop reads
	 * it once per frame through consumeKeyState.
	 */
	public static int keyState;
	/**
	 * Off-screen image of the canvas size. Every frame is drawn here and copied to the screen by
	 * paint.
	 */
	private static Image backBuffer;
	/**
	 * Red part of the colour fillRect uses for screen backgrounds, set through setFillColor.
	 */
	public int fillRed;
	public int fillGreen;
	public int fillBlue;
	/**
	 * First key sequence; keyPressed advances cheatProgress1 and sets cheatDone1 once all five
	 * keys arrive in order. The four sequences differ only in their last key.
	 */
	public static final int[] cheatSequence1 = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM1};
	public static int cheatProgress1 = 0;
	public static boolean cheatDone1 = false;
	public static final int[] cheatSequence2 = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM2};
	public static int cheatProgress2 = 0;
	/**
	 * Set by the second sequence. In state 14 it ends the round with slot 0 as the only survivor;
	 * in state 21 it clears the stage.
	 */
	public static boolean abortRequested = false;
	public static final int[] cheatSequence3 = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM3};
	public static int cheatProgress3 = 0;
	/**
	 * Set by the third sequence; state 21 then sets stage to 29 and clears it, which raises stage
	 * to 30 and ends the game.
	 */
	public static boolean cheatDone3 = false;
	public static final int[] cheatSequence4 = {Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM4};
	public static int cheatProgress4 = 0;
	/**
	 * Set by the fourth sequence; state 14 then removes every slot and ends the round without a
	 * winner.
	 */
	public static boolean cheatDone4 = false;

	/**
	 * Allocates the fixed-size arrays: 16 item slots, 5 stage enemies, 4 player slots (0 the
	 * human, 1..3 computer units) and the 143-cell tables, one entry per cell of the 13 x 11 grid.
	 * cells and baseMap are allocated later in gameLoop.
	 */
	public MainCanvas() {
		MAX_HEALTH = 100;
		MAX_LIVES = 10;
		heldKeys = 0;
		pressedKeys = 0;
		bombs = new Vector();
		gameState = 0;
		itemCol = new int[16];
		itemRow = new int[16];
		itemKind = new int[16];
		anchorX = new int[4];
		anchorY = new int[4];
		enemyX = new int[5];
		enemyY = new int[5];
		enemyStartX = new int[5];
		enemyStartY = new int[5];
		actorState = new int[5];
		actorDir = new int[5];
		actorDelay = new int[5];
		actorTurns = new int[5];
		baseGrid = new int[] {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 1, 1, 0,
				0, 0, 0, 0, 0, 0, 1, 1, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 512, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 512, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 0, 512, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 512, 512, 1, 512, 0, 512, 0, 512, 0, 512, 0, 512, 1, 512, 512, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1,
				512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512};
		explosionFrames = new int[] {2, 2, 2, 1, 1, 0, 0, 0};
		dangerMap = new int[143];
		blastCost = new int[] {-700, -700, -700, -1000, -700, -700, -1000, -1000};
		bombCost = new int[] {-5000, -5000, -5000, -5000, -5000, -3000, -7000, -5000};
		unitCost = new int[] {-300, -100, 0, -500, 0, 500, -300, 200};
		blockCost = new int[] {50, 50, 250, 50, 50, 50, 50, 50};
		itemCost = new int[] {1200, 1200, 1200, 1200, 3000, 2000, 1200, 1200};
		m_defaultNames = new String[3];
		opponentSkill = new int[3];
		powerFlags = new int[4];
		bombRange = new int[4];
		maxBombs = new int[4];
		bombsPlaced = new int[4];
		playerX = new int[4];
		playerY = new int[4];
		playerDir = new int[4];
		playerFrame = new int[4];
		alive = new boolean[4];
		roundsWon = new int[4];
		playerSpeed = new int[4];
		effectKind = new int[4];
		effectTimer = new int[4];
		speedBeforeEffect = new int[4];
		lastDir = new int[4];
		pathScore = new int[4];
		savedX = new int[4];
		savedY = new int[4];
	}

	/**
	 * Does the one-time setup and then never returns. Each pass turns the key bitmask into
	 * pressedKeys and heldKeys, runs update, and waits until 71 ms have passed since the previous
	 * pass started.
	 */
	public void gameLoop() {
		// The property may be missing, so null becomes an empty string and the indexOf checks
		// below cannot fail.
		platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "";
		}
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		// guess the device family from the screen height and platform name
		if (screenHeight == 299) {
			deviceModel = 23;
		} else if (screenHeight == 204) {
			deviceModel = 21;
		} else if (screenHeight == 182 && platform.indexOf("j2me") > -1) {
			deviceModel = 21;
		} else if (screenHeight == 297) {
			deviceModel = 32;
		} else if (screenHeight == 294) {
			deviceModel = 43;
		} else if (platform.indexOf("S700") != -1) {
			deviceModel = 72;
		} else if (platform.indexOf("K700") != -1) {
			deviceModel = 71;
		} else if (platform.indexOf("V800") != -1) {
			deviceModel = 73;
		} else if (platform.indexOf("X70") != -1) {
			deviceModel = 100;
		} else {
			deviceModel = 72;
		}
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		if (deviceModel == 30) {
			font = Font.getDefaultFont();
		} else {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
		}

		// Text must be at least 14 pixels high: a smaller font is replaced by the medium one and
		// then the large one, except on device codes with tens digit 4, which keep the small font.
		if (font.getHeight() < 14 && deviceModel / 10 != 4) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			if (font.getHeight() < 14) {
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
						Font.SIZE_LARGE);
			}
		}

		// All drawing goes into the back buffer through this Graphics; renderFrame is what puts it
		// on screen.
		graphics = getBackBufferGraphics();
		graphics.setFont(font);
		MainCanvas.screenWidth = screenWidth;
		MainCanvas.screenHeight = screenHeight;
		// Example: a 320 x 320 screen gives boardX = (320 - 240) / 2 = 40 and boardY = (320 - 276)
		// / 3 = 14.
		boardX = screenWidth > 240 ? (screenWidth - 240) / 2 : 0;
		boardY = (screenHeight > 240 + bannerHeight + 12) ? (screenHeight - 240 - bannerHeight - 12) / 3
				: 0;

		hudX = boardX;
		// For example, a height of 320 gives (320-240-24)/2 = 28, so mapOriginY becomes 88.
		offsetY = (screenHeight > 240 + bannerHeight) ? (screenHeight - 240 - bannerHeight) / 2
				: 0;

		// Grid column 1 lands 20 pixels right of boardX, and row 1 lands 60 pixels below offsetY.
		mapOriginX = 20 + boardX;
		mapOriginY = 60 + offsetY;

		compactLayout = (screenHeight < 270);

		// Soft-key codes are chosen by the tens digit of deviceModel. Types 21 and 23 fall under the
		// tens digit 2, while type 100 falls to the default pair.
		if ((deviceModel / 10 == 2)) {
			altA = -21;
			altB = -22;
		} else if ((deviceModel / 10 == 5)) {
			altA = -7;
			altB = -6;
		} else if ((deviceModel / 10 == 6)) {
			altA = -1;
			altB = -4;
		} else if ((deviceModel / 10 == 9)) {
			altA = -21;
			altB = -22;
		} else if (deviceModel == 43) {
			altA = -21;
			altB = -22;
		} else {
			altA = -6;
			altB = -7;
		}

		// Example: heights 280, 297 and 316 give 4, 4 and 6 rows.
		if (screenHeight < 280) {
			visibleRows = 3;
		} else if (screenHeight < 298) {
			visibleRows = 4;
		} else if (screenHeight < 316) {
			visibleRows = 5;
		} else {
			visibleRows = 6;
		}

		// Exact device codes then override the row count and set rowHeight; every other code keeps
		// the height-based count with 20-pixel rows.
		if (deviceModel == 20) {
			visibleRows = 4;
			rowHeight = 28;
		} else if (deviceModel == 21) {
			visibleRows = 4;
			rowHeight = 26;
		} else if (deviceModel != 41 && deviceModel != 42) {
			if (deviceModel == 43) {
				visibleRows = 5;
				rowHeight = 18;
			} else {
				rowHeight = 20;
			}
		} else {
			visibleRows = 4;
			rowHeight = 24;
		}

		// Start time of the previous pass; 0 so the first pass does not wait.
		long running = 0L;
		random = new Random();
		// The grids are created here, before setState starts any state that draws or moves.
		cells = new int[143];
		baseMap = new int[143];

		// Loaded before any text is drawn; without it drawBitmapText draws nothing.
		fontImage = loadImage("/f.png");
		// Must run before the loads below: loadRecordValue writes a default for each missing
		// record, which would make the store look non-empty.
		firstStart = isRecordStoreEmpty();
		highScore = loadRecordValue(1);
		currentMusic = loadRecordValue(2);
		// Each call decodes one packed int into at least four entries, so the three-opponent
		// arrays get a fourth slot that saveRecordArray also writes back.
		opponentType = loadRecordArray(8, 3);
		opponentSkill = loadRecordArray(10, 3);
		opponentWins = loadRecordArray(9, 3);
		// Fills localeCodes and languageNames before any index into them is chosen.
		loadLocales();
		// On first start no language text is loaded here; state 2 loads it after the player has
		// picked one.
		if (firstStart) {
			// first start: pick the language matching the device locale
			String deviceLocale = System.getProperty("microedition.locale");
			if (deviceLocale != null) {
				locale = 0;
				// localeCodes entries are matched as prefixes of the device locale. If nothing
				// matches, index 0 is used.
				while (locale < localeCount
						&& !deviceLocale.startsWith(localeCodes[locale])) {
					locale++;
				}
				if (locale >= localeCount) {
					locale = 0;
				}
			} else {
				locale = 0;
			}
		} else {
			// Record 7 holds the index stored by the last loadLocale; it is used as it is and must
			// stay below localeCount.
			locale = loadRecordValue(7);
			loadLocale(locale);
		}
		// State 1 loads all graphics on the first update.
		setState(1);
		while (true) {
			int tempKeyState = consumeKeyState();
			// keys that went down since the previous frame
			pressedKeys = (heldKeys ^ 0x7fffffff) & tempKeyState;
			// Example: heldKeys 0x04 and a new bitmask of 0x24 give pressedKeys 0x20, only the key
			// that just went down; the mask 0x7fffffff keeps bit 31 out of pressedKeys.
			heldKeys = tempKeyState;
			// update throws for interrupted sleeps and other errors; any exception is dropped here
			// so the loop keeps running, and pressedKeys is recomputed on the next pass anyway.
			try {
				update();
				pressedKeys = 0;
			} catch (Exception e) {
			}

			Thread.yield();
			// limit the frame rate to one frame every 71 ms
			while ((running + 71L) > System.currentTimeMillis())
				Thread.yield();
			running = System.currentTimeMillis();
		}
	}

	/**
	 * Returns null when the resource is missing or cannot be decoded; drawBitmapText and drawImage
	 * skip null images.
	 */
	public Image loadImage(String f) {
		Image image = null;
		try {
			image = Image.createImage(f);

		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Replaces the contents of images with the pictures packed in file: a big-endian int count,
	 * then for each picture an int byte length followed by its encoded bytes. Slots are cleared
	 * and the collector runs first so old pictures can be freed before new ones are decoded. A
	 * picture that fails to decode leaves its slot null; a failing stream ends the load early.
	 */
	public void loadImages(Image[] images, String file) {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		System.gc();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(this.getClass().getResourceAsStream(file));
			int length = dis.readInt();
			for (int i = 0; i < length; i++) {
				try {
					// Slots are filled in file order, so the file must not hold more pictures than
					// images has slots; an extra picture fails inside this try and is skipped.
					byte[] buf = new byte[dis.readInt()];
					dis.readFully(buf);
					images[i] = Image.createImage(buf, 0, buf.length);
					// these frames also get a mirrored copy
					if (images == sprites && (i == 4 || i == 5 || i == 6 || i == 19 || i == 20
							|| i == 21 || i == 34 || i == 35 || i == 36
							|| i == 49 || i == 50 || i == 51)) {
						// Only sprites gets a horizontally mirrored copy in alternateSprites, in
						// the same slot. The check compares array identity, not contents.
						alternateSprites[i] = Image.createImage(
								images[i], 0, 0,
								images[i].getWidth(),
								images[i].getHeight(),
								Sprite.TRANS_MIRROR);
					}
				} catch (Exception ex) {
				}
				// During the loading state every picture, even a failed one, advances the loading
				// screen by one step.
				if (gameState == 1) {
					drawLoadingProgress(i);
				}
			}

		} catch (Exception ex2) {
		}

		try {
			dis.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Draws one step of the loading screen for picture number progress and pushes it. Steps 0 to
	 * 43 reveal the title, border and logo tables cell by cell; from 44 on a bar slides across a
	 * frame image.
	 */
	public void drawLoadingProgress(int progress) {
		int scrW = getWidth();
		int scrH = getHeight();
		if (progress < 44) {
			// Title and logo move apart from the centre line by 1/60 of the screen height.
			int dy = scrH / 60;
			if (progress == 0) {
				setFillColor(255, 255, 255);
				fillRect(graphics, 0, 0, getWidth(), getHeight());
			}
			// Percentage chance that a still-hidden cell flips this step: 0 at step 0, 50 at step
			// 22, 97 at step 43.
			int k = progress * 100 / 44;
			// Each pair moves a low titleColors index to the matching upper-half index, which
			// drawTileMap draws once and then sets to -1. Palette index 0 becomes 3, 1 becomes 4
			// and 2 becomes 5; borderColors maps 0 to 1; logoColors maps 0 to 2 and 1 to 3.
			replaceRandomCells(titlePixels, (byte) 0, (byte) 3, k);
			replaceRandomCells(titlePixels, (byte) 1, (byte) 4, k);
			replaceRandomCells(titlePixels, (byte) 2, (byte) 5, k);
			replaceRandomCells(borderPixels, (byte) 0, (byte) 1, k);
			replaceRandomCells(logoPixels, (byte) 0, (byte) 2, k);
			replaceRandomCells(logoPixels, (byte) 1, (byte) 3, k);
			// The title uses 2-pixel cells with 1-pixel gaps. Only the first call draws every
			// cell, hidden colours included; later calls add just the newly revealed ones because
			// painted cells become -1.
			drawTileMap(graphics, titlePixels, (scrW - 240) / 2,
					(scrH - 30 - 10) / 2 - dy, 2, 1, titleColors, progress == 0, true);
			// The top border is drawn with bClear false, so its revealed cells are painted again
			// on every step.
			drawTileMap(graphics, borderPixels, 0, 0, 2, 1, borderColors, false, false);
			drawTileMap(graphics, borderPixels, 0, getHeight() - 15, 2, 1, borderColors,
					false, true);
			drawTileMap(graphics, logoPixels, (scrW - logoWidth) / 2,
					(scrH + 30 - 10) / 2 + dy, 1, 0, logoColors, false, true);

			// These two device codes get an extra 100 ms pause per picture.
			if ((deviceModel == 32) || (deviceModel == 23)) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}

		} else {
			// Second phase: the whole screen is repainted white on every step.
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			int leftoverWidth = (scrW - progressImage.getWidth()) / 2;
			int leftoverHeight = (scrH - progressImage.getHeight()) / 2;

			graphics.drawImage(progressImage, leftoverWidth,
					(scrH - progressImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			// the bar slides in from the left and is masked by white rectangles
			graphics.drawImage(progressBarImage, leftoverWidth - progressBarImage.getWidth()
					+ (progress - 44) * 4,
					leftoverHeight, Graphics.TOP | Graphics.LEFT);
			// White rectangles cover the bar where it has not yet entered the frame and everything
			// beside or below the frame. Example: at step 54 the bar's right edge is 40 pixels
			// into the frame.
			graphics.fillRect(leftoverWidth + (progress - 44) * 4, leftoverHeight, scrW,
					progressImage.getHeight());
			graphics.fillRect(0, leftoverHeight, leftoverWidth, progressImage.getHeight());
			graphics.fillRect(scrW - leftoverWidth, leftoverHeight, leftoverWidth,
					progressImage.getHeight());
			graphics.fillRect(0, leftoverHeight + progressImage.getHeight(), scrW, scrH - leftoverHeight);
		}

		renderFrame();
	}

	/**
	 * Turns each cell equal to srcColor into dstColor with a percentage % chance per cell;
	 * Math.abs of the remainder is 0..99, so at 100 every remaining match flips. A null table
	 * raises an exception that is dropped.
	 */
	public void replaceRandomCells(byte[][] m, byte srcColor, byte dstColor,
			int percentage) {
		try {
			for (int y = 0; y < m.length; y++) {
				for (int x = 0; x < m[0].length; x++) {
					if (m[y][x] == srcColor && Math.abs(random.nextInt()
							% 100) < percentage) {
						m[y][x] = dstColor;
					}
				}
			}
			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * Paints table m as cs-pixel squares every cs + gap pixels from (dx, dy). Negative cells are
	 * skipped; without bAll only indices in the upper half of colors are painted; with bClear
	 * those painted cells become -1 so later calls skip them.
	 */
	public void drawTileMap(Graphics g, byte[][] m, int dx, int dy, int cs,
			int gap, int[] colors, boolean bAll, boolean bClear) {

		for (int y = 0; y < m.length; y++) {
			for (int x = 0; x < m[0].length; x++) {
				// without bAll only the upper half of the colors is drawn
				if (m[y][x] >= 0 && (bAll || m[y][x] >= colors.length / 2)) {
					g.setColor(colors[m[y][x]]);
					g.fillRect(dx + x * (cs + gap), dy + y * (cs + gap), cs, cs);
					if (bClear && m[y][x] >= colors.length / 2) {
						m[y][x] = -1;
					}
				}
			}
		}
	}

	/**
	 * Reads the language list from lang.txt, where each "lang" entry is "code,name", and keeps the
	 * languages whose text file exists. The TextResource is dropped afterwards to free memory.
	 */
	public void loadLocales() {
		try {
			textResource = new TextResource("lang.txt");
		} catch (Exception e) {
		}
		String[] entries = textResource.getArray("lang");
		textResource.table.clear();
		textResource = null;
		System.gc();
		localeCodes = new String[entries.length];
		languageNames = new String[entries.length];
		int count = 0;
		for (int i = 0; i < entries.length; i++) {
			// Each entry must contain a comma; the code is the text before the first comma and the
			// name everything after it.
			int comma = entries[i].indexOf(",");
			localeCodes[count] = entries[i].substring(0, comma);
			languageNames[count] = entries[i].substring(comma + 1, entries[i].length());
			// keep the language only if its text file exists
			try {
				// Opening and closing the stream only tests that the language file exists; a
				// missing file leads to an exception here, so count does not advance.
				new DataInputStream(this.getClass()
						.getResourceAsStream("/text__" + localeCodes[count] + ".txt")).close();
				System.gc();
				// count advances only when the text file opens; otherwise the next entry
				// overwrites this slot. Only the first localeCount entries of both arrays are
				// valid.
				count++;
			} catch (Exception e) {
			}
		}
		localeCount = count;
		System.gc();
	}

	/**
	 * Loads the texts for localeCodes[index]: gameStrings from "game", and the help lines from the
	 * four "instr" parts plus a title and the MIDlet-Version property, wrapped to the screen width
	 * less 20. Then it saves the index as record 7 and reloads buttonImages.
	 */
	public void loadLocale(int index) {
		String code = localeCodes[index];
		try {
			gameStrings = null;
			instructionLines = null;
			System.gc();
			textResource = new TextResource("/text__" + code + ".txt");
			gameStrings = textResource.getArray("game");
			// "\\n" in the source is a backslash followed by n, the marker wrapText turns into a
			// line break; two in a row give a blank line.
			instructionLines = wrapText(textResource.getArray("instr")[0] + " " + textResource.getArray("instr")[1]
					+ " " + textResource.getArray("instr")[2] + "\\n\\nSuper Bomberman" + "\\nVersion: "
					+ SB.getMidlet().getAppProperty("MIDlet-Version") + "\\n"
					+ textResource.getArray("instr")[3],
					getWidth() - 20);
			// Saved only when every text above loaded without an exception.
			saveRecordValue(7, index);
			textResource.table.clear();
			textResource = null;
			System.gc();
		} catch (Exception e) {
		}
		try {
			// Uses locale rather than index, so callers set locale first, as every shown call
			// does.
			loadImages(buttonImages, "/txt__" + localeCodes[locale] + ".bin");
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the text in black at the four one-pixel offsets and then in white on top, giving an
	 * outline readable on any background.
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

	/**
	 * Returns 0..bound - 1 for a positive bound by taking Math.abs of the remainder. Example: a
	 * remainder of -3 with bound 5 gives 3. A bound of 0 returns 0 instead of dividing by zero.
	 */
	private int randomBelow(int bound) {
		if (bound == 0) {
			return 0;
		}
		return Math.abs(random.nextInt() % bound);
	}

    // Keys 2 and 8 also move up and down, 5, fire and the left soft key select, the right soft
    // key goes back, and 7 and 9 turn the volume down and up.
    public void update() throws Exception {
        // Target frame length in ms; update sleeps up to it, and gameLoop's own 71 ms limit
        // applies on top.
        int dt = 70;
        // Result panels move up 12 pixels on compact screens.
        int baseMargin = compactLayout ? 12 : 0;
        lastFrameTime = System.currentTimeMillis();
        if (lastFrameTime < dt + lastTime) {
            try {
                delay(lastTime + dt - lastFrameTime);
            } catch (Exception ex) {
            }
        }
        // lastTime takes the time after the wait, so the next frame is measured from this one's
        // start.
        lastTime = System.currentTimeMillis();
        // Volume keys are read from heldKeys, so holding 9 raises the level by 5 every frame: from
        // 50 it reaches 100 after ten frames. Only done while sound is on.
        if (currentMusic != 0 && ((heldKeys & KEY_7) != 0
                || (heldKeys & KEY_9) != 0)) {
            try {
                volume += (heldKeys & KEY_9) != 0 ? 5 : -5;
                if (volume < 10) {
                    volume = 10;
                }
                if (volume > 100) {
                    volume = 100;
                }
                setVolume(volume);
            } catch (Exception ex) {
            }
        }
        switch (gameState) {
            // State 1: loads the title and logo tables and the progress images, then every sprite
            // from /all.bin while the loading screen advances, and finally drops the loading data.
            case 1:
                try {
                    DataInputStream stream;
                    stream = new DataInputStream(getClass()
                            .getResourceAsStream("/lm.bin"));
                    // The first two bytes give width and height, followed by one row of palette
                    // indices after another.
                    titleWidth = stream.read();
                    titleHeight = stream.read();
                    titlePixels = new byte[titleHeight][titleWidth];
                    for (int row = 0; row < titleHeight; row++) {
                        stream.readFully(titlePixels[row]);
                    }
                    stream.close();
                    borderPixels = new byte[5][88];
                    stream = new DataInputStream(getClass()
                            .getResourceAsStream("/url.bin"));
                    logoWidth = stream.read();
                    logoHeight = stream.read();
                    logoPixels = new byte[logoHeight][logoWidth];
                    for (int row = 0; row < logoHeight; row++) {
                        stream.readFully(logoPixels[row]);
                    }
                    stream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    progressImage = Image.createImage("/h.png");
                    progressBarImage = Image.createImage("/h2.png");
                } catch (Exception ex) {
                }

                // The tables and progress images loaded above are released only after loadImages
                // has run, which frees the heap before the menus.
                loadImages(sprites, "/all.bin");
                titlePixels = null;
                borderPixels = null;
                logoPixels = null;
                progressImage = null;
                progressBarImage = null;
                System.gc();
                // When firstStart is set, the language choice comes first. Otherwise the game goes
                // straight to the main menu.
                if (firstStart) {
                    setState(2);
                    break;
                } else {
                    setState(3);
                    break;
                }
            case 2:
                // Language selection
                drawLanguageMenu();
                if ((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0
                        || (pressedKeys & KEY_8) != 0 || (pressedKeys & KEY_DOWN) != 0) {
                    // animFrame is the highlighted language and wraps between 0 and localeCount -
                    // 1.
                    if (((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0) && --animFrame < 0) {
                        animFrame = localeCount - 1;
                    }
                    if (((pressedKeys & KEY_8) != 0 || (pressedKeys & KEY_DOWN) != 0) && ++animFrame >= localeCount) {
                        animFrame = 0;
                    }
                    switchMusic(2, 4);
                }
                // Only 5, fire or the left soft key confirm; otherwise the state stays unchanged.
                if ((pressedKeys & KEY_5) == 0 && (pressedKeys & KEY_FIRE) == 0
                        && (pressedKeys & KEY_EXTRA_1) == 0) {
                    break;
                }
                locale = animFrame;
                // Loads the chosen language before the main menu draws any of its text.
                loadLocale(locale);
                setState(3);
                break;
            case 6: {
                // Battle menu: settings entry and the three opponents
                int rowGap = compactLayout ? 28 : 30;
                int left = -4 + boardX;
                fillRect(graphics, 0, 0, getWidth(), getHeight());
                // Sprite 0 is the logo, centred near the top, with a text picture placed under it.
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);
                drawImage(graphics, buttonImages, 0, (screenWidth * 5 / 4 - getImageWidth(buttonImages, 0)) / 2,
                        6 + getImageHeight(sprites, 0) - 4 + offsetY / 2);
                graphics.setColor(255, 255, 255);
                drawBitmapText(graphics, gameStrings[6], left + 40, 130 + offsetY);

                drawImage(graphics, sprites, 87, left + 40, 130 + rowGap + offsetY);
                drawImage(graphics, sprites, 88, left + 40, 130 + 2 * rowGap + offsetY);
                drawImage(graphics, sprites, 89, left + 40, 130 + 3 * rowGap + offsetY);

                // All three opponent rows share the same label, so its width is measured once and
                // each opponent number is drawn right after it.
                int w = getTextWidth(new StringBuffer()
                        .append(gameStrings[7]).append(" ")
                        .append(gameStrings[15]).toString());

                for (int i = 0; i < 3; i++) {
                    drawBitmapText(graphics, new StringBuffer()
                            .append(gameStrings[7]).append(" ")
                            .append(gameStrings[15]).toString(),
                            left + 64, 130 + (i + 1) * rowGap + offsetY);

                    drawNumber(graphics, left + 64 + w + 4,
                            129 + (i + 1) * rowGap + offsetY,
                            i + 1, 1);
                }

                // The cursor sits on row 0, the rounds setting, or rows 1 to 3, one per opponent;
                // animFrame wraps over 0..3.
                drawCursor(graphics, left + 10,
                        127 + offsetY + animFrame * rowGap);

                if ((pressedKeys & KEY_2) != 0
                        || (pressedKeys & KEY_UP) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 3;
                    }
                    switchMusic(2, 4);
                } else if ((pressedKeys & KEY_8) != 0
                        || (pressedKeys & KEY_DOWN) != 0) {
                    animFrame++;
                    if (animFrame > 3) {
                        animFrame = 0;
                    }
                    switchMusic(2, 4);
                }

                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    playSound(0);
                    // Row 0 opens the rounds setting. Rows 1 to 3 select opponent 0 to 2, which
                    // then edits arrays at opponentIndex + 1 because slot 0 is the player.
                    if (animFrame == 0) {
                        setState(7);
                    } else {
                        opponentIndex = animFrame - 1;
                        setState(9);
                    }
                }
                // The right soft key returns to the main menu.
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    playSound(1000);
                    setState(3);
                }
                break;
            }
            case 7: {
                // Number of rounds needed to win
                int col = boardX + 24;
                int ht = compactLayout ? 26 : 30;
                fillRect(graphics, 0, 0, getWidth(), getHeight());
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);
                drawImage(graphics, buttonImages, 15, (screenWidth * 5 / 4 - getImageWidth(buttonImages, 15)) / 2,
                        6 + getImageHeight(sprites, 0) - 4 + offsetY / 2);
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[28])
                        .append(":").toString(), col + 6, 130 + offsetY);
                for (int i = 0; i < 3; i++) {
                    // Rows read 1, 3 and 5, with the singular label for the first row.
                    drawBitmapText(graphics, new StringBuffer().append(i * 2 + 1)
                            .append(" ").append(i == 0 ? gameStrings[26]
                                    : gameStrings[27])
                            .toString(), col + 40, 132 + ht * (1 + i) + offsetY);
                }
                drawCursor(graphics, col + 6,
                        132 + (1 + animFrame) * ht + offsetY);
                if ((pressedKeys & KEY_2) != 0
                        || (pressedKeys & KEY_UP) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 2;
                    }
                    switchMusic(2, 4);
                } else if ((pressedKeys & KEY_8) != 0
                        || (pressedKeys & KEY_DOWN) != 0) {
                    animFrame++;
                    if (animFrame > 2) {
                        animFrame = 0;
                    }
                    switchMusic(2, 4);
                }
                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    playSound(0);
                    // Row 0, 1 or 2 gives 1, 3 or 5 rounds.
                    roundsToWin = animFrame * 2 + 1;
                    setState(11);
                }
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    playSound(0);
                    setState(6);
                }
                break;
            }
            case 9: {
                // Opponent settings
                int ht = compactLayout ? 26 : 30;
                int baseRow = 112;
                int col = boardX + 30;
                fillRect(graphics, 0, 0, getWidth(), getHeight());
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);

                drawBitmapText(graphics, gameStrings[15], col + 24,
                        baseRow - 4 + offsetY);
                drawNumber(graphics, col + 24
                        + getTextWidth(gameStrings[15]) + 12,
                        baseRow - 4 + offsetY, opponentIndex + 1, 1);
                // Sprite 87 + opponentIndex is that opponent's picture.
                drawImage(graphics, sprites, 87 + opponentIndex, col + 3,
                        baseRow - 4 + offsetY);
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[16])
                        .append(":").toString(), col, baseRow + ht + offsetY);
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[17])
                        .append(":").toString(), col, baseRow + ht * 2
                        + offsetY);
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[18])
                        .append(":").toString(), col, baseRow + ht * 4
                        + offsetY);
                drawNumber(graphics, col + (getTextWidth(new StringBuffer()
                        .append(gameStrings[18]).append(":").toString()))
                        + 12, baseRow + ht * 4 + offsetY, opponentWins[opponentIndex], 1);
                // The cursor has two rows: the type line and the strength line.
                drawCursor(graphics, col - 28, baseRow - 3 + ht + offsetY + animFrame * ht);
                // Type names for types 0..7 come from gameStrings 29 to 36.
                drawBitmapText(graphics, gameStrings[29 + opponentType[opponentIndex]],
                        col + (getTextWidth(new StringBuffer()
                                .append(gameStrings[16]).append(":").toString())),
                        baseRow + ht + offsetY);
                // The chosen code (0 to 6) sets the opponent's bomb range, bombs and speed. Each
                // step raises one stat, from 1/1/6 up to 3/3/8.
                switch (opponentSkill[opponentIndex]) {
                    case 0 -> {
                        bombRange[opponentIndex + 1] = 1;
                        maxBombs[opponentIndex + 1] = 1;
                        playerSpeed[opponentIndex + 1] = 6;
                    }
                    case 1 -> {
                        bombRange[opponentIndex + 1] = 2;
                        maxBombs[opponentIndex + 1] = 1;
                        playerSpeed[opponentIndex + 1] = 6;
                    }
                    case 2 -> {
                        bombRange[opponentIndex + 1] = 2;
                        maxBombs[opponentIndex + 1] = 2;
                        playerSpeed[opponentIndex + 1] = 6;
                    }
                    case 3 -> {
                        bombRange[opponentIndex + 1] = 2;
                        maxBombs[opponentIndex + 1] = 2;
                        playerSpeed[opponentIndex + 1] = 7;
                    }
                    case 4 -> {
                        bombRange[opponentIndex + 1] = 3;
                        maxBombs[opponentIndex + 1] = 2;
                        playerSpeed[opponentIndex + 1] = 7;
                    }
                    case 5 -> {
                        bombRange[opponentIndex + 1] = 3;
                        maxBombs[opponentIndex + 1] = 3;
                        playerSpeed[opponentIndex + 1] = 7;
                    }
                    case 6 -> {
                        bombRange[opponentIndex + 1] = 3;
                        maxBombs[opponentIndex + 1] = 3;
                        playerSpeed[opponentIndex + 1] = 8;
                    }
                }
                // sx is the x offset of the next stat icon and advances by gap after each icon.
                int sx = 10;
                int gap = 22;
                if (bombRange[opponentIndex + 1] + maxBombs[opponentIndex + 1]
                        + playerSpeed[opponentIndex + 1] > 5) {
                    gap = 19;
                }
                // One icon is drawn for each point above the base value: range above 1, bombs
                // above 1 and speed above 6. Code 6 (3/3/8), for example, draws 2 + 2 + 2 icons.
                for (int i = 1; i < bombRange[opponentIndex + 1]; i++) {
                    drawImage(graphics, sprites, 100, col + sx, baseRow
                            + ht * 3 - 2 + offsetY);
                    sx += gap;
                }
                for (int i = 1; i < maxBombs[opponentIndex + 1]; i++) {
                    drawImage(graphics, sprites, 101, col + sx, baseRow
                            + ht * 3 - 2 + offsetY);
                    sx += gap;
                }
                for (int i = 6; i < playerSpeed[opponentIndex + 1]; i++) {
                    drawImage(graphics, sprites, 110, col + sx, baseRow
                            + ht * 3 - 2 + offsetY);
                    sx += gap;
                }
                if ((pressedKeys & KEY_2) != 0
                        || (pressedKeys & KEY_UP) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 1;
                    }
                    switchMusic(2, 4);
                } else if ((pressedKeys & KEY_8) != 0
                        || (pressedKeys & KEY_DOWN) != 0) {
                    animFrame++;
                    if (animFrame > 1) {
                        animFrame = 0;
                    }
                    switchMusic(2, 4);
                }
                // Leaving saves all three opponent arrays, so edits to every opponent are kept.
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    saveRecordArray(8, opponentType);
                    saveRecordArray(10, opponentSkill);
                    saveRecordArray(9, opponentWins);
                    playSound(0);
                    setState(6);
                }
                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    playSound(0);
                    switch (animFrame) {
                        case 0 -> {
                            // Row 0 cycles the type through 0..7, row 1 the strength through 0..6.
                            opponentType[opponentIndex]++;
                            if (opponentType[opponentIndex] > 7) {
                                opponentType[opponentIndex] = 0;
                            }
                        }
                        case 1 -> {
                            opponentSkill[opponentIndex]++;
                            if (opponentSkill[opponentIndex] > 6) {
                                opponentSkill[opponentIndex] = 0;
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Main menu
                drawMainMenu(graphics);
                // Back from the main menu loads the exit pictures into backgrounds and starts the
                // exit animation of state 99.
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    playSound(400);
                    loadImages(backgrounds, "/e.bin");
                    setState(99);
                }
                if ((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0
                        || (pressedKeys & KEY_8) != 0 || (pressedKeys & KEY_DOWN) != 0) {
                    if (((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0) && --animFrame < 0) {
                        animFrame = 2;
                    }
                    if (((pressedKeys & KEY_8) != 0 || (pressedKeys & KEY_DOWN) != 0) && ++animFrame > 2) {
                        animFrame = 0;
                    }
                    switchMusic(2, 4);
                }
                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    playSound(1000);
                    // Row 0 starts stage mode, row 1 battle mode, row 2 the settings.
                    switch (animFrame) {
                        case 0 -> {
                            // A new stage game resets only stage, score, retries and the human's
                            // stats here; grid, enemies and clock come from startLevel.
                            stage = 0;
                            itemCount = 1;
                            score = 0;
                            // lives counts the retries left. Case 28 ends the game only when
                            // it drops below 0, so 2 gives three attempts.
                            lives = 2;
                            maxBombs[0] = 1;
                            bombRange[0] = 1;
                            powerFlags[0] = 0;
                            playerSpeed[0] = 6;
                            savedStage = loadRecordValue(5);
                            // A saved stage above 0 that is not the finished value 30 leads to the
                            // continue question; otherwise the saved stage is cleared and stage 1
                            // starts.
                            if (savedStage > 0 && savedStage != 30) {
                                setState(32);
                            } else {
                                saveRecordValue(5, 0);
                                setState(20);
                            }
                        }
                        case 1 -> setState(6);
                        case 2 -> setState(4);
                    }
                }
                break;
            }
            case 4: {
                // Settings: sound, language, help
                paintOptions();
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    playSound(1000);
                    setState(3);
                }
                if ((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0
                        || (pressedKeys & KEY_8) != 0 || (pressedKeys & KEY_DOWN) != 0) {
                    if (((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0) && --animFrame < 0) {
                        animFrame = 2;
                    }
                    if (((pressedKeys & KEY_8) != 0 || (pressedKeys & KEY_DOWN) != 0) && ++animFrame > 2) {
                        animFrame = 0;
                    }
                    switchMusic(2, 4);
                }
                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    switch (animFrame) {
                        // Row 0 cycles the sound setting: 0 to 2 plays track 8, 2 to 3 stops the
                        // last one-shot and plays 7, 3 to 0 stops both kinds of track. The new
                        // setting is saved as record 2.
                        case 0 -> {
                            if (currentMusic == 0) {
                                currentMusic = 2;
                                switchMusic(2, 8);
                            } else if (currentMusic == 2) {
                                currentMusic = 3;
                                stopTrack(3);
                                switchMusic(2, 7);
                            } else if (currentMusic == 3) {
                                Thread.sleep(100);
                                stopTrack(3);
                                stopTrack(2);
                                Thread.sleep(100);
                                currentMusic = 0;
                            }
                            saveRecordValue(2, currentMusic);
                        }
                        case 1 -> {
                            playSound(0);
                            locale++;
                            if (locale >= localeCount) {
                                locale = 0;
                            }
                            loadLocale(locale);
                            // The soft-key labels are set again so they show in the new language.
                            setSoftKeys(gameStrings[20], gameStrings[23]);
                        }
                        case 2 -> {
                            playSound(0);
                            setState(5);
                            paintHelp(true);
                        }
                    }
                }
                break;
            }
            case 5: {
                // Scrollable help text
                paintHelp(false);
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    playSound(0);
                    setState(4);
                }
                // Scrolling reads heldKeys, so the text moves one line per frame while a key stays
                // down.
                if ((heldKeys & KEY_2) != 0 || (heldKeys & KEY_UP) != 0
                        || (heldKeys & KEY_8) != 0
                        || (heldKeys & KEY_DOWN) != 0) {
                    if ((heldKeys & KEY_2) != 0 || (heldKeys & KEY_UP) != 0) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    if ((heldKeys & KEY_8) != 0 || (heldKeys & KEY_DOWN) != 0) {
                        if (scrollOffset < instructionLines.length - visibleRows) {
                            scrollOffset++;
                        }
                    }
                }
                break;
            }
            case 11: {
                // Arena selection
                int col = boardX + 30;
                fillRect(graphics, 0, 0, getWidth(), getHeight());
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[37])
                        .append(":").toString(), col - 16, 110 + offsetY);
                drawImage(graphics, sprites, 90, col + 86, 148 + offsetY);
                drawImage(graphics, sprites, 91, col + 86, 204 + offsetY);
                // The arena name comes from gameStrings 38 to 43 for arenas 0 to 5, centred
                // between an up and a down arrow.
                int l = getTextWidth(gameStrings[38 + animFrame]);
                drawBitmapText(graphics, gameStrings[38 + animFrame], col + 90
                        - l / 2, 178 + offsetY);
                drawCursor(graphics, col + 90 - l / 2 - 30,
                        178 + offsetY);
                // A step up or down pushes its frame and returns, so a select key pressed in the
                // same frame is not handled.
                if ((pressedKeys & KEY_2) != 0
                        || (pressedKeys & KEY_UP) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 5;
                    }
                    switchMusic(2, 4);
                    renderFrame();
                    return;
                }
                if ((pressedKeys & KEY_8) != 0
                        || (pressedKeys & KEY_DOWN) != 0) {
                    animFrame++;
                    if (animFrame > 5) {
                        animFrame = 0;
                    }
                    switchMusic(2, 4);
                    renderFrame();
                    return;
                }
                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    playSound(1000);
                    arena = animFrame;
                    setState(12);
                }
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    playSound(0);
                    setState(7);
                }
                break;
            }
            case 12: {
                // Builds a new random arena, resets the four slots and loads the arena's
                // backgrounds before the first frame is drawn.
                resetLevel();
                drawMap();
                drawGame();
                renderFrame();
                // Starts the 3-second intro timer of state 13.
                gameTime = System.currentTimeMillis();
                setState(13);
                switchMusic(2, 17);
                break;
            }
            case 13: {
                drawMap();
                drawGame();
                // The intro text rises one pixel per frame from y = 140.
                drawBitmapText(graphics, gameStrings[8],
                        (screenWidth - getTextWidth(gameStrings[8])) / 2, 140 - animFrame);
                renderFrame();
                animFrame++;
                if (System.currentTimeMillis() > gameTime + 3000) {
                    setState(14);
                } else {
                    // Each intro frame lasts an extra 50 ms.
                    Thread.sleep(50);
                }

                break;
            }
            case 14: {
                // Battle round in progress
                updateGame();

                // A hidden item appears once the block over it is gone: a cell with 0 in baseMap
                // gets 64 + kind in both grids. Slots whose kind is 0 are skipped.
                for (int i = 0; i < itemCount; i++) {
                    if (itemKind[i] != 0
                            && baseMap[itemRow[i] * 13 + itemCol[i]] == 0) {
                        cells[itemRow[i] * 13 + itemCol[i]] = 64 + itemKind[i];
                        baseMap[itemRow[i] * 13 + itemCol[i]] = 64 + itemKind[i];
                    }
                }
                // The danger grid and tile counts are built before any computer unit moves,
                // because chooseDirection and its helpers read them.
                buildCostMap();
                countTiles();
                opponentsLeft = 0;
                for (int i = 1; i < 4; i++) {
                    if (alive[i]) {
                        opponentsLeft++;
                    }
                }
                for (int i = 1; i < 4; i++) {
                    if (alive[i]) {
                        // Computer units move in slot order 1 to 3, and each one sees the earlier
                        // ones at their new positions.
                        updateUnit(i);
                    }
                }
                drawMap();
                drawGame();
                // lastActive ends as the highest alive slot; with a single survivor that is the
                // round winner.
                int lastActive = 0;
                int activeTotal = 0;
                for (int k = 0; k < 4; k++) {
                    if (alive[k]) {
                        lastActive = k;
                        activeTotal++;
                    }
                }
                if (cheatDone1) {
                    resetCheatCode1();
                    invincible = !invincible;
                }
                if (activeTotal == 1 || abortRequested) {
                    if (abortRequested) {
                        lastActive = 0;
                        for (int k = 0; k < 4; k++) {
                            alive[k] = false;
                        }
                        alive[0] = true;
                        resetCheatCode2();
                    }
                    winner = lastActive;
                    roundsWon[winner]++;
                    setState(17);
                    renderFrame();
                    return;
                }
                if (cheatDone4) {
                    for (int k = 0; k < 4; k++) {
                        alive[k] = false;
                    }
                    resetCheatCode4();
                    setState(15);
                } else if (activeTotal == 0) {
                    setState(15);
                } else if (!alive[0]) {
                    // With the human dead and opponents left, the soft keys offer to end the round
                    // early.
                    if (okCommand == null && opponentsLeft > 0) {
                        setSoftKeys(gameStrings[9], gameStrings[11]);
                    }
                    if ((pressedKeys & KEY_EXTRA_1) != 0) {
                        do {
                            // The left soft key picks a winner among slots 1 to 3, redrawing until
                            // the pick is alive, and awards it the round.
                            winner = 2 + random.nextInt() % 2;
                        } while (!alive[winner]);
                        for (int k = 0; k < 4; k++) {
                            alive[k] = false;
                        }
                        alive[winner] = true;
                        roundsWon[winner]++;
                        setState(17);
                    }
                }
                for (int k = 0; k < 4; k++) {
                    if (effectKind[k] != 0) {
                        effectTimer[k]--;
                        if (effectTimer[k] == 0) {
                            effectKind[k] = 0;
                        }
                        // While an effect is active, the speed saved when it began overrides the
                        // slot's speed every frame, including the frame on which the timer reaches
                        // 0.
                        playerSpeed[k] = speedBeforeEffect[k];
                    }
                }
                timeLeft--;
                // At 420 ticks left a warning effect plays, and below 0 the round ends as a draw.
                if (timeLeft == 420) {
                    switchMusic(2, 11);
                }
                if (timeLeft < 0) {
                    setState(15);
                }
                // The right soft key pauses; setState(22) stores 14 as the state to resume.
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    setState(22);
                }

                break;
            }
            case 15: {
                // Round ended without a winner
                updateGame();
                drawMap();
                drawGame();
                // This waits until the four actors' playerFrame values add up to 128 (16 * 8), for
                // example 32 each, before showing the results.
                if (playerFrame[0] + playerFrame[1] + playerFrame[2]
                        + playerFrame[3] >= 16 * 8) {
                    setState(16);
                }

                break;
            }
            case 16: {
                // The 208 x 220 result panel is centred horizontally.
                int panelX = (screenWidth - 208) / 2;
                int ty = 32 + offsetY
                        - baseMargin;
                drawPanel(panelX, ty, 208, 220);
                ty -= 10;
                drawImage(graphics, buttonImages, 10, (screenWidth - getImageWidth(buttonImages, 10)) / 2,
                        ty + 21);
                for (int i = 0; i < 4; i++) {
                    // Each slot's picture alternates between two frames every 4 frames through bit
                    // 2 of animFrame.
                    drawImage(graphics, sprites, 14 + 15 * i + ((animFrame & 4) >> 2),
                            panelX + 40 + i * 30, ty + 52);
                }
                graphics.setColor(255, 255, 255);
                drawBitmapText(graphics, gameStrings[19], panelX + 8,
                        ty + 84);
                for (int i = 0; i < 3; i++) {
                    drawBitmapText(graphics, new StringBuffer().append(gameStrings[15]).append(i + 1)
                            .toString(), panelX + 8, ty + 114 + i * 30);
                }
                // One sprite 92 per round won, 18 pixels apart, on that slot's row; row 0 is the
                // human's.
                for (int k = 0; k < 4; k++) {
                    for (int ii = 0; ii < roundsWon[k]; ii++) {
                        drawImage(graphics, sprites, 92, panelX + 104 + ii * 18,
                                ty + 87 + 30 * k);
                    }
                }
                int l1 = getTextWidth(new StringBuffer().append(gameStrings[28]).append(":").toString());
                int l3 = 7;
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), panelX + 8, ty + 204);
                drawNumber(graphics, panelX + 8 + l1 + 8 + 9, ty + 204, roundsToWin, 1);
                // The rounds label is shortened to four characters and a dot when longer than 7
                // characters, so a 9-character word shows as its first four characters plus ".".
                String tb = (roundsToWin == 1 ? gameStrings[26] : gameStrings[27]);
                if (tb.length() > l3) {
                    tb = new StringBuffer().append(String.copyValueOf(tb.toCharArray(), 0, l3 - 3)).append(".").toString();
                }
                drawBitmapText(graphics, tb, panelX + 8 + l1 + 8 + 9 + 4, ty + 204);
                animFrame++;
                if ((pressedKeys & KEY_EXTRA_1) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_5) != 0) {
                    // Confirm starts the next round with the same settings.
                    setState(12);
                }
                break;
            }
            case 17: {
                // Round won
                updateGame();
                drawMap();
                drawGame();
                if (playerFrame[0] + playerFrame[1] + playerFrame[2]
                        + playerFrame[3] >= 16 * 8) {
                    setState(18);
                }

                break;
            }
            case 18: {
                int panelX = (screenWidth - 208) / 2;
                int ty = 32 + offsetY
                        - baseMargin;
                drawPanel(panelX, ty, 208, 220);
                ty -= 10;
                drawImage(graphics, buttonImages, 11, (screenWidth - getImageWidth(buttonImages, 11)) / 2
                        + 8, ty + 21);
                for (int i = 0; i < 4; i++) {
                    if (winner == i) {
                        // The winner is drawn with frames 12 and 13 of its 15-sprite block, the
                        // others with frames 14 and 15.
                        drawImage(graphics, sprites, 12 + 15 * i + ((animFrame & 4) >> 2),
                                panelX + 50 + i * 30, ty + 50);
                    } else {
                        drawImage(graphics, sprites, 14 + 15 * i + ((animFrame & 4) >> 2),
                                panelX + 50 + i * 30, ty + 50);
                    }
                }
                drawBitmapText(graphics, gameStrings[19], panelX + 8,
                        ty + 84);
                for (int i = 0; i < 3; i++) {
                    drawBitmapText(graphics, new StringBuffer().append(gameStrings[15]).append(i + 1)
                            .toString(), panelX + 8, ty + 114 + i * 30);
                }
                for (int k = 0; k < 4; k++) {
                    for (int ii = 0; ii < roundsWon[k]; ii++) {
                        drawImage(graphics, sprites, 92, panelX + 104 + ii * 18,
                                ty + 87 + 30 * k);
                    }
                }
                int l1 = getTextWidth(new StringBuffer().append(gameStrings[28]).append(":").toString());
                int l3 = 7;
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), panelX + 8, ty + 204);
                drawNumber(graphics, panelX + 8 + l1 + 8 + 9, ty + 204, roundsToWin, 1);
                String tb = (roundsToWin == 1 ? gameStrings[26] : gameStrings[27]);
                if (tb.length() > l3) {
                    tb = new StringBuffer().append(String.copyValueOf(tb.toCharArray(), 0, l3 - 3)).append(".").toString();
                }
                drawBitmapText(graphics, tb, panelX + 8 + l1 + 8 + 9 + 4, ty + 204);
                animFrame++;
                if ((pressedKeys & KEY_EXTRA_1) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_5) != 0) {
                    // The match ends when the round winner's tally reaches roundsToWin (1, 3 or
                    // 5). Otherwise the next round starts.
                    if (roundsWon[winner] == roundsToWin) {
                        setState(19);
                        switchMusic(2, 16);
                        // The old reference is dropped and the collector run before backgrounds[0]
                        // takes the winner's portrait, sprites[146 + winner].
                        if (backgrounds[0] != null) {
                            backgrounds[0] = null;
                        }
                        System.gc();
                        // winner is 0 to 3, so the portraits take sprite slots 146 to 149.
                        backgrounds[0] = sprites[146 + winner];
                    } else {
                        // Otherwise the next round starts in state 12.
                        setState(12);
                    }
                }
                break;
            }
            case 19: {
                // Match winner
                int panelX = (screenWidth - 208) / 2;
                int ty = 32 + offsetY
                        - baseMargin;
                drawPanel(panelX, ty, 208, 220);
                ty += 4;
                // A human win shows text picture 12 and a string; a computer win shows picture 4
                // and, for 16 of every 30 frames, the label with the winning slot number.
                if (winner == 0) {
                    drawImage(graphics, buttonImages, 12, (screenWidth - getImageWidth(buttonImages, 12)) / 2,
                            ty + 14);
                    drawBitmapText(graphics, gameStrings[19], panelX + 14,
                            ty + 186);
                } else {
                    drawImage(graphics, buttonImages, 4, (screenWidth - getImageWidth(buttonImages, 4)) / 2,
                            ty + 12);
                    if (frameCounter % 30 <= 15) {
                        int w = getTextWidth(gameStrings[15]) + 9;
                        drawBitmapText(graphics, gameStrings[15], (screenWidth - w) / 2
                                - 2, ty + 183);
                        // The number is the winning slot, 1 to 3, which matches the opponent
                        // numbering of the menus.
                        drawNumber(graphics, (screenWidth + w) / 2, ty + 182, winner, 1);
                    }
                }
                if (frameCounter % 30 > 15) {
                    drawImage(graphics, buttonImages, 9, (screenWidth - getImageWidth(buttonImages, 9)) / 2,
                            ty + 182);
                }
                // The portrait jitters by up to one pixel in each direction every frame.
                drawImage(graphics, backgrounds, 0, (screenWidth - getImageWidth(backgrounds, 0)) / 2
                                + random.nextInt() % 2,
                        ty + 50 + random.nextInt() % 2);
                animFrame++;
                if ((pressedKeys & KEY_EXTRA_1) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_5) != 0) {
                    // Confirm returns to the battle menu, whose entry clears the round tallies.
                    setState(6);
                }
                break;

            }
            case 20: {
                // Stage intro
                int w1 = getTextWidth(gameStrings[44]) + 8;
                // w is the width of the whole line, label, two 9-pixel digits and label, used to
                // centre it.
                int w = w1 + 18 + 8 + getTextWidth(gameStrings[8]);
                int y = 140;
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                drawBitmapText(graphics, gameStrings[44], (screenWidth - w) / 2, y);
                drawNumber(graphics, (screenWidth - w) / 2 + 18 + w1, y, stage + 1, 2);
                drawBitmapText(graphics, gameStrings[8], (screenWidth - w) / 2 + 18 + 8 + w1, y);
                renderFrame();
                System.gc();
                stopTrack(2);
                switchMusic(2, 10);
                gameTime = System.currentTimeMillis();
                startLevel();
                // Busy-waits until 2400 ms after the timer was set, so the time spent in
                // startLevel counts toward the pause.
                while (System.currentTimeMillis() < gameTime + 2400) {
                }
                setState(21);
            }
            // falls through into the stage
            case 21: {
                // Frame order for a stage: grid and human update, enemy moves, then collisions, so
                // collisions see this frame's positions.
                updateGame();
                moveActors();
                checkCollisions();
                // The stage bonus shows once its block is gone, and only while nothing has been
                // picked up.
                if (itemKind[0] != 0 && bonusTaken == 0
                        && baseMap[itemRow[0] * 13 + itemCol[0]] == 0) {
                    cells[itemRow[0] * 13 + itemCol[0]] = 64 + itemKind[0];
                    baseMap[itemRow[0] * 13 + itemCol[0]] = 64 + itemKind[0];
                }
                // The exit cell is marked with 2 once the block over it is gone.
                if (baseMap[exitRow * 13 + exitCol] == 0) {
                    cells[exitRow * 13 + exitCol] = 2;
                    baseMap[exitRow * 13 + exitCol] = 2;
                }
                drawMap();
                drawScene();
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
                // When the clock falls below 0 the human dies.
                timeLeft--;
                if (timeLeft < 0) {
                    setState(28);
                }
                // Pausing from a stage saves the high score first.
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    if (score > highScore) {
                        highScore = score;
                    }
                    saveRecordValue(1, highScore);
                    setState(22);
                }
                if (cheatDone1) {
                    resetCheatCode1();
                    invincible = !invincible;
                }
                if (abortRequested) {
                    resetCheatCode2();
                    setState(23);
                }
                if (cheatDone3) {
                    resetCheatCode3();
                    stage = 29;
                    setState(23);
                }

                break;
            }
            case 22: {
                // Pause menu: resume or quit to main menu
                int spacing = 40;
                int panelHeight = 128;
                int panelWidth = 200;
                int ty = 74 + boardY;
                drawPanel((screenWidth - panelWidth) / 2, ty, panelWidth, panelHeight);
                String[] menuItems = {gameStrings[9], gameStrings[21]};
                for (int i = 0; i < menuItems.length; i++) {
                    drawBitmapText(graphics, menuItems[i], (screenWidth - getTextWidth(menuItems[i])) / 2, ty + spacing + spacing * i);
                }
                // The cursor sits 30 pixels left of the highlighted item.
                drawCursor(graphics, (screenWidth - getTextWidth(menuItems[animFrame])) / 2
                        - 30, ty + spacing + spacing * animFrame);
                if ((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0
                        || (pressedKeys & KEY_8) != 0
                        || (pressedKeys & KEY_DOWN) != 0) {
                    switchMusic(2, 4);
                    // With two items, XOR with 1 toggles the cursor between them.
                    animFrame ^= 1;
                }
                if ((pressedKeys & KEY_5) != 0 || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    playSound(1000);
                    if (animFrame == 0) {
                        // Resume returns to the state held in resumeState. Quitting saves the high
                        // score only when that state is 21, the stage mode.
                        setState(resumeState);
                    } else {
                        if (resumeState == 21) {
                            if (score > highScore) {
                                highScore = score;
                            }
                            saveRecordValue(1, highScore);
                        }
                        setState(3);
                        break;
                    }
                }
                break;
            }
            case 23: {
                // Stage cleared
                drawImage(graphics, buttonImages, 13, (screenWidth - getImageWidth(buttonImages, 13)) / 2, 100);
                animFrame++;
                // The stage-clear picture stays 100 frames with sound on and 64 with sound off.
                if ((currentMusic != 0) ? (animFrame > 100) : (animFrame > 64)) {
                    stage++;
                    bonusTaken = 0;
                    // Time bonus of 10 points per 14 frames left, one displayed second each;
                    // timeLeft 2800 adds 2000.
                    score += timeLeft / 14 * 10;
                    // Clearing stage 29 raises stage to 30, which ends the game. Every other
                    // clear saves progress and goes to the next stage intro.
                    if (stage == 30) {
                        setState(24);
                        switchMusic(2, 1);
                        backgrounds[0] = null;
                        System.gc();
                        backgrounds[0] = sprites[146 + winner];
                    } else {
                        // Progress is saved after every clear, so a later game can continue at the
                        // next stage with these stats.
                        System.arraycopy(cells, 0, baseMap, 0, 13 * 11);
                        saveRecordValue(3, bombRange[0]);
                        saveRecordValue(4, maxBombs[0]);
                        saveRecordValue(5, stage);
                        saveRecordValue(6, powerFlags[0]);
                        setState(20);
                    }
                }
                break;
            }
            case 24: {
                // Game completed: high score and score
                int dy = 150;
                // dx is the label picture width plus room for the seven 9-pixel digits that
                // drawNumber ends at its right edge.
                int dx = getImageWidth(buttonImages, 5) + 81;
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                drawImage(graphics, backgrounds, 0, (screenWidth - getImageWidth(backgrounds, 0)) / 2,
                        10);
                graphics.setColor(255, 255, 255);

                // Vertical offsets for the title picture, one cycle every 16 frames, up to 4
                // pixels each way.
                int[] yy = {0, -1, -2, -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1};
                drawImage(graphics, buttonImages, 3, (screenWidth - getImageWidth(buttonImages, 3)) / 2,
                        84 + yy[animFrame & 0xf]);
                animFrame++;
                drawImage(graphics, buttonImages, 5, (screenWidth - dx) / 2, dy);
                drawNumber(graphics, (screenWidth - dx) / 2 + dx, dy, highScore, 7);
                drawImage(graphics, buttonImages, 7, (screenWidth - dx) / 2, dy + 30);
                drawNumber(graphics, (screenWidth - dx) / 2 + dx, dy + 30, score, 7);
                drawBitmapText(graphics, gameStrings[12], (screenWidth - getTextWidth(gameStrings[12])) / 2, 214);
                // Any newly pressed key saves the high score and returns to the main menu.
                if (pressedKeys != 0) {
                    if (score > highScore) {
                        highScore = score;
                    }
                    saveRecordValue(1, highScore);
                    setState(3);
                }
                break;
            }
            case 32: {
                // Ask whether to continue from the saved stage
                drawMainMenu(graphics);
                if ((pressedKeys & KEY_2) != 0
                        || (pressedKeys & KEY_UP) != 0
                        || (pressedKeys & KEY_8) != 0
                        || (pressedKeys & KEY_DOWN) != 0) {
                    animFrame ^= 1;
                    switchMusic(2, 4);
                }
                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    // The second choice resumes the saved stage with attack and bomb stats back at
                    // 1. The first keeps the stage of 0 set in the main menu.
                    if (animFrame != 0) {
                        bombRange[0] = 1;
                        maxBombs[0] = 1;
                        bonusTaken = 0;
                        stage = savedStage;
                    }
                    setState(20);
                }
                if ((pressedKeys & KEY_EXTRA_2) != 0) {
                    setState(3);
                }
                break;
            }
            case 99: {
                // Exit animation, quits after 18 frames
                if(++animFrame >= 18) quit();
                if(animFrame==1){ if(currentMusic!=0)playTrack(16, false); }
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                fillGradient(graphics, 0, (getHeight() * 2) / 3, getWidth(), (getHeight() / 3) + 1, 255, 255, 255,
                        150, 150, 180, getHeight() / 3);
                int w1 = 60;
                int h1 = 118;
                int middlex = (getWidth() - w1) / 2;
                int middley = (getHeight() - h1) / 2;
                // The second picture cycles through background slots 1, 2, 3 and 2 and moves by
                // the matching pair of offsets from imgmety.
                int[] imgy = {0, 1, 2, 1};
                int[] imgmety = {-14, 11, -19, 19, -25, 34, -19, 19};
                graphics.drawImage(backgrounds[1 + (imgy[(animFrame % imgy.length)])],
                        middlex + imgmety[2 * (animFrame % imgy.length)], middley
                                + imgmety[2 * (animFrame % imgy.length) + 1], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(backgrounds[0], middlex, middley, Graphics.TOP | Graphics.LEFT);
                // Each exit frame lasts an extra 140 ms.
                Thread.sleep(14 * 10);
                break;
            }
            case 28: {
                // Player death animation
                updateGame();
                moveActors();
                drawMap();
                drawScene();
                // After 32 frames one retry is used up; the stage restarts, or the game ends once
                // lives is below 0.
                animFrame++;
                if (animFrame == 32) {
                    lives--;
                    // Power bits are lost on every death, while range, bombs and speed are kept.
                    powerFlags[0] = 0;
                    if (lives < 0) {
                        saveRecordValue(5, 0);
                        setState(29);
                    } else {
                        setState(20);
                    }
                }
                Thread.sleep(50);
                break;
            }
            case 29: {
                // Saves the high score once and moves straight on to the game-over screen.
                if (score > highScore) {
                    highScore = score;
                }
                saveRecordValue(1, highScore);
                setState(30);
                break;
            }
            case 30: {
                // Game over: retry or quit to main menu
                int i = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                drawImage(graphics, buttonImages, 4, (screenWidth - getImageWidth(buttonImages, 4)) / 2,
                        30 + offsetY);
                drawImage(graphics, buttonImages, 5, (screenWidth - getImageWidth(buttonImages, 5)) / 2, 90 + offsetY);
                // The seven score digits end 31 pixels right of the screen centre, which roughly
                // centres them.
                drawNumber(graphics, (screenWidth + 9 * 7) / 2, 120 + offsetY, score, 7);
                String[] menuItems = {gameStrings[9], gameStrings[21]};
                for (i = 0; i < menuItems.length; i++) {
                    drawBitmapText(graphics, menuItems[i], (screenWidth - getTextWidth(menuItems[i])) / 2,
                            170 + offsetY + 30 * i);
                }
                drawCursor(graphics, (screenWidth - getTextWidth(menuItems[animFrame])) / 2 - 30,
                        170 + offsetY + 30 * animFrame);
                graphics.setColor(255, 255, 255);
                if ((pressedKeys & KEY_2) != 0 || (pressedKeys & KEY_UP) != 0
                        || (pressedKeys & KEY_8) != 0
                        || (pressedKeys & KEY_DOWN) != 0) {
                    animFrame ^= 1;
                    switchMusic(2, 4);
                }
                if ((pressedKeys & KEY_5) != 0
                        || (pressedKeys & KEY_FIRE) != 0
                        || (pressedKeys & KEY_EXTRA_1) != 0) {
                    playSound(1000);
                    if (animFrame == 0) {
                        // stage is kept, so a retry restarts the stage where the game ended,
                        // with fresh retries and a zero score.
                        lives = 2;
                        score = 0;
                        powerFlags[0] = 0;
                        playerSpeed[0] = 6;
                        setState(20);
                    } else {
                        if (score > highScore) {
                            highScore = score;
                        }
                        saveRecordValue(1, highScore);
                        setState(3);
                    }
                }

                // The game-over screen waits an extra 100 ms per frame.
                Thread.sleep(100);
                break;
            }
        }
        renderFrame();
    }

    /**
     * 从右向左逐位绘制数字
     */
    public void drawNumber(Graphics g, int x, int y, int v, int bitCount) {

        // Digits go right to left ending at x, 9 pixels each, with leading zeros up to bitCount
        // digits. Example: 305 with 3 digits at x = 100 draws 5 at 91, 0 at 82 and 3 at 73. Higher
        // digits than bitCount are not shown.
        for (int i = 0; i < bitCount; i++) {
            drawImage(g, sprites, 76 + (v % 10), x -= 9, y);
            v /= 10;
        }
    }

    /**
     * 绘制边框
     */
    public void drawBorders(Graphics g) {
        // On tall screens sprite 93 is drawn at both sides above and below the board, plus sprite
        // 150 at the left; otherwise one pair at boardY.
        if (offsetY > 0) {
        	drawImage(g, sprites, 93, boardX, offsetY); 
        	drawImage(g, sprites, 93, boardX, screenHeight - bannerHeight - offsetY -240);             
        	drawImage(g, sprites, 93, 237+boardX, offsetY); 
        	drawImage(g, sprites, 93, 237+boardX, screenHeight - bannerHeight - offsetY -240);
        	
        	drawImage(g, sprites, 150, boardX, offsetY); 
        	drawImage(g, sprites, 150, boardX, screenHeight - bannerHeight - offsetY -242+238);
        } else {
        	drawImage(g, sprites, 93, boardX, boardY); 
        	drawImage(g, sprites, 93, 237+boardX, boardY);
        }
    }
    /**
     *  绘制地图
     */
    public void drawMap() {
    	// Clears the area above the banner in dark green, draws the arena frame, then only the
    	// inner cells, columns 1 to 11 and rows 1 to 9. Example: cell (3, 2) lands at mapOriginX +
    	// 36, mapOriginY + 18.
    	graphics.setColor(0,106,96);
    	  graphics.fillRect(0, 0, screenWidth,screenHeight - bannerHeight);
        // 绘制游戏区域边框
        drawImage(graphics,  backgrounds,0, 3+boardX, 42+boardY);
        //绘制地图
        for (int i = 1; i < 10; i++) {
        	int s = 13*i;
			for (int j = 1; j < 12; j++) {
				// Cell codes are tested in this order: block, bomb, exit, item, flame, exploding
				// block; free cells draw nothing.
				int tile = baseMap[s+j];
				if (tile == 256) {
                  drawImage(graphics,backgrounds,  1, mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				
				} else if ((tile & 0x80) != 0) {
					// 只有位于该格子的炸弹绘制该格子
					for (int x = 0; x < bombs.size(); x++) {
					// With an empty bomb list a 0x80 cell draws nothing. The bomb in this cell
					// draws it: sprite 66 plus the low bits when kicked, otherwise sprite 63 plus
					// the low bits.
					Bomb bomb = ((Bomb) bombs.elementAt(x));
					if (bomb.kicked && ((bomb.x/18) == j) && ((bomb.y / 18) == i)) {
	                    drawImage(graphics, sprites, 66 + (tile - 0x80),
	                    		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
	                    } else if (((bomb.x / 18) == j) && ((bomb.y / 18) == i)) {
	                    	drawImage(graphics, sprites, 63 + (tile - 0x80),
		                    		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
	                    }
					}
				} else if (tile == 2) {
	                    drawImage(graphics, sprites, 112,  mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				} else if ((tile & 0x40) != 0) {
					// An item that is not burning shows sprite 99 + kind, so kind 1 gives sprite
					// 100; kind 0 draws nothing.
					if ((tile & 0x20) == 0) {
						if ((tile & 0x0f) != 0) {
	                        drawImage(graphics, sprites, 100 + (tile & 0x0f) - 1,
	                        		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
	                    }
					} else {
		                  // A burning item, counting down from 111, shows sprites 116 to 113 as
		                  // its low nibble falls: nibble 15 gives 116, nibbles 1 to 3 give 113.
		                  drawImage(graphics, sprites, 113 + ((tile & 0x0f) >> 2),
		                		  mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
					}
				} else if ((tile & 0x20) != 0) {
					// A flame cell 33 to 38 uses its low 3 bits, 1 to 6, to pick the end or middle
					// piece for its direction.
					drawImage(graphics, sprites, 69 + (tile & 0x07),
							mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				} else if (tile > 256 && tile < 512) {
                    // An exploding block 257 to 263 uses explosionFrames on its low 3 bits: phases
                    // 7 to 5 show tile 1, 4 and 3 tile 2, 2 and 1 tile 3.
                    drawImage(graphics, backgrounds, 1 + explosionFrames[(tile & 0x07)],
                    		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				}
			}
		}	
    }

    /**
     * Fills a vertical gradient from light blue to pure blue, one band per pixel row because j
     * equals h, and frames it with two white outlines.
     */
    public void drawPanel(int x, int y, int w, int h) {
        fillGradient(graphics, x, y, w, h, 140, 140, 200, 0, 0, 255, h);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

	/**
	 * Paints j horizontal bands whose colour moves linearly from the initial to the final colour,
	 * each height / j pixels high, with the remainder added to the first band. Example: height 100
	 * and j 3 give bands of 34, 33 and 33. j must be positive.
	 */
	public void fillGradient(Graphics g, int x, int y, int width, int height,
            int rInitial, int gInitial, int bInitial, int rFinal, int gFinal,
            int bFinal, int j) {
        int redAverage = 0;
        int greenAverage = 0;
        int blueAverage = 0;
        int colorPassAmount = height / j;
        int remainingColorPass = height - colorPassAmount * j;
        for (int i = 0; i < j; i++) {
            redAverage = rInitial + (rFinal - rInitial) * i / j;
            if (redAverage < 0) {
                redAverage = 0;
            }
            greenAverage = gInitial + (gFinal - gInitial) * i / j;
            if (greenAverage < 0) {
                greenAverage = 0;
            }
            blueAverage = bInitial + (bFinal - bInitial) * i / j;
            if (blueAverage < 0) {
                blueAverage = 0;
            }

            g.setColor(redAverage, greenAverage, blueAverage);
            if (i == 0) {
                g.fillRect(x, y + i * colorPassAmount, width, colorPassAmount
                        + remainingColorPass);

            } else {
                g.fillRect(x, y + i * colorPassAmount + remainingColorPass,
                        width, colorPassAmount);
            }
        }
    }

    /**
     * One frame of grid and human logic for both modes. Exploding blocks decay in cells, remote
     * bombs may fire, bombs tick and slide, cells is copied into baseMap, spreadBlast paints bombs
     * and flames into it, the human moves and may place a bomb, and finally every alive slot picks
     * up items or dies on flames. Flames thus exist only in baseMap and are repainted every frame.
     */
    public void updateGame() throws Exception {
        // 效果更新
        for (int i = 0; i < (12 * 11 + 11); ++i) {
            if ((cells[i] & 0x100) != 0) { // 0x100=爆炸
                int explosionPhase = (cells[i] & 0x0f);
                // A plain block, 256, has phase 0 and is left alone; an exploding one counts from
                // 263 down to 257 and then becomes a free cell.
                if (explosionPhase != 0) {
                    if (--explosionPhase == 0) {
                        cells[i] = 0;
                    } else {
                        cells[i] = 0x100 | explosionPhase;
                    }
                }
            }
        }

        if (alive[0] && (gameState == 21||gameState == 14)) {
			// Star, pound or the left soft key fires the oldest armed bomb.
			if ((pressedKeys & (KEY_STAR | KEY_POUND)) != 0 || (pressedKeys & KEY_EXTRA_1) != 0) { 
				detonateBomb();
			}
		}
        
        updateBombs();
        
        // Refilling baseMap from cells drops last frame's flame and bomb marks before spreadBlast
        // paints the current ones.
        System.arraycopy(cells, 0, baseMap, 0, 12 * 11 + 11);
        spreadBlast();
        // Leaving the cell of the last own bomb clears the anchor, so from then on that bomb
        // blocks the human.
        if ((playerX[0] + 9) / 18 != anchorX[0] / 18 || (playerY[0] + 9) / 18 != anchorY[0] / 18) {
			anchorX[0] = anchorY[0] = -1;		}
        if (alive[0] && (gameState == 21 || gameState == 14)){
			// Moving left probes two points 10 pixels left of the centre and 4 pixels above and
			// below it; each probe can be opened by a passable cell or by powers.
			if ((heldKeys & KEY_4) != 0 || (heldKeys & KEY_LEFT) != 0) { // 向左移动
				int pass1 = 0; // 通过标志1
	            int pass2 = 0; // 通过标志2
	            playerDir[0] = 1;
	            ++playerFrame[0];
                // The walk frame cycles 0..3 to index the walk table in drawScene and drawGame.
                playerFrame[0] &= 0x03;
	            // 向左
	            int tile1 = baseMap[(((playerY[0] + 9) - (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) - 10) / 18)];
	            int tile2 = baseMap[(((playerY[0] + 9) + (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) - 10) / 18)];

	            // Kick applies only when the player's top-left cell differs from the anchor cell,
	            // so walking off a freshly placed bomb does not kick it. The target is the center
	            // of the cell ahead, and playerDir carries the direction (0 up, 1 left, 2 down, 3
	            // right).
	            if ((powerFlags[0] & 0x08) != 0 && ((anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18))) {
	                // 踢炸弹
	                if (tile1 < 256) {pass1 = 1;}
	                if (tile2 < 256) {pass2 = 1;}

	                kickBomb((((playerX[0] + 9) - 10) / 18) * 18 + (18 >> 1), 
	                	(((playerY[0] + 9)) / 18) * 18 + (18 >> 1), playerDir[0]);
	            }
	            // With 0x02 bombs, codes 128 to 255, count as passable.
	            if ((powerFlags[0] & 0x02) != 0) {
	                if (tile1 < 256) {pass1 = 1;}
	                if (tile2 < 256) {pass2 = 1;}

	            }
	            // With 0x04 blocks and exploding blocks count as passable, but bombs do not.
	            if ((powerFlags[0] & 0x04) != 0) {
	                if ((tile1 < 512 && (tile1 & 0x80) == 0)) {pass1 = 1;}
	                if ((tile2 < 512 && (tile2 & 0x80) == 0)) {pass2 = 1;}
	            }

	            // Codes below 128 are always passable: free cells, the exit, flames and items.
	            if (tile1 < 128) {pass1 = 1;}
	            if (tile2 < 128) {pass2 = 1;}
	            
	            // While the human still overlaps the cell of the bomb he just placed, both probes
	            // pass so he can step off it.
	            if (((playerX[0] % 18) != 0 && ((playerX[0]-playerSpeed[0]+9) / 18) == (anchorX[0] / 18) && ((playerY[0] + 9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	        	} 
                // With one probe blocked the player still advances and is snapped toward the open
                // side, which lets him slide round corners. Example with playerSpeed 2 and y 28:
                // upper open gives (28+9-2)/18*18 = 18, lower open gives (28+9+2)/18*18 = 36. With
                // both probes blocked nothing moves.
                if (pass1 + pass2 == 2) {
                    playerX[0] = playerX[0] - playerSpeed[0];
                    playerY[0] = ((playerY[0] + 9) / 18) * 18;
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = playerX[0] - playerSpeed[0];
                    playerY[0] = (((playerY[0] + 9) - playerSpeed[0]) / 18) * 18;
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = playerX[0] - playerSpeed[0];
                    playerY[0] = ((playerY[0] + 9 + playerSpeed[0]) / 18) * 18;
                }
               // X坐标对齐
                int tile3 = baseMap[(((playerY[0] + 9) / 18) * 13) + (playerX[0] / 18)];
                
                // After moving, x snaps back to the cell boundary if the cell at the new left edge
                // is a wall, or a block or bomb the human cannot cross.
                if (tile3 == 512) {
                    playerX[0] = ((playerX[0] + 9) / 18) * 18;
                } else if (tile3 == 256) {
                    if ((powerFlags[0] & 0x04) == 0) {
                        playerX[0] = ((playerX[0] + 9) / 18) * 18;
                    }
                } else if ((tile3 & 0x80) != 0) {
                    if ((powerFlags[0] & 0x02) == 0) {
                        playerX[0] = ((playerX[0] + 9) / 18) * 18;
                    }
                }
			}
			// Moving right mirrors the left case with probes 10 pixels right of the centre.
			if ((heldKeys & KEY_6) != 0 || (heldKeys & KEY_RIGHT) != 0) { // 向右移动    		
				int pass1 = 0; // 通过标志1
	            int pass2 = 0; // 通过标志2	 

	            playerDir[0] = 3;
	            ++playerFrame[0];
                playerFrame[0] &= 0x03;

	            int tile4 = baseMap[(((playerY[0] + 9) - (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) + 10) / 18)];
	            int tile5 = baseMap[(((playerY[0] + 9) + (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) + 10) / 18)];
	            
	            if ((powerFlags[0] & 0x08) != 0 && (anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18)) {
	                // 踢炸弹
	                if (tile4 < 256) {pass1 = 1;}
	                if (tile5 < 256) {pass2 = 1;}

	                kickBomb(((playerX[0] + 9 + 10) / 18) * 18 + (18 >> 1), 
	                		(((playerY[0] + 9) / 18) * 18 + (18>>1)), playerDir[0]);
	            }
	            if ((powerFlags[0] & 0x02) != 0) {
	                if (tile4 < 256) {pass1 = 1;}
	                if (tile5 < 256) {pass2 = 1;}

	            }
	            if ((powerFlags[0] & 0x04) != 0) {
	                if ((tile4 < 512 && (tile4 & 0x80) == 0)) {pass1 = 1;}
	                if ((tile5 < 512 && (tile5 & 0x80) == 0)) {pass2 = 1;}
	            }
	            if (tile4 < 128) {pass1 = 1;}
	            if (tile5 < 128) {pass2 = 1;}

	            if (((playerX[0] % 18) != 0 && ((playerX[0]+playerSpeed[0]+9) / 18) == (anchorX[0] / 18) && ((playerY[0] + 9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	            } 

                if (pass1 + pass2 == 2) {
                    playerX[0] = playerX[0] + playerSpeed[0];
                    playerY[0] = ((playerY[0] + 9) / 18) * 18;
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = playerX[0] + playerSpeed[0];
                    playerY[0] = (((playerY[0] + 9) - playerSpeed[0]) / 18) * 18;
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = playerX[0] + playerSpeed[0];
                    playerY[0] = ((playerY[0] + 9 + playerSpeed[0]) / 18) * 18;
                }
                // X坐标对齐
                int tile6 = baseMap[(((playerY[0] + 9) / 18) * 13) + ((playerX[0] + 18) / 18)];
                // The right edge is found through playerX + 18, and snapping rounds x down to the
                // cell boundary.
                if (tile6 == 512) {
                    playerX[0] = ((playerX[0]) / 18) * 18;
                } else if (tile6 == 256) {
                    if ((powerFlags[0] & 0x04) == 0) {
                        playerX[0] = ((playerX[0]) / 18) * 18;
                    }
                } else if ((tile6 & 0x80) != 0) {
                    if ((powerFlags[0] & 0x02) == 0) {
                        playerX[0] = ((playerX[0]) / 18) * 18;
                    }
                }
			}
			// Moving up uses probes 10 pixels above the centre and 4 pixels to each side, and
			// slides x instead of y around corners.
			if ((heldKeys & KEY_2) != 0 || (heldKeys & KEY_UP) != 0) { // 向上移动
				int pass1 = 0; 
	            int pass2 = 0; 

	            playerDir[0] = 0;
	            ++playerFrame[0];
                playerFrame[0] &= 0x03;

	            int tile7 = baseMap[(((playerY[0] + 9) - 10) / 18) * 13 + (((playerX[0] + 9) - (18 >> 2)) / 18)];
	            int tile8 = baseMap[(((playerY[0] + 9) - 10) / 18) * 13 + (((playerX[0] + 9) + (18 >> 2)) / 18)];

	            if ((powerFlags[0] & 0x08) != 0 && (anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18)) {
	                // 踢炸弹
	                if (tile7 < 256) {pass1 = 1;}
	                if (tile8 < 256) {pass2 = 1;}

	                kickBomb(((playerX[0] + 9) / 18) * 18 + (18 >> 1), 
	                		(((playerY[0] + 9 - 10) / 18) * 18 + (18 >> 1)), playerDir[0]);
	            }
	            if ((powerFlags[0] & 0x02) != 0) {
	                if (tile7 < 256) {pass1 = 1;}
	                if (tile8 < 256) {pass2 = 1;}

	            }
	            if ((powerFlags[0] & 0x04) != 0) {
	                if ((tile7 < 512 && (tile7 & 0x80) == 0)) {pass1 = 1;}
	                if ((tile8 < 512 && (tile8 & 0x80) == 0)) {pass2 = 1;}
	            }

	            if (tile7 < 128) {pass1 = 1;}
	            if (tile8 < 128) {pass2 = 1;}
	            if (((playerY[0] % 18) != 0 && ((playerX[0] + 9) / 18) == (anchorX[0] / 18) && ((playerY[0]-playerSpeed[0]+9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	            } 
                if (pass1 + pass2 == 2) {
                    playerX[0] = ((playerX[0] + 9) / 18) * 18;
                    playerY[0] = playerY[0] - playerSpeed[0];
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = (((playerX[0] + 9) - playerSpeed[0]) / 18) * 18;
                    playerY[0] = playerY[0] - playerSpeed[0];
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = (((playerX[0] + 9) + playerSpeed[0]) / 18) * 18;
                    playerY[0] = playerY[0] - playerSpeed[0];
                }
                // Y坐标对齐
                int tile9 = baseMap[((playerY[0] / 18) * 13) + ((playerX[0] + 9) / 18)];
                if (tile9 == 512) {
                    playerY[0] = ((playerY[0] + 9) / 18) * 18;
                } else if (tile9 == 256) {
                    if ((powerFlags[0] & 0x04) == 0) {
                        playerY[0] = ((playerY[0] + 9) / 18) * 18;
                    }
                } else if ((tile9 & 0x80) != 0) {
                    if ((powerFlags[0] & 0x02) == 0) {
                        playerY[0] = ((playerY[0] + 9) / 18) * 18;
                    }
                }
			}
			// Moving down mirrors moving up with probes 10 pixels below the centre.
			if ((heldKeys & KEY_8) != 0 || (heldKeys & KEY_DOWN) != 0) { // 向下移动
				int pass1 = 0; 
	            int pass2 = 0; 

	            playerDir[0] = 2;
	            ++playerFrame[0];
                playerFrame[0] &= 0x03;

	            int tile10 = baseMap[((((playerY[0] + 9) + 10) / 18) * 13) + ((((playerX[0] + 9) - (18 >> 2)) / 18))];
	            int tile11 = baseMap[((((playerY[0] + 9) + 10) / 18) * 13) + ((((playerX[0] + 9) + (18 >> 2)) / 18))];

	            if ((powerFlags[0] & 0x08) != 0 && (anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18)) {
	                // 踢炸弹
	                if (tile10 < 256) {pass1 = 1;}
	                if (tile11 < 256) {pass2 = 1;}

	                kickBomb((((playerX[0] + 9) / 18) * 18) + (18 >> 1), 
	                		(((playerY[0] + 9 + 10) / 18) * 18) + (18 >> 1), playerDir[0]);
	            }
	            if ((powerFlags[0] & 0x02) != 0) {
	                if (tile10 < 256) {pass1 = 1;}
	                if (tile11 < 256) {pass2 = 1;}

	            }
	            if ((powerFlags[0] & 0x04) != 0) {
	                if ((tile10 < 512 && (tile10 & 0x80) == 0)) {pass1 = 1;}
	                if ((tile11 < 512 && (tile11 & 0x80) == 0)) {pass2 = 1;}
	            }

	            if (tile10 < 128) {pass1 = 1;}
	            if (tile11 < 128) {pass2 = 1;}
	            if (((playerY[0] % 18) != 0 &&((playerX[0] + 9) / 18) == (anchorX[0] / 18) && ((playerY[0]+playerSpeed[0] + 9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	            } 
                if (pass1 + pass2 == 2) {
                    playerX[0] = ((playerX[0] + 9) / 18) * 18;
                    playerY[0] = playerY[0] + playerSpeed[0];
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = (((playerX[0] + 9) - playerSpeed[0]) / 18) * 18;
                    playerY[0] = playerY[0] + playerSpeed[0];
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = (((playerX[0] + 9) + playerSpeed[0]) / 18) * 18;
                    playerY[0] = playerY[0] + playerSpeed[0];
                }
                // Y坐标对齐
                int tile12 = baseMap[((((playerY[0] + 18) / 18)) * 13) + ((playerX[0] + 9) / 18)];
                if (tile12 == 512) {
                    playerY[0] = ((playerY[0]) / 18) * 18;
                } else if (tile12 == 256) {
                    if ((powerFlags[0] & 0x04) == 0) {
                        playerY[0] = ((playerY[0]) / 18) * 18;
                    }
                } else if ((tile12 & 0x80) != 0) {
                    if ((powerFlags[0] & 0x02) == 0) {
                        playerY[0] = ((playerY[0]) / 18) * 18;
                    }
                }
			}
			// 放置炸弹
			if (effectKind[0] != 2) {
				// Bombs are placed with 1, 3, 5 or fire, or every frame under effect 3, up to
				// maxBombs; effect 2 blocks placing altogether.
				if ((effectKind[0] == 3 || (pressedKeys & KEY_1) != 0 || (pressedKeys & KEY_3) != 0 || (pressedKeys & KEY_5) != 0 || (pressedKeys & KEY_FIRE) != 0)
	                    && bombsPlaced[0] < maxBombs[0]) {
	                anchorX[0] = playerX[0] + (18 >> 1);
	                anchorY[0] = playerY[0] + (18 >> 1);
		            // Only cells below 128 take a bomb; the anchor then moves to that cell's
		            // centre, which is also the bomb's position.
		            if (baseMap[(anchorY[0] / 18) * (13) + (anchorX[0] / 18)] < 128) {
		            	anchorX[0] = (anchorX[0] / 18) * 18 + (18 >> 1);
		            	anchorY[0] = (anchorY[0] / 18) * 18 + (18 >> 1);
		                // Effect 1 limits the new bomb to range 1; bit 0x01 of powerFlags and slot
		                // 0 are passed as well.
		                Bomb bomb = new Bomb(anchorX[0], anchorY[0], effectKind[0] == 1 ? 1 : bombRange[0], (powerFlags[0] & 0x01) == 0x01, 0);
                        if ((powerFlags[0] & 0x10) != 0) {
                            if (!bombs.isEmpty()) {
                                boolean hasStatic = false;
                                for (int i = 0; i < bombs.size(); i++) {
                                    Bomb b = (Bomb) bombs.elementAt(i);
                                    // A bomb on the field with kicked set and timer 0 keeps the
                                    // new bomb from being marked.
                                    if (b.kicked && b.timer == 0) {
                                        hasStatic = true;
                                    }
                                }
                                if (hasStatic == false) {
                                    bomb.kicked = true;
                                    bomb.type = 0x08;
                                }
                            } else {
                                bomb.kicked = true;
                                bomb.type = 0x08;
                            }
                        }
                        bombs.addElement(bomb);
		                ++bombsPlaced[0];
		                // A bomb placed on a flame cell is set off at once.
		                if ((baseMap[(anchorY[0] / 18) * (13) + (anchorX[0] / 18)] & 0x20) != 0) {
			                  triggerBomb(anchorX[0] / 18, anchorY[0] / 18);
		                }
		            }
	            }
	        }	        
		}

        // 拾取道具及碰撞检测
        for (int i = 0; i < 4; i++) {
			// Each alive slot reads the cell under its centre. Example: x = 28 gives (28 + 9) / 18
			// = column 2.
			if (alive[i]) {
				int x, y;
				x = (playerX[i] + (18 >> 1)) / 18;
				y = (playerY[i] + (18 >> 1)) / 18;

				int tile = baseMap[y * (13) + x];
				// An item that is not burning is collected, and its effect depends on its low
				// nibble.
				if ((tile & 0x40) != 0 && (tile & 0x20) == 0) { 
					switch (tile & 0x0f) {
					case 0x01:
						// Caps are bombRange 8, maxBombs 9 and playerSpeed 10 pixels per tick.
						if (bombRange[i] < 8) {
							bombRange[i]++;
						}
						break;
					case 0x02:
						if (maxBombs[i] < 9) {
							maxBombs[i]++;
						}
						break;
					case 0x03:
						// Items 0x03, 0x05, 0x06, 0x08 and 0x09 set power bits; stage mode clears
						// them on death and the battle menu clears them on entry.
						powerFlags[i] |= 0x01;
						break;
					case 0x04:
						// lives is a single field, not a per-entity one.
						lives++;
						break;
					case 0x05:
						powerFlags[i] |= 0x04;
						break;
					case 0x06:
						powerFlags[i] |= 0x02;
						break;
					case 0x07:
						// Item 7 sets the flame length straight to the cap of 8.
						bombRange[i] = 8;
						break;
					case 0x08:
						powerFlags[i] |= 0x10;
						break;
					case 0x09:
						powerFlags[i] |= 0x08;
						break;
					case 0x0a:
						// Item 0x0a gives 150 frames of protection; blinkTimer is a single field,
						// not per slot.
						blinkTimer = 150;
						break;
					case 0x0b:
						if (playerSpeed[i] < 10) {
							playerSpeed[i]++;
						}
						break;
					case 0x0c:
						// 随机效果
						effectTimer[i] = 300;
						// randomBelow(5) + 1 gives an effect from 1 to 5 for 300 frames.
						effectKind[i] = randomBelow(5) + 1;
						speedBeforeEffect[i] = playerSpeed[i];
						if (effectKind[i] == 4) {
							playerSpeed[i] = 18;
						}
						if (effectKind[i] == 5) {
							playerSpeed[i] = 3;
						}
						break;
					default:
						break;
					}
					// 清除该格的道具记录
					for (int j = 0; j < itemCount; j++) {
						// Every item slot on this cell is emptied so the item loops do not make it
						// reappear.
						if (itemCol[j] == x && itemRow[j] == y) {
							itemKind[j] = 0; 
						}
					}
					// The cell is cleared in both grids, so the pickup happens once.
					cells[y * (13) + x] = 0;
					baseMap[y * (13) + x] = 0;
					bonusTaken = 1;
					switchMusic(2,5);
				} else if ((tile & 0x20) != 0) { 
					// A flame or burning item kills a battle slot at once; in stage mode it starts
					// the death state unless blinkTimer protects the human.
					if (gameState == 14) {
						alive[i] = false;
					} else if (gameState == 21) {
						if (blinkTimer == 0) {
							setState(28);
						}
					}
				}
			}
		}
    }

        /**
         * Moves the five stage enemies. Each active enemy waits actorDelay frames and then acts; a
         * new direction is considered only when both coordinates are multiples of 18, otherwise it
         * keeps stepping 6 pixels, three steps per cell. Types 1 and 3 walk straight and turn at
         * obstacles, 4 and 5 pick random open directions, 6, 7 and 8 first try directionToPlayer,
         * and 2 and an unsuccessful 8 use the shared rule after the switch. A dying enemy only
         * counts its delay down to removal.
         */
        public void moveActors() throws Exception {
                // Candidate directions; type 4 can add up to six entries.
                int[] choices = new int[7];
                // Direction steps: x from crossX and y from minus crossY, so direction 0 is up, 1
                // right, 2 down and 3 left.
                int[] crossX = {0, 1, 0, -1};
                int[] crossY = {1, 0, -1, 0};
                // Frames to wait between steps, indexed by state minus 1: state 1 waits 9, state 7
                // waits 3.
                int[] stepDelay = {9, 8, 7, 6, 8, 4, 3, 5};
                for (int i = 0; i < 5; i++) {
                        if (actorState[i] != 0) {
                                if (actorState[i] == 9) {
                                        actorDelay[i]--;
                                        if (actorDelay[i] == 0) {
                                                actorState[i] = 0;
                                        }
                                } else {
                                        actorDelay[i]--;
                                        if (actorDelay[i] < 0) {
                                                // a new direction is only chosen when aligned to the 18-pixel grid
                                                if (enemyX[i] / 18 * 18 == enemyX[i] && enemyY[i] / 18 * 18 == enemyY[i]) {
                                                        switch (actorState[i]) {
                                                                case 1:
                                                                case 3: {
                                                                        int aheadX = crossX[actorDir[i]] + enemyX[i] / 18;
                                                                        int aheadY = -1 * crossY[actorDir[i]] + enemyY[i] / 18;
                                                                        // The cell ahead is blocked when its code is 128 or
                                                                        // more: a bomb, block, wall or exploding block.
                                                                        if (baseMap[aheadY * 13 + aheadX] >= 128 && (baseMap[aheadY * 13 + aheadX] != 256
                                                                                        || actorState[i] != 4 && actorState[i] != 6 && actorState[i] != 7)) {
                                                                                actorTurns[i]++;
                                                                                // After more than four blocked turns the enemy tries
                                                                                // the two side directions, XOR 1 and XOR 3, and
                                                                                // picks one at random; before that it just reverses.
                                                                                if (actorTurns[i] > 4) {
                                                                                        int side1X = crossX[actorDir[i] ^ 1] + enemyX[i] / 18;
                                                                                        int side1Y = -1 * crossY[actorDir[i] ^ 1] + enemyY[i] / 18;
                                                                                        int choiceCount = 0;
                                                                                        if (baseMap[side1Y * 13 + side1X] < 128 || baseMap[side1Y * 13 + side1X] == 256
                                                                                                        && (actorState[i] == 4 || actorState[i] == 6 || actorState[i] == 7)) {
                                                                                                choices[choiceCount++] = actorDir[i] ^ 1;
                                                                                        }
                                                                                        int side2X = crossX[actorDir[i] ^ 3] + enemyX[i] / 18;
                                                                                        int side2Y = -1 * crossY[actorDir[i] ^ 3] + enemyY[i] / 18;
                                                                                        if (baseMap[side2Y * 13 + side2X] < 128 || baseMap[side2Y * 13 + side2X] == 256
                                                                                                        && (actorState[i] == 4 || actorState[i] == 6 || actorState[i] == 7)) {
                                                                                                choices[choiceCount++] = actorDir[i] ^ 3;
                                                                                        }
                                                                                        if (choiceCount > 0) {
                                                                                                actorDir[i] = choices[randomBelow(choiceCount)];
                                                                                                actorTurns[i] = 0;
                                                                                        } else {
                                                                                                actorDir[i] = actorDir[i] ^ 2;
                                                                                        }
                                                                                } else {
                                                                                        actorDir[i] = actorDir[i] ^ 2;
                                                                                }
                                                                                if (actorState[i] == 3) {
                                                                                        // Type 3 pauses 15 frames at a turn with a 5 %
                                                                                        // chance.
                                                                                        if (randomBelow(100) < 5) {
                                                                                                actorDelay[i] = 15;
                                                                                                continue;
                                                                                        }
                                                                                        actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                                }
                                                                                continue;
                                                                        }
                                                                        // With the way ahead free the enemy makes one
                                                                        // 6-pixel step.
                                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                        actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                        continue;
                                                                }
                                                                case 2:
                                                                        break;
                                                                case 7: {
                                                                        int dir = directionToPlayer(i);
                                                                        if (dir >= 0) {
                                                                                actorDir[i] = dir;
                                                                                actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                }
                                                                // This branch is reached only when the tile ahead is
                                                                // blocked, so the current direction is never added.
                                                                // Every open direction is added twice, so at most 3
                                                                // x 2 = 6 entries fill the 7-slot choices.
                                                                case 4: {
                                                                        int col = enemyX[i] / 18;
                                                                        int row = enemyY[i] / 18;
                                                                        int aheadX = crossX[actorDir[i]] + col;
                                                                        int aheadY = -1 * crossY[actorDir[i]] + row;
                                                                        if (baseMap[aheadY * 13 + aheadX] >= 128 && (baseMap[aheadY * 13 + aheadX] != 256 || actorState[i] != 6)) {
                                                                                int choiceCount = 0;
                                                                                if (baseMap[(row - 1) * 13 + col] < 128) {
                                                                                        choices[choiceCount++] = 0;
                                                                                        if (actorDir[i] != 0) {
                                                                                                choices[choiceCount++] = 0;
                                                                                        }
                                                                                }
                                                                                if (baseMap[row * 13 + col + 1] < 128) {
                                                                                        choices[choiceCount++] = 1;
                                                                                        if (actorDir[i] != 1) {
                                                                                                choices[choiceCount++] = 1;
                                                                                        }
                                                                                }
                                                                                if (baseMap[(row + 1) * 13 + col] < 128) {
                                                                                        choices[choiceCount++] = 2;
                                                                                        if (actorDir[i] != 2) {
                                                                                                choices[choiceCount++] = 2;
                                                                                        }
                                                                                }
                                                                                if (baseMap[row * 13 + col - 1] < 128) {
                                                                                        choices[choiceCount++] = 3;
                                                                                        if (actorDir[i] != 3) {
                                                                                                choices[choiceCount++] = 3;
                                                                                        }
                                                                                }
                                                                                actorDir[i] = choices[randomBelow(choiceCount)];
                                                                                if (randomBelow(100) < 5) {
                                                                                        actorDelay[i] = 15;
                                                                                        continue;
                                                                                }
                                                                                actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                        actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                        continue;
                                                                }
                                                                case 6: {
                                                                        int dir = directionToPlayer(i);
                                                                        if (dir >= 0) {
                                                                                actorDir[i] = dir;
                                                                                actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                }
                                                                case 5: {
                                                                        int col = enemyX[i] / 18;
                                                                        int row = enemyY[i] / 18;
                                                                        int choiceCount = 0;
                                                                        // Type 5 picks at random among open directions
                                                                        // except straight back; block cells, 256, also count
                                                                        // as open here.
                                                                        if (actorDir[i] != 2 && (baseMap[(row - 1) * 13 + col] < 128 || baseMap[(row - 1) * 13 + col] == 256)) {
                                                                                choices[choiceCount++] = 0;
                                                                        }
                                                                        if (actorDir[i] != 3 && (baseMap[row * 13 + col + 1] < 128 || baseMap[row * 13 + col + 1] == 256)) {
                                                                                choices[choiceCount++] = 1;
                                                                        }
                                                                        if (actorDir[i] != 0 && (baseMap[(row + 1) * 13 + col] < 128 || baseMap[(row + 1) * 13 + col] == 256)) {
                                                                                choices[choiceCount++] = 2;
                                                                        }
                                                                        if (actorDir[i] != 1 && (baseMap[row * 13 + col - 1] < 128 || baseMap[row * 13 + col - 1] == 256)) {
                                                                                choices[choiceCount++] = 3;
                                                                        }
                                                                        // With no choice the enemy stays and retries next
                                                                        // frame, because its delay was not reset.
                                                                        if (choiceCount > 0) {
                                                                                actorDir[i] = choices[randomBelow(choiceCount)];
                                                                                enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                                enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                                actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                        }
                                                                        continue;
                                                                }
                                                                case 8: {
                                                                        int dir = directionToPlayer(i);
                                                                        if (dir >= 0) {
                                                                                actorDir[i] = dir;
                                                                                enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                                enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                                actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                        break;
                                                                }
                                                                default:
                                                                        continue;
                                                        }
                                                        // Shared rule for type 2 and for type 8 without a
                                                        // target: when blocked it reverses if the cell
                                                        // behind is free and otherwise tries the sides;
                                                        // after more than three steps without turning it
                                                        // prefers a side passage.
                                                        int aheadX = crossX[actorDir[i]] + enemyX[i] / 18;
                                                        int aheadY = -1 * crossY[actorDir[i]] + enemyY[i] / 18;
                                                        if (baseMap[aheadY * 13 + aheadX] >= 128 && (baseMap[aheadY * 13 + aheadX] != 256 || actorState[i] != 8)) {
                                                                int back = actorDir[i] ^ 2;
                                                                int backX = crossX[back] + enemyX[i] / 18;
                                                                int backY = -1 * crossY[back] + enemyY[i] / 18;
                                                                if (baseMap[backY * 13 + backX] >= 128 && (baseMap[backY * 13 + backX] != 256 || actorState[i] != 8)) {
                                                                        int side1 = actorDir[i] ^ 1;
                                                                        int side1X = crossX[side1] + enemyX[i] / 18;
                                                                        int side1Y = -1 * crossY[side1] + enemyY[i] / 18;
                                                                        int choiceCount = 0;
                                                                        if (baseMap[side1Y * 13 + side1X] < 128 || baseMap[side1Y * 13 + side1X] == 256 && actorState[i] == 8) {
                                                                                choices[choiceCount++] = side1;
                                                                        }
                                                                        int side2 = actorDir[i] ^ 3;
                                                                        int side2X = crossX[side2] + enemyX[i] / 18;
                                                                        int side2Y = -1 * crossY[side2] + enemyY[i] / 18;
                                                                        if (baseMap[side2Y * 13 + side2X] < 128 || baseMap[side2Y * 13 + side2X] == 256 && actorState[i] == 8) {
                                                                                choices[choiceCount++] = side2;
                                                                        }
                                                                        if (choiceCount > 0) {
                                                                                actorDir[i] = choices[randomBelow(choiceCount)];
                                                                                actorTurns[i] = 0;
                                                                        }
                                                                } else {
                                                                        actorDir[i] = back;
                                                                        actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                        actorTurns[i] = 0;
                                                                }
                                                        } else if (actorTurns[i] > 3) {
                                                                int choiceCount = 0;
                                                                int side1 = actorDir[i] ^ 1;
                                                                int side1X = crossX[side1] + enemyX[i] / 18;
                                                                int side1Y = -1 * crossY[side1] + enemyY[i] / 18;
                                                                if (baseMap[side1Y * 13 + side1X] < 128 || baseMap[side1Y * 13 + side1X] == 256 && actorState[i] == 8) {
                                                                        choices[choiceCount++] = side1;
                                                                }
                                                                int side2 = actorDir[i] ^ 3;
                                                                int side2X = crossX[side2] + enemyX[i] / 18;
                                                                int side2Y = -1 * crossY[side2] + enemyY[i] / 18;
                                                                if (baseMap[side2Y * 13 + side2X] < 128 || baseMap[side2Y * 13 + side2X] == 256 && actorState[i] == 8) {
                                                                        choices[choiceCount++] = side2;
                                                                }
                                                                if (choiceCount > 0) {
                                                                        actorDir[i] = choices[randomBelow(choiceCount)];
                                                                        actorTurns[i] = 0;
                                                                } else {
                                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                        actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                        actorTurns[i]++;
                                                                }
                                                        } else {
                                                                enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                actorDelay[i] = stepDelay[actorState[i] - 1];
                                                                actorTurns[i]++;
                                                        }
                                                } else {
                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                        actorDelay[i] = stepDelay[actorState[i] - 1];
                                                }
                                        }
                                }
                        }
                }
                // actorTicks advances once per call and paces drawScene's enemy animation.
                actorTicks++;
        }

        /**
         * Returns the enemy direction toward the human when both share a column or row within 2
         * cells and the next cell that way is below 128; otherwise -1. Only the adjacent cell is
         * tested. Both cells come from the centres, (pixel + 9) / 18.
         */
        private int directionToPlayer(int i) {
                int px = (playerX[0] + 9) / 18, py = (playerY[0] + 9) / 18;
                int ex = (enemyX[i] + 9) / 18, ey = (enemyY[i] + 9) / 18;
                if (px == ex && (Math.abs(py - ey) < 3)) {
                        if (playerY[0] < enemyY[i]) {
                                if (baseMap[(ey - 1) * 13 + ex] < 128) {
                                        return 0;
                                }
                        } else {
                                if (baseMap[(ey + 1) * 13 + ex] < 128) return 2;
                        }
                }
                if (py == ey && (Math.abs(px - ex) < 3)) {
                        if (playerX[0] < enemyX[i]) {
                                if (baseMap[ey * 13 + ex - 1] < 128) {
                                        return 3;
                                }
                        } else {
                                if (baseMap[ey * 13 + ex + 1] < 128) {
                                        return 1;
                                }
                        }
                }
                return -1;
        }

        /**
         * Stage-mode contact and kill checks for the five enemies. Contact means the centres are
         * less than 18 pixels apart on both axes, which starts the death state unless blinkTimer
         * or invincible protect the human. An enemy whose centre cell holds a flame bit or an
         * exploding block, 257 to 511, dies and scores.
         */
        public void checkCollisions() throws Exception {
                int doubling = 0;
                // Enemy slots that are empty or dying; when all 5 are, the stage can be cleared.
                int deadActors = 0;
                for (int i = 0; i < 5; i++) {
                        if (actorState[i] != 0 && actorState[i] != 9) {
                                if (blinkTimer == 0 && Math.abs(playerX[0] + 9 - (enemyX[i] + 9)) < 18 && Math.abs(playerY[0] + 9 - (enemyY[i] + 9)) < 18) {
                                        // With invincible set, contact ends the whole pass without
                                        // changing state, so later actors are neither checked nor
                                        // scored this call.
                                        if (invincible) {
                                                return;
                                        }
                                        setState(28);
                                        return;
                                }
                                if ((baseMap[(enemyY[i] + 9) / 18 * 13 + (enemyX[i] + 9) / 18] & 0x20) != 0 || baseMap[(enemyY[i] + 9) / 18 * 13
                                                + (enemyX[i] + 9) / 18] > 256 && baseMap[(enemyY[i] + 9) / 18 * 13 + (enemyX[i] + 9) / 18] < 512) {
                                        // killScores has 30 entries, so stage must stay in
                                        // 0..29. With stage 3, three kills in one pass give
                                        // 200, 400 and 800.
                                        int[] killScores = {100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300,
                                                        400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
                                        // each further kill in the same pass doubles the reward
                                        score += killScores[stage] << doubling;
                                        doubling++;
                                        actorState[i] = 9;
                                        actorDelay[i] = 7;
                                }
                        } else {
                                deadActors++;
                        }
                }
                // The stage is cleared only when every enemy slot is empty or dying and the
                // human's centre is on the exit cell, code 2.
                if (deadActors == 5 && baseMap[(playerY[0] + 9) / 18 * 13 + (playerX[0] + 9) / 18] == 2) {
                        setState(23);
                }
        }

        /**
         * Builds a battle arena: the template plus 38 random blocks, 10 to 12 hidden items under
         * distinct blocks with kinds from the arena's bonusTable row, the four slots in the
         * corners with stats from opponentSkill, a full clock and the arena's background pictures.
         */
        public void resetLevel() throws Exception {
                for (int i = 0; i < 143; i++) {
                        cells[i] = 0;
                        baseMap[i] = 0;
                }
                System.arraycopy(baseGrid, 0, cells, 0, 143);
                // put 38 blocks on random free inner cells
                int placed = 0;
                // Inner cells are columns 1..11 and rows 1..9; only cells equal to 0 take a block,
                // so the loop runs until 38 free cells have been hit.
                while (placed < 38) {
                        int col = randomBelow(11) + 1;
                        int row = randomBelow(9) + 1;
                        if (cells[row * 13 + col] == 0) {
                                cells[row * 13 + col] = 256;
                                placed++;
                        }
                }
                System.arraycopy(cells, 0, baseMap, 0, 143);
                // Item kinds per arena: one row for each of the six arenas, one kind per item
                // slot.
                int[][] bonusTable = {{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 7, 8, 12, 12},
                                {1, 1, 1, 1, 2, 2, 2, 2, 11, 11, 11, 11, 12, 12, 12, 12},
                                {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 11, 11, 7, 8}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 7, 8, 12, 12},
                                {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 11, 11, 12, 12, 12, 12},
                                {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 11, 7, 8, 12}};
                // baseMap temporarily holds the indices of the block cells
                int brickCount = 0;
                for (int i = 0; i < 143; i++) {
                        if (cells[i] == 256) {
                                baseMap[brickCount++] = i;
                        }
                }
                for (int i = 0; i < 16; i++) {
                        itemCol[i] = 0;
                        itemRow[i] = 0;
                }
                int destinationIndex = 0;
                // Picks 16 distinct block cells. A pick that is already in itemCol/itemRow is
                // dropped and redrawn.
                while (destinationIndex < 16) {
                        // A random entry of the block list; the item will sit under that block.
                        int sourceIndex = baseMap[randomBelow(brickCount - 1)];
                        int startIndex = 0;
                        while (true) {
                                if (startIndex >= destinationIndex) {
                                        itemCol[destinationIndex] = sourceIndex % 13;
                                        itemRow[destinationIndex] = sourceIndex / 13;
                                        // arena indexes the rows of bonusTable, so it must
                                        // be 0..5.
                                        itemKind[destinationIndex] = bonusTable[arena][destinationIndex];
                                        destinationIndex++;
                                        break;
                                }
                                if (itemCol[startIndex] == sourceIndex % 13 && itemRow[startIndex] == sourceIndex / 13) {
                                        break;
                                }
                                startIndex++;
                        }
                }
                destinationIndex = 0;
                // The item slots are drawn again with the same distinctness rule, and this second
                // pass gives the final positions.
                while (destinationIndex < 16) {
                        int sourceIndex = baseMap[randomBelow(brickCount - 1)];
                        for (int startIndex = 0; startIndex <= destinationIndex; startIndex++) {
                                if (startIndex < destinationIndex && itemCol[startIndex] == sourceIndex % 13
                                                && itemRow[startIndex] == sourceIndex / 13) {
                                        break;
                                }
                                if (startIndex == destinationIndex) {
                                        itemCol[destinationIndex] = sourceIndex % 13;
                                        itemRow[destinationIndex] = sourceIndex / 13;
                                        itemKind[destinationIndex] = bonusTable[arena][destinationIndex];
                                        destinationIndex++;
                                        startIndex = destinationIndex;
                                }
                        }
                }
                itemCount = 16;
                // Keeps 10 to 12 items by clearing kinds at random slots until only itemCount
                // slots still hold a nonzero kind. Example: itemCount 11 clears 5 kinds.
                itemCount = randomBelow(3) + 10;
                int remaining = 16;
                while (remaining > itemCount) {
                        int idx = randomBelow(16);
                        if (itemKind[idx] != 0) {
                                itemKind[idx] = 0;
                                remaining--;
                        }
                }
                // Start cells are the four inner corners: pixels (18, 18), (198, 18), (18, 162)
                // and (198, 162) are cells (1, 1), (11, 1), (1, 9) and (11, 9).
                playerY[0] = 18;
                playerX[0] = 18;
                playerX[1] = 198;
                playerY[1] = 18;
                playerX[2] = 18;
                playerY[2] = 162;
                playerX[3] = 198;
                playerY[3] = 162;
                playerDir[0] = 2;
                effectKind[0] = 0;
                effectTimer[0] = 0;
                playerFrame[0] = 0;
                bombsPlaced[0] = 0;
                bombRange[0] = 1;
                maxBombs[0] = 1;
                playerSpeed[0] = 6;
                alive[0] = true;
                for (int slot = 1; slot < 4; slot++) {
                        playerDir[slot] = 2;
                        effectKind[slot] = 0;
                        effectTimer[slot] = 0;
                        playerFrame[slot] = 0;
                        bombsPlaced[slot] = 0;
                        bombRange[slot] = 1;
                        maxBombs[slot] = 1;
                        playerSpeed[slot] = 6;
                        // Slots 1..3 take their stats from opponentSkill[0..2]. Codes outside 0..6
                        // keep the defaults set just above.
                        switch (opponentSkill[slot - 1]) {
                                case 0:
                                        bombRange[slot] = 1;
                                        maxBombs[slot] = 1;
                                        playerSpeed[slot] = 6;
                                        break;
                                case 1:
                                        bombRange[slot] = 2;
                                        maxBombs[slot] = 1;
                                        playerSpeed[slot] = 6;
                                        break;
                                case 2:
                                        bombRange[slot] = 2;
                                        maxBombs[slot] = 1;
                                        playerSpeed[slot] = 6;
                                        break;
                                case 3:
                                        bombRange[slot] = 2;
                                        maxBombs[slot] = 2;
                                        playerSpeed[slot] = 7;
                                        break;
                                case 4:
                                        bombRange[slot] = 2;
                                        maxBombs[slot] = 2;
                                        playerSpeed[slot] = 8;
                                        break;
                                case 5:
                                        bombRange[slot] = 3;
                                        maxBombs[slot] = 2;
                                        playerSpeed[slot] = 8;
                                        break;
                                case 6:
                                        bombRange[slot] = 3;
                                        maxBombs[slot] = 2;
                                        playerSpeed[slot] = 9;
                                        break;
                                default:
                                        break;
                        }
                        alive[slot] = true;
                }
                // The HUD shows timeLeft / 14, so 4200 starts as 300.
                timeLeft = 4200;
                blinkTimer = 0;
                bombs.removeAllElements();
                System.arraycopy(cells, 0, baseMap, 0, 143);
                for (int i = 0; i < 4; i++) {
                        if (backgrounds[i] != null) backgrounds[i] = null;
                }
                System.gc();
                // arena must be 0..5 here, as state 11 sets it.
                loadImages(backgrounds, "/bg" + arena + ".bin");
        }

        /**
         * Draws the four players, the clock and the rounds won, then the borders.
         */
        public void drawGame() {
                // Each slot has a block of 15 sprites starting at 1 + 15 * slot: walk frames from
                // the block start, three per direction; right-facing frames are the left-facing
                // ones at block + 3, mirrored; death frames at block + 9.
                int[] walkBase = {1, 16, 31, 46};
                int[] mirrorBase = {4, 19, 34, 49};
                for (int i = 0; i < 4; i++) {
                        if (alive[i]) {
                                if (gameState == 17) {
                                        // Sprites are drawn 18 pixels left of and 27 pixels above
                                        // the entity position. In state 17 the frame flips every 8
                                        // calls, via bit 3 of playerFrame.
                                        drawImage(graphics, sprites, 12 + 15 * i + ((playerFrame[i] & 8) >> 3), playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                        playerFrame[i]++;
                                } else {
                                        // odd effect timer values make the player blink
                                        if ((effectTimer[i] & 1) == 0) {
                                                if (playerDir[i] == 3) {
                                                        int[] map = {0, 1, 0, 2};
                                                        mirrored = 1;
                                                        // playerFrame must be 0..3 here to index
                                                        // map. mirrored is set only for this one
                                                        // draw and then restored.
                                                        drawImage(graphics, sprites, mirrorBase[i] + map[playerFrame[i]], playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                                        mirrored = 0;
                                                } else {
                                                        int[] map = {0, 1, 0, 2};
                                                        // Each player has a block of 15 sprites starting at
                                                        // walkBase[i], with 3 frames for each playerDir.
                                                        drawImage(graphics, sprites, walkBase[i] + playerDir[i] * 3 + map[playerFrame[i]], playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                                }
                                        }
                                }
                        } else {
                                // A dead slot plays its two-frame death animation for 32 frames
                                // and then disappears; states 15 and 17 wait for these counts.
                                if (playerFrame[i] < 32) {
                                        drawImage(graphics, sprites, 10 + 15 * i + (playerFrame[i] & 1), playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                        playerFrame[i]++;
                                }
                        }
                }
                // HUD: clock, rounds icon and each slot's rounds won in four columns 54 pixels
                // apart.
                drawImage(graphics, buttonImages, 8, 6 + hudX, boardY);
                drawNumber(graphics, 6 + getImageWidth(buttonImages, 8) + 4 + 27 + hudX, boardY, timeLeft / 14, 3);
                drawImage(graphics, sprites, 121, 3 + hudX, 20 + boardY);
                drawNumber(graphics, 72 + hudX, 21 + boardY, roundsWon[0], 1);
                drawNumber(graphics, 126 + hudX, 21 + boardY, roundsWon[1], 1);
                drawNumber(graphics, 180 + hudX, 21 + boardY, roundsWon[2], 1);
                drawNumber(graphics, 234 + hudX, 21 + boardY, roundsWon[3], 1);
                drawBorders(graphics);
        }

    
    /**
     * Counts the countable cells reachable from (x, y) within steps moves on mapFlags, marking
     * cells in visitedCells so each counts once. Free cells (0 or 1) and items count 1; flames,
     * bombs, blocks and walls stop the path; other codes, such as the exit, blast marks 1024 and
     * other units 2048, are crossed without counting. updateUnit places a bomb only when the four
     * neighbours give more than 0 in total.
     */
    private int reachCost(int x, int y, int steps, int extra)
    {
        int r = 0;
        if (this.visitedCells[y * 13 + x] != 1)
        {
            this.visitedCells[y * 13 + x] = 1;
            if ((this.mapFlags[y * 13 + x] & 32) != 0)
            {
                return r;
            }
            if (this.mapFlags[y * 13 + x] < 2)
            {
                r++;
            }
            else
            {
                if ((this.mapFlags[y * 13 + x] & 128) != 0)
                {
                    return r;
                }
                if ((this.mapFlags[y * 13 + x] & 256) != 0)
                {
                    return r;
                }
                if ((this.mapFlags[y * 13 + x] & 64) != 0)
                {
                    r++;
                }
                else if ((this.mapFlags[y * 13 + x] & 512) != 0)
                {
                    return r;
                }
            }
            // Neighbours are visited up, left, down, right; the bounds stop at row 9 and column
            // 11, the last inner ones.
            if (steps > 0)
            {
                if (y > 0)
                {
                    r += this.reachCost(x, y - 1, steps - 1, extra);
                }
                if (x > 0)
                {
                    r += this.reachCost(x - 1, y, steps - 1, extra);
                }
                if (y < 9)
                {
                    r += this.reachCost(x, y + 1, steps - 1, extra);
                }
                if (x < 11)
                {
                    r += this.reachCost(x + 1, y, steps - 1, extra);
                }
            }
        }
        return r;
    }

    
    /**
     * Sends four rays of bombRange cells from the unit's cell. The loops only scan: their effect
     * is that isSolid sets chase when a ray's first stopping cell holds another unit.
     */
    private void fireRays(int unit)
    {
        int range = this.bombRange[unit];
        int cellX = (this.playerX[unit] + 9) / 18;
        int cellY = (this.playerY[unit] + 9) / 18;
        // Each ray stops at the first solid cell or after range cells.
        for (int d = 1; d <= range && ! this.isSolid(cellX, cellY - d); d++)
        {
        }
        int d = 1;
        while (d <= range && ! this.isSolid(cellX, cellY + d))
        {
            d++;
        }
        d = 1;
        while (d <= range && ! this.isSolid(cellX - d, cellY))
        {
            d++;
        }
        d = 1;
        while (d <= range && ! this.isSolid(cellX + d, cellY))
        {
            d++;
        }
    }

    
    /**
     * A cell stops a ray when it holds another unit (exactly 2048), a wall (512) or a block;
     * hitting a unit also sets chase. Bombs and blast marks do not stop it.
     */
    private boolean isSolid(int x, int y)
    {
        int index = y * 13 + x;
        if (this.mapFlags[index] == 2048)
        {
            this.chase = true;
            return true;
        }
        if (this.mapFlags[index] == 512)
        {
            return true;
        }
        return (this.mapFlags[index] & 256) != 0;
    }

    
    /**
     * Counts bomb and block cells over the whole 13 x 11 baseMap; exploding blocks count as
     * blocks.
     */
    private void countTiles()
    {
        this.bombCells = 0;
        this.blockCells = 0;
        for (int x = 0; x < 13; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                int flags = this.baseMap[y * 13 + x];
                if ((flags & 128) != 0)
                {
                    this.bombCells++;
                }
                if ((flags & 256) != 0)
                {
                    this.blockCells++;
                }
            }
        }
    }

    
    /**
     * Tries the four directions from a random start and returns the first that does not reverse
     * lastDir and whose neighbouring cell is itself countable for countReachable with 0 steps; -1
     * when none is.
     */
    private int pickFreeDirection(int unit, int x, int y)
    {
        int[] dxs =
        {
            0, -1, 0, 1
        };
        int[] dys =
        {
            -1, 0, 1, 0
        };
        int start = this.randomBelow(4);
        for (int n = 0; n < 4; n++)
        {
            int dir = (n + start) & 3;
            if (dir != this.oppositeDir[this.lastDir[unit]] && this.countReachable(x + dxs[dir], y + dys[dir], 0, 0) != 0)
            {
                return dir;
            }
        }
        return -1;
    }

    
    /**
     * Rebuilds dangerMap from baseMap: keeps wall, block, bomb and flame cells (bits 512, 256, 128
     * and 32, together 928), clears the rest to 0, then lets every bomb mark its blast reach in
     * the order findNextBomb returns them.
     */
    private void buildCostMap()
    {
        for (int i = 0; i < 4; i++)
        {
            this.savedX[i] = -1;
            this.savedY[i] = -1;
            this.pathScore[i] = 255;
        }
        System.arraycopy(this.baseMap, 0, this.dangerMap, 0, 143);
        for (int x = 0; x < 13; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                if ((this.dangerMap[y * 13 + x] & 928) == 0)
                {
                    this.dangerMap[y * 13 + x] &= 928;
                }
                // Gives a bomb cell of exactly 128 low bit 1, so pulse frames 0, 1 and 2 give 129,
                // 129 and 130 and no bomb cell has zero low bits.
                if (this.dangerMap[y * 13 + x] == 128)
                {
                    this.dangerMap[y * 13 + x] = 129;
                }
            }
        }
        int size = this.bombs.size();
        boolean[] done = new boolean[size];
        for (int n = 0; n < size; n++)
        {
            int next = this.findNextBomb(done);
            this.markBombReach(next);
            done[next] = true;
        }
    }

    
    /**
     * Returns the first unprocessed bomb whose cell already has a danger value in its low 6 bits;
     * if none has, the unprocessed bomb with the lowest timer. It returns 0 when every bomb is
     * done, which buildCostMap never asks for.
     */
    private int findNextBomb(boolean[] done)
    {
        int bestIndex = 0;
        int bestValue = Integer.MAX_VALUE;
        for (int i = 0; i < this.bombs.size(); i++)
        {
            if (! done[i])
            {
                Bomb bomb = (Bomb) this.bombs.elementAt(i);
                int col = bomb.x / 18;
                int row = bomb.y / 18;
                if ((this.dangerMap[row * 13 + col] & 63) != 0)
                {
                    return i;
                }
                if (bestValue > bomb.timer)
                {
                    bestValue = bomb.timer;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    
    /**
     * Writes the bomb's danger, 40 minus its timer or a higher value already on its cell, into its
     * own cell with bit 128 and along four rays of its range. Rays stop at blocks or walls (bits
     * 768) and at the grid edge, and a ray cell keeps a larger value. Example: timer 25 gives 15
     * on every reached cell.
     */
    private void markBombReach(int index)
    {
        Bomb bomb = (Bomb) this.bombs.elementAt(index);
        int x = bomb.x / 18;
        int y = bomb.y / 18;
        int cell = y * 13 + x;
        int range = bomb.range;
        int value = 40 - bomb.timer;
        int known = this.dangerMap[cell] & 63;
        if (known > value)
        {
            value = known;
        }
        this.dangerMap[cell] = 128 | value;
        for (int step = y; step >= y - range && step >= 0 && (this.dangerMap[step * 13 + x] & 768) == 0; step--)
        {
            if ((this.dangerMap[step * 13 + x] & 63) < value)
            {
                this.dangerMap[step * 13 + x] = value;
            }
        }
        for (int step = y; step <= y + range && step <= 10 && (this.dangerMap[step * 13 + x] & 768) == 0; step++)
        {
            if ((this.dangerMap[step * 13 + x] & 63) < value)
            {
                this.dangerMap[step * 13 + x] = value;
            }
        }
        for (int step = x; step <= x + range && step <= 12 && (this.dangerMap[y * 13 + step] & 768) == 0; step++)
        {
            if ((this.dangerMap[y * 13 + step] & 63) < value)
            {
                this.dangerMap[y * 13 + step] = value;
            }
        }
        for (int step = x; step >= x - range && step >= 0 && (this.dangerMap[y * 13 + step] & 768) == 0; step--)
        {
            if ((this.dangerMap[y * 13 + step] & 63) < value)
            {
                this.dangerMap[y * 13 + step] = value;
            }
        }
    }

    
    /**
     * Returns true when pickMove should decide: with the human dead and fewer than 8 blocks, when
     * bits 4 and 5 of weaponLevel are both set, or when the 5 x 5 square around the cell holds a
     * danger value, a bomb or a flame (mask 191 covers the low 6 bits and 128).
     */
    private boolean isSafeCell(int x, int y)
    {
        if (! this.alive[0] && this.blockCells < 8)
        {
            return true;
        }
        if ((this.weaponLevel & 48) == 48)
        {
            return true;
        }
        for (int dx = x - 2; dx <= x + 2; dx++)
        {
            for (int dy = y - 2; dy <= y + 2; dy++)
            {
                if (dx >= 0 && dx < 13 && dy >= 0 && dy < 11 && ((this.dangerMap[dy * 13 + dx] & 191) != 0 || (this.baseMap[dy * 13 + dx] & 32) != 0))
                {
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * Scores staying and the four neighbours with floodCost and returns the cheapest direction in
     * player numbering, or -1 to stay. The own cell is marked visited before each neighbour's
     * flood so no path leads back through it; cells off the grid get blockedCost[range]. Equal
     * costs are broken by a coin flip; if every direction is blocked or staying is cheaper, the
     * result is -1.
     */
    private int pickMove(int unit, int x, int y)
    {
        boolean[] visited = new boolean[143];
        int[] dirCost = new int[5];
        int range = this.alive[0] ? this.floodRange[this.opponentType[unit - 1]] : 1;
        dirCost[4] = this.floodCost(x, y, range, visited, 0);
        for (int cell = 0; cell < 143; cell++)
        {
            visited[cell] = false;
        }
        visited[y * 13 + x] = true;
        if (y - 1 >= 0)
        {
            dirCost[0] = this.floodCost(x, y - 1, range, visited, 0);
        }
        else
        {
            dirCost[0] = this.blockedCost[range];
        }
        for (int cell = 0; cell < 143; cell++)
        {
            visited[cell] = false;
        }
        visited[y * 13 + x] = true;
        if (y + 1 < 11)
        {
            dirCost[2] = this.floodCost(x, y + 1, range, visited, 0);
        }
        else
        {
            dirCost[2] = this.blockedCost[range];
        }
        for (int cell = 0; cell < 143; cell++)
        {
            visited[cell] = false;
        }
        visited[y * 13 + x] = true;
        if (x - 1 >= 0)
        {
            dirCost[1] = this.floodCost(x - 1, y, range, visited, 0);
        }
        else
        {
            dirCost[1] = this.blockedCost[range];
        }
        for (int cell = 0; cell < 143; cell++)
        {
            visited[cell] = false;
        }
        visited[y * 13 + x] = true;
        if (x + 1 < 13)
        {
            dirCost[3] = this.floodCost(x + 1, y, range, visited, 0);
        }
        else
        {
            dirCost[3] = this.blockedCost[range];
        }
        int best = this.blockedCost[range];
        int bestDir = -1;
        // With one opponent left, or the human dead and few blocks, a direct approach from
        // pickTargetDirection is tried first.
        if (this.opponentsLeft == 1 || ! this.alive[0] && this.blockCells < 8)
        {
            bestDir = this.pickTargetDirection(unit, dirCost);
            if (bestDir != -1)
            {
                return bestDir;
            }
        }
        for (int dir = 0; dir < 4; dir++)
        {
            if (dirCost[dir] < best)
            {
                best = dirCost[dir];
                bestDir = dir;
            }
            else if (dirCost[dir] == best && this.randomBelow(2) == 0)
            {
                bestDir = dir;
            }
        }
        if (best == this.blockedCost[range] || dirCost[4] < best)
        {
            bestDir = -1;
        }
        return bestDir;
    }

    
    /**
     * Heads for a target along one axis. With one computer unit left the target is the human,
     * unless bit 5 of weaponLevel is set; otherwise it is the nearest other alive computer unit by
     * squared pixel distance, and only for the unit equal to bits 5..6 of weaponLevel. Example: a
     * target 36 pixels right and 18 below gives down on roll 0 and right on roll 1. A cost of 255
     * or more that way gives -1.
     */
    private int pickTargetDirection(int unit, int[] costs)
    {
        int dir = 0;
        if (this.opponentsLeft == 1)
        {
            if ((this.weaponLevel >> 5 & 1) != 0)
            {
                return -1;
            }
        }
        else if ((3 & this.weaponLevel >> 5) != unit)
        {
            return -1;
        }
        int x = this.playerX[unit];
        int y = this.playerY[unit];
        int target = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int other = 1; other < 4; other++)
        {
            if (other != unit && this.alive[other])
            {
                int dx = this.playerX[other] - x;
                int dy = this.playerY[other] - y;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist)
                {
                    bestDist = dist;
                    target = other;
                }
            }
        }
        if (this.opponentsLeft == 1)
        {
            target = 0;
        }
        if (target < 0)
        {
            return -1;
        }
        int tx = this.playerX[target] - x;
        int ty = this.playerY[target] - y;
        if (bestDist == 0)
        {
            dir = (this.random.nextInt() >>> 1) % 4;
        }
        else
        {
            int roll = (this.random.nextInt() >>> 1) % 2;
            if (tx == 0 || roll == 0)
            {
                if (ty > 0)
                {
                    dir = 2;
                }
                else
                {
                    dir = 0;
                }
            }
            if (ty == 0 || roll != 0 && tx != 0)
            {
                if (tx > 0)
                {
                    dir = 3;
                }
                else
                {
                    dir = 1;
                }
            }
        }
        if (costs[dir] >= 255)
        {
            return -1;
        }
        return dir;
    }

    
    // Each step along the path adds one byte of cost; 255 marks a blocked step.
    private int floodCost(int x, int y, int range, boolean[] visited, int prefix)
    {
        int[] branch = new int[4];
        for (int i = 0; i < 4; i++)
        {
            branch[i] = 16777215;
        }
        visited[y * 13 + x] = true;
        // A cell costs 255 when it holds a wall, block or bomb (mask 896) or a flame; otherwise
        // its danger value / 4, with values above 33 also 255. Example: a bomb with timer 20 gives
        // danger 20 and cost 5; timer 5 gives 35 and cost 255.
        int cost = 0;
        int flags = this.dangerMap[y * 13 + x];
        if ((flags & 896) != 0 || (this.baseMap[y * 13 + x] & 32) != 0)
        {
            cost = 255;
        }
        else
        {
            int raw = flags & 63;
            if (raw != 0)
            {
                cost = raw > 33 ? 255 : raw / 4;
            }
        }
        int packed = prefix << 8 | cost;
        // A blocked cell pads the result with 255 bytes for the remaining depth and stops the
        // search there.
        if (cost == 255)
        {
            for (int step = range - 1; step > 0; step--)
            {
                packed = packed << 8 | 255;
            }
            return packed;
        }
        if (range <= 1)
        {
            return packed;
        }
        if (y - 1 >= 0 && ! visited[(y - 1) * 13 + x])
        {
            branch[0] = this.floodCost(x, y - 1, range - 1, visited, packed);
        }
        if (y + 1 < 11 && ! visited[(y + 1) * 13 + x])
        {
            branch[2] = this.floodCost(x, y + 1, range - 1, visited, packed);
        }
        if (x + 1 < 13 && ! visited[y * 13 + x + 1])
        {
            branch[3] = this.floodCost(x + 1, y, range - 1, visited, packed);
        }
        if (x - 1 >= 0 && ! visited[y * 13 + x - 1])
        {
            branch[1] = this.floodCost(x - 1, y, range - 1, visited, packed);
        }
        // The cheapest branch is appended below the own packed bytes; branches not searched keep
        // 16777215.
        int min = 16777215;
        for (int d = 0; d < 4; d++)
        {
            if (branch[d] < min)
            {
                min = branch[d];
            }
        }
        return packed << 8 | min;
    }

    
    /**
     * Plays one-shot track 6 after stopping the looping track, then blocks the caller for ms
     * milliseconds; waits of 500 ms or more stop the sound again afterwards. Does nothing with
     * sound off.
     */
    public void playSound(int ms)
    {
        if (this.currentMusic == 0)
        {
            return;
        }
        this.stopTrack(2);
        this.switchMusic(2, 6);
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception e1)
        {
        }
        if (ms >= 500)
        {
            this.stopTrack(3);
        }
    }

    
    /**
     * Starts track as a loop (mode 1, which first stops both kinds) or as a one-shot (mode 2).
     * Tracks 0, 3, 5, 7 and 11 are filtered by the sound setting: setting 2 skips them as
     * one-shots and setting 3 skips them as loops. Every other track plays while sound is on,
     * except track 5 on device codes 20 and 21.
     */
    public void switchMusic(int mode, int track)
    {
        if (this.currentMusic == 0)
        {
            return;
        }
        if ((MainCanvas.deviceModel == 20 || MainCanvas.deviceModel == 21) && track == 5)
        {
            return;
        }
        if (track != 6)
        {
            // Track 4 is not restarted while player 8 is playing in state 3.
            if (track == 4 && this.gameState == 3 && this.players[8] != null && this.players[8].getState() == Player.STARTED)
            {
                return;
            }
            if (track != 6 && track != 4 && track != 8 && track != 15 && track != 16 && track != 18 && track != 13 && track != 10 && track != 17 && track != 14 && track != 1 && track != 2 && track != 9 && track != 12)
            {
                if (this.currentMusic == 2 && mode == 2)
                {
                    return;
                }
                if (this.currentMusic == 3 && mode == 1)
                {
                    return;
                }
            }
        }
        try
        {
            if (mode == 1)
            {
                this.stopTrack(2);
                this.stopTrack(3);
                this.playTrack(track, true);
                this.bgmTrack = track;
            }
            else if (mode == 2)
            {
                // On tens-digit-2 devices the previous one-shot is stopped only when the new track
                // still has to be loaded.
                if (MainCanvas.deviceModel / 10 == 2)
                {
                    if (this.players[track] == null)
                    {
                        this.stopTrack(3);
                    }
                }
                else
                {
                    this.stopTrack(3);
                }
                this.playTrack(track, false);
                this.lastMusic = track;
            }
        }
        catch (Exception e1)
        {
        }
    }

    
    /**
     * Switches to newState. It runs the new state's entry actions, such as soft-key labels, music,
     * fill colour and clearing bombs, then stores the state and resets animFrame, selectedItem and
     * frameCounter. States without a case change only those fields.
     */
    public void setState(int newState)
    {
        this.previousState = this.gameState;
        System.gc();
        switch (newState)
        {
            case 2:
                this.setSoftKeys("OK", null);
                this.setFillColor(0, 36, 170);
                break;

            case 3:
                this.setSoftKeys(MainCanvas.gameStrings[20], MainCanvas.gameStrings[10]);
                this.bombs.removeAllElements();
                this.bonusTaken = 0;
                this.setFillColor(0, 36, 170);
                // Set early so switchMusic's check for state 3 already sees the main menu.
                this.gameState = newState;
                this.stopPlayer(3);
                this.switchMusic(2, 8);
                break;

            case 4:
                this.setSoftKeys(MainCanvas.gameStrings[20], MainCanvas.gameStrings[23]);
                break;

            case 5:
                MainCanvas.scrollOffset = 0;
                this.setSoftKeys(null, MainCanvas.gameStrings[23]);
                break;

            case 6:
                // Entering the battle menu resets every slot's bombs, range, powers and round
                // tally.
                for (int slot = 0; slot < 4; slot++)
                {
                    this.maxBombs[slot] = 1;
                    this.bombRange[slot] = 2;
                    this.powerFlags[slot] = 0;
                    this.roundsWon[slot] = 0;
                }
                this.setSoftKeys(MainCanvas.gameStrings[20], MainCanvas.gameStrings[21]);
                break;

            case 7:
                this.setSoftKeys(MainCanvas.gameStrings[20], MainCanvas.gameStrings[23]);
                break;

            case 9:
                this.setSoftKeys(MainCanvas.gameStrings[20], MainCanvas.gameStrings[23]);
                break;

            case 12:
                this.setSoftKeys(null, null);
                this.bombs.removeAllElements();
                break;

            case 14:
                this.switchMusic(1, 3);
                this.setSoftKeys(null, MainCanvas.gameStrings[11]);
                break;

            case 15:
                for (int slot = 0; slot < 4; slot++)
                {
                    this.playerFrame[slot] = 0;
                    this.alive[slot] = false;
                }
                this.setSoftKeys(MainCanvas.gameStrings[20], null);
                this.gameState = newState;
                this.stopTrack(2);
                this.switchMusic(2, 18);
                // An opponent's win count rises when winner is above 0 and is saved at once as
                // record 9.
                if (this.winner > 0)
                {
                    this.opponentWins[this.winner - 1]++;
                    this.saveRecordArray(9, this.opponentWins);
                }
                this.setSoftKeys(null, null);
                break;

            case 16:
                this.switchMusic(2, 13);
                this.setSoftKeys(MainCanvas.gameStrings[20], null);
                break;

            case 17:
                this.gameState = newState;
                this.stopTrack(2);
                this.switchMusic(2, 18);
                if (this.winner > 0)
                {
                    this.opponentWins[this.winner - 1]++;
                    this.saveRecordArray(9, this.opponentWins);
                }
                this.setSoftKeys(null, null);
                break;

            case 18:
                if (this.winner == 0)
                {
                    this.switchMusic(2, 15);
                }
                else
                {
                    this.switchMusic(2, 2);
                }
                this.setSoftKeys(MainCanvas.gameStrings[20], null);
                break;

            case 20:
                this.setSoftKeys(null, null);
                this.bombs.removeAllElements();
                this.weaponFired = false;
                break;

            case 21:
                this.switchMusic(1, 0);
                this.setSoftKeys(null, MainCanvas.gameStrings[11]);
                break;

            case 22:
                this.setSoftKeys(MainCanvas.gameStrings[20], null);
                // resumeState keeps the state to return to from state 22.
                this.resumeState = this.gameState;
                this.stopTrack(2);
                this.switchMusic(2, 9);
                break;

            case 23:
                this.gameState = newState;
                this.stopTrack(2);
                this.switchMusic(2, 12);
                this.setSoftKeys(null, null);
                this.bombs.removeAllElements();
                break;

            case 24:
                this.saveRecordValue(5, 0);
                this.setSoftKeys(null, null);
                this.bombs.removeAllElements();
                break;

            case 28:
                this.gameState = newState;
                this.stopTrack(2);
                this.switchMusic(2, 13);
                this.setSoftKeys(null, null);
                // The death state marks the human dead, so updateGame stops reading movement and
                // bomb keys.
                this.alive[0] = false;
                break;

            case 29:
                this.switchMusic(2, 14);
                this.setSoftKeys(null, null);
                this.bombs.removeAllElements();
                break;

            case 32:
                this.stopTrack(2);
                this.setSoftKeys(MainCanvas.gameStrings[20], MainCanvas.gameStrings[23]);
                break;

            case 99:
                this.stopTrack(2);
                this.stopTrack(3);
                this.setSoftKeys(null, null);
                break;
        }
        System.gc();
        this.gameState = newState;
        this.animFrame = 0;
        this.selectedItem = 0;
        MainCanvas.frameCounter = 0;
    }

    
    /**
     * Runs when the canvas leaves the screen: stops all music, forgets held keys and, during a
     * round or stage, switches straight to the pause menu with the current state kept in
     * resumeState.
     */
    public void hideNotify()
    {
        MainCanvas.isPaused = true;
        this.resetKeyState();
        this.stopTrack(2);
        this.stopTrack(3);
        if (this.gameState == 14 || this.gameState == 21)
        {
            this.resumeState = this.gameState;
            this.gameState = 22;
            this.setSoftKeys(MainCanvas.gameStrings[20], null);
        }
    }

    
    /**
     * Only clears isPaused; a paused round stays in the pause menu until the player resumes.
     */
    public void showNotify()
    {
        MainCanvas.isPaused = false;
    }

    
    public void drawLanguageMenu()
    {
        int menuX = 30;
        int menuY = 115;
        // Splits the height left under the logo and above the banner evenly among localeCount rows, so
        // localeCount must not be 0. For example, height 320, banner 24 and menuY 115 give 181, which is
        // 60 per row for 3 rows.
        int rowHeight = (MainCanvas.screenHeight - MainCanvas.bannerHeight - menuY) / MainCanvas.localeCount;
        this.fillRect(this.graphics, 0, 0, this.getWidth(), this.getHeight());
        this.drawImage(this.graphics, this.sprites, 0, (MainCanvas.screenWidth - this.getImageWidth(this.sprites, 0)) / 2, 6 + MainCanvas.offsetY / 2);
        for (int i = 0; i < MainCanvas.localeCount; i++)
        {
            this.drawBitmapText(this.graphics, MainCanvas.languageNames[i], menuX + 34, menuY + i * rowHeight);
        }
        this.drawCursor(this.graphics, menuX + 4, menuY + this.animFrame * rowHeight);
    }

    
    /**
     * Draws the shared menu screen: logo, side pictures and high score, plus three entries in
     * state 3 or the two continue choices in state 32, with the cursor on row animFrame.
     */
    public void drawMainMenu(Graphics graphics)
    {
        int logoY = 105;
        int listX = 40;
        int rowHeight = MainCanvas.compactLayout ? 28 : 30;
        this.fillRect(graphics, 0, 0, this.getWidth(), this.getHeight());
        this.drawImage(graphics, this.sprites, 0, (MainCanvas.screenWidth - this.getImageWidth(this.sprites, 0)) / 2, 6 + MainCanvas.offsetY / 2);
        this.drawImage(graphics, this.sprites, 122, 136, 96 + MainCanvas.offsetY);
        this.drawImage(graphics, this.sprites, 123, (MainCanvas.screenWidth - this.getImageWidth(this.sprites, 123)) / 2, MainCanvas.screenHeight - MainCanvas.bannerHeight - this.getImageHeight(this.sprites, 123) - (MainCanvas.compactLayout ? 2 : 6));
        this.drawImage(graphics, this.buttonImages, 5, listX, logoY + rowHeight * 3 + rowHeight / 2 - 1 + MainCanvas.offsetY);
        this.drawNumber(graphics, listX + this.getImageWidth(this.buttonImages, 5) + 8 + 63, logoY + rowHeight * 3 + rowHeight / 2 - 1 + MainCanvas.offsetY, this.highScore, 7);
        if (this.gameState == 3)
        {
            this.drawImage(graphics, this.buttonImages, 2, listX, logoY + MainCanvas.offsetY);
            this.drawImage(graphics, this.buttonImages, 1, listX, logoY + rowHeight + MainCanvas.offsetY);
            this.drawImage(graphics, this.buttonImages, 14, listX, logoY + rowHeight * 2 + MainCanvas.offsetY);
            this.drawCursor(graphics, 13, logoY + this.animFrame * rowHeight + MainCanvas.offsetY);
        }
        else if (this.gameState == 32)
        {
            this.drawBitmapText(graphics, MainCanvas.gameStrings[22], listX, logoY + MainCanvas.offsetY);
            this.drawBitmapText(graphics, MainCanvas.gameStrings[9], listX, logoY + rowHeight + MainCanvas.offsetY);
            this.drawCursor(graphics, 13, logoY + this.animFrame * rowHeight + MainCanvas.offsetY);
        }
    }

	/**
	 * Stores data as 4 bytes, lowest first, in record id of the store "sbman". Record IDs are
	 * assigned in sequence, so missing lower IDs are created by ensureRecords first. Example: 300
	 * is stored as 0x2C, 0x01, 0, 0. IDs: 1 high score, 2 sound, 3 range, 4 bombs, 5 stage, 6
	 * powers, 7 language, 8 to 10 opponent type, wins and strength.
	 */
	public final void saveRecordValue( int id , int data )
	{
		RecordStore recStore = null;

		try
		{
			byte[] temp = new byte[ 4 ];
			
			for ( int i = 0 ; i < temp.length ; i++ )
				temp[ i ] = ( byte )( data >> ( i * 8 ) );

			recStore = RecordStore.openRecordStore( "sbman", true );

			if ( id >= recStore.getNextRecordID() )
				ensureRecords( id , recStore );

			recStore.setRecord( id , temp , 0 , temp.length );

			recStore.closeRecordStore();
		}
		catch ( Exception e )
		{
			try
			{
				if ( recStore != null )
					recStore.closeRecordStore();
			}
			catch ( Exception e2 )
			{
			}
		}
		finally
		{
			recStore = null;
		}
	}

	/**
	 * Reads record id as 4 bytes, lowest first; bytes 0x2C, 0x01, 0, 0 give 44 + 256 = 300. A
	 * missing record, or a 1-byte placeholder from ensureRecords, fails on the read, and the
	 * default is written back: 0, or for the sound setting 2 (3 on device code 100).
	 */
	public int loadRecordValue( int id )
	{
		RecordStore recStore = null;
		int data = 0;
		byte[] temp = null;

		try
		{
			recStore = RecordStore.openRecordStore( "sbman", true );
			temp = recStore.getRecord( id );
			recStore.closeRecordStore();

			for ( int i = 0 ; i < 4 ; i++ )
				data += toUnsigned( temp[ i ] ) * power( 256 , i );

			return data;
		}
		catch ( Exception e)
		{
			// The store is still open when getRecord failed; a second close only throws.
			try
			{
				if ( recStore != null )
					recStore.closeRecordStore();
			}
			catch ( Exception e2 )
			{
			}
			data = 0;

			//Missing or unreadable record: store a default value
			if(id == 2)
				data = (deviceModel == 100) ? 3 : 2;

			saveRecordValue(id, data);
		}
		finally
		{
			recStore = null;
			temp = null;
		}

		return data;
	}

	public int[] loadRecordArray( int id , int size )
	{
		// At least 4 entries. The first four are the bytes of the stored int, sign-extended to the
		// range -128 to 127; any more stay 0.
		int[] values = new int[ Math.max( size , 4 ) ];
		int temp = loadRecordValue( id );

		// Example: a stored value of 0x00FF0201 gives 1, 2, -1 and 0.
		for ( int i = 0 ; i < 4 ; i++ )
			values[ i ] = ( byte )( temp >> ( i * 8 ) );
		return values;
	}

	/**
	 * Packs values[0..3] into one int, one byte each, lowest first. Each value is cut to its low 8
	 * bits, so only -128..127 survive the round trip, and values needs at least four entries.
	 */
	public void saveRecordArray( int id , int[] values )
	{
		int packed = 0;

		for ( int i = 0 ; i < 4 ;  i++ )
			packed += toUnsigned( ( byte )values[ i ] ) * power( 256 , i );

		saveRecordValue( id , packed );
	}

	/**
	 * Opening with create set makes the store if needed; returns true when it has no records or
	 * record 1 cannot be read.
	 */
	public boolean isRecordStoreEmpty()
	{
		RecordStore recStore = null;
		boolean value = true;
		
		try
		{
			recStore = RecordStore.openRecordStore( "sbman", true );
			
			if ( recStore.getNumRecords() == 0 )
			{
				recStore.closeRecordStore();
				return true;
			}
			else
				recStore.getRecord( 1 );
			
			recStore.closeRecordStore();
			value = false;
		}
		catch (Exception e)
		{
			try 
			{
				if ( recStore != null )
					recStore.closeRecordStore();
			}
			catch (Exception e2)
			{

			}
		}
		finally
		{
			recStore = null;
		}
		return value;
	}

	/**
	 * Adds 1-byte placeholder records until the next ID is above num, so setRecord(num) has a
	 * record to replace. Example: next ID 3 and num 5 add records 3, 4 and 5.
	 */
	public void ensureRecords( int num , RecordStore store )
	{
		try
		{
			byte[] z = new byte[1];
			int nr = store.getNextRecordID();

			while ( num >= nr++ )
				store.addRecord( z , 0 , z.length );

			z = null;
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Sets gameState to -1, which no case of update handles, stops both kinds of track and ends
	 * the MIDlet.
	 */
	public void quit()
	{
		gameState = -1;
		stopTrack( 3 );
		stopTrack( 2 );
		Thread.yield();

		SB.getMidlet().notifyDestroyed();

		Thread.yield();
	}

	/**
	 * Packs a colour as 0xRRGGBB: 255, 153, 0 gives 0xFF9900.
	 */
	public static final int packColor(int r, int g, int b)
	{
		return ((r & 0xFF) << 16) + ((g & 0xFF) << 8 ) + (b & 0xFF);
	}

	/**
	 * Player events are ignored; loadMidi still registers this class as listener.
	 */
	public void playerUpdate( Player player , String event , Object eventData ) {}

	/**
	 * Three rows 34 pixels apart: the sound setting by name, the language and help; the cursor
	 * sprite sits at the row of animFrame.
	 */
	public void paintOptions()
	{
		fillRect( graphics , 0 , 0 , getWidth() , getHeight() );

		drawImage( graphics, sprites, 0 ,
				( screenWidth - getImageWidth( sprites, 0 ) ) / 2,
				6 + offsetY / 2 );

		drawImage( graphics, buttonImages, 14 ,
				( screenWidth * 5 / 4 - getImageWidth( buttonImages, 14 ) ) / 2,
				6 + getImageHeight( sprites , 0 ) - 4 + offsetY / 2 );

		String label = gameStrings[ 0 ] + ":";
		String musicLine;

		if ( currentMusic == 2 )
			musicLine = label + gameStrings[ 3 ];
		else if ( currentMusic == 3 )
			musicLine = label + gameStrings[ 4 ];
		else
			musicLine = label + gameStrings[ 2 ];

		drawBitmapText( graphics , musicLine , 44 , 140 + offsetY );
		drawBitmapText( graphics , gameStrings[ 25 ] + ":" + languageNames[ locale ] , 44 , 174 + offsetY );
		drawBitmapText( graphics , gameStrings[ 24 ] , 44 , 208 + offsetY );

		//Selection cursor
		drawImage( graphics , sprites , 63 , 16 , 140 + animFrame * 34 + offsetY );
	}

	/**
	 * Redraws the whole screen when asked or at either end of the scroll range; between them it
	 * clears only the text band from y = 124, leaving logo and title in place. The arrow sprites
	 * 90 and 91 show when more lines lie above or below.
	 */
	public void paintHelp( boolean fullRedraw )
	{
		int menuY=146;

		if ( fullRedraw || scrollOffset == 0 || scrollOffset == instructionLines.length - visibleRows )
		{
			fillRect( graphics , 0 , 0 , getWidth() , getHeight() );

			drawImage( graphics, sprites, 0 ,
					( screenWidth - getImageWidth( sprites, 0 ) ) / 2,
					6 + offsetY / 2 );

			drawBitmapText( graphics, gameStrings[ 24 ] ,
					( screenWidth * 5 / 4 - getTextWidth( gameStrings[ 24 ] ) ) / 2,
					6 + getImageHeight( sprites , 0 ) - 4 + offsetY / 2 );
		}
		else
		{
			fillRect( graphics , 0 , 124 , screenWidth , rowHeight * visibleRows + 22 + 3 );
		}

		//Scroll up arrow
		if ( scrollOffset != 0 && instructionLines.length > visibleRows )
			drawImage( graphics , sprites , 90 , ( screenWidth - getImageWidth( sprites , 90 ) ) / 2 , 124 );

		graphics.setColor( 0xFFFFFF );
		int i = 0;
		
		for ( ; i < visibleRows ; i++)
		{
			if ( scrollOffset + i < instructionLines.length)
				drawOutlinedText( graphics , instructionLines[ scrollOffset + i ] , ( screenWidth - font.stringWidth( instructionLines[ scrollOffset + i ] ) ) / 2 ,
						menuY + i * rowHeight );
		}

		graphics.setColor( 0x00FFAD );

		//Scroll down arrow
		if ( scrollOffset < instructionLines.length - visibleRows )
			drawImage( graphics , sprites , 91 , ( screenWidth - getImageWidth( sprites , 90 ) ) / 2 ,
					menuY + visibleRows * rowHeight + 4 );
	}

	/**
	 * Raises base to exponent by repeated multiplication; used for 256 to the power i when packing
	 * bytes.
	 */
	public int power( int base , int exponent )
	{
		if ( exponent == 0 )
			return 1;

		int result = 1;
		int i = 0;
		
		for ( ; i < exponent ; i++ )
			result *= base;
		
		return result;
	}

	/**
	 * Maps a signed byte to 0..255: -1 gives 255 and -128 gives 128.
	 */
	public int toUnsigned(byte n)
	{
		if ( n >= 0 )
			return n;
		else
			return 128 + ( n + 128 );
	}

	/**
	 * Creates players[i] from /i.mid, realizes and prefetches it and applies the current volume.
	 * If creation fails the slot stays null; if only realizing fails the unrealized player is
	 * kept.
	 */
	public void loadMidi( int i )
	{
		InputStream is = null;

		try
		{
			is = getClass().getResourceAsStream("/" + i + ".mid");

			players[ i ] = Manager.createPlayer( is , "audio/midi" );

			try
			{
				players[ i ].addPlayerListener(this);
				players[ i ].realize();
				players[ i ].prefetch();
				setVolume(volume);
			}
			catch ( Exception e )
			{
			}

			is.close();
		}
		catch ( Exception e )
		{
			try
			{
				if ( is != null )
					is.close();
			}
			catch ( Exception e2 )
			{
			}
		}
	}

	/**
	 * 2 stops the last looping track and 3 the last one-shot; other values do nothing.
	 */
	public void stopTrack( int track )
	{
		if ( track == 2 )
			stopPlayer( bgmTrack );
		else if ( track == 3 )
			stopPlayer( lastMusic );
	}

	/**
	 * Stops players[id]; on the listed device families it also frees and drops the player, so the
	 * next playTrack loads it again.
	 */
	public void stopPlayer( int id )
	{
		if ( id < 0 )
			return;

		if ( players[ id ] == null )
			return;

		try
		{
			players[ id ].stop();

			if ( deviceModel / 10 == 2 || deviceModel == 51 || deviceModel / 10 == 6
				  || deviceModel == 11 || (deviceModel == 12 && isPaused) || deviceModel / 10 == 9
				  || deviceModel / 10 == 3 || deviceModel == 43 )
			{
				players[ id ].deallocate();
				players[ id ].close();
				players[ id ] = null;

				System.gc();
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Loads the track if needed, sets it to loop forever or play once, and starts it. Device code
	 * 50 never plays looping tracks.
	 */
	public void playTrack( int track , boolean loop )
	{
		if ( deviceModel == 50 && loop )
			return;

		if ( players[ track ] == null )
			loadMidi( track );

		try
		{
			players[ track ].setLoopCount( loop ? -1 : 1 );
		}
		catch ( Exception e ) { }

		try
		{
			if ( deviceModel == 12 )
				Thread.sleep( 100 );

			players[ track ].start();
		}
		catch (Exception e2)
		{ }

		startedTrack = track;
	}

	/**
	 * Applies vol to every loaded player that offers a VolumeControl; skipped on device code 90.
	 */
	public void setVolume( int vol )
	{
		if ( deviceModel == 90 )
			return;

		try 
		{
			for ( int i = 0; i < players.length; i++ )
			{
				if ( players[ i ] != null )
				{
					VolumeControl vc = (VolumeControl)players[ i ].getControl("VolumeControl");

					if ( vc != null )
						vc.setLevel( vol ) ;
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Waits millis; tens-digit-5 devices busy-wait instead of sleeping.
	 */
	public void delay(long millis)
	{
		if( deviceModel / 10 == 5 )
		{
			long millisNow = System.currentTimeMillis();
			while(System.currentTimeMillis()<millisNow+millis);
		}
		else
		{
			try
			{
				Thread.sleep( millis );
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Returns the key bitmask and clears the two soft-key bits, so each soft-key press shows up in
	 * a single frame.
	 */
	public final int consumeKeyState()
	{
		int result = keyState;
		
		keyState &= ~KEY_EXTRA_1;
		keyState &= ~KEY_EXTRA_2;
		
		return result;
	}

	/**
	 * Clears all key state so no key stays stuck while the canvas is hidden.
	 */
	public final void resetKeyState()
	{
		keyState = pressedKeys = heldKeys = 0;
	}

	/**
	 * Creates the back buffer once at canvas size; each call returns a new Graphics for the same
	 * image.
	 */
	public final Graphics getBackBufferGraphics()
	{
		if ( backBuffer == null )
			backBuffer = Image.createImage( getWidth() , getHeight() );

		return backBuffer.getGraphics();
	}

	public void setFillColor( int red , int green , int blue )
	{
		fillRed = red;
		fillGreen = green;
		fillBlue = blue;
	}

	/**
	 * Fills with the colour from setFillColor and then restores the previous colour of g.
	 */
	public void fillRect( Graphics g , int x , int y , int width , int height )
	{
		int color = g.getColor();

		g.setColor( fillRed , fillGreen , fillBlue );
		g.fillRect( x , y , width , height );

		g.setColor( color );
	}

	/**
	 * Returns 10 when index lies past the end of images; the slot itself must not be null.
	 */
	public int getImageHeight( Image[] images , int index )
	{
		if ( images != null && index < images.length )
			return images[ index ].getHeight();
		else
			return 10;
	}

	/**
	 * Alternates sprites 63 and 64 every 4 frames.
	 */
	public void drawCursor( Graphics g , int x , int y )
	{
		drawImage( g , sprites , 63 + Math.abs( frameCounter % 8 ) / 4 ,
				x , y );
	}

	public int getImageWidth( Image[] images , int index )
	{
		if ( images != null && index <  images.length )
			return images[ index ].getWidth();
		else
			return 10;
	}

	public void drawImage( Graphics g , Image[] images , int index , int x , int y )
	{
		// When mirrored is set, only the sprites array is drawn, using alternateSprites. Images
		// from other arrays are skipped.
		if ( mirrored != 0 )
		{
			if ( images == sprites )
			{
				try
				{
					g.drawImage( alternateSprites[ index ] , x , y , Graphics.TOP | Graphics.LEFT );
				}
				catch ( Exception e )
				{
				}
			}

			return;
		}

		// Indices past the end and null slots are skipped silently.
		if ( index < images.length && images[ index ] != null )
			g.drawImage( images[ index ] , x , y , Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws with the system font set on g; only drawOutlinedText calls it.
	 */
	public void drawText( Graphics g , String s , int x , int y )
	{
		g.drawString( s , x , y , Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Width of a string in the bitmap font: 12 pixels per character plus 1, so "ok" gives 25.
	 * Characters without a glyph advance only 5 pixels in drawBitmapText, so such strings measure
	 * wider than they draw.
	 */
	public int getTextWidth( String string )
	{
		return 13 * string.length() - ( string.length() - 1 );
	}

	/**
	 * Sets the left and right soft-key labels; null clears one.
	 */
	public void setSoftKeys( String string1 , String string2 )
	{
		setCommandLabel( 0 , string1 );
		setCommandLabel( 1 , string2 );
	}

	/**
	 * A new Command is made only when the label changes; null clears it. On tens-digit-4 devices
	 * the OK and BACK types are swapped.
	 */
	public final void setCommandLabel( int type , String string )
	{
		int okCmdType = deviceModel / 10 == 4 ? Command.BACK : Command.OK;
		int backCmdType = deviceModel / 10 == 4 ? Command.OK : Command.BACK;

		if ( type == 0 )
		{
			if ( string == null && okCommand != null )
			{
				okCommand = null;
				return;
			}

			if ( string == null )
				return;

			if ( okCommand == null )
				okCommand = new Command( string , okCmdType , 0 );
			else if ( !okCommand.getLabel().equals( string ) )
				okCommand = new Command( string , okCmdType , 0 );
		}
		else if ( type == 1 )
		{
			if ( string == null && backCommand != null )
			{
				backCommand = null;
				return;
			}

			if ( string == null )
				return;

			if ( backCommand == null )
				backCommand = new Command( string , backCmdType , 1 );
			else if ( !backCommand.getLabel().equals( string ) )
				backCommand = new Command( string , backCmdType , 1 );
		}
	}

	/**
	 * Draws s with the font strip: each character is lowercased, found in the glyph string, and
	 * drawn by clipping a 13 x 25 window at the pen and shifting the strip so that glyph lands in
	 * it. Known glyphs advance the pen 12 pixels, unknown ones 5; y is raised by 5 pixels, and the
	 * clip is restored after every character.
	 */
	public void drawBitmapText(Graphics g, String s, int x, int y)
	{
		int posX = x;
		int posY = y;
		
		if ( fontImage == null )
			return;
		
		String tempText = s.toLowerCase();

		posY -= 5;
		
		int oX = g.getClipX();
		int oY = g.getClipY();
		int oW = g.getClipWidth();
		int oH = g.getClipHeight();
		
		char[] chars = tempText.toCharArray();

		for ( int i = 0 ; i < chars.length ; i++ )
		{
			//Glyph index in the font image; unknown characters are drawn as a narrow blank
			int letterPosition = 0;
			
			while ( "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#".charAt( letterPosition ) != chars[ i ] )
			{
				letterPosition++;
				
				if ( letterPosition == glyphCount )
					break;
			}

			int charW = letterPosition < glyphCount ? 13 : 6;
			
			// On device code 13 a saved clip height of 144 is restored as 208.
			if ( deviceModel == 13 && oH == 144 )
				oH = 208;
			
			g.clipRect( posX , posY , charW , 25 );

			if ( letterPosition < glyphCount )
			{
				g.drawImage( fontImage ,
						posX - ( letterPosition % glyphsPerRow ) * 13,
						posY - 25 * ( letterPosition / glyphsPerRow ),
						20 );
			}

			posX += charW - 1;
			g.setClip( oX , oY , oW , oH );
		}
	}

	/**
	 * Copies the back buffer only while renderFrame has released holdPaint; other repaint requests
	 * draw nothing.
	 */
	public void paint( Graphics g )
	{
		if ( backBuffer == null )
			return;

		if ( holdPaint )
			return;

		g.drawImage( backBuffer , 0 , 0 , Graphics.TOP | Graphics.LEFT );
	}

	public void renderFrame()
	{
		// While holdPaint is false, the repaint below actually blits the back buffer.
		// serviceRepaints makes that happen before this method goes on.
		holdPaint = false;

		try
		{
			// The soft-key labels are drawn into the back buffer last, over the frame.
			drawSoftKeys( graphics );

			repaint();

			serviceRepaints();
		}
		catch (Exception e)
		{
		}

		// On models 70 and 71 holdPaint stays false after the pause, so later system repaints
		// also draw the buffer.
		if ( deviceModel == 70 || deviceModel == 71 )
		{
			try
			{
				Thread.sleep( 20 );
			}
			catch (Exception e)
			{
			}
		}
		else
			holdPaint = true;

		if ( deviceModel / 10 == 5 )
		{
			try
			{
				Thread.sleep( 25 );
			}
			catch (Exception e)
			{
			}
		}

		if ( deviceModel != 41 )
			Thread.yield();
		
		// frameCounter counts pushed frames, so blinking runs at frame rate.
		frameCounter++;
	}

	/**
	 * Draws the banner sprite 120 centred at the bottom, the left label at x = 6 and the right
	 * label right-aligned 6 pixels from the edge. Nothing is drawn without a label or before the
	 * sprites are loaded.
	 */
	public void drawSoftKeys( Graphics g )
	{
		if ( sprites == null || sprites[ 120 ] == null )
			return;

		if ( okCommand == null && backCommand == null )
			return;

		g.drawImage( sprites[ 120 ] ,
						( getWidth() - sprites[ 120 ].getWidth() ) / 2 ,
						getHeight() - bannerHeight , Graphics.TOP | Graphics.LEFT );

		int textPadding = 6;
		int cmdY = ( getHeight() - bannerHeight ) +
						( bannerHeight - 25 ) / 2 + 4;

		if ( okCommand != null )
			drawBitmapText( g , okCommand.getLabel() , textPadding , cmdY );

		if ( backCommand != null )
		{
			drawBitmapText( g ,  backCommand.getLabel(),
					screenWidth - getTextWidth( backCommand.getLabel() ) - textPadding ,
					cmdY );
		}
	}

	/**
	 * Bit layout of keyState: bits 0 to 11 are the keypad, 16 to 20 are the directions and
	 * fire, and 21 and 22 are the altA and altB keys.
	 */
	private static final int KEY_0= (1);
	private static final int KEY_1= (1 << 1);
	private static final int KEY_2= (1 << 2);
	private static final int KEY_3= (1 << 3);
	private static final int KEY_4= (1 << 4);
	private static final int KEY_5= (1 << 5);
	private static final int KEY_6= (1 << 6);
	private static final int KEY_7= (1 << 7);

	private static final int KEY_8 = (1 << 8);
	private static final int KEY_9 = (1 << 9);
	private static final int KEY_STAR = (1 << 10);
	private static final int KEY_POUND = (1 << 11);

	private static final int KEY_LEFT = (1 << 16);
	private static final int KEY_UP = (1 << 17);
	private static final int KEY_RIGHT = (1 << 18);
	private static final int KEY_DOWN = (1 << 19);
	private static final int KEY_FIRE = (1 << 20);

	private static final int KEY_EXTRA_1 = (1 << 21);
	private static final int KEY_EXTRA_2 = (1 << 22);

	public int[] tempValues;

	/**
	 * Clears the flag and the progress so the sequence can be entered again.
	 */
	public void resetCheatCode1()
	{
		cheatDone1		 = false;
		cheatProgress1 = 0;
	}

	public void resetCheatCode2()
	{
		abortRequested  = false;
		cheatProgress2 = 0;
	}

	public void resetCheatCode3()
	{
		cheatDone3		 = false;
		cheatProgress3 = 0;
	}

	public void resetCheatCode4()
	{
		cheatDone4		 = false;
		cheatProgress4 = 0;
	}

	/**
	 * Feeds each key to four independent sequence matchers before recording it in keyState. A
	 * matching key advances that sequence; any other key, or any key once it is complete, resets
	 * its progress to 0. Example: #, 0, 0, #, 1 sets cheatDone1, while #, 0, # restarts at 0
	 * instead of 1.
	 */
	public void keyPressed( int keyCode )
	{
		if ( !cheatDone1 && keyCode == cheatSequence1[ cheatProgress1 ] )
		{
			cheatProgress1++;

			if ( cheatProgress1 == cheatSequence1.length )
				cheatDone1 = true;
		}
		else
			cheatProgress1 = 0;

		if ( !abortRequested && keyCode == cheatSequence2[ cheatProgress2 ] )
		{
			cheatProgress2++;

			if ( cheatProgress2 == cheatSequence2.length )
				abortRequested = true;
		}
		else
			cheatProgress2 = 0;

		if ( !cheatDone3 && keyCode == cheatSequence3[ cheatProgress3 ] )
		{
			cheatProgress3++;

			if ( cheatProgress3 == cheatSequence3.length )
				cheatDone3 = true;
		}
		else
			cheatProgress3 = 0;

		if ( !cheatDone4 && keyCode == cheatSequence4[ cheatProgress4 ] )
		{
			cheatProgress4++;

			if ( cheatProgress4 == cheatSequence4.length )
				cheatDone4 = true;
		}
		else
			cheatProgress4 = 0;

		setKeyState( keyCode , true );
	}

	public void keyReleased( int keyCode )
	{
		setKeyState( keyCode , false );
	}

	/**
	 * Sets or clears the bit for keyCode: digit keys, star and pound by key code, then the soft
	 * keys altA and altB (device code 20 also accepts their negated codes), and finally directions
	 * and fire through getGameAction. The returned number is not used by the shown callers.
	 */
	private int setKeyState( int keyCode , boolean pressed ) 
	{
		switch (keyCode) 
		{
			case Canvas.KEY_NUM0:
			{
				if ( pressed )
					keyState |= KEY_0;
				else
					keyState &= ~KEY_0;

				return 0;
			}
			case Canvas.KEY_NUM1:
			{
				if ( pressed )
					keyState |= KEY_1;
				else
					keyState &= ~KEY_1;

				return 10;
			}
			case Canvas.KEY_NUM2:
			{
				if ( pressed )
					keyState |= KEY_2;
				else
					keyState &= ~KEY_2;

				return 2;
			}
			case Canvas.KEY_NUM3:
			{
				if ( pressed )
					keyState |= KEY_3;
				else
					keyState &= ~KEY_3;

				return 10;
			}
			case Canvas.KEY_NUM4:
			{
				if ( pressed )
					keyState |= KEY_4;
				else
					keyState &= ~KEY_4;

				return 4;
			}
			case Canvas.KEY_NUM5:
			{
				if ( pressed )
					keyState |= KEY_5;
				else
					keyState &= ~KEY_5;

				return 5;
			}
			case Canvas.KEY_NUM6:
			{
				if ( pressed )
					keyState |= KEY_6;
				else
					keyState &= ~KEY_6;

				return 6;
			}
			case Canvas.KEY_NUM7:
			{
				if ( pressed )
					keyState |= KEY_7;
				else
					keyState &= ~KEY_7;

				return 7;
			}
			case Canvas.KEY_NUM8:
			{
				if ( pressed )
					keyState |= KEY_8;
				else
					keyState &= ~KEY_8;

				return 8;
			}
			case Canvas.KEY_NUM9:
			{
				if ( pressed )
					keyState |= KEY_9;
				else
					keyState &= ~KEY_9;

				return 9;
			}
			case Canvas.KEY_STAR:
			{
				if ( pressed )
					keyState |= KEY_STAR;
				else
					keyState &= ~KEY_STAR;

				return 10;
			}
			case Canvas.KEY_POUND:
			{
				if ( pressed )
					keyState |= KEY_POUND;
				else
					keyState &= ~KEY_POUND;

				return 11;
			}
			default:
			{
				if( keyCode == altA || ( deviceModel == 20 && keyCode == -altA ) )
				{
					if ( pressed )
						keyState |= KEY_EXTRA_1;
					else
						keyState &= ~KEY_EXTRA_1;

					return 21;
				}

				if( keyCode == altB || ( deviceModel == 20 && keyCode == -altB ) )
				{
					if ( pressed )
						keyState |= KEY_EXTRA_2;
					else
						keyState &= ~KEY_EXTRA_2;

					return 22;
				}

				int gameAction = 0;
				try
				{
					gameAction = getGameAction(keyCode);
				}
				catch(Exception e) { };

				switch (gameAction)
				{
					case Canvas.LEFT:
					{
						if ( pressed )
							keyState |= KEY_LEFT;
						else
							keyState &= ~KEY_LEFT;

						return 16;
					}
					case Canvas.RIGHT:
					{
						if ( pressed )
							keyState |= KEY_RIGHT;
						else
							keyState &= ~KEY_RIGHT;

						return 18;
					}
					case Canvas.UP:
					{
						if ( pressed )
							keyState |= KEY_UP;
						else
							keyState &= ~KEY_UP;

						return 17;
					}
					case Canvas.DOWN:
					{
						if ( pressed )
							keyState |= KEY_DOWN;
						else
							keyState &= ~KEY_DOWN;

						return 19;
					}
					case Canvas.FIRE:
					{
						if ( pressed )
							keyState |= KEY_FIRE;
						else
							keyState &= ~KEY_FIRE;

						return 20;
					}
					default:
					return 0;
				}
			}
		}
	}

	public void commandAction(Command command, Displayable displayable) {}

	/**
	 * Splits text into lines narrower than width pixels measured with the current font. "\n"
	 * markers force breaks, and lines are cut back to the last space so words stay whole. Text
	 * shorter than width / 20 + 1 characters is returned unbroken; width 220 leaves texts under 12
	 * characters untouched.
	 */
	public String[] wrapText(String text, int width)
	{
		if (text.length() < width / 20 + 1)
		{
			return new String[] { text };
		}

		int begin = 0;
		int end = text.length() - 1;

		Vector vec = new Vector(10);
		char c = '*';

		int tempWidth = 0;

		int lastSpaceIndex = 0;

		while(begin <= end)
		{
			StringBuffer sb = new StringBuffer();

			c = '*';
			lastSpaceIndex = 0;
			tempWidth = 0;

			do
			{
				c = text.charAt(begin);
				tempWidth += graphics.getFont().charWidth(c);

				//A literal "\n" in the text forces a line break
				if ( c == 92 && text.charAt( begin + 1 ) == 'n')
				{
					c = 32;
					begin += 2;
					break;
				}

				if(tempWidth < width)
				{
					if ( c == 32 )
						lastSpaceIndex = sb.length();

					sb.append(c);
				}
				else
					break;
			}
			while(++begin <= end);

			String temp = sb.toString();
			
			//Break at the last space so that words are not split:
			if ( begin <= end && c != 32 && text.charAt(begin - 1) != 32 && lastSpaceIndex > 0)
			{
				temp = temp.substring(0, lastSpaceIndex + 1);
				// begin moves back to just after the kept space, so the cut word starts the next
				// line.
				begin -= sb.length() - lastSpaceIndex - 1;
			}

			// A space left at the start of a line by the break is dropped.
			if ( temp.length() > 0 && temp.charAt(0) == 32 )
				vec.addElement(temp.substring(1, temp.length()));
			else
				vec.addElement(temp);
		}

		String[] result = new String[vec.size()];
		vec.copyInto(result);

		return result;
	}

    /**
     * First counts burning items down, then walks the bomb list from last to first so removing the
     * current element keeps the remaining indices valid. Exploded bombs count their flame frames
     * down and are removed at 0. Live bombs may slide, then count down; an unarmed bomb reaching 0
     * explodes, frees its owner's count and keeps flames for 6 frames.
     */
    public void updateBombs() {
        int i = 0;
        while (i < itemCount) {
            if ((cells[itemRow[i] * 13 + itemCol[i]] & 64) != 0) {
                if ((cells[itemRow[i] * 13 + itemCol[i]] & 32) != 0) {
                    --cells[itemRow[i] * 13 + itemCol[i]];
                    // Blast-hit cells are set to 111 (64+32+15), so the low nibble counts 15
                    // ticks. 111 falls to 96, 96 & 0xF is 0, and then the cell and its itemKind
                    // entry are cleared.
                    if ((cells[itemRow[i] * 13 + itemCol[i]] & 0xF) == 0x0) {
                        cells[itemRow[i] * 13 + itemCol[i]] = 0;
                        itemKind[i] = 0;
                    }
                }
            }
            ++i;
        }
        if (bombs.isEmpty()) {
            return;
        }
        int j = bombs.size() - 1;
        while (j >= 0) {
            final Bomb bomb = (Bomb) bombs.elementAt(j);
            if (bomb.exploded) {
                --bomb.timer;
                if (bomb.timer == 0) {
                    bombs.removeElementAt(j);
                }
            }
            else {
                if (bomb.moving) {
                    // A sliding bomb stops at walls, blocks and the other bombs
                    System.arraycopy(cells, 0, baseMap, 0, 143);
                    int k = 0;
                    while (k < bombs.size()) {
                        final Bomb other = (Bomb) bombs.elementAt(k);
                        final int col = other.x / 18;
                        final int row = other.y / 18;
                        if (j != k) {
                            baseMap[row * 13 + col] = 128;
                        }
                        ++k;
                    }
                    if (bomb.dir == 0) {
                        // A sliding bomb moves 9 pixels, half a cell, per frame.
                        bomb.y -= 9;
                        final int tile = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        // It stops at another bomb, the exit, items, blocks, exploding blocks and
                        // walls; flames and free cells let it pass.
                        if (tile == 128 || tile == 2 || (tile >= 64 && tile <= 512)) {
                            // Example: a bomb moving up from y = 54 to 45 enters row 2; if that
                            // cell stops it, y becomes 2 * 18 + 18 + 9 = 63, the centre of row 3.
                            bomb.y = bomb.y / 18 * 18 + 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                // Running into another bomb sets this one to explode at the
                                // countdown below.
                                bomb.timer = 1;
                            }
                        }
                    }
                    else if (bomb.dir == 1) {
                        bomb.x -= 9;
                        final int tile = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (tile == 128 || tile == 2 || (tile >= 64 && tile <= 512)) {
                            bomb.x = bomb.x / 18 * 18 + 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }
                    else if (bomb.dir == 2) {
                        bomb.y += 9;
                        final int tile = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (tile == 128 || tile == 2 || (tile >= 64 && tile <= 512)) {
                            bomb.y = bomb.y / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }
                    else if (bomb.dir == 3) {
                        bomb.x += 9;
                        final int tile = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (tile == 128 || tile == 2 || (tile >= 64 && tile <= 512)) {
                            bomb.x = bomb.x / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            if (tile == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }
                    if (bomb.moving) {
                        for (int actor = 0; actor < 5; ++actor) {
                            if (actorState[actor] != 0) {
                                if (actorState[actor] != 9) {
                                    // Enemy coordinates are cell top-left corners, so +9 compares
                                    // against their centres. An enemy one cell ahead stops the
                                    // bomb; one in the row or column alongside does not.
                                    if (Math.abs(bomb.x - (enemyX[actor] + 9)) < 18 + (bomb.dir & 1)) {
                                        if (Math.abs(bomb.y - (enemyY[actor] + 9)) < 19 - (bomb.dir & 1)) {
                                            if (bomb.dir == 0 || bomb.dir == 2) {
                                                bomb.y = bomb.y / 18 * 18 + 9;
                                            }
                                            if (bomb.dir == 1 || bomb.dir == 3) {
                                                bomb.x = bomb.x / 18 * 18 + 9;
                                            }
                                            bomb.moving = false;
                                            // The enemy that stopped the bomb turns around.
                                            actorDir[actor] ^= 0x2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Armed bombs keep counting below 0 without exploding; detonateBomb or triggerBomb
                // set them off.
                --bomb.timer;
                if (!bomb.armed && bomb.timer == 0) {
                    bomb.exploded = true;
                    // The owner's live-bomb count drops as the flames start, so it may place
                    // another bomb at once.
                    --bombsPlaced[bomb.owner];
                    bomb.timer = 6;
                    this.switchMusic(2, 7);
                }
            }
            --j;
        }
    }
    
    /**
     * Sets off the first armed, unexploded bomb in list order, which is the oldest placed; one
     * bomb per key press.
     */
    public void detonateBomb() {
        if (bombs.isEmpty()) {
            return;
        }
        for (int i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            if (!bomb.exploded) {
                if (bomb.armed) {
                    bomb.armed = false;
                    bomb.exploded = true;
                    --bombsPlaced[bomb.owner];
                    bomb.timer = 6;
                    this.switchMusic(2, 7);
                    break;
                }
            }
        }
    }
    /**
     * Paints every bomb into baseMap, exploded ones as the flame centre 32 and live ones as 128
     * plus a pulse frame from the timer, then spreads the flame arms of each exploded bomb through
     * blastCell.
     */
    private void spreadBlast() {
        if (bombs.isEmpty()) {
            return;
        }
        int i = 0;
        while (i < bombs.size()) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            final int col = bomb.x / 18;
            final int row = bomb.y / 18;
            if (bomb.exploded) {
                baseMap[row * 13 + col] = 32;
            }
            else {
                // Pulse table: timer bits 2 and 3 pick 0, 1, 2 or 1, so the frame changes every 4
                // frames.
                baseMap[row * 13 + col] = 128 + new int[] { 0, 1, 2, 1 }[(bomb.timer & 0xF) >> 2];
            }
            ++i;
        }
        int j = bombs.size() - 1;
        while (j >= 0) {
            final Bomb bomb2 = (Bomb) bombs.elementAt(j);
            if (bomb2.exploded) {
                final int range = bomb2.range;
                final int col = bomb2.x / 18;
                final int row = bomb2.y / 18;
                // Spread up, down, left and right until a cell stops the blast
                for (int k = 1; k <= range; ++k) {
                    // Flame codes per piece: 1 up end, 2 vertical middle, 3 down end, 4 left end,
                    // 5 horizontal middle, 6 right end; the last cell of the range takes the end
                    // piece.
                    if (blastCell(col, row - k, (k == range) ? 1 : 2)) {
                        break;
                    }
                }
                for (int k = 1; k <= range; ++k) {
                    if (blastCell(col, row + k, (k == range) ? 3 : 2)) {
                        break;
                    }
                }
                for (int k = 1; k <= range; ++k) {
                    if (blastCell(col - k, row, (k == range) ? 4 : 5)) {
                        break;
                    }
                }
                for (int k = 1; k <= range; ++k) {
                    if (blastCell(col + k, row, (k == range) ? 6 : 5)) {
                        break;
                    }
                }
            }
            --j;
        }
    }
    /**
     * Handles one cell of a flame arm and returns true when the arm stops there. A bomb is
     * triggered; an item starts burning at 111 in both grids; cells below 128 become flames and
     * the arm goes on; walls stop; a plain block starts exploding at 263 in both grids.
     */
    private boolean blastCell(final int col, final int row, final int flame) {
        final int cell = row * 13 + col;
        if ((baseMap[cell] & 0x80) != 0x0) {
            triggerBomb(col, row);
            return true;
        }
        if ((baseMap[cell] & 0x40) != 0x0) {
            if ((baseMap[cell] & 0x20) == 0x0) {
                baseMap[cell] = 111;
                cells[cell] = 111;
            }
            return true;
        }
        if (baseMap[cell] < 128) {
            baseMap[cell] = 32 + flame;
            return false;
        }
        if (baseMap[cell] == 512) {
            return true;
        }
        if ((baseMap[cell] & 0x100) != 0x0) {
            if (baseMap[cell] == 256) {
                baseMap[cell] = 263;
                cells[cell] = 263;
            }
            return true;
        }
        return false;
    }
    /**
     * Finds the bomb centred on the cell and makes it explode at the next countdown, even if
     * armed. Only the first bomb at that point is changed.
     */
    private void triggerBomb(final int col, final int row) {
        for (int x = col * 18 + 9, y = row * 18 + 9, i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            if (bomb.x == x) {
                if (bomb.y == y) {
                    bomb.armed = false;
                    bomb.timer = 1;
                    break;
                }
            }
        }
    }
    /**
     * Marks on mapFlags what the current bombs will do: bomb cells become 128 unless they hold a
     * flame, and cells within each bomb's range become 1024 up to the first wall or block. Other
     * bombs do not stop these rays.
     */
    private void markEnemyBlocks() {
        for (int i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            final int col = bomb.x / 18;
            final int row = bomb.y / 18;
            if ((mapFlags[row * 13 + col] & 0x20) == 0x0) {
                mapFlags[row * 13 + col] = 128;
            }
        }
        int j = bombs.size() - 1;
        while (j >= 0) {
            final Bomb bomb2 = (Bomb) bombs.elementAt(j);
            final int range = bomb2.range;
            final int col = bomb2.x / 18;
            final int row = bomb2.y / 18;
            // Mark the cells each bomb's blast will reach
            for (int k = 1; k <= range; ++k) {
                if (blockCell(col, row - k)) {
                    break;
                }
            }
            for (int k = 1; k <= range; ++k) {
                if (blockCell(col, row + k)) {
                    break;
                }
            }
            for (int k = 1; k <= range; ++k) {
                if (blockCell(col - k, row)) {
                    break;
                }
            }
            for (int k = 1; k <= range; ++k) {
                if (blockCell(col + k, row)) {
                    break;
                }
            }
            --j;
        }
    }
    /**
     * Marks one predicted blast cell. Cells below 128, except the flame centre 32, become 1024 and
     * the ray continues; walls and blocks stop it; other codes let it pass unchanged.
     */
    private boolean blockCell(final int col, final int row) {
        final int cell = row * 13 + col;
        if (mapFlags[cell] < 128) {
            if (mapFlags[cell] != 32) {
                mapFlags[cell] = 1024;
            }
            return false;
        }
        if (mapFlags[cell] == 512) {
            return true;
        }
        if ((mapFlags[cell] & 0x100) != 0x0) {
            return true;
        }
        return false;
    }
    /**
     * x and y are pixel coordinates and must equal a bomb centre exactly. Every bomb at that
     * point starts sliding.
     */
    private void kickBomb(final int x, final int y, final int dir) {
        for (int i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            if (bomb.x == x) {
                if (bomb.y == y) {
                    bomb.moving = true;
                    bomb.dir = dir;
                }
            }
        }
    }
    /**
     * Builds a stage: the template plus 45 random blocks, an exit and, if nothing has been taken,
     * a bonus item under another block, then the stage's enemies on free cells, the human at the
     * start corner, a full clock and the stage's background pictures.
     */
    public void startLevel() throws Exception {
        // stage indexes the 30-entry tables below, so it must be 0 to 29. stage % 6
        // selects one of six background files.
        arena = stage % 6;
        System.arraycopy(baseGrid, 0, cells, 0, 143);
        // Scatter 45 breakable blocks over the free cells
        int i = 0;
        while (i < 45) {
            final int col = randomBelow(11) + 1;
            final int row = randomBelow(9) + 1;
            if (cells[row * 13 + col] == 0) {
                cells[row * 13 + col] = 256;
                ++i;
            }
        }
        int blocks = 0;
        for (int j = 0; j < 143; ++j) {
            if (cells[j] == 256) {
                baseMap[blocks++] = j;
            }
        }
        // exitCol and exitRow are taken from a cell that holds a block.
        final int exitCell = baseMap[randomBelow(blocks - 1)];
        exitCol = exitCell % 13;
        exitRow = exitCell / 13;
        if (bonusTaken == 0) {
            // Bonus kind for each of the 30 stages.
            final int[] stageBonus = { 1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1 };
            int bonusCell;
            while (true) {
                bonusCell = baseMap[randomBelow(blocks - 1)];
                if (bonusCell != exitRow * 13 + exitCol) {
                    break;
                }
            }
            itemCol[0] = bonusCell % 13;
            itemRow[0] = bonusCell / 13;
            itemKind[0] = stageBonus[stage];
        }
        for (int k = 0; k < 5; ++k) {
            actorState[k] = 0;
        }
        int free = 0;
        for (int j = 0; j < 143; ++j) {
            if (cells[j] == 0) {
                baseMap[free++] = j;
            }
        }
        // Enemies start on free cells outside the top-left corner
        for (int enemies = new int[] { 3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5 }[stage], type = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7 }[stage], e = 0; e < enemies; ++e) {
            // Redraws until the cell lies outside columns and rows 0..4 together, which keeps
            // enemies away from the start cell (1, 1).
            int cell;
            do {
                cell = baseMap[randomBelow(free - 1)];
            } while (cell % 13 < 5 && cell / 13 < 5);
            // Positions are pixel top-left corners, column * 18, so enemies start on the grid and
            // can turn at once.
            enemyX[e] = (enemyStartX[e] = cell % 13 * 18);
            enemyY[e] = (enemyStartY[e] = cell / 13 * 18);
            actorState[e] = type + 1;
            actorDelay[e] = 0;
            actorDir[e] = 0;
            actorTurns[e] = 0;
        }
        playerY[0] = playerX[0] = 18;
        playerDir[0] = 2;
        alive[0] = true;
        // Only slot 0 plays in stage mode.
        alive[1] = (alive[2] = (alive[3] = false));
        playerFrame[0] = 0;
        bombsPlaced[0] = 0;
        effectKind[0] = 0;
        // The HUD shows timeLeft / 14, so 4200 displays as 300.
        timeLeft = 4200;
        blinkTimer = 0;
        actorTicks = 0;
        System.arraycopy(cells, 0, baseMap, 0, 143);
        for (int k = 0; k < 4; ++k) {
            backgrounds[k] = null;
        }
        System.gc();
        loadImages(backgrounds, "/bg" + arena + ".bin");
    }
    /**
     * Draws the enemies, the human and the stage HUD: clock, score, lives, stage number, power
     * icons, range and bombs.
     */
    public void drawScene() {
        for (int i = 0; i < 5; ++i) {
            if (actorState[i] != 0) {
                if (actorState[i] == 9) {
                    // A dying enemy shows sprites 145 down to 142 as actorDelay counts from 7 to
                    // 1.
                    drawImage(graphics, sprites, 142 + actorDelay[i] / 2, enemyX[i] - 18 + mapOriginX, enemyY[i] - 18 + mapOriginY);
                }
                else {
                    // Sprite is 124 + (state-1)*2 plus a frame that changes every 4 ticks of
                    // actorTicks. State 8 cycles four frames (138 to 141), the others two.
                    drawImage(graphics, sprites, 124 + (actorState[i] - 1) * 2 + ((actorState[i] == 8) ? (actorTicks >> 2 & 0x3) : (actorTicks >> 2 & 0x1)), enemyX[i] - 18 + mapOriginX, enemyY[i] - 18 + mapOriginY);
                }
            }
        }
        // In the death state the human alternates death sprites 10 and 11 every 4 frames.
        if (gameState == 28) {
            drawImage(graphics, sprites, 10 + (animFrame >> 2 & 0x1), playerX[0] - 18 + mapOriginX, playerY[0] - 18 + mapOriginY - 9);
        }
        else if ((blinkTimer & 0x1) == 0x0) {
            if (playerDir[0] == 3) {
                // mirrored is set only around this one draw call.
                mirrored = 1;
                drawImage(graphics, sprites, 4 + new int[] { 0, 1, 0, 2 }[playerFrame[0]], playerX[0] - 18 + mapOriginX, playerY[0] - 18 + mapOriginY - 9);
                mirrored = 0;
            }
            else {
                // The walk cycle is 0, 1, 0, 2, so playerFrame must stay within 0 to 3.
                drawImage(graphics, sprites, 1 + playerDir[0] * 3 + new int[] { 0, 1, 0, 2 }[playerFrame[0]], playerX[0] - 18 + mapOriginX, playerY[0] - 18 + mapOriginY - 9);
            }
        }
        drawImage(graphics, buttonImages, 8, 6 + hudX, boardY);
        drawNumber(graphics, 6 + getImageWidth(buttonImages, 8) + 4 + 27 + hudX, boardY, timeLeft / 14, 3);
        drawImage(graphics, buttonImages, 7, 78 + hudX, boardY);
        drawNumber(graphics, 195 + hudX, boardY, score, 7);
        drawImage(graphics, sprites, 86, 204 + hudX, boardY);
        drawNumber(graphics, 234 + hudX, boardY, lives, 1);
        drawImage(graphics, buttonImages, 6, 6 + hudX, 21 + boardY);
        drawNumber(graphics, 76 + hudX, 21 + boardY, stage + 1, 2);
        if ((powerFlags[0] & 0x1) != 0x0) {
            drawImage(graphics, sprites, 102, 96 + hudX, 21 + boardY);
        }
        if ((powerFlags[0] & 0x4) != 0x0) {
            drawImage(graphics, sprites, 104, 114 + hudX, 21 + boardY);
        }
        if ((powerFlags[0] & 0x8) != 0x0) {
            drawImage(graphics, sprites, 108, 132 + hudX, 21 + boardY);
        }
        drawImage(graphics, sprites, 100, 171 + hudX, 21 + boardY);
        drawNumber(graphics, 201 + hudX, 21 + boardY, bombRange[0], 1);
        drawImage(graphics, sprites, 101, 204 + hudX, 21 + boardY);
        drawNumber(graphics, 234 + hudX, 21 + boardY, maxBombs[0], 1);
        drawBorders(graphics);
    }

    // One AI step for a unit: pick a direction, move, and decide whether to drop a bomb.
    public void updateUnit(int unit) {
        chase = false;
        mapFlags = null;
        mapFlags = new int[143];
        System.arraycopy(baseMap, 0, mapFlags, 0, 143);
        // mark the cells of the other units as occupied
        for (int other = 0; other < 4; other++) {
            if (other != unit) {
                int otherX = (playerX[other] + 9) / 18;
                int otherY = (playerY[other] + 9) / 18;
                // This overwrites rather than ORs. For this pass the other unit's cell carries
                // only 0x800, which pathCost scores with unitCost and which keeps the cell at 128
                // or above for the bomb check.
                mapFlags[otherY * 13 + otherX] = 2048;
            }
        }
        this.markEnemyBlocks();
        visitedCells = null;
        visitedCells = new int[143];
        // The direction is chosen before moving; -1 leaves the unit in place.
        int dir = this.chooseDirection(unit);
        if (dir >= 0) {
            playerDir[unit] = dir;
            this.moveUnit(unit);
        }
        // Rays are cast after the move, from the unit's new cell.
        this.fireRays(unit);
        int tileX = (playerX[unit] + 9) / 18;
        int tileY = (playerY[unit] + 9) / 18;
        // No bomb goes on a cell that already holds a bomb or an item.
        if ((baseMap[tileY * 13 + tileX] & 0xC0) == 0) {
            if (effectKind[unit] != 2) {
                // A bomb is considered under effect 3, when a block is next to the unit, or when a
                // ray found another unit.
                if ((effectKind[unit] == 3) || mapFlags[tileY * 13 + tileX - 1] == 256 || mapFlags[tileY * 13 + tileX + 1] == 256 || mapFlags[tileY * 13 + tileX - 13] == 256 || mapFlags[tileY * 13 + tileX + 13] == 256 || chase) {
                    int mb = maxBombs[unit];
                    // Once blockCells reaches 6 while alive[0] holds, the unit is limited to one
                    // bomb.
                    if (alive[0] && blockCells >= 6) {
                        mb = 1;
                    }
                    if (bombsPlaced[unit] < mb && mapFlags[tileY * 13 + tileX] < 128) {
                        int tile = mapFlags[tileY * 13 + tileX];
                        // pretend the bomb is already placed to test for an escape route
                        mapFlags[tileY * 13 + tileX] = 128;
                        int range = bombRange[unit];
                        // These loops mark the new bomb's blast as 1024 in mapFlags; reachCost
                        // crosses those cells without counting them, so only cells outside the
                        // blast make the drop acceptable.
                        for (int step = 1; step <= range && (!blockCell(tileX, tileY - step)); step++);
                        for (int step = 1; step <= range && (!blockCell(tileX, tileY + step)); step++);
                        for (int step = 1; step <= range && (!blockCell(tileX - step, tileY)); step++);
                        for (int step = 1; step <= range && (!blockCell(tileX + step, tileY)); step++);
                        int j = 0;
                        for (int k = 0; k < 143; k++) {
                            visitedCells[k] = 0;
                        }
                        visitedCells[tileY * 13 + tileX] = 1;
                        // opponentType is indexed with unit - 1, so unit must be at least 1
                        // wherever these searches run.
                        j += this.reachCost(tileX, tileY - 1, searchSteps[opponentType[unit - 1]], 0);
                        for (int k = 0; k < 143; k++) {
                            visitedCells[k] = 0;
                        }
                        visitedCells[tileY * 13 + tileX] = 1;
                        j += this.reachCost(tileX - 1, tileY, searchSteps[opponentType[unit - 1]], 0);
                        for (int k = 0; k < 143; k++) {
                            visitedCells[k] = 0;
                        }
                        visitedCells[tileY * 13 + tileX] = 1;
                        j += this.reachCost(tileX, tileY + 1, searchSteps[opponentType[unit - 1]], 0);
                        for (int k = 0; k < 143; k++) {
                            visitedCells[k] = 0;
                        }
                        visitedCells[tileY * 13 + tileX] = 1;
                        j += this.reachCost(tileX + 1, tileY, searchSteps[opponentType[unit - 1]], 0);
                        if (j > 0 || effectKind[unit] == 3) {
                            j = 1;
                        } else {
                            j = 0;
                        }
                        mapFlags[tileY * 13 + tileX] = tile;
                        if (j == 1) {
                            anchorX[unit] = (playerX[unit] + 9) / 18 * 18 + 9;
                            anchorY[unit] = (playerY[unit] + 9) / 18 * 18 + 9;
                            Bomb bomb = new Bomb(tileX * 18 + 9, tileY * 18 + 9, effectKind[unit] == 1 ? 1 : bombRange[unit], (powerFlags[unit] & 1) == 1, unit);
                            if ((powerFlags[unit] & 0x10) != 0) {
                                if (!bombs.isEmpty()) {
                                    tile = 0;
                                    for (int n = 0; n < bombs.size(); n++) {
                                        Bomb placed = (Bomb) bombs.elementAt(n);
                                        if (placed.kicked && placed.owner == unit) {
                                            tile = 1;
                                        }
                                    }
                                    if (tile == 0) {
                                        bomb.kicked = true;
                                        bomb.type = 8;
                                    }
                                } else {
                                    bomb.kicked = true;
                                    bomb.type = 8;
                                }
                            }
                            bombs.addElement(bomb);
                            bombsPlaced[unit]++;
                            // Bit 0x20 of the bomb's own cell sets it off at once.
                            if ((baseMap[tileY * 13 + tileX] & 0x20) != 0) {
                                this.triggerBomb(tileX, tileY);
                            }
                        }
                    }
                }
            }
        }
    }

    // Moves the unit one step in its current direction, sliding around corners.
    private void moveUnit(int unit) {
        int pass1 = 0;
        int pass2 = 0;
        if ((playerX[unit] + 9) / 18 != anchorX[unit] / 18 || (playerY[unit] + 9) / 18 != anchorY[unit] / 18) {
            anchorX[unit] = anchorY[unit] = -1;
        }
        if (playerDir[unit] == 1) {
            pass1 = 0;
            pass2 = 0;
            playerFrame[unit]++;
            playerFrame[unit] &= 3;
            int tile1 = baseMap[(playerY[unit] + 9 - 4) / 18 * 13 + (playerX[unit] + 9 - 10) / 18];
            int tile2 = baseMap[(playerY[unit] + 9 + 4) / 18 * 13 + (playerX[unit] + 9 - 10) / 18];
            if (tile1 < 128) {
                pass1 = 1;
            }
            if (tile2 < 128) {
                pass2 = 1;
            }
            if (playerX[unit] % 18 != 0 && (playerX[unit] - playerSpeed[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] + 9) / 18 == anchorY[unit] / 18) {
                pass1 = 1;
                pass2 = 1;
            }
            // With both probes clear the unit moves straight and y snaps to the nearest row. With
            // one clear it still moves, but y snaps with a playerSpeed bias towards the clear
            // probe's side.
            if (pass1 + pass2 == 2) {
                playerX[unit] -= playerSpeed[unit];
                playerY[unit] = (playerY[unit] + 9) / 18 * 18;
            } else if (pass1 == 1 && pass2 == 0) {
                playerX[unit] -= playerSpeed[unit];
                playerY[unit] = (playerY[unit] + 9 - playerSpeed[unit]) / 18 * 18;
            } else if (pass1 == 0 && pass2 == 1) {
                playerX[unit] -= playerSpeed[unit];
                playerY[unit] = (playerY[unit] + 9 + playerSpeed[unit]) / 18 * 18;
            }
            tile1 = baseMap[(playerY[unit] + 9) / 18 * 13 + playerX[unit] / 18];
            if (tile1 == 512) {
                playerX[unit] = (playerX[unit] + 9) / 18 * 18;
            } else if (tile1 == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                }
            } else if ((tile1 & 0x80) != 0) {
                if ((powerFlags[unit] & 2) == 0) {
                    playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                }
            }
        }
        if (playerDir[unit] == 3) {
            pass1 = 0;
            pass2 = 0;
            playerFrame[unit]++;
            playerFrame[unit] &= 3;
            int tile1 = baseMap[(playerY[unit] + 9 - 4) / 18 * 13 + (playerX[unit] + 9 + 10) / 18];
            int tile2 = baseMap[(playerY[unit] + 9 + 4) / 18 * 13 + (playerX[unit] + 9 + 10) / 18];
            if (tile1 < 128) {
                pass1 = 1;
            }
            if (tile2 < 128) {
                pass2 = 1;
            }
            if (playerX[unit] % 18 != 0 && (playerX[unit] + playerSpeed[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] + 9) / 18 == anchorY[unit] / 18) {
                pass1 = 1;
                pass2 = 1;
            }
            if (pass1 + pass2 == 2) {
                playerX[unit] += playerSpeed[unit];
                playerY[unit] = (playerY[unit] + 9) / 18 * 18;
            } else if (pass1 == 1 && pass2 == 0) {
                playerX[unit] += playerSpeed[unit];
                playerY[unit] = (playerY[unit] + 9 - playerSpeed[unit]) / 18 * 18;
            } else if (pass1 == 0 && pass2 == 1) {
                playerX[unit] += playerSpeed[unit];
                playerY[unit] = (playerY[unit] + 9 + playerSpeed[unit]) / 18 * 18;
            }
            tile1 = baseMap[(playerY[unit] + 9) / 18 * 13 + (playerX[unit] + 18) / 18];
            if (tile1 == 512) {
                playerX[unit] = playerX[unit] / 18 * 18;
            } else if (tile1 == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerX[unit] = playerX[unit] / 18 * 18;
                }
            } else if ((tile1 & 0x80) != 0) {
                if ((powerFlags[unit] & 2) == 0) {
                    playerX[unit] = playerX[unit] / 18 * 18;
                }
            }
        }
        if (playerDir[unit] == 0) {
            pass1 = 0;
            pass2 = 0;
            playerFrame[unit]++;
            playerFrame[unit] &= 3;
            int tile1 = baseMap[(playerY[unit] + 9 - 10) / 18 * 13 + (playerX[unit] + 9 - 4) / 18];
            int tile2 = baseMap[(playerY[unit] + 9 - 10) / 18 * 13 + (playerX[unit] + 9 + 4) / 18];
            if (tile1 < 128) {
                pass1 = 1;
            }
            if (tile2 < 128) {
                pass2 = 1;
            }
            if (playerY[unit] % 18 != 0 && (playerX[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] - playerSpeed[unit] + 9) / 18 == anchorY[unit] / 18) {
                pass1 = 1;
                pass2 = 1;
            }
            if (pass1 + pass2 == 2) {
                playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                playerY[unit] -= playerSpeed[unit];
            } else if (pass1 == 1 && pass2 == 0) {
                playerX[unit] = (playerX[unit] + 9 - playerSpeed[unit]) / 18 * 18;
                playerY[unit] -= playerSpeed[unit];
            } else if (pass1 == 0 && pass2 == 1) {
                playerX[unit] = (playerX[unit] + 9 + playerSpeed[unit]) / 18 * 18;
                playerY[unit] -= playerSpeed[unit];
            }
            tile1 = baseMap[playerY[unit] / 18 * 13 + (playerX[unit] + 9) / 18];
            if (tile1 == 512) {
                playerY[unit] = (playerY[unit] + 9) / 18 * 18;
            } else if (tile1 == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerY[unit] = (playerY[unit] + 9) / 18 * 18;
                }
            } else if ((tile1 & 0x80) != 0) {
                if ((powerFlags[unit] & 2) == 0) {
                    playerY[unit] = (playerY[unit] + 9) / 18 * 18;
                }
            }
        }
        if (playerDir[unit] == 2) {
            pass1 = 0;
            pass2 = 0;
            playerFrame[unit]++;
            playerFrame[unit] &= 3;
            int tile1 = baseMap[(playerY[unit] + 9 + 10) / 18 * 13 + (playerX[unit] + 9 - 4) / 18];
            int tile2 = baseMap[(playerY[unit] + 9 + 10) / 18 * 13 + (playerX[unit] + 9 + 4) / 18];
            if (tile1 < 128) {
                pass1 = 1;
            }
            if (tile2 < 128) {
                pass2 = 1;
            }
            if (playerY[unit] % 18 != 0 && (playerX[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] + playerSpeed[unit] + 9) / 18 == anchorY[unit] / 18) {
                pass1 = 1;
                pass2 = 1;
            }
            if (pass1 + pass2 == 2) {
                playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                playerY[unit] += playerSpeed[unit];
            } else if (pass1 == 1 && pass2 == 0) {
                playerX[unit] = (playerX[unit] + 9 - playerSpeed[unit]) / 18 * 18;
                playerY[unit] += playerSpeed[unit];
            } else if (pass1 == 0 && pass2 == 1) {
                playerX[unit] = (playerX[unit] + 9 + playerSpeed[unit]) / 18 * 18;
                playerY[unit] += playerSpeed[unit];
            }
            tile1 = baseMap[(playerY[unit] + 18) / 18 * 13 + (playerX[unit] + 9) / 18];
            if (tile1 == 512) {
                playerY[unit] = playerY[unit] / 18 * 18;
            } else if (tile1 == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerY[unit] = playerY[unit] / 18 * 18;
                }
            } else if ((tile1 & 0x80) != 0) {
                if ((powerFlags[unit] & 2) == 0) {
                    playerY[unit] = playerY[unit] / 18 * 18;
                }
            }
        }
    }

    // Scores the four neighbouring cells and returns the chosen direction, or -1 to stay.
    private int chooseDirection(int unit) {
        int[] order = new int[]{0, 1, 2, 3};
        int[] scores = new int[]{0, 0, 0, 0};
        int cellX = (playerX[unit] + 9) / 18;
        int cellY = (playerY[unit] + 9) / 18;
        // On a safe cell pickMove alone decides. Its result is kept in pathScore along with
        // the position, and lastDir changes only for a real direction.
        if (isSafeCell(cellX, cellY)) {
            scores[0] = this.pickMove(unit, cellX, cellY);
            pathScore[unit] = scores[0];
            savedX[unit] = playerX[unit];
            savedY[unit] = playerY[unit];
            if (scores[0] >= 0) {
                lastDir[unit] = scores[0];
            }
            return scores[0];
        } else if (blockCells < 6 && bombCells == 0) {
            scores[0] = this.pickFreeDirection(unit, cellX, cellY);
            lastDir[unit] = scores[0];
            return scores[0];
        } else {
            // visitedCells is not cleared between these five searches. hereScore and then up,
            // left, down and right claim shared cells in that order, so a later direction scores
            // nothing for a cell an earlier one already visited. hereScore uses zero steps, so only the
            // unit's own cell is scored.
            int hereScore = this.pathCost(cellX, cellY, opponentType[unit - 1], 0, 0);
            if ((mapFlags[(cellY - 1) * 13 + cellX] & 0x80) == 0 && (mapFlags[(cellY - 1) * 13 + cellX] & 0x200) == 0 && (mapFlags[(cellY - 1) * 13 + cellX] & 0x100) == 0) {
                scores[0] = this.pathCost(cellX, cellY - 1, opponentType[unit - 1], searchSteps[opponentType[unit - 1]], 0);
            } else {
                scores[0] = -65535;
            }
            if ((mapFlags[cellY * 13 + cellX - 1] & 0x80) == 0 && (mapFlags[cellY * 13 + cellX - 1] & 0x200) == 0 && (mapFlags[cellY * 13 + cellX - 1] & 0x100) == 0) {
                scores[1] = this.pathCost(cellX - 1, cellY, opponentType[unit - 1], searchSteps[opponentType[unit - 1]], 1);
            } else {
                scores[1] = -65535;
            }
            if ((mapFlags[(cellY + 1) * 13 + cellX] & 0x80) == 0 && (mapFlags[(cellY + 1) * 13 + cellX] & 0x200) == 0 && (mapFlags[(cellY + 1) * 13 + cellX] & 0x100) == 0) {
                scores[2] = this.pathCost(cellX, cellY + 1, opponentType[unit - 1], searchSteps[opponentType[unit - 1]], 2);
            } else {
                scores[2] = -65535;
            }
            if ((mapFlags[cellY * 13 + cellX + 1] & 0x80) == 0 && (mapFlags[cellY * 13 + cellX + 1] & 0x200) == 0 && (mapFlags[cellY * 13 + cellX + 1] & 0x100) == 0) {
                scores[3] = this.pathCost(cellX + 1, cellY, opponentType[unit - 1], searchSteps[opponentType[unit - 1]], 3);
            } else {
                scores[3] = -65535;
            }
            // sort directions by descending score
            for (int p = 0; p < 3; ++p) {
                for (int q = p + 1; q < 4; ++q) {
                    if (scores[q] > scores[p]) {
                        int tmp = order[p];
                        order[p] = order[q];
                        order[q] = tmp;
                        tmp = scores[p];
                        scores[p] = scores[q];
                        scores[q] = tmp;
                    }
                }
            }

            int ties = 0;

            for (int p = 0; p < 3; ++p) {
                if (scores[0] == scores[p + 1]) {
                    ++ties;
                }
            }

            if (scores[0] < hereScore) {
                return -1;
            } else {
                if (scores[0] < 0) {
                    // every direction is bad: go where the most cells are reachable
                    for (int p = 0; p < 143; ++p) {
                        visitedCells[p] = 0;
                    }

                    visitedCells[cellX + cellY * 13] = 1;
                    scores[0] = this.countReachable(cellX, cellY - 1, searchSteps[opponentType[unit - 1]], 0);

                    for (int p = 0; p < 143; ++p) {
                        visitedCells[p] = 0;
                    }

                    visitedCells[cellX + cellY * 13] = 1;
                    scores[1] = this.countReachable(cellX - 1, cellY, searchSteps[opponentType[unit - 1]], 0);

                    for (int p = 0; p < 143; ++p) {
                        visitedCells[p] = 0;
                    }

                    visitedCells[cellX + cellY * 13] = 1;
                    scores[2] = this.countReachable(cellX, cellY + 1, searchSteps[opponentType[unit - 1]], 0);

                    for (int p = 0; p < 143; ++p) {
                        visitedCells[p] = 0;
                    }

                    visitedCells[cellX + cellY * 13] = 1;
                    scores[3] = this.countReachable(cellX + 1, cellY, searchSteps[opponentType[unit - 1]], 0);

                    for (int p = 0; p < 4; ++p) {
                        order[p] = p;
                    }

                    for (int p = 0; p < 3; ++p) {
                        for (int q = 1 + p; q < 4; ++q) {
                            if (scores[q] > scores[p]) {
                                int tmp = order[p];
                                order[p] = order[q];
                                order[q] = tmp;
                                tmp = scores[p];
                                scores[p] = scores[q];
                                scores[q] = tmp;
                            }
                        }
                    }

                    lastDir[unit] = order[0];
                    return order[0];
                } else {
                    // avoid turning straight back
                    int best = order[0];
                    // oppositeDir gives the opposite direction. Taking the runner-up when the best
                    // choice is the opposite of lastDir prevents an immediate reversal.
                    if (order[0] == oppositeDir[lastDir[unit]]) {
                        best = order[1];
                    }

                    lastDir[unit] = best;
                    return best;
                }
            }
        }
    }

    // Recursive score of the area around a cell, not stepping back towards 'from'.
    private int pathCost(int x, int y, int type, int steps, int from) {
        int total = 0;
        // A cell already visited adds nothing, so each cell is scored once per cleared
        // visitedCells.
        if (visitedCells[y * 13 + x] == 1) {
            return total;
        } else {
            visitedCells[y * 13 + x] = 1;
            if ((mapFlags[y * 13 + x] & 0x20) != 0) {
                total -= 8000;
            } else if (mapFlags[y * 13 + x] < 2) {
                total += 20;
            } else if ((mapFlags[y * 13 + x] & 0x400) != 0) {
                total += blastCost[type];
            } else {
                if ((mapFlags[y * 13 + x] & 0x80) != 0) {
                    total += bombCost[type];
                    return total;
                }

                if ((mapFlags[y * 13 + x] & 0x800) != 0) {
                    total += unitCost[type];
                } else {
                    if ((mapFlags[y * 13 + x] & 0x100) != 0) {
                        total += steps * blockCost[type];
                        return total;
                    }

                    if ((mapFlags[y * 13 + x] & 0x40) != 0) {
                        total += itemCost[type];
                    } else if ((mapFlags[y * 13 + x] & 0x200) != 0) {
                        return total;
                    }
                }

            }

            // With steps 3 (every searchSteps entry) the search reaches at most three moves beyond
            // the starting neighbour.
            if (steps > 0) {
                if (y > 0 && from != 2) {
                    total += this.pathCost(x, y - 1, type, steps - 1, from);
                }
                if (x > 0 && from != 3) {
                    total += this.pathCost(x - 1, y, type, steps - 1, from);
                }

                if (y < 9 && from != 0) {
                    total += this.pathCost(x, y + 1, type, steps - 1, from);
                }

                if (x < 11 && from != 1) {
                    total += this.pathCost(x + 1, y, type, steps - 1, from);
                }
            }

            return total;
        }
    }

    // Counts the walkable cells reachable from a cell within the given number of steps.
    private int countReachable(int x, int y, int steps, int from) {
        int count = 0;
        if (visitedCells[y * 13 + x] == 1) {
            return count;
        } else {
            visitedCells[y * 13 + x] = 1;
            if ((mapFlags[y * 13 + x] & 0x20) != 0) {
                return count;
            } else {
                if (mapFlags[y * 13 + x] < 2) {
                    ++count;
                } else if ((mapFlags[y * 13 + x] & 0x400) != 0) {
                    ++count;
                } else {
                    if ((mapFlags[y * 13 + x] & 0x80) != 0) {
                        return count;
                    }

                    if ((mapFlags[y * 13 + x] & 0x100) != 0) {
                        return count;
                    }

                    if ((mapFlags[y * 13 + x] & 0x40) != 0) {
                        ++count;
                    } else if ((mapFlags[y * 13 + x] & 0x200) != 0) {
                        return count;
                    }

                }

                if (steps > 0) {
                    if (y > 0) {
                        count += this.countReachable(x, y - 1, steps - 1, from);
                    }
                    if (x > 0) {
                        count += this.countReachable(x - 1, y, steps - 1, from);
                    }

                    if (y < 9) {
                        count += this.countReachable(x, y + 1, steps - 1, from);
                    }

                    if (x < 11) {
                        count += this.countReachable(x + 1, y, steps - 1, from);
                    }
                }

                return count;
            }
        }
    }
}
