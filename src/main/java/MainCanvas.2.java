import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener, CommandListener {
    public static int deviceModel = 0;
    public static String message = null;
    public static boolean busy = false;
    public static int colorMode = 0;
    public static Image fontImage = null;
    public static int bannerHeight = 24;
    public static int altKeyA = 0;
    public static int altKeyB = 0;
    public GameController controller;
    public static int locale = 0;
    public static int localeCount;
    public static String[] labels = null;
    public static String[] helpLines = null;
    public static String[] instructionLines = null;
    public static int scrollOffset = 0;
    public static int visibleRows = 0;
    public static int rowHeight = 0;
    public static int cursorPos = 0;
    public static int animTick = 0;
    public static byte[][] mapData = null;
    public static int[] colorsA = {rgb(255, 255, 255), rgb(255, 153, 0)};
    public static byte[][] mapLayout = null;
    public static int[] colorsB = {rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 153, 0)};
    public static int levelIndex = 0;
    public static int logoOffset = 0;
    public static byte[][] logoTiles = null;
    public static Image hudImage = null;
    public static Image hudImage2 = null;
    public static boolean dataLoaded = false;
    public static int frameCounter = 0;
    public static long lastFrameTime = 0L;
    public static long lastTime = 0L;
    public static int screenWidth;
    public static int offsetY;
    public static int boardX;
    public static int boardY;
    public static boolean compactLayout;
    public static boolean flipFlag = false;
    public static String[] gameStrings;
    public Graphics graphics;
    /**
     * Slots 146 to 149 hold the four portraits indexed by chosenIndex.
     */
    public Image[] sprites = new Image[151];
    public Image[] backgrounds = new Image[4];
    public Image[] buttonImages = new Image[16];
    public int currentMusic = 1;
    public int volume = 50;
    public long gameTime;
    public int heldKeys;
    public int pressedKeys;
    public Random random;
    public int activeCount;
    public int animFrame;
    public int gameState;
    public int mapWidth;
    public int score;
    public int score2;
    public int highScore;
    public int blinkTimer;
    public int gameMode;
    public int[] cellCol;
    public int[] cellRow;
    public int[] bonusFlags;
    public int playerCol;
    public int playerRow;
    public int bombCount;
    public int bombRange;
    public int level;
    public int[] cells;
    public int[] baseMap;
    public int[] menuX;
    public int[] costs;
    public int[] charCodes;
    public int[] powerFlags;
    public int[] attack;
    public int[] maxBombs;
    public int[] animFrame2;
    public boolean[] enemyAlive;
    public int[] hudValues;
    public int[] entityDelay;
    public int[] effectActive;
    public int[] effectTimer;
    public int[] effectValue;
    public int playerIndex;
    public int chosenIndex;
    public int count;
    public int encounter;
    public int selectedCount;
    public static Command okCommand = null;
    public static boolean cheatDone1 = false;
    public static boolean abortRequested = false;
    public static boolean cheatDone3 = false;
    public static boolean cheatDone4 = false;

    // Key masks: 4/0x20000 up, 0x100/0x80000 down, 0x20/0x100000/0x200000 select,
    // 0x400000 back, 0x80/0x200 volume down/up.
    public void update() throws Exception {
        // Frames are paced to 70 ms. For example, if the last frame started at 1000 and now is
        // 1040, the loop waits 30 ms. A failed wait is ignored.
        int dt = 70;
        int baseMargin = compactLayout ? 12 : 0;
        lastFrameTime = System.currentTimeMillis();
        if (lastFrameTime < dt + lastTime) {
            if (!isFrameReady()) {
            }
            try {
                delay(lastTime + dt - lastFrameTime);
            } catch (Exception ex) {
            }
        }
        // lastTime takes the time read before the wait, so the time spent waiting counts toward
        // the next frame.
        lastTime = lastFrameTime;
        // Volume keys act only while music is on. Each press moves the volume by 5, held within 10
        // to 100, and a failing setVolume is ignored.
        if (currentMusic != 0 && ((heldKeys & 0x80) != 0
                || (heldKeys & 0x200) != 0)) {
            try {
                volume += (heldKeys & 0x200) != 0 ? 5 : -5;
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
            case 1:
                try {
                    DataInputStream stream;
                    stream = new DataInputStream(getClass()
                            .getResourceAsStream("/lm.bin"));
                    // The first two bytes give the column and row counts, followed by one row of
                    // bytes per row. A missing stream or a short file ends up in the catch, which
                    // prints the trace and goes on.
                    cursorPos = stream.read();
                    animTick = stream.read();
                    mapData = new byte[animTick][cursorPos];
                    for (int row = 0; row < animTick; row++) {
                        stream.readFully(mapData[row]);
                    }
                    stream.close();
                    mapLayout = new byte[5][88];
                    stream = new DataInputStream(getClass()
                            .getResourceAsStream("/url.bin"));
                    levelIndex = stream.read();
                    logoOffset = stream.read();
                    logoTiles = new byte[logoOffset][levelIndex];
                    for (int row = 0; row < logoOffset; row++) {
                        stream.readFully(logoTiles[row]);
                    }
                    stream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    hudImage = Image.createImage("/h.png");
                    hudImage2 = Image.createImage("/h2.png");
                } catch (Exception ex) {
                }

                // The tables and HUD images loaded above are released only after loadImages has
                // run, which frees the heap before the menus.
                loadImages(sprites, "/all.bin");
                mapData = null;
                mapLayout = null;
                logoTiles = null;
                hudImage = null;
                hudImage2 = null;
                System.gc();
                // When dataLoaded is set, the language choice comes first. Otherwise the game goes
                // straight to the main menu.
                if (dataLoaded) {
                    setState(2);
                    break;
                } else {
                    setState(3);
                    break;
                }
            case 2:
                // Language selection
                drawLanguageMenu();
                if ((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0
                        || (pressedKeys & 0x100) != 0 || (pressedKeys & 0x80000) != 0) {
                    // The cursor wraps at both ends of the locale list. The choice takes effect
                    // only on a select key.
                    if (((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0) && --animFrame < 0) {
                        animFrame = localeCount - 1;
                    }
                    if (((pressedKeys & 0x100) != 0 || (pressedKeys & 0x80000) != 0) && ++animFrame >= localeCount) {
                        animFrame = 0;
                    }
                    playEffect(2, 4);
                }
                if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x100000) == 0
                        && (pressedKeys & 0x200000) == 0) {
                    break;
                }
                locale = animFrame;
                loadLocale(locale);
                setState(3);
                break;
            case 6: {
                // Battle menu: settings entry and the three opponents
                int rowGap = compactLayout ? 28 : 30;
                int left = -4 + boardX;
                drawLabeledBox(graphics, 0, 0, getWidth(), getHeight());
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);
                drawImage(graphics, buttonImages, 0, (screenWidth * 5 / 4 - getImageWidth(buttonImages, 0)) / 2,
                        6 + getImageHeight(sprites, 0) - 4 + offsetY / 2);
                graphics.setColor(255, 255, 255);
                drawBitmapText(graphics, gameStrings[6], left + 40, 130 + offsetY);

                drawImage(graphics, sprites, 87, left + 40, 130 + rowGap + offsetY);
                drawImage(graphics, sprites, 88, left + 40, 130 + 2 * rowGap + offsetY);
                drawImage(graphics, sprites, 89, left + 40, 130 + 3 * rowGap + offsetY);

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

                drawCursor(graphics, left + 10,
                        127 + offsetY + animFrame * 30);

                if ((pressedKeys & 4) != 0
                        || (pressedKeys & 0x20000) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 3;
                    }
                    playEffect(2, 4);
                } else if ((pressedKeys & 0x100) != 0
                        || (pressedKeys & 0x80000) != 0) {
                    animFrame++;
                    if (animFrame > 3) {
                        animFrame = 0;
                    }
                    playEffect(2, 4);
                }

                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    playSound(0);
                    // Row 0 opens the rounds setting. Rows 1 to 3 select opponent 0 to 2, which
                    // then edits arrays at playerIndex + 1 because slot 0 is the player.
                    if (animFrame == 0) {
                        setState(7);
                    } else {
                        playerIndex = animFrame - 1;
                        setState(9);
                    }
                }
                if ((pressedKeys & 0x400000) != 0) {
                    playSound(1000);
                    setState(3);
                }
                break;
            }
            case 7: {
                // Number of rounds needed to win
                int col = boardX + 24;
                int ht = compactLayout ? 26 : 30;
                drawLabeledBox(graphics, 0, 0, getWidth(), getHeight());
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);
                drawImage(graphics, buttonImages, 15, (screenWidth * 5 / 4 - getImageWidth(buttonImages, 15)) / 2,
                        6 + getImageHeight(sprites, 0) - 4 + offsetY / 2);
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[28])
                        .append(":").toString(), col + 6, 130 + offsetY);
                for (int i = 0; i < 3; i++) {
                    drawBitmapText(graphics, new StringBuffer().append(i * 2 + 1)
                            .append(" ").append(i == 0 ? gameStrings[26]
                                    : gameStrings[27])
                            .toString(), col + 40, 132 + ht * (1 + i) + offsetY);
                }
                drawCursor(graphics, col + 6,
                        132 + (1 + animFrame) * ht + offsetY);
                if ((pressedKeys & 4) != 0
                        || (pressedKeys & 0x20000) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 2;
                    }
                    playEffect(2, 4);
                } else if ((pressedKeys & 0x100) != 0
                        || (pressedKeys & 0x80000) != 0) {
                    animFrame++;
                    if (animFrame > 2) {
                        animFrame = 0;
                    }
                    playEffect(2, 4);
                }
                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    playSound(0);
                    // The three rows map to 1, 3 and 5 rounds (animFrame * 2 + 1). Only the first
                    // row uses the singular label.
                    count = animFrame * 2 + 1;
                    setState(11);
                }
                if ((pressedKeys & 0x400000) != 0) {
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
                drawLabeledBox(graphics, 0, 0, getWidth(), getHeight());
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);

                drawBitmapText(graphics, gameStrings[15], col + 24,
                        baseRow - 4 + offsetY);
                drawNumber(graphics, col + 24
                        + getTextWidth(gameStrings[15]) + 12,
                        baseRow - 4 + offsetY, playerIndex + 1, 1);
                drawImage(graphics, sprites, 87 + playerIndex, col + 3,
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
                        + 12, baseRow + ht * 4 + offsetY, costs[playerIndex], 1);
                drawCursor(graphics, col - 28, baseRow - 3 + ht + offsetY + animFrame * 30);
                drawBitmapText(graphics, gameStrings[29 + menuX[playerIndex]],
                        col + (getTextWidth(new StringBuffer()
                                .append(gameStrings[16]).append(":").toString())),
                        baseRow + ht + offsetY);
                // The chosen code (0 to 6) sets the opponent's attack, bombs and delay. Each step
                // raises one stat, from 1/1/6 up to 3/3/8.
                switch (charCodes[playerIndex]) {
                    case 0 -> {
                        attack[playerIndex + 1] = 1;
                        maxBombs[playerIndex + 1] = 1;
                        entityDelay[playerIndex + 1] = 6;
                    }
                    case 1 -> {
                        attack[playerIndex + 1] = 2;
                        maxBombs[playerIndex + 1] = 1;
                        entityDelay[playerIndex + 1] = 6;
                    }
                    case 2 -> {
                        attack[playerIndex + 1] = 2;
                        maxBombs[playerIndex + 1] = 2;
                        entityDelay[playerIndex + 1] = 6;
                    }
                    case 3 -> {
                        attack[playerIndex + 1] = 2;
                        maxBombs[playerIndex + 1] = 2;
                        entityDelay[playerIndex + 1] = 7;
                    }
                    case 4 -> {
                        attack[playerIndex + 1] = 3;
                        maxBombs[playerIndex + 1] = 2;
                        entityDelay[playerIndex + 1] = 7;
                    }
                    case 5 -> {
                        attack[playerIndex + 1] = 3;
                        maxBombs[playerIndex + 1] = 3;
                        entityDelay[playerIndex + 1] = 7;
                    }
                    case 6 -> {
                        attack[playerIndex + 1] = 3;
                        maxBombs[playerIndex + 1] = 3;
                        entityDelay[playerIndex + 1] = 8;
                    }
                }
                int sx = 10;
                int gap = 22;
                if (attack[playerIndex + 1] + maxBombs[playerIndex + 1]
                        + entityDelay[playerIndex + 1] > 5) {
                    gap = 19;
                }
                // One icon is drawn for each point above the base value: attack above 1, bombs
                // above 1 and delay above 6. Code 6 (3/3/8), for example, draws 2 + 2 + 2 icons.
                for (int i = 1; i < attack[playerIndex + 1]; i++) {
                    drawImage(graphics, sprites, 100, col + sx, baseRow
                            + ht * 3 - 2 + offsetY);
                    sx += gap;
                }
                for (int i = 1; i < maxBombs[playerIndex + 1]; i++) {
                    drawImage(graphics, sprites, 101, col + sx, baseRow
                            + ht * 3 - 2 + offsetY);
                    sx += gap;
                }
                for (int i = 6; i < entityDelay[playerIndex + 1]; i++) {
                    drawImage(graphics, sprites, 110, col + sx, baseRow
                            + ht * 3 - 2 + offsetY);
                    sx += gap;
                }
                if ((pressedKeys & 4) != 0
                        || (pressedKeys & 0x20000) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 1;
                    }
                    playEffect(2, 4);
                } else if ((pressedKeys & 0x100) != 0
                        || (pressedKeys & 0x80000) != 0) {
                    animFrame++;
                    if (animFrame > 1) {
                        animFrame = 0;
                    }
                    playEffect(2, 4);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    // Leaving this screen saves all three opponents' settings, so edits survive a
                    // restart.
                    saveRecordArray(8, menuX);
                    saveRecordArray(10, charCodes);
                    saveRecordArray(9, costs);
                    playSound(0);
                    setState(6);
                }
                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    playSound(0);
                    switch (animFrame) {
                        case 0 -> {
                            // Row 0 cycles the name index 0 to 7, shown as gameStrings[29 + n].
                            // Row 1 cycles the stat code 0 to 6.
                            menuX[playerIndex]++;
                            if (menuX[playerIndex] > 7) {
                                menuX[playerIndex] = 0;
                            }
                        }
                        case 1 -> {
                            charCodes[playerIndex]++;
                            if (charCodes[playerIndex] > 6) {
                                charCodes[playerIndex] = 0;
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Main menu
                drawBackground(graphics);
                if ((pressedKeys & 0x400000) != 0) {
                    playSound(400);
                    // The exit images are loaded into backgrounds before entering state 99, which
                    // draws from slots 0 to 3.
                    loadImages(backgrounds, "/e.bin");
                    setState(99);
                }
                if ((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0
                        || (pressedKeys & 0x100) != 0 || (pressedKeys & 0x80000) != 0) {
                    if (((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0) && --animFrame < 0) {
                        animFrame = 2;
                    }
                    if (((pressedKeys & 0x100) != 0 || (pressedKeys & 0x80000) != 0) && ++animFrame > 2) {
                        animFrame = 0;
                    }
                    playEffect(2, 4);
                }
                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    playSound(1000);
                    switch (animFrame) {
                        case 0 -> {
                            bombRange = 0;
                            activeCount = 1;
                            score2 = 0;
                            // bombCount counts the retries left. Case 28 ends the game only when
                            // it drops below 0, so 2 gives three attempts.
                            bombCount = 2;
                            maxBombs[0] = 1;
                            attack[0] = 1;
                            powerFlags[0] = 0;
                            entityDelay[0] = 6;
                            encounter = loadRecordValue(5);
                            // A saved stage of 0 means there is nothing to resume. 30 is the value
                            // at which case 23 ends the game, so neither offers the continue
                            // prompt.
                            if (encounter > 0 && encounter != 30) {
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
                drawOptionsMenu();
                if ((pressedKeys & 0x400000) != 0) {
                    playSound(1000);
                    setState(3);
                }
                if ((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0
                        || (pressedKeys & 0x100) != 0 || (pressedKeys & 0x80000) != 0) {
                    if (((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0) && --animFrame < 0) {
                        animFrame = 2;
                    }
                    if (((pressedKeys & 0x100) != 0 || (pressedKeys & 0x80000) != 0) && ++animFrame > 2) {
                        animFrame = 0;
                    }
                    playEffect(2, 4);
                }
                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    switch (animFrame) {
                        case 0 -> {
                            // Music cycles 0, 2, 3 and back to 0, and the setting is stored as
                            // record 2.
                            if (currentMusic == 0) {
                                currentMusic = 2;
                                playEffect(2, 8);
                            } else if (currentMusic == 2) {
                                currentMusic = 3;
                                stopTrack(3);
                                playEffect(2, 7);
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
                            // The soft key labels are set again because they come from the newly
                            // loaded strings.
                            loadLocale(locale);
                            setSoftKeys(gameStrings[20], gameStrings[23]);
                        }
                        case 2 -> {
                            playSound(0);
                            setState(5);
                            drawItemList(true);
                        }
                    }
                }
                break;
            }
            case 5: {
                // Scrollable help text
                drawItemList(false);
                if ((pressedKeys & 0x400000) != 0) {
                    playSound(0);
                    setState(4);
                }
                // Held keys are used here instead of presses, so the text keeps scrolling while a
                // key is down.
                if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0
                        || (heldKeys & 0x100) != 0
                        || (heldKeys & 0x80000) != 0) {
                    if ((heldKeys & 4) != 0 || (heldKeys & 0x20000) != 0) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    if ((heldKeys & 0x100) != 0 || (heldKeys & 0x80000) != 0) {
                        // The offset stays within 0 to lines minus visible rows. With fewer lines
                        // than rows, that bound is negative and the text never scrolls down.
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
                drawLabeledBox(graphics, 0, 0, getWidth(), getHeight());
                drawImage(graphics, sprites, 0, (screenWidth - getImageWidth(sprites, 0)) / 2,
                        6 + offsetY / 2);
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[37])
                        .append(":").toString(), col - 16, 110 + offsetY);
                drawImage(graphics, sprites, 90, col + 86, 148 + offsetY);
                drawImage(graphics, sprites, 91, col + 86, 204 + offsetY);
                int l = getTextWidth(gameStrings[38 + animFrame]);
                drawBitmapText(graphics, gameStrings[38 + animFrame], col + 90
                        - l / 2, 178 + offsetY);
                drawCursor(graphics, col + 90 - l / 2 - 30,
                        178 + offsetY);
                if ((pressedKeys & 4) != 0
                        || (pressedKeys & 0x20000) != 0) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 5;
                    }
                    playEffect(2, 4);
                    // A cursor move renders and returns at once, so select and back are not
                    // checked on the same frame.
                    renderFrame();
                    return;
                }
                if ((pressedKeys & 0x100) != 0
                        || (pressedKeys & 0x80000) != 0) {
                    animFrame++;
                    if (animFrame > 5) {
                        animFrame = 0;
                    }
                    playEffect(2, 4);
                    renderFrame();
                    return;
                }
                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    playSound(1000);
                    // The arena index 0 to 5 matches gameStrings[38 + n].
                    level = animFrame;
                    setState(12);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    playSound(0);
                    setState(7);
                }
                break;
            }
            case 12: {
                resetLevel();
                drawMap();
                drawGame();
                renderFrame();
                gameTime = System.currentTimeMillis();
                setState(13);
                playEffect(2, 17);
                break;
            }
            case 13: {
                drawMap();
                drawGame();
                drawBitmapText(graphics, gameStrings[8],
                        (screenWidth - getTextWidth(gameStrings[8])) / 2, 140 - animFrame);
                renderFrame();
                animFrame++;
                if (System.currentTimeMillis() > gameTime + 3000) {
                    setState(14);
                } else {
                    Thread.sleep(50);
                }

                break;
            }
            case 14: {
                // Battle round in progress
                update2();

                for (int i = 0; i < activeCount; i++) {
                    // A bonus is dropped only on a cell whose base value is 0, stored as 64 plus
                    // the flag in both the live and the base map.
                    if (bonusFlags[i] != 0
                            && baseMap[cellRow[i] * 13 + cellCol[i]] == 0) {
                        cells[cellRow[i] * 13 + cellCol[i]] = 64 + bonusFlags[i];
                        baseMap[cellRow[i] * 13 + cellCol[i]] = 64 + bonusFlags[i];
                    }
                }
                updateBoard();
                updateCells();
                selectedCount = 0;
                // This counts the live opponents (slots 1 to 3) before any of them move. The count
                // decides whether the resume soft keys appear once the player is out.
                for (int i = 1; i < 4; i++) {
                    if (enemyAlive[i]) {
                        selectedCount++;
                    }
                }
                for (int i = 1; i < 4; i++) {
                    if (enemyAlive[i]) {
                        updateUnit(i);
                    }
                }
                drawMap();
                drawGame();
                int lastActive = 0;
                int activeTotal = 0;
                // This counts all four slots, including the player in slot 0. A single survivor
                // wins the round, and none at all is a draw (state 15).
                for (int k = 0; k < 4; k++) {
                    if (enemyAlive[k]) {
                        lastActive = k;
                        activeTotal++;
                    }
                }
                if (cheatDone1) {
                    resetCheatCode1();
                    flipFlag = !flipFlag;
                }
                if (activeTotal == 1 || abortRequested) {
                    // abortRequested forces the round to the player: every slot is cleared except
                    // 0, which becomes the winner.
                    if (abortRequested) {
                        lastActive = 0;
                        for (int k = 0; k < 4; k++) {
                            enemyAlive[k] = false;
                        }
                        enemyAlive[0] = true;
                        resetCheatCode2();
                    }
                    chosenIndex = lastActive;
                    hudValues[chosenIndex]++;
                    setState(17);
                    renderFrame();
                    return;
                }
                if (cheatDone4) {
                    for (int k = 0; k < 4; k++) {
                        enemyAlive[k] = false;
                    }
                    resetCheatCode4();
                    setState(15);
                } else if (activeTotal == 0) {
                    setState(15);
                } else if (!enemyAlive[0]) {
                    if (okCommand == null && selectedCount > 0) {
                        setSoftKeys(gameStrings[9], gameStrings[11]);
                    }
                    // With the player out, this key ends the round early with a random surviving
                    // opponent as the winner.
                    if ((pressedKeys & 0x200000) != 0) {
                        do {
                            // nextInt() % 2 is -1, 0 or 1, so this draws among slots 1, 2 and 3
                            // and retries until it hits a live one. The loop ends because this
                            // branch runs only when slot 0 is dead and at least two slots are
                            // alive, so at least two of slots 1 to 3 are alive.
                            chosenIndex = 2 + random.nextInt() % 2;
                        } while (!enemyAlive[chosenIndex]);
                        for (int k = 0; k < 4; k++) {
                            enemyAlive[k] = false;
                        }
                        enemyAlive[chosenIndex] = true;
                        hudValues[chosenIndex]++;
                        setState(17);
                    }
                }
                for (int k = 0; k < 4; k++) {
                    if (effectActive[k] != 0) {
                        effectTimer[k]--;
                        if (effectTimer[k] == 0) {
                            effectActive[k] = 0;
                        }
                        // While an effect is active, its value overrides the slot's delay every
                        // frame, including the frame on which the timer reaches 0.
                        entityDelay[k] = effectValue[k];
                    }
                }
                score--;
                // score serves as the round clock here. At 420 ticks left a warning effect plays,
                // and below 0 the round ends as a draw.
                if (score == 420) {
                    playEffect(2, 11);
                }
                if (score < 0) {
                    setState(15);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    setState(22);
                }

                break;
            }
            case 15: {
                // Round ended without a winner
                update2();
                drawMap();
                drawGame();
                // This waits until the four actors' animFrame2 values add up to 128 (16 * 8), for
                // example 32 each, before showing the results.
                if (animFrame2[0] + animFrame2[1] + animFrame2[2]
                        + animFrame2[3] >= 16 * 8) {
                    setState(16);
                }

                break;
            }
            case 16: {
                int hit = (screenWidth - 208) / 2;
                int ty = 32 + offsetY
                        - baseMargin;
                drawPanel(hit, ty, 208, 220);
                ty -= 10;
                drawImage(graphics, buttonImages, 10, (screenWidth - getImageWidth(buttonImages, 10)) / 2,
                        ty + 21);
                for (int i = 0; i < 4; i++) {
                    int h = 2;
                    // (animFrame & 4) >> 2 is 0 or 1 and flips every 4 frames, switching between
                    // two adjacent sprites. Each slot owns a block of 15 sprites starting at 14 +
                    // 15 * i.
                    drawImage(graphics, sprites, 14 + 15 * i + ((animFrame & (h * 2)) >> h),
                            hit + 40 + i * 30, ty + 52);
                }
                graphics.setColor(255, 255, 255);
                drawBitmapText(graphics, gameStrings[19], hit + 8,
                        ty + 84);
                for (int i = 0; i < 3; i++) {
                    drawBitmapText(graphics, new StringBuffer().append(gameStrings[15]).append(i + 1)
                            .toString(), hit + 8, ty + 114 + i * 30);
                }
                for (int k = 0; k < 4; k++) {
                    for (int ii = 0; ii < hudValues[k]; ii++) {
                        drawImage(graphics, sprites, 92, hit + 104 + ii * 18,
                                ty + 87 + 30 * k);
                    }
                }
                int l1 = getTextWidth(new StringBuffer().append(gameStrings[28]).append(":").toString());
                int l3 = 7;
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), hit + 8, ty + 204);
                drawNumber(graphics, hit + 8 + l1 + 8 + 9, ty + 204, count, 1);
                String tb = (count == 1 ? gameStrings[26] : gameStrings[27]);
                // l3 is 7, so a label longer than 7 characters is cut to its first 4 characters
                // plus a dot. A 9-character word, for example, becomes 5 characters.
                if (tb.length() > l3) {
                    tb = new StringBuffer().append(String.copyValueOf(tb.toCharArray(), 0, l3 - 3)).append(".").toString();
                }
                drawBitmapText(graphics, tb, hit + 8 + l1 + 8 + 9 + 4, ty + 204);
                animFrame++;
                if ((pressedKeys & 0x200000) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x20) != 0) {
                    setState(12);
                }
                break;
            }
            case 17: {
                // Round won
                update2();
                drawMap();
                drawGame();
                if (animFrame2[0] + animFrame2[1] + animFrame2[2]
                        + animFrame2[3] >= 16 * 8) {
                    setState(18);
                }

                break;
            }
            case 18: {
                int hit = (screenWidth - 208) / 2;
                int ty = 32 + offsetY
                        - baseMargin;
                drawPanel(hit, ty, 208, 220);
                ty -= 10;
                drawImage(graphics, buttonImages, 11, (screenWidth - getImageWidth(buttonImages, 11)) / 2
                        + 8, ty + 21);
                for (int i = 0; i < 4; i++) {
                    int h = 2;
                    if (chosenIndex == i) {
                        // The round winner is drawn from the sprite two slots earlier in its block
                        // (12 instead of 14), while the others use their standard pair.
                        drawImage(graphics, sprites, 12 + 15 * i + ((animFrame & (h * 2)) >> h),
                                hit + 50 + i * 30, ty + 50);
                    } else {
                        drawImage(graphics, sprites, 14 + 15 * i + ((animFrame & (h * 2)) >> h),
                                hit + 50 + i * 30, ty + 50);
                    }
                }
                drawBitmapText(graphics, gameStrings[19], hit + 8,
                        ty + 84);
                for (int i = 0; i < 3; i++) {
                    drawBitmapText(graphics, new StringBuffer().append(gameStrings[15]).append(i + 1)
                            .toString(), hit + 8, ty + 114 + i * 30);
                }
                for (int k = 0; k < 4; k++) {
                    for (int ii = 0; ii < hudValues[k]; ii++) {
                        drawImage(graphics, sprites, 92, hit + 104 + ii * 18,
                                ty + 87 + 30 * k);
                    }
                }
                int l1 = getTextWidth(new StringBuffer().append(gameStrings[28]).append(":").toString());
                int l3 = 7;
                drawBitmapText(graphics, new StringBuffer().append(gameStrings[28]).append(":").toString(), hit + 8, ty + 204);
                drawNumber(graphics, hit + 8 + l1 + 8 + 9, ty + 204, count, 1);
                String tb = (count == 1 ? gameStrings[26] : gameStrings[27]);
                if (tb.length() > l3) {
                    tb = new StringBuffer().append(String.copyValueOf(tb.toCharArray(), 0, l3 - 3)).append(".").toString();
                }
                drawBitmapText(graphics, tb, hit + 8 + l1 + 8 + 9 + 4, ty + 204);
                animFrame++;
                if ((pressedKeys & 0x200000) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x20) != 0) {
                    // The match ends when the round winner's tally reaches count, the rounds
                    // needed (1, 3 or 5). Otherwise the next round starts.
                    if (hudValues[chosenIndex] == count) {
                        setState(19);
                        playEffect(2, 16);
                        // The old reference is dropped and the collector run before backgrounds[0]
                        // takes the winner's portrait, sprites[146 + chosenIndex].
                        if (backgrounds[0] != null) {
                            backgrounds[0] = null;
                        }
                        System.gc();
                        // chosenIndex is 0 to 3, so the portraits take sprite slots 146 to 149.
                        backgrounds[0] = sprites[146 + chosenIndex];
                    } else {
                        setState(12);
                    }
                }
                break;
            }
            case 19: {
                // Match winner
                int hit = (screenWidth - 208) / 2;
                int ty = 32 + offsetY
                        - baseMargin;
                drawPanel(hit, ty, 208, 220);
                ty += 4;
                if (chosenIndex == 0) {
                    drawImage(graphics, buttonImages, 12, (screenWidth - getImageWidth(buttonImages, 12)) / 2,
                            ty + 14);
                    drawBitmapText(graphics, gameStrings[19], hit + 14,
                            ty + 186);
                } else {
                    drawImage(graphics, buttonImages, 4, (screenWidth - getImageWidth(buttonImages, 4)) / 2,
                            ty + 12);
                    // The frame counter is split into halves of a 30-frame cycle. Frames 0 to 15
                    // show the winner's text and 16 to 29 show image 9, so the two alternate.
                    if (frameCounter % 30 <= 15) {
                        int w = getTextWidth(gameStrings[15]) + 9;
                        drawBitmapText(graphics, gameStrings[15], (screenWidth - w) / 2
                                - 2, ty + 183);
                        drawNumber(graphics, (screenWidth + w) / 2, ty + 182, chosenIndex, 1);
                    }
                }
                if (frameCounter % 30 > 15) {
                    drawImage(graphics, buttonImages, 9, (screenWidth - getImageWidth(buttonImages, 9)) / 2,
                            ty + 182);
                }
                // nextInt() % 2 gives -1, 0 or 1, so the portrait shakes by up to one pixel on
                // each axis.
                drawImage(graphics, backgrounds, 0, (screenWidth - getImageWidth(backgrounds, 0)) / 2
                                + random.nextInt() % 2,
                        ty + 50 + random.nextInt() % 2);
                animFrame++;
                if ((pressedKeys & 0x200000) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x20) != 0) {
                    setState(6);
                }
                break;

            }
            case 20: {
                // Stage intro
                int w1 = getTextWidth(gameStrings[44]) + 8;
                int w = w1 + 18 + 8 + getTextWidth(gameStrings[8]);
                int y = 140;
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                drawBitmapText(graphics, gameStrings[44], (screenWidth - w) / 2, y);
                drawNumber(graphics, (screenWidth - w) / 2 + 18 + w1, y, bombRange + 1, 2);
                drawBitmapText(graphics, gameStrings[8], (screenWidth - w) / 2 + 18 + 8 + w1, y);
                renderFrame();
                System.gc();
                stopTrack(2);
                // No break follows, so after the 2.4 s intro this frame falls straight into case
                // 21 and runs the first stage tick.
                playEffect(2, 10);
                gameTime = System.currentTimeMillis();
                startLevel();
                // This busy-waits for the rest of the 2400 ms after startLevel, so the intro text
                // stays on screen even when loading is quick.
                while (System.currentTimeMillis() < gameTime + 2400) {
                }
                setState(21);
            }
            // falls through into the stage
            case 21: {
                update2();
                moveActors();
                checkCollisions();
                if (bonusFlags[0] != 0 && gameMode == 0
                        && baseMap[cellRow[0] * 13 + cellCol[0]] == 0) {
                    cells[cellRow[0] * 13 + cellCol[0]] = 64 + bonusFlags[0];
                    baseMap[cellRow[0] * 13 + cellCol[0]] = 64 + bonusFlags[0];
                }
                // The player's current cell is marked with 2 only while its base value is empty.
                if (baseMap[playerRow * 13 + playerCol] == 0) {
                    cells[playerRow * 13 + playerCol] = 2;
                    baseMap[playerRow * 13 + playerCol] = 2;
                }
                drawMap();
                drawScene();
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
                score--;
                // When the stage clock runs out, the player dies (state 28) instead of the stage
                // ending.
                if (score < 0) {
                    setState(28);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    if (score2 > highScore) {
                        highScore = score2;
                    }
                    saveRecordValue(1, highScore);
                    setState(22);
                }
                if (cheatDone1) {
                    resetCheatCode1();
                    flipFlag = !flipFlag;
                }
                if (abortRequested) {
                    resetCheatCode2();
                    setState(23);
                }
                if (cheatDone3) {
                    resetCheatCode3();
                    // The stage is set to 29 so that the clear in case 23 raises it to 30, which
                    // ends the game.
                    bombRange = 29;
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
                drawCursor(graphics, (screenWidth - getTextWidth(menuItems[animFrame])) / 2
                        - 30, ty + spacing + spacing * animFrame);
                if ((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0
                        || (pressedKeys & 0x100) != 0
                        || (pressedKeys & 0x80000) != 0) {
                    playEffect(2, 4);
                    // XOR keeps the two-item cursor at 0 or 1.
                    animFrame ^= 1;
                }
                if ((pressedKeys & 0x20) != 0 || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    playSound(1000);
                    if (animFrame == 0) {
                        // Resume returns to the state held in mapWidth. Quitting saves the high
                        // score only when that state is 21, the stage mode.
                        setState(mapWidth);
                    } else {
                        if (mapWidth == 21) {
                            if (score2 > highScore) {
                                highScore = score2;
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
                if ((currentMusic != 0) && (animFrame > 100) || (animFrame > 64)) {
                    bombRange++;
                    gameMode = 0;
                    // The division by 14 runs before the multiply, so the bonus comes in steps of
                    // 10. For example, 700 left gives 700 / 14 = 50, which adds 500.
                    score2 += score / 14 * 10;
                    // Clearing stage 29 raises bombRange to 30, which ends the game. Every other
                    // clear saves progress and goes to the next stage intro.
                    if (bombRange == 30) {
                        setState(24);
                        playEffect(2, 1);
                        backgrounds[0] = null;
                        System.gc();
                        backgrounds[0] = sprites[146 + chosenIndex];
                    } else {
                        // The board is 13 columns by 11 rows (143 cells), indexed as row * 13 +
                        // col throughout. The current cells become the base map for the next
                        // stage.
                        System.arraycopy(cells, 0, baseMap, 0, 13 * 11);
                        // Records 3 to 6 hold the player's stats and the stage reached, which the
                        // continue prompt reads back as record 5.
                        saveRecordValue(3, attack[0]);
                        saveRecordValue(4, maxBombs[0]);
                        saveRecordValue(5, bombRange);
                        saveRecordValue(6, powerFlags[0]);
                        setState(20);
                    }
                }
                break;
            }
            case 24: {
                // Game completed: high score and score
                int dy = 150;
                int dx = getImageWidth(buttonImages, 5) + 81;
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                drawImage(graphics, backgrounds, 0, (screenWidth - getImageWidth(backgrounds, 0)) / 2,
                        10);
                graphics.setColor(255, 255, 255);

                // This is a 16-step bob from 0 up to -4, down to +4 and back. animFrame & 0xf
                // wraps the index, so the counter can grow without limit.
                int[] yy = {0, -1, -2, -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1};
                drawImage(graphics, buttonImages, 3, (screenWidth - getImageWidth(buttonImages, 3)) / 2,
                        84 + yy[animFrame & 0xf]);
                animFrame++;
                drawImage(graphics, buttonImages, 5, (screenWidth - dx) / 2, dy);
                drawNumber(graphics, (screenWidth - dx) / 2 + dx, dy, highScore, 7);
                drawImage(graphics, buttonImages, 7, (screenWidth - dx) / 2, dy + 30);
                drawNumber(graphics, (screenWidth - dx) / 2 + dx, dy + 30, score2, 7);
                drawBitmapText(graphics, gameStrings[12], (screenWidth - getTextWidth(gameStrings[12])) / 2, 214);
                // Any key leaves the ending screen, after the high score is saved.
                if (pressedKeys != 0) {
                    if (score2 > highScore) {
                        highScore = score2;
                    }
                    saveRecordValue(1, highScore);
                    setState(3);
                }
                break;
            }
            case 32: {
                // Ask whether to continue from the saved stage
                drawBackground(graphics);
                if ((pressedKeys & 4) != 0
                        || (pressedKeys & 0x20000) != 0
                        || (pressedKeys & 0x100) != 0
                        || (pressedKeys & 0x80000) != 0) {
                    animFrame ^= 1;
                    playEffect(2, 4);
                }
                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    // The second choice resumes the saved stage with attack and bomb stats back at
                    // 1. The first keeps the bombRange of 0 set in the main menu.
                    if (animFrame != 0) {
                        attack[0] = 1;
                        maxBombs[0] = 1;
                        gameMode = 0;
                        bombRange = encounter;
                    }
                    setState(20);
                }
                if ((pressedKeys & 0x400000) != 0) {
                    setState(3);
                }
                break;
            }
            case 99: {
                // Exit animation, quits after 18 frames
                if(++animFrame >= 18) quit();
                // The track starts only on the first frame and only when music is enabled.
                if(animFrame==1){ if(currentMusic!=0)playTrack(16, false); }
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                fillGradient(graphics, 0, (getHeight() * 2) / 3, getWidth(), (getHeight() / 3) + 1, 255, 255, 255,
                        150, 150, 180, getHeight() / 3);
                int w1 = 60;
                int h1 = 118;
                int middlex = (getWidth() - w1) / 2;
                int middley = (getHeight() - h1) / 2;
                int[] imgy = {0, 1, 2, 1};
                int[] imgmety = {-14, 0 + 11, -19, 0 + 19, -25, 0 + 34, -19, 0 + 19};
                // imgy picks one of three poses (backgrounds 1 to 3) in a 4-frame cycle. imgmety
                // holds the matching x,y offset pairs, so index 2n is x and 2n+1 is y.
                graphics.drawImage(backgrounds[1 + (imgy[(animFrame % imgy.length)])],
                        middlex + imgmety[2 * (animFrame % imgy.length)], middley
                                + imgmety[2 * (animFrame % imgy.length) + 1], 20);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                graphics.drawImage(backgrounds[0], middlex, middley, 20);
                Thread.sleep(14 * 10);
                break;
            }
            case 28: {
                // Player death animation
                update2();
                moveActors();
                drawMap();
                drawScene();
                animFrame++;
                // The death animation lasts 32 frames of at least 50 ms. Then one retry is used
                // and the powers are cleared.
                if (animFrame == 32) {
                    bombCount--;
                    powerFlags[0] = 0;
                    if (bombCount < 0) {
                        // With no retries left, the saved stage is cleared, so the next start
                        // offers no continue.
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
                if (score2 > highScore) {
                    highScore = score2;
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
                drawNumber(graphics, (screenWidth + 9 * 7) / 2, 120 + offsetY, score2, 7);
                String[] menuItems = {gameStrings[9], gameStrings[21]};
                for (i = 0; i < menuItems.length; i++) {
                    drawBitmapText(graphics, menuItems[i], (screenWidth - getTextWidth(menuItems[i])) / 2,
                            170 + offsetY + 30 * i);
                }
                drawCursor(graphics, (screenWidth - getTextWidth(menuItems[animFrame])) / 2 - 30,
                        170 + offsetY + 30 * animFrame);
                graphics.setColor(255, 255, 255);
                if ((pressedKeys & 4) != 0 || (pressedKeys & 0x20000) != 0
                        || (pressedKeys & 0x100) != 0
                        || (pressedKeys & 0x80000) != 0) {
                    animFrame ^= 1;
                    playEffect(2, 4);
                }
                if ((pressedKeys & 0x20) != 0
                        || (pressedKeys & 0x100000) != 0
                        || (pressedKeys & 0x200000) != 0) {
                    playSound(1000);
                    if (animFrame == 0) {
                        // bombRange is kept, so a retry restarts the stage where the game ended,
                        // with fresh retries and a zero score.
                        bombCount = 2;
                        score2 = 0;
                        powerFlags[0] = 0;
                        entityDelay[0] = 6;
                        setState(20);
                    } else {
                        if (score2 > highScore) {
                            highScore = score2;
                        }
                        saveRecordValue(1, highScore);
                        setState(3);
                    }
                }

                Thread.sleep(100);
                break;
            }
        }
        // Every state that does not return early is shown here, once per tick.
        renderFrame();
    }

}
