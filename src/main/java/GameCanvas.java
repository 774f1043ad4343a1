import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas
    implements PlayerListener, CommandListener {
    public static int deviceModel = 0;
    public static String message;
    public static boolean busy = false;
    public static int colorMode = 0;
    public static Image fontImage;
    public static int fontWidth = 24;
    public static int fontHeight;
    public GameController controller;
    public static int altKeyA;
    public static int altKeyB;
    public static int hudX;
    public static int boardY;
    public static int mapOriginX;
    public static int mapOriginY;
    public Graphics graphics;
    public Image[] sprites = new Image[151];
    public Image[] backgrounds = new Image[4];
    public Image[] buttonImages = new Image[16];
    public Vector bombs;
    public int activeCount;
    public int animFrame;
    public int gameState;
    public int score;
    public int score2;
    public int blinkTimer;
    public int gameMode;
    public int[] cellCol;
    public int[] cellRow;
    public int[] bonusFlags;
    public int playerCol;
    public int playerRow;
    public int bombCount;
    public int bombRange;
    public int levelNumber;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyDir;
    public int[] enemyFrame;
    public int[] actorState;
    public int[] actorDir;
    public int[] actorDelay;
    public int[] actorTurns;
    public int enemyTotal;
    public final int[] baseGrid;
    public int[] cells;
    public int[] baseMap;
    public int[] mapFlags;
    public int[] powerFlags;
    public int[] attack;
    public int[] maxBombs;
    public int[] bombsPlaced;
    public int[] playerX;
    public int[] playerY;
    public int[] entityMode;
    public int[] animFrame2;
    public boolean[] enemyAlive;
    public int[] effectActive;

    public void updateBombs() {
        int i = 0;
        while (i < activeCount) {
            if ((cells[cellRow[i] * 13 + cellCol[i]] & 64) != 0) {
                if ((cells[cellRow[i] * 13 + cellCol[i]] & 32) != 0) {
                    int[] array = cells;
                    int n = cellRow[i] * 13 + cellCol[i];
                    --array[n];
                    // Blast-hit cells are set to 111 (64+32+15), so the low nibble counts 15
                    // ticks. 111 falls to 96, 96 & 0xF is 0, and then the cell and its bonusFlags
                    // entry are cleared.
                    if ((cells[cellRow[i] * 13 + cellCol[i]] & 0xF) == 0x0) {
                        cells[cellRow[i] * 13 + cellCol[i]] = 0;
                        bonusFlags[i] = 0;
                    }
                }
            }
            ++i;
        }
        if (bombs.isEmpty()) {
            return;
        }
        // Walks backwards so that removeElementAt(j) never skips the next bomb.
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
                        final Bomb bomb2 = (Bomb) bombs.elementAt(k);
                        final int n2 = bomb2.x / 18;
                        final int n3 = bomb2.y / 18;
                        if (j != k) {
                            // The sliding bomb itself is not marked, so its own cell never stops
                            // it.
                            baseMap[n3 * 13 + n2] = 128;
                        }
                        ++k;
                    }
                    if (bomb.dir == 0) {
                        bomb.y -= 9;
                        final int n4 = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (n4 == 128 || n4 == 2 || (n4 >= 64 && n4 <= 512)) {
                            // Snaps back to the centre of the last open cell. Sliding up from y=27
                            // reaches row 0 at y=9, and 0*18+18+9 puts the bomb back at 27.
                            bomb.y = bomb.y / 18 * 18 + 18 + 9;
                            bomb.moving = false;
                            if (n4 == 128) {
                                // Timer 1 makes the decrement below reach 0 in this same tick, so
                                // an unarmed bomb explodes on contact with another bomb.
                                bomb.timer = 1;
                            }
                        }
                    }
                    else if (bomb.dir == 1) {
                        bomb.x -= 9;
                        final int n5 = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (n5 == 128 || n5 == 2 || (n5 >= 64 && n5 <= 512)) {
                            bomb.x = bomb.x / 18 * 18 + 18 + 9;
                            bomb.moving = false;
                            if (n5 == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }
                    else if (bomb.dir == 2) {
                        bomb.y += 9;
                        final int n6 = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (n6 == 128 || n6 == 2 || (n6 >= 64 && n6 <= 512)) {
                            bomb.y = bomb.y / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            if (n6 == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }
                    else if (bomb.dir == 3) {
                        bomb.x += 9;
                        final int n7 = baseMap[bomb.y / 18 * 13 + bomb.x / 18];
                        if (n7 == 128 || n7 == 2 || (n7 >= 64 && n7 <= 512)) {
                            bomb.x = bomb.x / 18 * 18 - 18 + 9;
                            bomb.moving = false;
                            if (n7 == 128) {
                                bomb.timer = 1;
                            }
                        }
                    }
                    if (bomb.moving) {
                        for (int l = 0; l < 5; ++l) {
                            if (actorState[l] != 0) {
                                if (actorState[l] != 9) {
                                    // Enemy coordinates are cell top-left corners, so +9 compares
                                    // against their centres.
                                    if (Math.abs(bomb.x - (enemyX[l] + 9)) <= 18) {
                                        if (Math.abs(bomb.y - (enemyY[l] + 9)) <= 18) {
                                            if (bomb.dir == 0 || bomb.dir == 2) {
                                                bomb.y = bomb.y / 18 * 18 + 9;
                                            }
                                            if (bomb.dir == 1 || bomb.dir == 3) {
                                                bomb.x = bomb.x / 18 * 18 + 9;
                                            }
                                            bomb.moving = false;
                                            // Directions are 0 up, 1 left, 2 down and 3 right, so
                                            // XOR 2 reverses the enemy: 0 and 2 swap, as do 1 and
                                            // 3.
                                            actorDir[l] ^= 0x2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                --bomb.timer;
                // Armed bombs never explode from the timer. Only detonateBomb or triggerBomb,
                // which clears armed, sets them off.
                if (!bomb.armed && bomb.timer == 0) {
                    bomb.exploded = true;
                    final int[] array2 = bombsPlaced;
                    final int owner = bomb.owner;
                    // Frees one of the owner's slots exactly once per bomb, because exploded bombs
                    // never reach this branch again.
                    --array2[owner];
                    // From here the timer counts the 6 ticks the blast lasts before the bomb is
                    // removed.
                    bomb.timer = 6;
                    this.playEffect(2, 7);
                }
            }
            --j;
        }
    }
    
    public void detonateBomb() {
        if (bombs.isEmpty()) {
            return;
        }
        for (int i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            if (!bomb.exploded) {
                // Each call sets off only the first armed, unexploded bomb in list order.
                if (bomb.armed) {
                    bomb.armed = false;
                    bomb.exploded = true;
                    final int[] array = bombsPlaced;
                    final int owner = bomb.owner;
                    --array[owner];
                    bomb.timer = 6;
                    this.playEffect(2, 7);
                    break;
                }
            }
        }
    }
    private void spreadBlast() {
        if (bombs.isEmpty()) {
            return;
        }
        int i = 0;
        while (i < bombs.size()) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            final int n = bomb.x / 18;
            final int n2 = bomb.y / 18;
            if (bomb.exploded) {
                // Every bomb is marked before any blast spreads, so each blast can find and chain
                // to the others.
                baseMap[n2 * 13 + n] = 32;
            }
            else {
                // Unexploded bombs pulse through 128 to 130. For timer 9, (9 & 15) >> 2 = 2, which
                // gives 130.
                baseMap[n2 * 13 + n] = 128 + new int[] { 0, 1, 2, 1 }[(bomb.timer & 0xF) >> 2];
            }
            ++i;
        }
        int j = bombs.size() - 1;
        while (j >= 0) {
            final Bomb bomb2 = (Bomb) bombs.elementAt(j);
            if (bomb2.exploded) {
                final int range = bomb2.range;
                final int n3 = bomb2.x / 18;
                final int n4 = bomb2.y / 18;
                // Spread up, down, left and right until a cell stops the blast
                for (int k = 1; k <= range; ++k) {
                    // The last cell of a full-length arm gets an end piece (1, 3, 4 or 6). Inner
                    // cells get 2 when vertical or 5 when horizontal.
                    if (blastCell(n3, n4 - k, (k == range) ? 1 : 2)) {
                        break;
                    }
                }
                for (int l = 1; l <= range; ++l) {
                    if (blastCell(n3, n4 + l, (l == range) ? 3 : 2)) {
                        break;
                    }
                }
                for (int n5 = 1; n5 <= range; ++n5) {
                    if (blastCell(n3 - n5, n4, (n5 == range) ? 4 : 5)) {
                        break;
                    }
                }
                for (int n6 = 1; n6 <= range; ++n6) {
                    if (blastCell(n3 + n6, n4, (n6 == range) ? 6 : 5)) {
                        break;
                    }
                }
            }
            --j;
        }
    }
    private boolean blastCell(final int n, final int n2, final int n3) {
        final int n4 = n2 * 13 + n;
        // Bit 0x80 means a live bomb. Exploded bombs were marked 32, so chains reach only
        // unexploded ones.
        if ((baseMap[n4] & 0x80) != 0x0) {
            triggerBomb(n, n2);
            return true;
        }
        if ((baseMap[n4] & 0x40) != 0x0) {
            // Starts the 15-tick countdown in both maps unless it is already running. Either way
            // the blast stops here.
            if ((baseMap[n4] & 0x20) == 0x0) {
                baseMap[n4] = 111;
                cells[n4] = 111;
            }
            return true;
        }
        // Empty cells and earlier flames take this flame code and let the blast go on.
        if (baseMap[n4] < 128) {
            baseMap[n4] = 32 + n3;
            return false;
        }
        if (baseMap[n4] == 512) {
            return true;
        }
        if ((baseMap[n4] & 0x100) != 0x0) {
            if (baseMap[n4] == 256) {
                // 256 becomes 263 only once. A cell that was already hit keeps its value but still
                // stops the blast.
                baseMap[n4] = 263;
                cells[n4] = 263;
            }
            return true;
        }
        // Any other value of 128 or more lets the blast through.
        return false;
    }
    private void triggerBomb(final int n, final int n2) {
        // Matches exact pixel centres, col*18+9.
        for (int n3 = n * 18 + 9, n4 = n2 * 18 + 9, i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            if (bomb.x == n3) {
                if (bomb.y == n4) {
                    bomb.armed = false;
                    // With armed cleared and timer 1, the bomb explodes on the next updateBombs
                    // tick, remote or not.
                    bomb.timer = 1;
                    break;
                }
            }
        }
    }
    private void markEnemyBlocks() {
        for (int i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            final int n = bomb.x / 18;
            final int n2 = bomb.y / 18;
            if ((mapFlags[n2 * 13 + n] & 0x20) == 0x0) {
                mapFlags[n2 * 13 + n] = 128;
            }
        }
        int j = bombs.size() - 1;
        // Every bomb marks its reach, exploded or not.
        while (j >= 0) {
            final Bomb bomb2 = (Bomb) bombs.elementAt(j);
            final int range = bomb2.range;
            final int n3 = bomb2.x / 18;
            final int n4 = bomb2.y / 18;
            // Mark the cells each bomb's blast will reach
            for (int k = 1; k <= range; ++k) {
                if (blockCell(n3, n4 - k)) {
                    break;
                }
            }
            for (int l = 1; l <= range; ++l) {
                if (blockCell(n3, n4 + l)) {
                    break;
                }
            }
            for (int n5 = 1; n5 <= range; ++n5) {
                if (blockCell(n3 - n5, n4)) {
                    break;
                }
            }
            for (int n6 = 1; n6 <= range; ++n6) {
                if (blockCell(n3 + n6, n4)) {
                    break;
                }
            }
            --j;
        }
    }
    private boolean blockCell(final int n, final int n2) {
        final int n3 = n2 * 13 + n;
        if (mapFlags[n3] < 128) {
            // Cells in reach become 1024, except those holding exactly 32. Values such as 128 or
            // 1024 let the mark pass, while 512 and bit 0x100 stop it.
            if (mapFlags[n3] != 32) {
                mapFlags[n3] = 1024;
            }
            return false;
        }
        if (mapFlags[n3] == 512) {
            return true;
        }
        if ((mapFlags[n3] & 0x100) != 0x0) {
            return true;
        }
        return false;
    }
    /**
     * n and n2 are pixel coordinates and must equal a bomb centre exactly. Every bomb at that
     * point starts sliding.
     */
    private void kickBomb(final int n, final int n2, final int dir) {
        for (int i = 0; i < bombs.size(); ++i) {
            final Bomb bomb = (Bomb) bombs.elementAt(i);
            if (bomb.x == n) {
                if (bomb.y == n2) {
                    bomb.moving = true;
                    bomb.dir = dir;
                }
            }
        }
    }
    public void startLevel() throws Exception {
        // bombRange indexes the 30-entry tables below, so it must be 0 to 29. bombRange % 6
        // selects one of six background files.
        levelNumber = bombRange % 6;
        System.arraycopy(baseGrid, 0, cells, 0, 143);
        // Scatter 45 breakable blocks over the free cells
        int i = 0;
        // Retries until 45 cells that held 0 are filled, so it never ends if fewer free cells
        // exist.
        while (i < 45) {
            final int n = randomBelow(11) + 1;
            final int n2 = randomBelow(9) + 1;
            if (cells[n2 * 13 + n] == 0) {
                cells[n2 * 13 + n] = 256;
                ++i;
            }
        }
        int n3 = 0;
        for (int j = 0; j < 143; ++j) {
            if (cells[j] == 256) {
                // baseMap is scratch here: first the block indices, then the free-cell indices.
                // The copy near the end restores it from cells.
                baseMap[n3++] = j;
            }
        }
        // playerCol and playerRow are taken from a cell that holds a block.
        final int n4 = baseMap[randomBelow(n3 - 1)];
        playerCol = n4 % 13;
        playerRow = n4 / 13;
        if (gameMode == 0) {
            final int[] array = { 1, 2, 11, 3, 2, 1, 4, 9, 5, 1, 11, 3, 2, 5, 1, 2, 11, 9, 1, 10, 2, 3, 5, 1, 2, 9, 4, 2, 10, 1 };
            int n5;
            while (true) {
                n5 = baseMap[randomBelow(n3 - 1)];
                // The second pick must differ from the first cell.
                if (n5 != playerRow * 13 + playerCol) {
                    break;
                }
            }
            cellCol[0] = n5 % 13;
            cellRow[0] = n5 / 13;
            bonusFlags[0] = array[bombRange];
        }
        for (int k = 0; k < 5; ++k) {
            actorState[k] = 0;
        }
        int l = 0;
        for (int i1 = 0; i1 < 143; ++i1) {
            if (cells[i1] == 0) {
                baseMap[l++] = i1;
            }
        }
        // Enemies start on free cells outside the top-left corner
        for (int n6 = new int[] { 3, 4, 5, 3, 4, 5, 3, 4, 3, 4, 3, 4, 3, 4, 3, 4, 4, 4, 4, 5, 4, 5, 4, 5, 3, 4, 5, 3, 4, 5 }[bombRange], n7 = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7 }[bombRange], n8 = 0; n8 < n6; ++n8) {
            int n9;
            do {
                n9 = baseMap[randomBelow(l - 1)];
            } while (n9 % 13 < 5 && n9 / 13 < 5);
            enemyX[n8] = (enemyDir[n8] = n9 % 13 * 18);
            enemyY[n8] = (enemyFrame[n8] = n9 / 13 * 18);
            // The state is type+1, so 0 always means an inactive slot.
            actorState[n8] = n7 + 1;
            actorDelay[n8] = 0;
            actorDir[n8] = 0;
            actorTurns[n8] = 0;
        }
        // Pixel (18,18) is cell (1,1), inside the corner where enemies cannot start.
        playerY[0] = playerX[0] = 18;
        entityMode[0] = 2;
        enemyAlive[0] = true;
        enemyAlive[1] = (enemyAlive[2] = (enemyAlive[3] = false));
        animFrame2[0] = 0;
        bombsPlaced[0] = 0;
        effectActive[0] = 0;
        // The HUD shows score / 14, so 4200 displays as 300.
        score = 4200;
        blinkTimer = 0;
        enemyTotal = 0;
        System.arraycopy(cells, 0, baseMap, 0, 143);
        for (int n10 = 0; n10 < 4; ++n10) {
            backgrounds[n10] = null;
        }
        // Dropping the old backgrounds first lets their memory be reclaimed before the new set
        // loads.
        System.gc();
        loadImages(backgrounds, "/bg" + levelNumber + ".bin");
    }
    public void drawScene() {
        for (int i = 0; i < 5; ++i) {
            if (actorState[i] != 0) {
                if (actorState[i] == 9) {
                    // State 9 steps up from sprite 142 at half of actorDelay's rate.
                    drawImage(graphics, sprites, 142 + actorDelay[i] / 2, enemyX[i] - 18 + mapOriginX, enemyY[i] - 18 + mapOriginY);
                }
                else {
                    // Sprite is 124 + (state-1)*2 plus a frame that changes every 4 ticks of
                    // enemyTotal. State 8 cycles four frames (138 to 141), the others two.
                    drawImage(graphics, sprites, 124 + (actorState[i] - 1) * 2 + (((actorState[i] == 8) ? (enemyTotal >> 2 & 0x3) : (enemyTotal >> 2 & 0x1)) << 0), enemyX[i] - 18 + mapOriginX, enemyY[i] - 18 + mapOriginY);
                }
            }
        }
        if (gameState == 28) {
            // Frames 10 and 11 alternate every 4 ticks, and the player is drawn 9 px higher than
            // enemies.
            drawImage(graphics, sprites, 10 + ((animFrame >> 2 & 0x1) << 0), playerX[0] - 18 + mapOriginX, playerY[0] - 18 + mapOriginY - 9);
        }
        else if ((blinkTimer & 0x1) == 0x0) {
            if (entityMode[0] == 3) {
                // colorMode is set only around this one draw call.
                colorMode = 1;
                drawImage(graphics, sprites, 4 + new int[] { 0, 1, 0, 2 }[animFrame2[0]], playerX[0] - 18 + mapOriginX, playerY[0] - 18 + mapOriginY - 9);
                colorMode = 0;
            }
            else {
                // The walk cycle is 0, 1, 0, 2, so animFrame2 must stay within 0 to 3.
                drawImage(graphics, sprites, 1 + entityMode[0] * 3 + new int[] { 0, 1, 0, 2 }[animFrame2[0]], playerX[0] - 18 + mapOriginX, playerY[0] - 18 + mapOriginY - 9);
            }
        }
        drawImage(graphics, buttonImages, 8, 6 + hudX, 0 + boardY);
        drawNumber(graphics, 6 + getImageWidth(buttonImages, 8) + 4 + 27 + hudX, 0 + boardY, score / 14, 3);
        drawImage(graphics, buttonImages, 7, 78 + hudX, 0 + boardY);
        drawNumber(graphics, 195 + hudX, 0 + boardY, score2, 7);
        drawImage(graphics, sprites, 86, 204 + hudX, 0 + boardY);
        drawNumber(graphics, 234 + hudX, 0 + boardY, bombCount, 1);
        drawImage(graphics, buttonImages, 6, 6 + hudX, 21 + boardY);
        drawNumber(graphics, 76 + hudX, 21 + boardY, bombRange + 1, 2);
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
        drawNumber(graphics, 201 + hudX, 21 + boardY, attack[0], 1);
        drawImage(graphics, sprites, 101, 204 + hudX, 21 + boardY);
        drawNumber(graphics, 234 + hudX, 21 + boardY, maxBombs[0], 1);
        drawBorders(graphics);
    }
}
