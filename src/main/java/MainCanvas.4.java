import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game screen that moves five actor slots on a 13-column tile grid, checks them against player 0,
 * builds levels and draws players and the HUD.
 */
public class MainCanvas extends Canvas implements PlayerListener, CommandListener {

        public static int deviceModel = 0;
        public static String message;
        public static int colorMode = 0;
        public static int altKeyB;
        public GameController controller;
        public static int difficulty = 0;
        public static int level;
        public static int hudX;
        public static int boardY;
        public static int mapOriginX;
        public static int mapOriginY;
        public static boolean flipFlag = false;
        public Graphics graphics;
        public Image[] sprites = new Image[151];
        public Image[] backgrounds = new Image[4];
        public Image[] buttonImages = new Image[16];
        public Vector bombs;
        public int activeCount;
        public int gameState;
        public int score;
        public int score2;
        public int blinkTimer;
        public int[] cellCol;
        public int[] cellRow;
        public int[] bonusFlags;
        public int bombRange;
        public int levelNumber;
        public int[] enemyX;
        public int[] enemyY;
        /**
         * Per actor slot: 0 means free, 9 means dying, and 1..8 select the movement rule in
         * moveActors.
         */
        public int[] actorState;
        public int[] actorDir;
        public int[] actorDelay;
        public int[] actorTurns;
        public int enemyTotal;
        public final int[] baseGrid;
        public int[] cells;
        /**
         * Grid of 13 columns, indexed row * 13 + col. Values below 128 are open, and 256 marks a
         * block.
         */
        public int[] baseMap;
        public int[] charCodes;
        public int[] attack;
        public int[] maxBombs;
        public int[] bombsPlaced;
        public int[] playerX;
        public int[] playerY;
        public int[] entityMode;
        public int[] animFrame2;
        public boolean[] enemyAlive;
        public int[] hudValues;
        public int[] entityDelay;
        public int[] effectActive;
        public int[] effectTimer;

