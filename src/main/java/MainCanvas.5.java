import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener, CommandListener
{
    public static int menuId = 0;

    public static String message;

    public static boolean busy = false;

    public static int colorMode = 0;

    public static Image fontImage;

    public static int bannerHeight = 24;

    public GameController controller;

    
    private int countReachable(int x, int y, int steps, int extra)
    {
        int r = 0;
        if (this.tileDirty[y * 13 + x] != 1)
        {
            this.tileDirty[y * 13 + x] = 1;
            if ((this.mapFlags[y * 13 + x] & 32) != 0)
            {
                return r;
            }
            // A cell below 2 or with bit 64 counts. Bits 32, 128 and 256 stop the walk. Bit 512
            // stops it unless bit 64 is set.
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
            if (steps > 0)
            {
                if (y > 0)
                {
                    r += this.countReachable(x, y - 1, steps - 1, extra);
                }
                if (x > 0)
                {
                    r += this.countReachable(x - 1, y, steps - 1, extra);
                }
                if (y < 9)
                {
                    r += this.countReachable(x, y + 1, steps - 1, extra);
                }
                if (x < 11)
                {
                    r += this.countReachable(x + 1, y, steps - 1, extra);
                }
            }
        }
        return r;
    }

    
    private void fireRays(int unit)
    {
        int range = this.attack[unit];
        int cellX = (this.playerX[unit] + 9) / 18;
        int cellY = (this.playerY[unit] + 9) / 18;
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

    
    private void countTiles()
    {
        this.phase = 0;
        this.tick = 0;
        for (int x = 0; x < 13; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                int flags = this.baseMap[y * 13 + x];
                if ((flags & 128) != 0)
                {
                    this.phase++;
                }
                if ((flags & 256) != 0)
                {
                    this.tick++;
                }
            }
        }
    }

    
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
            if (dir != this.colorOrder[this.lastDir[unit]] && this.countPassable(x + dxs[dir], y + dys[dir], 0, 0) != 0)
            {
                return dir;
            }
        }
        return -1;
    }

    
    private void buildCostMap()
    {
        for (int i = 0; i < 4; i++)
        {
            this.savedX[i] = -1;
            this.savedY[i] = -1;
            this.pathScore[i] = 255;
        }
        System.arraycopy(this.baseMap, 0, this.tileSeen, 0, 143);
        for (int x = 0; x < 13; x++)
        {
            for (int y = 0; y < 11; y++)
            {
                // Cells with none of the bits in 928 (512, 256, 128 and 32) end up as 0. A cell
                // holding exactly 128 becomes 129, so its low six bits read as nonzero.
                if ((this.tileSeen[y * 13 + x] & 928) == 0)
                {
                    this.tileSeen[y * 13 + x] &= 928;
                }
                if (this.tileSeen[y * 13 + x] == 128)
                {
                    this.tileSeen[y * 13 + x] = 129;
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

    
    private int findNextBomb(boolean[] done)
    {
        int bestIndex = 0;
        int bestValue = 0;
        for (int i = 0; i < this.bombs.size(); i++)
        {
            if (! done[i])
            {
                Bomb bomb = (Bomb) this.bombs.elementAt(i);
                int col = bomb.x / 18;
                int row = bomb.y / 18;
                if ((this.tileSeen[row * 13 + col] & 63) != 0)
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

    
    private void markBombReach(int index)
    {
        Bomb bomb = (Bomb) this.bombs.elementAt(index);
        int x = bomb.x / 18;
        int y = bomb.y / 18;
        int cell = y * 13 + x;
        int range = bomb.range;
        int value = 40 - bomb.timer;
        int known = this.tileSeen[cell] & 63;
        if (known > value)
        {
            value = known;
        }
        // Bit 128 marks the bomb's own cell. The arms below leave it intact because its low bits
        // are never below value.
        this.tileSeen[cell] = 128 | value;
        // Each arm stops at the first cell with bit 256 or 512 and only ever raises a cell's
        // value.
        for (int step = y; step >= y - range && step >= 0 && (this.tileSeen[step * 13 + x] & 768) == 0; step--)
        {
            if ((this.tileSeen[step * 13 + x] & 63) < value)
            {
                this.tileSeen[step * 13 + x] = value;
            }
        }
        for (int step = y; step <= y + range && step <= 11 && (this.tileSeen[step * 13 + x] & 768) == 0; step++)
        {
            if ((this.tileSeen[step * 13 + x] & 63) < value)
            {
                this.tileSeen[step * 13 + x] = value;
            }
        }
        for (int step = x; step <= x + range && step <= 13 && (this.tileSeen[y * 13 + step] & 768) == 0; step++)
        {
            if ((this.tileSeen[y * 13 + step] & 63) < value)
            {
                this.tileSeen[y * 13 + step] = value;
            }
        }
        for (int step = x; step >= x - range && step >= 0 && (this.tileSeen[y * 13 + step] & 768) == 0; step--)
        {
            if ((this.tileSeen[y * 13 + step] & 63) < value)
            {
                this.tileSeen[y * 13 + step] = value;
            }
        }
    }

    
    private boolean isSafeCell(int x, int y)
    {
        if (! this.enemyAlive[0] && this.tick < 8)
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
                if (dx >= 0 && dx < 13 && dy >= 0 && dy < 11 && ((this.tileSeen[dy * 13 + dx] & 191) != 0 || (this.baseMap[dy * 13 + dx] & 32) != 0))
                {
                    return true;
                }
            }
        }
        return false;
    }

    
    private int pickMove(int unit, int x, int y)
    {
        boolean[] visited = new boolean[143];
        int[] dirCost = new int[5];
        int range = this.enemyAlive[0] ? this.slotSizes[this.menuX[unit - 1]] : 1;
        dirCost[4] = this.floodCost(x, y, range, visited, 0);
        // The visited array is cleared before each direction and the current cell is marked, so no
        // path can double back through the unit's own cell.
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
            // A neighbour outside the 13 by 11 grid gets the sentinel, so it can never beat a real
            // path.
            dirCost[0] = this.colorMasks[range];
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
            dirCost[2] = this.colorMasks[range];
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
            dirCost[1] = this.colorMasks[range];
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
            dirCost[3] = this.colorMasks[range];
        }
        int best = this.colorMasks[range];
        int bestDir = -1;
        if (this.selectedCount == 1 || ! this.enemyAlive[0] && this.tick < 8)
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
        if (best == this.colorMasks[range] || dirCost[4] < best)
        {
            bestDir = -1;
        }
        return bestDir;
    }

    
    private int pickTargetDirection(int unit, int[] costs)
    {
        int dir = 0;
        if (this.selectedCount == 1)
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
            if (other != unit && this.enemyAlive[other])
            {
                int dx = this.playerX[other] - x;
                int dy = this.playerY[other] - y;
                // Squared distance is enough to order distances, so no square root is taken.
                int dist = dx * dx + dy * dy;
                if (dist < bestDist)
                {
                    bestDist = dist;
                    target = other;
                }
            }
        }
        if (this.selectedCount == 1)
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
            // With the target on the same spot, any of the four directions is taken at random.
            dir = (this.random.nextInt() >>> 1) % 4;
        }
        else
        {
            int roll = (this.random.nextInt() >>> 1) % 1;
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
            if (ty == 0 || roll != 0)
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
            // 16777215 is the value a branch keeps when it cannot be entered, so that branch never
            // wins the minimum over a real result below it.
            branch[i] = 16777215;
        }
        // The visited array is shared by all branches and is not cleared on return. Branches run
        // up, down, right, left, and cells reached by an earlier branch are closed to the later
        // ones.
        visited[y * 13 + x] = true;
        int cost = 0;
        int flags = this.tileSeen[y * 13 + x];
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
        // A blocked cell is padded with 255 for every remaining step so that blocked paths keep
        // the same byte length as open ones and compare as the most costly.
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

    
    public void pauseBriefly(int ms)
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

    
    public void switchMusic(int mode, int track)
    {
        if (this.currentMusic == 0)
        {
            return;
        }
        if ((MainCanvas.menuId == 20 || MainCanvas.menuId == 21) && track == 5)
        {
            return;
        }
        if (track != 6)
        {
            // 400 is Player.STARTED, so track 4 is not restarted while player 8 is playing in
            // state 3.
            if (track == 4 && this.gameState == 3 && this.players[8] != null && this.players[8].getState() == 400)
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
            System.currentTimeMillis();
            if (mode == 1)
            {
                this.stopTrack(2);
                this.stopTrack(3);
                this.playTrack(track, true);
                this.bgmTrack = track;
            }
            else if (mode == 2)
            {
                // In menus 20 to 29, channel 3 is stopped only when the requested track has no
                // player yet.
                if (MainCanvas.menuId / 10 == 2)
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

    
    public void changeState(int newState)
    {
        this.mapHeight = this.gameState;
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
                this.gameMode = 0;
                this.setFillColor(0, 36, 170);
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
                for (int slot = 0; slot < 4; slot++)
                {
                    this.maxBombs[slot] = 1;
                    this.attack[slot] = 2;
                    this.powerFlags[slot] = 0;
                    this.hudValues[slot] = 0;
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
                    this.animFrame2[slot] = 0;
                    this.enemyAlive[slot] = false;
                }
                this.setSoftKeys(MainCanvas.gameStrings[20], null);
                this.gameState = newState;
                this.stopTrack(2);
                this.switchMusic(2, 18);
                if (this.chosenIndex > 0)
                {
                    this.costs[this.chosenIndex - 1]++;
                    this.saveRecordArray(9, this.costs);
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
                if (this.chosenIndex > 0)
                {
                    this.costs[this.chosenIndex - 1]++;
                    this.saveRecordArray(9, this.costs);
                }
                this.setSoftKeys(null, null);
                break;

            case 18:
                if (this.chosenIndex == 0)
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
                // mapWidth keeps the state to return to from state 22.
                this.mapWidth = this.gameState;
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
                this.enemyAlive[0] = false;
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
        // This tail runs for every state, including ones with no case, and resets animFrame,
        // selectedItem and frameCounter.
        System.gc();
        this.gameState = newState;
        this.animFrame = 0;
        this.selectedItem = 0;
        MainCanvas.frameCounter = 0;
    }

    
    public void hideNotify()
    {
        MainCanvas.isPaused = true;
        this.pauseGame();
        this.stopTrack(2);
        this.stopTrack(3);
        if (this.gameState == 14 || this.gameState == 21)
        {
            this.mapWidth = this.gameState;
            this.gameState = 22;
            this.setSoftKeys(MainCanvas.gameStrings[20], null);
        }
    }

    
    public void showNotify()
    {
        MainCanvas.isPaused = false;
    }

    public final int[] slotSizes = {2, 2, 2, 2, 2, 2, 2, 2};

    /**
     * Indexed by range and used as the all-blocked sentinel in pickMove.
     */
    public final int[] colorMasks = {255, 65535, 16777215, -1};

    /**
     * Maps each direction to its opposite: 0 up and 2 down, 1 left and 3 right, matching dxs and
     * dys in pickFreeDirection.
     */
    public final int[] colorOrder = {2, 3, 0, 1};

    public static int frameCounter;

    public static boolean isPaused = false;

    public static int screenWidth;

    public static int screenHeight;

    public static int offsetY;

    public static boolean compactLayout;

    public static String[] gameStrings;

    public Random random;

    public Graphics graphics;

    public Image[] sprites = new Image[151];

    public Image[] altSprites = new Image[151];

    public Image[] buttonImages = new Image[16];

    public Player[] players = new Player[19];

    public int currentMusic = 1;

    public int bgmTrack = -1;

    public int lastMusic = -1;

    public Vector bombs;

    public int animFrame;

    public int selectedItem;

    public int gameState;

    public int mapWidth;

    public int mapHeight;

    public int highScore;

    public int gameMode;

    public boolean chase;

    public int[] baseMap;

    public int[] mapFlags;

    public int[] tileDirty;

    public int[] tileSeen;

    public int[] menuX;

    public int[] costs;

    public int[] powerFlags;

    public int[] attack;

    public int[] maxBombs;

    public int[] playerX;

    public int[] playerY;

    public int[] animFrame2;

    public boolean[] enemyAlive;

    public int[] hudValues;

    public int chosenIndex;

    public int[] lastDir;

    public int phase;

    public int tick;

    public int weaponLevel;

    public boolean weaponFired;

    public int[] pathScore;

    public int[] savedX;

    public int[] savedY;

    public int selectedCount;

    public static int level;

    public static String[] labels;

    public static String[] helpLines;

    public static String[] instructionLines;

    public static int scrollOffset;

    public static int cursorPos;

    public static byte[][] logoTiles;

    public static Image hudImage;

    
    public void drawMainMenu()
    {
        int menuX = 30;
        int menuY = 115;
        // Splits the height left under the logo and above the banner evenly among level rows, so
        // level must not be 0. For example, height 320, banner 24 and menuY 115 give 181, which is
        // 60 per row for 3 rows.
        int rowHeight = (MainCanvas.screenHeight - MainCanvas.bannerHeight * 240 / 240 - menuY) / MainCanvas.level;
        this.fillRect(this.graphics, 0, 0, this.getWidth(), this.getHeight());
        this.drawImage(this.graphics, this.sprites, 0, (MainCanvas.screenWidth - this.getImageWidth(this.sprites, 0)) / 2, 6 + MainCanvas.offsetY / 2);
        for (int i = 0; i < MainCanvas.level; i++)
        {
            this.drawBitmapText(this.graphics, MainCanvas.helpLines[i], menuX + 34, menuY + i * rowHeight);
        }
        this.drawCursor(this.graphics, menuX + 4, menuY + this.animFrame * rowHeight);
    }

    
    public void drawScreen(Graphics graphics)
    {
        int logoY = 105;
        int listX = 40;
        int rowHeight = MainCanvas.compactLayout ? 28 : 30;
        this.fillRect(graphics, 0, 0, this.getWidth(), this.getHeight());
        this.drawImage(graphics, this.sprites, 0, (MainCanvas.screenWidth - this.getImageWidth(this.sprites, 0)) / 2, 6 + MainCanvas.offsetY / 2);
        this.drawImage(graphics, this.sprites, 122, 136, 96 + MainCanvas.offsetY);
        this.drawImage(graphics, this.sprites, 123, (MainCanvas.screenWidth - this.getImageWidth(this.sprites, 123)) / 2, MainCanvas.screenHeight - MainCanvas.bannerHeight * 240 / 240 - this.getImageHeight(this.sprites, 123) - (MainCanvas.compactLayout ? 2 : 6));
        this.drawImage(graphics, this.buttonImages, 5, listX, logoY + rowHeight * 3 + rowHeight / 2 - 1 + MainCanvas.offsetY);
        // The high score is drawn half a row below the third list row, beside button image 5.
        this.drawNumber(graphics, listX + this.getImageWidth(this.buttonImages, 5) + 8 + 63, logoY + rowHeight * 3 + rowHeight / 2 - 1 + MainCanvas.offsetY - 0, this.highScore, 7);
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

}
