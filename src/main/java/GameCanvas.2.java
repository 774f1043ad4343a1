import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements PlayerListener, CommandListener {

    public static int deviceModel = 0;
    public static String message;
    public static boolean busy = false;
    public static int bannerHeight = 24;
    public static int selectedItem;
    public static String[] menuLabels;
    public static String[] infoLines;
    public static int gameState;

    /**
     * This is the search depth per type, indexed by menuX[unit - 1]; every type reaches 3 steps.
     */
    public int[] moveCosts = {3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Opposite of each direction: up 0 and down 2, left 1 and right 3.
     */
    public final int[] colorOrder = {2, 3, 0, 1};
    public Vector bombs;
    public int[] anchorX;
    public int[] anchorY;
    public boolean chase;
    /**
     * The map is 13 cells wide and 143 cells (11 rows) long, indexed y * 13 + x, with 18-pixel
     * tiles.
     */
    public int[] baseMap;
    public int[] mapFlags;
    public int[] tileDirty;
    public final int[] costSoft;
    public final int[] costHard;
    public final int[] costItem;
    public final int[] cooldownTable;
    public final int[] costDoor;
    public int[] menuX;
    public int[] powerFlags;
    public int[] attack;
    public int[] maxBombs;
    public int[] bombsPlaced;
    public int[] playerX;
    public int[] playerY;
    /**
     * Direction of travel: 0 up, 1 left, 2 down, 3 right.
     */
    public int[] entityMode;
    public int[] animFrame2;
    public boolean[] enemyAlive;
    public int[] entityDelay;
    public int[] effectActive;
    public int[] lastDir;
    public int phase;
    public int tick;
    public int[] pathScore;
    public int[] savedX;
    public int[] savedY;

    // One AI step for a unit: pick a direction, move, and decide whether to drop a bomb.
    public void updateUnit(int unit) {
        chase = false;
        mapFlags = null;
        // mapFlags is rebuilt from baseMap on every call, so the occupancy marks and any edits
        // made during the bomb test last only for this step.
        mapFlags = new int[143];
        System.arraycopy(baseMap, 0, mapFlags, 0, 143);
        // mark the cells of the other units as occupied
        for (int other = 0; other < 4; other++) {
            if (other != unit) {
                // Adding 9 before dividing by the 18-pixel tile rounds a pixel position to the
                // nearest cell: 26 + 9 = 35 gives cell 1, while 27 + 9 = 36 gives cell 2.
                int otherX = (playerX[other] + 9) / 18;
                int otherY = (playerY[other] + 9) / 18;
                // This overwrites rather than ORs. For this pass the other unit's cell carries
                // only 0x800, which pathCost scores with costItem and which keeps the cell at 128
                // or above for the bomb check.
                mapFlags[otherY * 13 + otherX] = 2048;
            }
        }
        this.markEnemyBlocks();
        tileDirty = null;
        tileDirty = new int[143];
        int dir = this.chooseDirection(unit);
        if (dir >= 0) {
            entityMode[unit] = dir;
            this.moveUnit(unit);
        }
        this.alignUnit(unit);
        int tileX = (playerX[unit] + 9) / 18;
        int tileY = (playerY[unit] + 9) / 18;
        // Bits 0x40 and 0x80 of the base tile must both be clear for a bomb to be dropped here.
        if ((baseMap[tileY * 13 + tileX] & 0xC0) == 0) {
            if (effectActive[unit] != 2) {
                // A bomb is considered when effect 3 is active, when a neighbour in mapFlags is
                // exactly 256, or when chase is true.
                if ((effectActive[unit] == 3) || mapFlags[tileY * 13 + tileX - 1] == 256 || mapFlags[tileY * 13 + tileX + 1] == 256 || mapFlags[tileY * 13 + tileX - 13] == 256 || mapFlags[tileY * 13 + tileX + 13] == 256 || chase) {
                    int mb = maxBombs[unit];
                    // Once tick reaches 6 while enemyAlive[0] holds, the unit is limited to one
                    // bomb.
                    if (enemyAlive[0] && tick >= 6) {
                        mb = 1;
                    }
                    // A value below 128 means no bit from 0x80 up is set, so the cell carries
                    // neither a bomb mark nor another unit's 0x800 mark.
                    if (bombsPlaced[unit] < mb && mapFlags[tileY * 13 + tileX] < 128) {
                        int cellX = (playerX[unit] + 9) / 18;
                        int cellY = (playerY[unit] + 9) / 18;
                        int tile = mapFlags[cellY * 13 + cellX];
                        // pretend the bomb is already placed to test for an escape route
                        mapFlags[cellY * 13 + cellX] = 128;
                        int range = attack[unit];
                        // These loops have empty bodies. Each walks outward up to range cells and
                        // stops at the first cell for which blockCell returns true, so only the
                        // calls' own effects matter.
                        for (int step = 1; step <= range && (!blockCell(cellX, cellY - 1 * step)); step++);
                        for (int step = 1; step <= range && (!blockCell(cellX, cellY + 1 * step)); step++);
                        for (int step = 1; step <= range && (!blockCell(cellX - 1 * step, cellY)); step++);
                        for (int step = 1; step <= range && (!blockCell(cellX + 1 * step, cellY)); step++);
                        int j = 0;
                        for (int k = 0; k < 143; k++) {
                            tileDirty[k] = 0;
                        }
                        // Each search starts with a fresh visited map and the unit's own cell
                        // pre-marked, so no route passes back through the bomb cell.
                        tileDirty[tileY * 13 + tileX] = 1;
                        // menuX is indexed with unit - 1, so unit must be at least 1 wherever
                        // these searches run.
                        j += this.reachCost(tileX, tileY - 1, moveCosts[menuX[unit - 1]], 0);
                        for (int k = 0; k < 143; k++) {
                            tileDirty[k] = 0;
                        }
                        tileDirty[tileY * 13 + tileX] = 1;
                        j += this.reachCost(tileX - 1, tileY, moveCosts[menuX[unit - 1]], 0);
                        for (int k = 0; k < 143; k++) {
                            tileDirty[k] = 0;
                        }
                        tileDirty[tileY * 13 + tileX] = 1;
                        j += this.reachCost(tileX, tileY + 1, moveCosts[menuX[unit - 1]], 0);
                        for (int k = 0; k < 143; k++) {
                            tileDirty[k] = 0;
                        }
                        tileDirty[tileY * 13 + tileX] = 1;
                        j += this.reachCost(tileX + 1, tileY, moveCosts[menuX[unit - 1]], 0);
                        // Any positive total from the four directions allows the bomb; effect 3
                        // allows it regardless.
                        if (j > 0 || effectActive[unit] == 3) {
                            j = 1;
                        } else {
                            j = 0;
                        }
                        mapFlags[cellY * 13 + cellX] = tile;
                        if (j == 1) {
                            // The anchor is the centre of the bomb cell (cell * 18 + 9). moveUnit
                            // keeps letting the unit move out of this cell and drops the anchor
                            // once it stands in another cell.
                            anchorX[unit] = (playerX[unit] + 9) / 18 * 18 + 9;
                            anchorY[unit] = (playerY[unit] + 9) / 18 * 18 + 9;
                            Bomb bomb = new Bomb(tileX * 18 + 9, tileY * 18 + 9, effectActive[unit] == 1 ? 1 : attack[unit], (powerFlags[unit] & 1) == 1, unit);
                            // Each owner gets at most one remote bomb: a new bomb becomes remote
                            // with fuse 8 only if this unit has no remote bomb in the list.
                            if ((powerFlags[unit] & 0x10) != 0) {
                                if (!bombs.isEmpty()) {
                                    tile = 0;
                                    for (int n = 0; n < bombs.size(); n++) {
                                        Bomb placed = (Bomb) bombs.elementAt(n);
                                        if (placed.remote && placed.owner == unit) {
                                            tile = 1;
                                        }
                                    }
                                    if (tile == 0) {
                                        bomb.remote = true;
                                        bomb.fuse = 8;
                                    }
                                } else {
                                    bomb.remote = true;
                                    bomb.fuse = 8;
                                }
                            }
                            bombs.addElement(bomb);
                            bombsPlaced[unit]++;
                            // (tileX * 18 + 9) / 18 is tileX again (4 * 18 + 9 = 81, and 81 / 18 =
                            // 4), so this tests bit 0x20 of the bomb's own cell.
                            if ((baseMap[(tileY * 18 + 9) / 18 * 13 + (tileX * 18 + 9) / 18] & 0x20) != 0) {
                                this.triggerBomb((tileX * 18 + 9) / 18, (tileY * 18 + 9) / 18);
                            }
                        }
                    }
                }
            }
        }
    }

    // Moves the unit one step in its current direction, sliding around corners.
    private void moveUnit(int unit) {
        int l = 0;
        int k = 0;
        // anchorX / 18 recovers the anchored cell because the anchor is stored as cell * 18 + 9.
        if ((playerX[unit] + 9) / 18 != anchorX[unit] / 18 || (playerY[unit] + 9) / 18 != anchorY[unit] / 18) {
            anchorX[unit] = anchorY[unit] = -1;
        }
        if (entityMode[unit] == 1) {
            l = 0;
            k = 0;
            // The walk frame cycles 0 to 3.
            animFrame2[unit]++;
            animFrame2[unit] &= 3;
            // Moving left probes two points 10 pixels past the centre, one 4 pixels above it and
            // one 4 below. A probe is clear when its tile value is below 128.
            int i = baseMap[(playerY[unit] + 9 - 4) / 18 * 13 + (playerX[unit] + 9 - 10) / 18];
            int j = baseMap[(playerY[unit] + 9 + 4) / 18 * 13 + (playerX[unit] + 9 - 10) / 18];
            if (i < 128) {
                l = 1;
            }
            if (j < 128) {
                k = 1;
            }
            // If the unit is off the tile grid and its position before this step rounds to the
            // anchored cell, both probes count as clear. This lets it leave that cell even when
            // the cell is blocked.
            if (playerX[unit] % 18 != 0 && (playerX[unit] - entityDelay[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] + 9) / 18 == anchorY[unit] / 18) {
                l = 1;
                k = 1;
            }
            // With both probes clear the unit moves straight and y snaps to the nearest row. With
            // one clear it still moves, but y snaps with an entityDelay bias towards the clear
            // probe's side.
            if (l + k == 2) {
                playerX[unit] -= entityDelay[unit];
                playerY[unit] = (playerY[unit] + 9) / 18 * 18;
            } else if (l == 1 && k == 0) {
                playerX[unit] -= entityDelay[unit];
                playerY[unit] = (playerY[unit] + 9 - entityDelay[unit]) / 18 * 18;
            } else if (l == 0 && k == 1) {
                playerX[unit] -= entityDelay[unit];
                playerY[unit] = (playerY[unit] + 9 + entityDelay[unit]) / 18 * 18;
            }
            // The tile now under the leading edge stops the unit as follows: 512 always stops it,
            // 256 stops it unless powerFlags bit 4 is set, and bit 0x80 stops it unless powerFlags
            // bit 2 is set. Stopping snaps x to the nearest cell.
            i = baseMap[(playerY[unit] + 9) / 18 * 13 + playerX[unit] / 18];
            if (i == 512) {
                playerX[unit] = (playerX[unit] + 9) / 18 * 18;
            } else if (i == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                }
            } else if ((i & 0x80) != 0) {
                if ((powerFlags[unit] & 2) == 0) {
                    playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                }
            }
        }
        // Right (3) mirrors left, with the probes 10 pixels to the right.
        if (entityMode[unit] == 3) {
            l = 0;
            k = 0;
            animFrame2[unit]++;
            animFrame2[unit] &= 3;
            int i = baseMap[(playerY[unit] + 9 - 4) / 18 * 13 + (playerX[unit] + 9 + 10) / 18];
            int j = baseMap[(playerY[unit] + 9 + 4) / 18 * 13 + (playerX[unit] + 9 + 10) / 18];
            if (i < 128) {
                l = 1;
            }
            if (j < 128) {
                k = 1;
            }
            if (playerX[unit] % 18 != 0 && (playerX[unit] + entityDelay[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] + 9) / 18 == anchorY[unit] / 18) {
                l = 1;
                k = 1;
            }
            if (l + k == 2) {
                playerX[unit] += entityDelay[unit];
                playerY[unit] = (playerY[unit] + 9) / 18 * 18;
            } else if (l == 1 && k == 0) {
                playerX[unit] += entityDelay[unit];
                playerY[unit] = (playerY[unit] + 9 - entityDelay[unit]) / 18 * 18;
            } else if (l == 0 && k == 1) {
                playerX[unit] += entityDelay[unit];
                playerY[unit] = (playerY[unit] + 9 + entityDelay[unit]) / 18 * 18;
            }
            // Moving right, the leading edge lies in cell (x + 18) / 18, and a stop floors x to
            // the current cell instead of rounding.
            i = baseMap[(playerY[unit] + 9) / 18 * 13 + (playerX[unit] + 18) / 18];
            if (i == 512) {
                playerX[unit] = playerX[unit] / 18 * 18;
            } else if (i == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerX[unit] = playerX[unit] / 18 * 18;
                }
            } else if ((i & 0x80) != 0) {
                if ((powerFlags[unit] & 2) == 0) {
                    playerX[unit] = playerX[unit] / 18 * 18;
                }
            }
        }
        // Up (0) is the same test turned a quarter: the probes are 10 pixels above, 4 to either
        // side, and the slide happens on x.
        if (entityMode[unit] == 0) {
            l = 0;
            k = 0;
            animFrame2[unit]++;
            animFrame2[unit] &= 3;
            int i = baseMap[(playerY[unit] + 9 - 10) / 18 * 13 + (playerX[unit] + 9 - 4) / 18];
            int j = baseMap[(playerY[unit] + 9 - 10) / 18 * 13 + (playerX[unit] + 9 + 4) / 18];
            if (i < 128) {
                l = 1;
            }
            if (j < 128) {
                k = 1;
            }
            if (playerY[unit] % 18 != 0 && (playerX[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] - entityDelay[unit] + 9) / 18 == anchorY[unit] / 18) {
                l = 1;
                k = 1;
            }
            if (l + k == 2) {
                playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                playerY[unit] -= entityDelay[unit];
            } else if (l == 1 && k == 0) {
                playerX[unit] = (playerX[unit] + 9 - entityDelay[unit]) / 18 * 18;
                playerY[unit] -= entityDelay[unit];
            } else if (l == 0 && k == 1) {
                playerX[unit] = (playerX[unit] + 9 + entityDelay[unit]) / 18 * 18;
                playerY[unit] -= entityDelay[unit];
            }
            i = baseMap[playerY[unit] / 18 * 13 + (playerX[unit] + 9) / 18];
            if (i == 512) {
                playerY[unit] = (playerY[unit] + 9) / 18 * 18;
            } else if (i == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerY[unit] = (playerY[unit] + 9) / 18 * 18;
                }
            } else if ((i & 0x80) != 0) {
                if ((powerFlags[unit] & 2) == 0) {
                    playerY[unit] = (playerY[unit] + 9) / 18 * 18;
                }
            }
        }
        // Down (2) mirrors up.
        if (entityMode[unit] == 2) {
            l = 0;
            k = 0;
            animFrame2[unit]++;
            animFrame2[unit] &= 3;
            int i = baseMap[(playerY[unit] + 9 + 10) / 18 * 13 + (playerX[unit] + 9 - 4) / 18];
            int j = baseMap[(playerY[unit] + 9 + 10) / 18 * 13 + (playerX[unit] + 9 + 4) / 18];
            if (i < 128) {
                l = 1;
            }
            if (j < 128) {
                k = 1;
            }
            if (playerY[unit] % 18 != 0 && (playerX[unit] + 9) / 18 == anchorX[unit] / 18 && (playerY[unit] + entityDelay[unit] + 9) / 18 == anchorY[unit] / 18) {
                l = 1;
                k = 1;
            }
            if (l + k == 2) {
                playerX[unit] = (playerX[unit] + 9) / 18 * 18;
                playerY[unit] += entityDelay[unit];
            } else if (l == 1 && k == 0) {
                playerX[unit] = (playerX[unit] + 9 - entityDelay[unit]) / 18 * 18;
                playerY[unit] += entityDelay[unit];
            } else if (l == 0 && k == 1) {
                playerX[unit] = (playerX[unit] + 9 + entityDelay[unit]) / 18 * 18;
                playerY[unit] += entityDelay[unit];
            }
            i = baseMap[(playerY[unit] + 18) / 18 * 13 + (playerX[unit] + 9) / 18];
            if (i == 512) {
                playerY[unit] = playerY[unit] / 18 * 18;
            } else if (i == 256) {
                if ((powerFlags[unit] & 4) == 0) {
                    playerY[unit] = playerY[unit] / 18 * 18;
                }
            } else if ((i & 0x80) != 0) {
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
        // On a safe cell pickDirection alone decides. Its result is kept in pathScore along with
        // the position, and lastDir changes only for a real direction.
        if (isSafe(cellX, cellY)) {
            scores[0] = this.pickDirection(unit, cellX, cellY);
            pathScore[unit] = scores[0];
            savedX[unit] = playerX[unit];
            savedY[unit] = playerY[unit];
            if (scores[0] >= 0) {
                lastDir[unit] = scores[0];
            }
            return scores[0];
        } else if (tick < 6 && phase == 0) {
            scores[0] = this.escapeDirection(unit, cellX, cellY);
            lastDir[unit] = scores[0];
            return scores[0];
        } else {
            // tileDirty is not cleared between these five searches. hereScore and then up, left,
            // down and right claim shared cells in that order, so a later direction scores nothing
            // for a cell an earlier one already visited. hereScore uses zero steps, so only the
            // unit's own cell is scored.
            int hereScore = this.pathCost(cellX, cellY, menuX[unit - 1], 0, 0);
            // A neighbour with bit 0x80, 0x200 or 0x100 set is not searched and scores -65535.
            if ((mapFlags[(cellY - 1) * 13 + cellX] & 0x80) == 0 && (mapFlags[(cellY - 1) * 13 + cellX] & 0x200) == 0 && (mapFlags[(cellY - 1) * 13 + cellX] & 0x100) == 0) {
                scores[0] = this.pathCost(cellX, cellY - 1, menuX[unit - 1], moveCosts[menuX[unit - 1]], 0);
            } else {
                scores[0] = -65535;
            }
            if ((mapFlags[cellY * 13 + cellX - 1] & 0x80) == 0 && (mapFlags[cellY * 13 + cellX - 1] & 0x200) == 0 && (mapFlags[cellY * 13 + cellX - 1] & 0x100) == 0) {
                scores[1] = this.pathCost(cellX - 1, cellY, menuX[unit - 1], moveCosts[menuX[unit - 1]], 1);
            } else {
                scores[1] = -65535;
            }
            if ((mapFlags[(cellY + 1) * 13 + cellX] & 0x80) == 0 && (mapFlags[(cellY + 1) * 13 + cellX] & 0x200) == 0 && (mapFlags[(cellY + 1) * 13 + cellX] & 0x100) == 0) {
                scores[2] = this.pathCost(cellX, cellY + 1, menuX[unit - 1], moveCosts[menuX[unit - 1]], 2);
            } else {
                scores[2] = -65535;
            }
            if ((mapFlags[cellY * 13 + cellX + 1] & 0x80) == 0 && (mapFlags[cellY * 13 + cellX + 1] & 0x200) == 0 && (mapFlags[cellY * 13 + cellX + 1] & 0x100) == 0) {
                scores[3] = this.pathCost(cellX + 1, cellY, menuX[unit - 1], moveCosts[menuX[unit - 1]], 3);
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

            // The unit stays put when even the best neighbour scores below its own cell.
            if (scores[0] < hereScore) {
                return -1;
            } else {
                if (scores[0] < 0) {
                    // every direction is bad: go where the most cells are reachable
                    for (int p = 0; p < 143; ++p) {
                        tileDirty[p] = 0;
                    }

                    // Each count here starts from a cleared visited map, so directions do not
                    // share cells, unlike the scoring above.
                    tileDirty[cellX + cellY * 13] = 1;
                    scores[0] = this.countReachable(cellX, cellY - 1, moveCosts[menuX[unit - 1]], 0);

                    for (int p = 0; p < 143; ++p) {
                        tileDirty[p] = 0;
                    }

                    tileDirty[cellX + cellY * 13] = 1;
                    scores[1] = this.countReachable(cellX - 1, cellY, moveCosts[menuX[unit - 1]], 0);

                    for (int p = 0; p < 143; ++p) {
                        tileDirty[p] = 0;
                    }

                    tileDirty[cellX + cellY * 13] = 1;
                    scores[2] = this.countReachable(cellX, cellY + 1, moveCosts[menuX[unit - 1]], 0);

                    for (int p = 0; p < 143; ++p) {
                        tileDirty[p] = 0;
                    }

                    tileDirty[cellX + cellY * 13] = 1;
                    scores[3] = this.countReachable(cellX + 1, cellY, moveCosts[menuX[unit - 1]], 0);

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
                    // colorOrder gives the opposite direction. Taking the runner-up when the best
                    // choice is the opposite of lastDir prevents an immediate reversal.
                    if (order[0] == colorOrder[lastDir[unit]]) {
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
        // A cell already visited adds nothing, so each cell is scored once per cleared tileDirty.
        if (tileDirty[y * 13 + x] == 1) {
            return total;
        } else {
            tileDirty[y * 13 + x] = 1;
            // The checks run in priority order. Bit 0x20 costs -8000 and still spreads; values 0
            // and 1 add 20; 0x400, 0x800 and 0x40 add their per-type cost and spread; 0x80, 0x100
            // and 0x200 end the branch.
            if ((mapFlags[y * 13 + x] & 0x20) != 0) {
                total -= 8000;
            } else if (mapFlags[y * 13 + x] < 2) {
                total += 20;
            } else if ((mapFlags[y * 13 + x] & 0x400) != 0) {
                total += costSoft[type];
            } else {
                if ((mapFlags[y * 13 + x] & 0x80) != 0) {
                    total += costHard[type];
                    return total;
                }

                if ((mapFlags[y * 13 + x] & 0x800) != 0) {
                    total += costItem[type];
                } else {
                    if ((mapFlags[y * 13 + x] & 0x100) != 0) {
                        // This cost grows with the steps left, so such a cell near the start
                        // weighs more than one farther out.
                        total += steps * cooldownTable[type];
                        return total;
                    }

                    if ((mapFlags[y * 13 + x] & 0x40) != 0) {
                        total += costDoor[type];
                    } else if ((mapFlags[y * 13 + x] & 0x200) != 0) {
                        return total;
                    }
                }

            }

            // With steps 3 (every moveCosts entry) the search reaches at most three moves beyond
            // the starting neighbour.
            if (steps > 0) {
                // from is the first step's direction and stays fixed through the recursion, so the
                // search never moves opposite to it: from 0 (up) never goes down, from 1 (left)
                // never goes right, and so on. The bounds keep recursion inside rows 0 to 9 and
                // columns 0 to 11.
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
        if (tileDirty[y * 13 + x] == 1) {
            return count;
        } else {
            tileDirty[y * 13 + x] = 1;
            // A 0x20 cell is neither counted nor passed through.
            if ((mapFlags[y * 13 + x] & 0x20) != 0) {
                return count;
            } else {
                if (mapFlags[y * 13 + x] < 2) {
                    ++count;
                } else if ((mapFlags[y * 13 + x] & 0x400) != 0) {
                    ++count;
                } else {
                    // Cells with 0x80, 0x100 or 0x200 stop the count. A cell carrying only another
                    // unit's 0x800 mark is not counted but is passed through.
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
                    // Unlike pathCost, all four neighbours are tried here; the caller pre-marks
                    // the unit's cell so the count does not run back through it.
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