        /**
         * Advances each actor one tick. An actor moves only when its delay drops below 0, and
         * chooses a new direction only when aligned to an 18-pixel tile.
         */
        public void moveActors() throws Exception {
                int[] p2 = new int[7];
                // Directions are 0 up, 1 right, 2 down, 3 left. dir ^ 2 is the opposite direction,
                // and dir ^ 1 and dir ^ 3 are the two sideways ones: for dir 0 they give 1 and 3,
                // for dir 1 they give 0 and 2.
                int[] crossX = {0, 1, 0, -1};
                // crossY is positive for up, so it is negated when it is applied, both for the
                // grid row (-1 * crossY) and for the pixel step (* -6).
                int[] crossY = {1, 0, -1, 0};
                // Indexed by actorState - 1, this gives the ticks to wait between 6-pixel steps,
                // so a smaller value means a faster actor: state 1 waits 9 ticks and state 7 waits
                // 3.
                int[] changeDirection = {9, 8, 7, 6, 8, 4, 3, 5};
                for (int i = 0; i < 5; i++) {
                        if (actorState[i] != 0) {
                                // State 9 is the dying countdown set by checkCollisions. When
                                // actorDelay reaches 0 the slot becomes 0, which means free.
                                if (actorState[i] == 9) {
                                        actorDelay[i]--;
                                        if (actorDelay[i] == 0) {
                                                actorState[i] = 0;
                                        }
                                } else {
                                        actorDelay[i]--;
                                        // Actors that are not yet aligned to the grid keep moving
                                        // in their current direction.
                                        if (actorDelay[i] < 0) {
                                                // a new direction is only chosen when aligned to the 18-pixel grid
                                                if (enemyX[i] / 18 * 18 == enemyX[i] && enemyY[i] / 18 * 18 == enemyY[i]) {
                                                        switch (actorState[i]) {
                                                                case 1:
                                                                case 3: {
                                                                        int k = crossX[actorDir[i]] + enemyX[i] / 18;
                                                                        int k2 = -1 * crossY[actorDir[i]] + enemyY[i] / 18;
                                                                        if (baseMap[k2 * 13 + k] >= 128 && (baseMap[k2 * 13 + k] != 256
                                                                                        || actorState[i] != 4 && actorState[i] != 6 && actorState[i] != 7)) {
                                                                                actorTurns[i]++;
                                                                                // After more than 4 blocked attempts in a row, a
                                                                                // sideways turn is tried before falling back to
                                                                                // reversing.
                                                                                if (actorTurns[i] > 4) {
                                                                                        int side1X = crossX[actorDir[i] ^ 1] + enemyX[i] / 18;
                                                                                        int side1Y = -1 * crossY[actorDir[i] ^ 1] + enemyY[i] / 18;
                                                                                        int n2 = 0;
                                                                                        if (baseMap[side1Y * 13 + side1X] < 128 || baseMap[side1Y * 13 + side1X] == 256
                                                                                                        && (actorState[i] == 4 || actorState[i] == 6 || actorState[i] == 7)) {
                                                                                                p2[n2++] = actorDir[i] ^ 1;
                                                                                        }
                                                                                        int side2X = crossX[actorDir[i] ^ 3] + enemyX[i] / 18;
                                                                                        int side2Y = -1 * crossY[actorDir[i] ^ 3] + enemyY[i] / 18;
                                                                                        if (baseMap[side2Y * 13 + side2X] < 128 || baseMap[side2Y * 13 + side2X] == 256
                                                                                                        && (actorState[i] == 4 || actorState[i] == 6 || actorState[i] == 7)) {
                                                                                                p2[n2++] = actorDir[i] ^ 3;
                                                                                        }
                                                                                        if (n2 > 0) {
                                                                                                actorDir[i] = p2[randomBelow(n2)];
                                                                                                actorTurns[i] = 0;
                                                                                        } else {
                                                                                                actorDir[i] = actorDir[i] ^ 2;
                                                                                        }
                                                                                } else {
                                                                                        actorDir[i] = actorDir[i] ^ 2;
                                                                                }
                                                                                // Only state 3 resets its delay here, pausing 15
                                                                                // ticks 5% of the time. State 1 keeps a negative
                                                                                // delay and moves again on the next tick.
                                                                                if (actorState[i] == 3) {
                                                                                        if (randomBelow(100) < 5) {
                                                                                                actorDelay[i] = 15;
                                                                                                continue;
                                                                                        }
                                                                                        actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                                }
                                                                                continue;
                                                                        }
                                                                        // One step is 6 pixels, so an actor needs 3 steps to
                                                                        // cross an 18-pixel tile and only passes the
                                                                        // alignment check every third step.
                                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                        actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                        continue;
                                                                }
                                                                // This breaks out to the shared routine after the
                                                                // switch, as case 8 does when the player is not
                                                                // reachable.
                                                                case 2:
                                                                        break;
                                                                // When no direction toward the player is open,
                                                                // control falls through into case 4 and the actor
                                                                // wanders like a state-4 actor.
                                                                case 7: {
                                                                        int dir = directionToPlayer(i);
                                                                        if (dir >= 0) {
                                                                                actorDir[i] = dir;
                                                                                actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                }
                                                                // This branch is reached only when the tile ahead is
                                                                // blocked, so the current direction is never added.
                                                                // Every open direction is added twice, so at most 3
                                                                // x 2 = 6 entries fill the 7-slot p2.
                                                                case 4: {
                                                                        int col = enemyX[i] / 18;
                                                                        int row = enemyY[i] / 18;
                                                                        int k = crossX[actorDir[i]] + col;
                                                                        int k2 = -1 * crossY[actorDir[i]] + row;
                                                                        if (baseMap[k2 * 13 + k] >= 128 && (baseMap[k2 * 13 + k] != 256 || actorState[i] != 6)) {
                                                                                int n2 = 0;
                                                                                if (baseMap[(row - 1) * 13 + col] < 128) {
                                                                                        p2[n2++] = 0;
                                                                                        if (actorDir[i] != 0) {
                                                                                                p2[n2++] = 0;
                                                                                        }
                                                                                }
                                                                                if (baseMap[row * 13 + col + 1] < 128) {
                                                                                        p2[n2++] = 1;
                                                                                        if (actorDir[i] != 1) {
                                                                                                p2[n2++] = 1;
                                                                                        }
                                                                                }
                                                                                if (baseMap[(row + 1) * 13 + col] < 128) {
                                                                                        p2[n2++] = 2;
                                                                                        if (actorDir[i] != 2) {
                                                                                                p2[n2++] = 2;
                                                                                        }
                                                                                }
                                                                                if (baseMap[row * 13 + col - 1] < 128) {
                                                                                        p2[n2++] = 3;
                                                                                        if (actorDir[i] != 3) {
                                                                                                p2[n2++] = 3;
                                                                                        }
                                                                                }
                                                                                actorDir[i] = p2[randomBelow(n2)];
                                                                                if (randomBelow(100) < 5) {
                                                                                        actorDelay[i] = 15;
                                                                                        continue;
                                                                                }
                                                                                actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                        actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                        continue;
                                                                }
                                                                // When no direction toward the player is open,
                                                                // control falls through into case 5.
                                                                case 6: {
                                                                        int dir = directionToPlayer(i);
                                                                        if (dir >= 0) {
                                                                                actorDir[i] = dir;
                                                                                actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                }
                                                                // The actor never reverses, and it picks at random
                                                                // among the open neighbours at every tile. Block
                                                                // tiles (256) count as open here. If nothing is open
                                                                // it stays put and actorDelay stays negative, so it
                                                                // retries on the next tick.
                                                                case 5: {
                                                                        int n3 = enemyX[i] / 18;
                                                                        int n4 = enemyY[i] / 18;
                                                                        int n2 = 0;
                                                                        if (actorDir[i] != 2 && (baseMap[(n4 - 1) * 13 + n3] < 128 || baseMap[(n4 - 1) * 13 + n3] == 256)) {
                                                                                p2[n2++] = 0;
                                                                        }
                                                                        if (actorDir[i] != 3 && (baseMap[n4 * 13 + n3 + 1] < 128 || baseMap[n4 * 13 + n3 + 1] == 256)) {
                                                                                p2[n2++] = 1;
                                                                        }
                                                                        if (actorDir[i] != 0 && (baseMap[(n4 + 1) * 13 + n3] < 128 || baseMap[(n4 + 1) * 13 + n3] == 256)) {
                                                                                p2[n2++] = 2;
                                                                        }
                                                                        if (actorDir[i] != 1 && (baseMap[n4 * 13 + n3 - 1] < 128 || baseMap[n4 * 13 + n3 - 1] == 256)) {
                                                                                p2[n2++] = 3;
                                                                        }
                                                                        if (n2 > 0) {
                                                                                actorDir[i] = p2[randomBelow(n2)];
                                                                                enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                                enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                                actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                        }
                                                                        continue;
                                                                }
                                                                case 8: {
                                                                        int dir = directionToPlayer(i);
                                                                        if (dir >= 0) {
                                                                                actorDir[i] = dir;
                                                                                enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                                enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                                actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                                continue;
                                                                        }
                                                                        break;
                                                                }
                                                                default:
                                                                        continue;
                                                        }
                                                        // Shared routine for states 2 and 8. Only state 8
                                                        // may pass through block tiles (256).
                                                        int k = crossX[actorDir[i]] + enemyX[i] / 18;
                                                        int k2 = -1 * crossY[actorDir[i]] + enemyY[i] / 18;
                                                        if (baseMap[k2 * 13 + k] >= 128 && (baseMap[k2 * 13 + k] != 256 || actorState[i] != 8)) {
                                                                int back = actorDir[i] ^ 2;
                                                                int backX = crossX[back] + enemyX[i] / 18;
                                                                int backY = -1 * crossY[back] + enemyY[i] / 18;
                                                                // Both ahead and behind are blocked, so only a
                                                                // sideways turn is tried. The actor does not move on
                                                                // this tick, and actorDelay stays negative so it
                                                                // steps on the next one.
                                                                if (baseMap[backY * 13 + backX] >= 128 && (baseMap[backY * 13 + backX] != 256 || actorState[i] != 8)) {
                                                                        int side1 = actorDir[i] ^ 1;
                                                                        int side1X = crossX[side1] + enemyX[i] / 18;
                                                                        int side1Y = -1 * crossY[side1] + enemyY[i] / 18;
                                                                        int n2 = 0;
                                                                        if (baseMap[side1Y * 13 + side1X] < 128 || baseMap[side1Y * 13 + side1X] == 256 && actorState[i] == 8) {
                                                                                p2[n2++] = side1;
                                                                        }
                                                                        int side2 = actorDir[i] ^ 3;
                                                                        int side2X = crossX[side2] + enemyX[i] / 18;
                                                                        int side2Y = -1 * crossY[side2] + enemyY[i] / 18;
                                                                        if (baseMap[side2Y * 13 + side2X] < 128 || baseMap[side2Y * 13 + side2X] == 256 && actorState[i] == 8) {
                                                                                p2[n2++] = side2;
                                                                        }
                                                                        if (n2 > 0) {
                                                                                actorDir[i] = p2[randomBelow(n2)];
                                                                                actorTurns[i] = 0;
                                                                        }
                                                                } else {
                                                                        // Ahead is blocked and behind is open, so the actor
                                                                        // turns round. Resetting actorDelay makes it wait a
                                                                        // full step before it moves back.
                                                                        actorDir[i] = back;
                                                                        actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                        actorTurns[i] = 0;
                                                                }
                                                        } else if (actorTurns[i] > 3) {
                                                                int n2 = 0;
                                                                int side1 = actorDir[i] ^ 1;
                                                                int side1X = crossX[side1] + enemyX[i] / 18;
                                                                int side1Y = -1 * crossY[side1] + enemyY[i] / 18;
                                                                if (baseMap[side1Y * 13 + side1X] < 128 || baseMap[side1Y * 13 + side1X] == 256 && actorState[i] == 8) {
                                                                        p2[n2++] = side1;
                                                                }
                                                                int side2 = actorDir[i] ^ 3;
                                                                int side2X = crossX[side2] + enemyX[i] / 18;
                                                                int side2Y = -1 * crossY[side2] + enemyY[i] / 18;
                                                                if (baseMap[side2Y * 13 + side2X] < 128 || baseMap[side2Y * 13 + side2X] == 256 && actorState[i] == 8) {
                                                                        p2[n2++] = side2;
                                                                }
                                                                if (n2 > 0) {
                                                                        actorDir[i] = p2[randomBelow(n2)];
                                                                        actorTurns[i] = 0;
                                                                } else {
                                                                        int aheadX = crossX[actorDir[i]] + enemyX[i] / 18;
                                                                        int aheadY = -1 * crossY[actorDir[i]] + enemyY[i] / 18;
                                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                        actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                        actorTurns[i]++;
                                                                }
                                                        } else {
                                                                int aheadX = crossX[actorDir[i]] + enemyX[i] / 18;
                                                                int aheadY = -1 * crossY[actorDir[i]] + enemyY[i] / 18;
                                                                enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                                enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                                actorDelay[i] = changeDirection[actorState[i] - 1];
                                                                actorTurns[i]++;
                                                        }
                                                } else {
                                                        // Between tiles the actor only continues straight.
                                                        // Turns happen only at aligned positions.
                                                        enemyX[i] = crossX[actorDir[i]] * 6 + enemyX[i];
                                                        enemyY[i] = crossY[actorDir[i]] * -6 + enemyY[i];
                                                        actorDelay[i] = changeDirection[actorState[i] - 1];
                                                }
                                        }
                                }
                        }
                }
                // This is incremented once per call, whatever the actors did.
                enemyTotal++;
        }

        /**
         * Returns the direction (0 up, 1 right, 2 down, 3 left) toward player 0 when the player is
         * within 2 tiles on the same column or row and the next tile that way is open (< 128).
         * Returns -1 otherwise. At distance 2 the tile checked is the one in between, so nothing
         * blocking the way is skipped.
         */
        private int directionToPlayer(int i) {
                // Adding 9, half a tile, rounds a pixel position to the nearest tile. For example,
                // x = 26 gives (26 + 9) / 18 = tile 1, and x = 27 gives tile 2.
                int n = (playerX[0] + 9) / 18, m = (playerY[0] + 9) / 18;
                int n2 = (enemyX[i] + 9) / 18, m2 = (enemyY[i] + 9) / 18;
                if (n == n2 && (Math.abs(m - m2) < 3)) {
                        if (playerY[0] < enemyY[i]) {
                                if (baseMap[(m2 - 1) * 13 + n2] < 128) {
                                        return 0;
                                }
                        } else {
                                if (baseMap[(m2 + 1) * 13 + n2] < 128) return 2;
                        }
                }
                if (m == m2 && (Math.abs(n - n2) < 3)) {
                        if (playerX[0] < enemyX[i]) {
                                if (baseMap[m2 * 13 + n2 - 1] < 128) {
                                        return 3;
                                }
                        } else {
                                if (baseMap[m2 * 13 + n2 + 1] < 128) {
                                        return 1;
                                }
                        }
                }
                return -1;
        }

        /**
         * Kills actors standing on qualifying tiles and scores them, and ends the round on contact
         * with player 0.
         */
        public void checkCollisions() throws Exception {
                int bonusMask = 0;
                int deadActors = 0;
                for (int i = 0; i < 5; i++) {
                        if (actorState[i] != 0 && actorState[i] != 9) {
                                // Centres closer than 18 pixels on both axes means the 18-pixel
                                // boxes overlap. Contact counts only while blinkTimer is 0.
                                if (blinkTimer == 0 && Math.abs(playerX[0] + 9 - (enemyX[i] + 9)) < 18 && Math.abs(playerY[0] + 9 - (enemyY[i] + 9)) < 18) {
                                        // With flipFlag set, contact ends the whole pass without
                                        // changing state, so later actors are neither checked nor
                                        // scored this call.
                                        if (flipFlag) {
                                                return;
                                        }
                                        setGameState(28);
                                        return;
                                }
                                // An actor dies when its centre tile has bit 0x20 set or holds a
                                // value from 257 to 511.
                                if ((baseMap[(enemyY[i] + 9) / 18 * 13 + (enemyX[i] + 9) / 18] & 0x20) != 0 || baseMap[(enemyY[i] + 9) / 18 * 13
                                                + (enemyX[i] + 9) / 18] > 256 && baseMap[(enemyY[i] + 9) / 18 * 13 + (enemyX[i] + 9) / 18] < 512) {
                                        // t has 30 entries, so bombRange must stay in 0..29. With
                                        // bombRange 3, three kills in one pass give 200, 400 and
                                        // 800.
                                        int[] t = {100, 100, 100, 200, 200, 200, 300, 300, 400, 400, 500, 500, 700, 700, 900, 200, 300,
                                                        400, 500, 500, 600, 600, 800, 800, 1000, 1000, 1000, 1500, 1500, 2000};
                                        // each further kill in the same pass doubles the reward
                                        score2 += t[bombRange] << bonusMask;
                                        bonusMask++;
                                        // Entering state 9 with a delay of 7 makes moveActors free
                                        // the slot 7 ticks later.
                                        actorState[i] = 9;
                                        actorDelay[i] = 7;
                                }
                        } else {
                                deadActors++;
                        }
                }
                // All five slots must be 0 or 9 before the check on the player tile value of 2 is
                // made. An actor killed in this same pass is not counted until the next call.
                if (deadActors == 5 && baseMap[(playerY[0] + 9) / 18 * 13 + (playerX[0] + 9) / 18] == 2) {
                        setGameState(23);
                }
        }

        /**
         * Builds a 13 x 11 (143-cell) grid from baseGrid, scatters blocks, assigns hidden bonus
         * cells, and resets the four player slots and the background images.
         */
        public void resetLevel() throws Exception {
                for (int i = 0; i < 143; i++) {
                        cells[i] = 0;
                        baseMap[i] = 0;
                }
                System.arraycopy(baseGrid, 0, cells, 0, 143);
                // put 38 blocks on random free inner cells
                int placed = 0;
                // This needs at least 38 free cells in columns 1..11 and rows 1..9 of baseGrid, or
                // the loop never ends.
                while (placed < 38) {
                        int col = randomBelow(11) + 1;
                        int row = randomBelow(9) + 1;
                        if (cells[row * 13 + col] == 0) {
                                cells[row * 13 + col] = 256;
                                placed++;
                        }
                }
                System.arraycopy(cells, 0, baseMap, 0, 143);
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
                        cellCol[i] = 0;
                        cellRow[i] = 0;
                }
                int destinationIndex = 0;
                // Picks 16 distinct block cells. A pick that is already in cellCol/cellRow is
                // dropped and redrawn.
                while (destinationIndex < 16) {
                        int sourceIndex = baseMap[randomBelow(brickCount - 1)];
                        int startIndex = 0;
                        while (true) {
                                if (startIndex >= destinationIndex) {
                                        cellCol[destinationIndex] = sourceIndex % 13;
                                        cellRow[destinationIndex] = sourceIndex / 13;
                                        // levelNumber indexes the rows of bonusTable, so it must
                                        // be 0..5.
                                        bonusFlags[destinationIndex] = bonusTable[levelNumber][destinationIndex];
                                        destinationIndex++;
                                        break;
                                }
                                if (cellCol[startIndex] == sourceIndex % 13 && cellRow[startIndex] == sourceIndex / 13) {
                                        break;
                                }
                                startIndex++;
                        }
                }
                destinationIndex = 0;
                while (destinationIndex < 16) {
                        int sourceIndex = baseMap[randomBelow(brickCount - 1)];
                        for (int startIndex = 0; startIndex <= destinationIndex; startIndex++) {
                                if (cellCol[startIndex] != sourceIndex % 13 && cellRow[startIndex] != sourceIndex / 13) {
                                        cellCol[destinationIndex] = sourceIndex % 13;
                                        cellRow[destinationIndex] = sourceIndex / 13;
                                        bonusFlags[destinationIndex] = bonusTable[levelNumber][destinationIndex];
                                        destinationIndex++;
                                        startIndex = destinationIndex;
                                }
                        }
                }
                activeCount = 16;
                // Keeps 10 to 12 bonus cells. This relies on all 16 flags starting nonzero, which
                // every bonusTable row ensures; a zero flag would hang the loop below.
                activeCount = randomBelow(3) + 10;
                int n3 = 16;
                while (n3 > activeCount) {
                        int idx = randomBelow(16);
                        if (bonusFlags[idx] != 0) {
                                bonusFlags[idx] = 0;
                                n3--;
                        }
                }
                // The start corners are the tiles (1,1), (11,1), (1,9) and (11,9), since 198 / 18
                // = 11 and 162 / 18 = 9.
                playerY[0] = 18;
                playerX[0] = 18;
                playerX[1] = 198;
                playerY[1] = 18;
                playerX[2] = 18;
                playerY[2] = 162;
                playerX[3] = 198;
                playerY[3] = 162;
                entityMode[0] = 2;
                effectActive[0] = 0;
                effectTimer[0] = 0;
                animFrame2[0] = 0;
                bombsPlaced[0] = 0;
                attack[0] = 1;
                maxBombs[0] = 1;
                entityDelay[0] = 6;
                enemyAlive[0] = true;
                for (int n2 = 1; n2 < 4; n2++) {
                        entityMode[n2] = 2;
                        effectActive[n2] = 0;
                        effectTimer[n2] = 0;
                        animFrame2[n2] = 0;
                        bombsPlaced[n2] = 0;
                        attack[n2] = 1;
                        maxBombs[n2] = 1;
                        entityDelay[n2] = 6;
                        // Slots 1..3 take their stats from charCodes[0..2]. Codes outside 0..6
                        // keep the defaults set just above.
                        switch (charCodes[n2 - 1]) {
                                case 0:
                                        attack[n2] = 1;
                                        maxBombs[n2] = 1;
                                        entityDelay[n2] = 6;
                                        break;
                                case 1:
                                        attack[n2] = 2;
                                        maxBombs[n2] = 1;
                                        entityDelay[n2] = 6;
                                        break;
                                case 2:
                                        attack[n2] = 2;
                                        maxBombs[n2] = 1;
                                        entityDelay[n2] = 6;
                                        break;
                                case 3:
                                        attack[n2] = 2;
                                        maxBombs[n2] = 2;
                                        entityDelay[n2] = 7;
                                        break;
                                case 4:
                                        attack[n2] = 2;
                                        maxBombs[n2] = 2;
                                        entityDelay[n2] = 8;
                                        break;
                                case 5:
                                        attack[n2] = 3;
                                        maxBombs[n2] = 2;
                                        entityDelay[n2] = 8;
                                        break;
                                case 6:
                                        attack[n2] = 3;
                                        maxBombs[n2] = 2;
                                        entityDelay[n2] = 9;
                                        break;
                                default:
                                        break;
                        }
                        enemyAlive[n2] = true;
                }
                // The HUD shows score / 14, so 4200 starts as 300.
                score = 4200;
                blinkTimer = 0;
                bombs.removeAllElements();
                // This restores the grid in baseMap, undoing its use as a list of block indices
                // above.
                System.arraycopy(cells, 0, baseMap, 0, 143);
                // Dropping the old backgrounds before gc lets their memory be reclaimed before the
                // new set is loaded.
                for (int i = 0; i < 4; i++) {
                        if (backgrounds[i] != null) backgrounds[i] = null;
                }
                System.gc();
                loadImages(backgrounds, "/bg" + levelNumber + ".bin");
        }

        /**
         * Draws the four players, the score and the HUD values, then the borders.
         */
        public void drawGame() {
                int[] k = {1, 16, 31, 46};
                int[] k2 = {4, 19, 34, 49};
                for (int i = 0; i < 4; i++) {
                        if (enemyAlive[i]) {
                                if (gameState == 17) {
                                        // Sprites are drawn 18 pixels left of and 27 pixels above
                                        // the entity position. In state 17 the frame flips every 8
                                        // calls, via bit 3 of animFrame2.
                                        drawImage(graphics, sprites, 12 + 15 * i + ((animFrame2[i] & 8) >> 3), playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                        animFrame2[i]++;
                                } else {
                                        // odd effect timer values make the player blink
                                        if ((effectTimer[i] & 1) == 0) {
                                                if (entityMode[i] == 3) {
                                                        int[] map = {0, 1, 0, 2};
                                                        colorMode = 1;
                                                        // animFrame2 must be 0..3 here to index map.
                                                        // colorMode is set only for this one draw and then
                                                        // restored.
                                                        drawImage(graphics, sprites, k2[i] + map[animFrame2[i]], playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                                        colorMode = 0;
                                                } else {
                                                        int[] map = {0, 1, 0, 2};
                                                        // Each player has a block of 15 sprites starting at
                                                        // k[i], with 3 frames for each entityMode.
                                                        drawImage(graphics, sprites, k[i] + entityMode[i] * 3 + map[animFrame2[i]], playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                                }
                                        }
                                }
                        } else {
                                // A dead player runs a 32-call animation that alternates frames
                                // each call, and is then no longer drawn.
                                if (animFrame2[i] < 32) {
                                        drawImage(graphics, sprites, 10 + 15 * i + (animFrame2[i] & 1), playerX[i] - 18 + mapOriginX, playerY[i] - 18 + mapOriginY - 9);
                                        animFrame2[i]++;
                                }
                        }
                }
                drawImage(graphics, buttonImages, 8, 6 + hudX, 0 + boardY);
                // The counter sits to the right of button image 8, so its position follows that
                // image's width.
                drawNumber(graphics, 6 + getImageWidth(buttonImages, 8) + 4 + 27 + hudX, 0 + boardY, score / 14, 3);
                drawImage(graphics, sprites, 121, 3 + hudX, 20 + boardY);
                // The four HUD values are drawn in columns 54 pixels apart.
                drawNumber(graphics, 72 + hudX, 21 + boardY, hudValues[0], 1);
                drawNumber(graphics, 126 + hudX, 21 + boardY, hudValues[1], 1);
                drawNumber(graphics, 180 + hudX, 21 + boardY, hudValues[2], 1);
                drawNumber(graphics, 234 + hudX, 21 + boardY, hudValues[3], 1);
                drawBorders(graphics);
        }
}
