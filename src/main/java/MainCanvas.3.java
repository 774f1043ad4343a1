import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Per-entity arrays are indexed 0 to 3, and entity 0 is the one driven by the keys. playerX and
 * playerY are top-left pixel positions on the map grid.
 */
public class MainCanvas extends Canvas implements PlayerListener, CommandListener {

	public static int colorMode = 0;
	public static String message;
    public static int deviceModel = 0;
    public static Image fontImage;
	public static int bannerHeight = 24;

    public GameController controller;

    public static int levelIndex; // 关卡索引
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetY;
    public static int boardX;
    public static int boardY;
    public static int mapOriginX;
    public static int mapOriginY;

    // 图像资源
    public Graphics graphics;
    public Image[] sprites = new Image[151];
    public Image[] backgrounds = new Image[4];
    // 事件
    public int keyStates; // 按键状态
    public int keyEvents; // 按键事件

    public Vector bombs;

    public int activeCount;
    public int gameState; // 当前状态
    public int blinkTimer;
    public int gameMode; // 子状态

	public int[] cellCol;
	public int[] cellRow;
	public int[] bonusFlags;
    public int[] anchorX;
    public int[] anchorY;
    public int bombCount;

    // 爆炸格子的图像偏移
    public final int[] explosionFrames;

    public int[] cells;
    public int[] baseMap;
    public int[] powerFlags;
    public int[] attack;
    public int[] maxBombs;
    public int[] bombsPlaced;
    public int[] playerX;
    public int[] playerY;
    public int[] entityMode;
	public int[] animFrame2;
	public boolean[] enemyAlive;
	public int[] entityDelay;
	public int[] effectActive;
	public int[] effectTimer;
	public int[] effectValue;

    /**
     * 从右向左逐位绘制数字
     */
    public void drawNumber(Graphics g, int x, int y, int v, int bitCount) {

        // x is decremented before each digit, so the rightmost digit is drawn 9 pixels left of x,
        // and leading zeros fill bitCount places. v 42, bitCount 3, x 100 draws 2 at 91, 4 at 82
        // and 0 at 73, using digit sprites 76 to 85.
        for (int i = 0; i < bitCount; i++) {
            drawImage(g, sprites, 76 + (v % 10), x -= 9, y);
            v /= 10;
        }
    }

    /**
     * 绘制边框
     */
    public void drawBorders(Graphics g) {
        if (offsetY > 0) {
        	drawImage(g, sprites, 93, boardX, offsetY); 
        	drawImage(g, sprites, 93, boardX, screenHeight - bannerHeight - offsetY -240);             
        	drawImage(g, sprites, 93, 237+boardX, offsetY); 
        	drawImage(g, sprites, 93, 237+boardX, screenHeight - bannerHeight - offsetY -240);
        	
        	drawImage(g, sprites, 150, boardX, offsetY); 
        	drawImage(g, sprites, 150, boardX, screenHeight - bannerHeight - offsetY -242+238);
        } else {
        	drawImage(g, sprites, 93, boardX, 0 + boardY); 
        	drawImage(g, sprites, 93, 237+boardX, 0 + boardY);
        }
    }
    /**
     *  绘制地图
     */
    public void drawMap() {
    	graphics.setColor(0,106,96);
    	  graphics.fillRect(0, 0, screenWidth,screenHeight - bannerHeight);
        // 绘制游戏区域边框
        drawImage(graphics,  backgrounds,0, 3+boardX, 42+boardY);
        //绘制地图
        for (int i = 1; i < 10; i++) {
        	// s is the start of row i. Only rows 1–9 and columns 1–11 are drawn, with cell (j, i)
        	// at mapOrigin + (j-1)*18.
        	int s = 13*i;
			for (int j = 1; j < 12; j++) {
				int tile = baseMap[s+j];
				// 256 is tested before the bit tests. Tiles from 257 to 511 are explosion cells
				// drawn from explosionFrames by their low 3 bits.
				if (tile == 256) {
                  drawImage(graphics,backgrounds,  1, mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				
				} else if ((tile & 0x80) != 0) {
					// 每个炸弹都绘制一次该格子
					for (int x = 0; x < bombs.size(); x++) {
					// With an empty bomb list a 0x80 cell draws nothing. A kicked bomb in this
					// cell selects sprite 66 plus the low bits; otherwise sprite 63 plus the low
					// bits is used.
					Bomb bomb = ((Bomb) bombs.elementAt(x));
					if (bomb.kicked && ((bomb.x/18) == j) && ((bomb.y / 18) == i)) {
	                    drawImage(graphics, sprites, 66 + (tile - 0x80),
	                    		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
	                    } else {
	                    	drawImage(graphics, sprites, 63 + (tile - 0x80),
		                    		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
	                    }
					}
				} else if (tile == 2) {
	                    drawImage(graphics, sprites, 112,  mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				} else if ((tile & 0x40) != 0) {
					if ((tile & 0x20) == 0) {
						if ((tile & 0x0f) != 0) {
	                        drawImage(graphics, sprites, 100 + (tile & 0x0f) - 1,
	                        		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
	                    }
					} else {
		                  drawImage(graphics, sprites, 113 + ((tile & 0x0f) >> 2),
		                		  mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
					}
				} else if ((tile & 0x20) != 0) {
					drawImage(graphics, sprites, 69 + (tile & 0x07),
							mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				} else if (tile > 256 && tile < 512) {
                    drawImage(graphics, backgrounds, 1 + explosionFrames[(tile & 0x07)],
                    		mapOriginX + ((j - 1) * 18), mapOriginY + ((i - 1) * 18));
				}
			}
		}	
    }

    public void drawPanel(int x, int y, int w, int h) {
        x = (x) * 240 / 240;
        y = (y) * 240 / 240;
        w = (w) * 240 / 240;
        h = h * 240 / 240;
        // Passing h as the band count gives one band per pixel row.
        fillGradient(graphics, x, y, w, h, 140, 140, 200, 0, 0, 255, h);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

	public void fillGradient(Graphics g, int x, int y, int width, int height,
            int rInitial, int gInitial, int bInitial, int rFinal, int gFinal,
            int bFinal, int j) {
        int redAverage = 0;
        int greenAverage = 0;
        int blueAverage = 0;
        // The height is cut into j bands and the remainder goes to the first band. Height 10 with
        // j 3 gives bands of 4, 3 and 3 starting at y, y+4 and y+7. A j of zero throws
        // ArithmeticException.
        int colorPassAmount = height / j;
        int remainingColorPass = height - colorPassAmount * j;
        for (int i = 0; i < j; i++) {
            // The color steps from the initial toward the final value but never reaches it, since
            // i / j stays below 1.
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

    public void updateGame() throws Exception {
        // 效果更新
        for (int i = 0; i < (12 * 11 + 11); ++i) {
            if ((cells[i] & 0x100) != 0) { // 0x100=爆炸
                int explosionPhase = (cells[i] & 0x0f);
                // A phase of zero is left as is, so a plain 256 tile stays. A cell with phase n
                // becomes empty after n ticks.
                if (explosionPhase != 0) {
                    if (--explosionPhase == 0) {
                        cells[i] = 0;
                    } else {
                        cells[i] = 0x100 | explosionPhase;
                    }
                }
            }
        }

        if (enemyAlive[0] && (gameState == 21||gameState == 14)) {
			if ((keyEvents & 0x00000c00) != 0 || (keyEvents & 0x00200000) != 0) { 
				detonateBomb();
			}
		}
        
        updateBombs();
        
        // Collision, pickup and drawMap read baseMap, so it is refreshed from cells after the
        // explosion countdown and updateBombs, and before spreadBlast.
        System.arraycopy(cells, 0, baseMap, 0, 12 * 11 + 11);
        spreadBlast();
        // Once the player's center leaves the cell of the bomb just placed, the anchor is cleared.
        // In Java -1 / 18 is 0, so a cleared anchor compares equal to row or column 0, which
        // drawMap never draws (it covers rows 1–9 and columns 1–11).
        if ((playerX[0] + 9) / 18 != anchorX[0] / 18 || (playerY[0] + 9) / 18 != anchorY[0] / 18) {
			anchorX[0] = anchorY[0] = -1;		}
        // The four direction blocks are separate ifs, so two held directions move the player on
        // both axes in one tick, in the order left, right, up, down.
        if (enemyAlive[0] && (gameState == 21 || gameState == 14)){
			if ((keyStates & 0x00000010) != 0 || (keyStates & 0x00010000) != 0) { // 向左移动
				int pass1 = 0; // 通过标志1
	            int pass2 = 0; // 通过标志2
	            entityMode[0] = 1;
	            ++animFrame2[0];
                animFrame2[0] &= 0x03;
	            // 向左
	            int tile1 = baseMap[(((playerY[0] + 9) - (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) - 10) / 18)];
	            int tile2 = baseMap[(((playerY[0] + 9) + (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) - 10) / 18)];

	            // Kick applies only when the player's top-left cell differs from the anchor cell,
	            // so walking off a freshly placed bomb does not kick it. The target is the center
	            // of the cell ahead, and entityMode carries the direction (0 up, 1 left, 2 down, 3
	            // right).
	            if ((powerFlags[0] & 0x08) != 0 && ((anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18))) {
	                // 踢炸弹
	                if (tile1 < 256) {pass1 = 1;}
	                if (tile2 < 256) {pass2 = 1;}

	                kickBomb((((playerX[0] + 9) - 10) / 18) * 18 + (18 >> 1), 
	                	(((playerY[0] + 9)) / 18) * 18 + (18 >> 1), entityMode[0]);
	            }
	            // Power 0x02 passes any tile below 256, bombs included. Power 0x04 passes tiles
	            // below 512 that lack the bomb bit, so only 512 and bombs stay solid. Tiles below
	            // 128 are always open.
	            if ((powerFlags[0] & 0x02) != 0) {
	                if (tile1 < 256) {pass1 = 1;}
	                if (tile2 < 256) {pass2 = 1;}

	            }
	            if ((powerFlags[0] & 0x04) != 0) {
	                if ((tile1 < 512 && (tile1 & 0x80) == 0)) {pass1 = 1;}
	                if ((tile2 < 512 && (tile2 & 0x80) == 0)) {pass2 = 1;}
	            }

	            if (tile1 < 128) {pass1 = 1;}
	            if (tile2 < 128) {pass2 = 1;}
	            
	            // While the player is still inside the anchor cell (the bomb just dropped), both
	            // probes pass, so he can walk off that bomb even though its tile has 0x80 set.
	            if (((playerX[0] % 18) != 0 && ((playerX[0]-entityDelay[0]+9) / 18) == (anchorX[0] / 18) && ((playerY[0] + 9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	        	} 
                // With one probe blocked the player still advances and is snapped toward the open
                // side, which lets him slide round corners. Example with entityDelay 2 and y 28:
                // upper open gives (28+9-2)/18*18 = 18, lower open gives (28+9+2)/18*18 = 36. With
                // both probes blocked nothing moves.
                if (pass1 + pass2 == 2) {
                    playerX[0] = playerX[0] - entityDelay[0];
                    playerY[0] = ((playerY[0] + 9) / 18) * 18;
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = playerX[0] - entityDelay[0];
                    playerY[0] = (((playerY[0] + 9) - entityDelay[0]) / 18) * 18;
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = playerX[0] - entityDelay[0];
                    playerY[0] = ((playerY[0] + 9 + entityDelay[0]) / 18) * 18;
                }
               // X坐标对齐
                int tile3 = baseMap[(((playerY[0] + 9) / 18) * 13) + (playerX[0] / 18)];
                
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
			if ((keyStates & 0x00000040) != 0 || (keyStates & 0x00040000) != 0) { // 向右移动    		
				int pass1 = 0; // 通过标志1
	            int pass2 = 0; // 通过标志2	 

	            entityMode[0] = 3;
	            ++animFrame2[0];
                animFrame2[0] &= 0x03;

	            int tile4 = baseMap[(((playerY[0] + 9) - (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) + 10) / 18)];
	            int tile5 = baseMap[(((playerY[0] + 9) + (18 >> 2)) / 18) * 13 + (((playerX[0] + 9) + 10) / 18)];
	            
	            if ((powerFlags[0] & 0x08) != 0 && (anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18)) {
	                // 踢炸弹
	                if (tile4 < 256) {pass1 = 1;}
	                if (tile5 < 256) {pass2 = 1;}

	                kickBomb(((playerX[0] + 9 + 10) / 18) * 18 + (18 >> 1), 
	                		(((playerY[0] + 9) / 18) * 18 + (18>>1)), entityMode[0]);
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

	            if (((playerX[0] % 18) != 0 && ((playerX[0]+entityDelay[0]+9) / 18) == (anchorX[0] / 18) && ((playerY[0] + 9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	            } 

                if (pass1 + pass2 == 2) {
                    playerX[0] = playerX[0] + entityDelay[0];
                    playerY[0] = ((playerY[0] + 9) / 18) * 18;
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = playerX[0] + entityDelay[0];
                    playerY[0] = (((playerY[0] + 9) - entityDelay[0]) / 18) * 18;
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = playerX[0] + entityDelay[0];
                    playerY[0] = ((playerY[0] + 9 + entityDelay[0]) / 18) * 18;
                }
                // X坐标对齐
                int tile6 = baseMap[(((playerY[0] + 9) / 18) * 13) + ((playerX[0] + 18) / 18)];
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
			if ((keyStates & 0x00000004) != 0 || (keyStates & 0x00020000) != 0) { // 向上移动
				int pass1 = 0; 
	            int pass2 = 0; 

	            entityMode[0] = 0;
	            ++animFrame2[0];
                animFrame2[0] &= 0x03;

	            int tile7 = baseMap[(((playerY[0] + 9) - 10) / 18) * 13 + (((playerX[0] + 9) - (18 >> 2)) / 18)];
	            int tile8 = baseMap[(((playerY[0] + 9) - 10) / 18) * 13 + (((playerX[0] + 9) + (18 >> 2)) / 18)];

	            if ((powerFlags[0] & 0x08) != 0 && (anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18)) {
	                // 踢炸弹
	                if (tile7 < 256) {pass1 = 1;}
	                if (tile8 < 256) {pass2 = 1;}

	                kickBomb(((playerX[0] + 9) / 18) * 18 + (18 >> 1), 
	                		(((playerY[0] + 9 - 10) / 18) * 18 + (18 >> 1)), entityMode[0]);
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
	            if (((playerY[0] % 18) != 0 && ((playerX[0] + 9) / 18) == (anchorX[0] / 18) && ((playerY[0]-entityDelay[0]+9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	            } 
                if (pass1 + pass2 == 2) {
                    playerX[0] = ((playerX[0] + 9) / 18) * 18;
                    playerY[0] = playerY[0] - entityDelay[0];
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = (((playerX[0] + 9) - entityDelay[0]) / 18) * 18;
                    playerY[0] = playerY[0] - entityDelay[0];
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = (((playerX[0] + 9) + entityDelay[0]) / 18) * 18;
                    playerY[0] = playerY[0] - entityDelay[0];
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
			if ((keyStates & 0x00000100) != 0 || (keyStates & 0x00080000) != 0) { // 向下移动
				int pass1 = 0; 
	            int pass2 = 0; 

	            entityMode[0] = 2;
	            ++animFrame2[0];
                animFrame2[0] &= 0x03;

	            int tile10 = baseMap[((((playerY[0] + 9) + 10) / 18) * 13) + ((((playerX[0] + 9) - (18 >> 2)) / 18))];
	            int tile11 = baseMap[((((playerY[0] + 9) + 10) / 18) * 13) + ((((playerX[0] + 9) + (18 >> 2)) / 18))];

	            if ((powerFlags[0] & 0x08) != 0 && (anchorX[0] / 18 != playerX[0] / 18 || anchorY[0] / 18 != playerY[0] / 18)) {
	                // 踢炸弹
	                if (tile10 < 256) {pass1 = 1;}
	                if (tile11 < 256) {pass2 = 1;}

	                kickBomb((((playerX[0] + 9) / 18) * 18) + (18 >> 1), 
	                		(((playerY[0] + 9 + 10) / 18) * 18) + (18 >> 1), entityMode[0]);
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
	            if (((playerY[0] % 18) != 0 &&((playerX[0] + 9) / 18) == (anchorX[0] / 18) && ((playerY[0]+entityDelay[0] + 9) / 18) == anchorY[0] / 18)) {
	            	pass1 = pass2 = 1;
	            } 
                if (pass1 + pass2 == 2) {
                    playerX[0] = ((playerX[0] + 9) / 18) * 18;
                    playerY[0] = playerY[0] + entityDelay[0];
                } else if (pass1 == 1 && pass2 == 0) {
                    playerX[0] = (((playerX[0] + 9) - entityDelay[0]) / 18) * 18;
                    playerY[0] = playerY[0] + entityDelay[0];
                } else if (pass1 == 0 && pass2 == 1) {
                    playerX[0] = (((playerX[0] + 9) + entityDelay[0]) / 18) * 18;
                    playerY[0] = playerY[0] + entityDelay[0];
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
			if (effectActive[0] != 2) {
				if ((effectActive[0] == 3 || (keyEvents & 0x00000002) != 0 || (keyEvents & 0x00000008) != 0 || (keyEvents & 0x00000020) != 0 || (keyEvents & 0x00100000) != 0)
	                    && bombsPlaced[0] < maxBombs[0]) {
	                anchorX[0] = playerX[0] + (18 >> 1);
	                anchorY[0] = playerY[0] + (18 >> 1);
		            // A bomb is dropped only on a cell below 128, and the anchor is then snapped
		            // to that cell's center.
		            if (baseMap[(anchorY[0] / 18) * (13) + (anchorX[0] / 18)] < 128) {
		            	anchorX[0] = (anchorX[0] / 18) * 18 + (18 >> 1);
		            	anchorY[0] = (anchorY[0] / 18) * 18 + (18 >> 1);
		                Bomb bomb = new Bomb(anchorX[0], anchorY[0], effectActive[0] == 1 ? 1 : attack[0], (powerFlags[0] & 0x01) == 0x01, 0);
                        // With power 0x10 the new bomb gets kicked = true and type 0x08, unless
                        // some bomb in the list already has kicked set and timer 0.
                        if ((powerFlags[0] & 0x10) != 0) {
                            if (!bombs.isEmpty()) {
                                boolean hasStatic = false;
                                for (int i = 0; i < bombs.size(); i++) {
                                    Bomb b = (Bomb) bombs.elementAt(i);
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
		                // baseMap does not hold the new bomb yet, so this reads the cell as it
		                // was. If the cell carries 0x20, the bomb is triggered at once.
		                if ((baseMap[(anchorY[0] / 18) * (13) + (anchorX[0] / 18)] & 0x20) != 0) {
			                  triggerBomb(anchorX[0] / 18, anchorY[0] / 18);
		                }
		            }
	            }
	        }	        
		}

        // 拾取道具及碰撞检测
        for (int i = 0; i < 4; i++) {
			if (enemyAlive[i]) {
				int x, y;
				x = (playerX[i] + (18 >> 1)) / 18;
				y = (playerY[i] + (18 >> 1)) / 18;

				int tile = baseMap[y * (13) + x];
				// 0x40 without 0x20 is an item whose id is the low nibble. A 0x20 cell kills
				// whoever stands in it (see the else branch).
				if ((tile & 0x40) != 0 && (tile & 0x20) == 0) { 
					switch (tile & 0x0f) {
					case 0x01:
						// Caps are attack 8, maxBombs 9 and entityDelay 10 pixels per tick.
						if (attack[i] < 8) {
							attack[i]++;
						}
						break;
					case 0x02:
						if (maxBombs[i] < 9) {
							maxBombs[i]++;
						}
						break;
					case 0x03:
						powerFlags[i] |= 0x01;
						break;
					case 0x04:
						// bombCount is a single field, not a per-entity one.
						bombCount++;
						break;
					case 0x05:
						powerFlags[i] |= 0x04;
						break;
					case 0x06:
						powerFlags[i] |= 0x02;
						break;
					case 0x07:
						attack[i] = 8;
						break;
					case 0x08:
						powerFlags[i] |= 0x10;
						break;
					case 0x09:
						powerFlags[i] |= 0x08;
						break;
					case 0x0a:
						blinkTimer = 150;
						break;
					case 0x0b:
						if (entityDelay[i] < 10) {
							entityDelay[i]++;
						}
						break;
					case 0x0c:
						// 随机效果
						effectTimer[i] = 300;
						effectActive[i] = randomBelow(5) + 1;
						effectValue[i] = entityDelay[i];
						if (effectActive[i] == 4) {
							entityDelay[i] = 18;
						}
						if (effectActive[i] == 5) {
							entityDelay[i] = 3;
						}
						break;
					default:
						break;
					}
					// 清除该格的道具记录
					for (int j = 0; j < activeCount; j++) {
						if (cellCol[j] == x && cellRow[j] == y) {
							bonusFlags[j] = 0; 
						}
					}
					cells[y * (13) + x] = 0;
					baseMap[y * (13) + x] = 0;
					gameMode = 1;
					playEffect(2,5);
				} else if ((tile & 0x20) != 0) { 
					// In state 14 the entity is removed. In state 21 a nonzero blinkTimer (set to
					// 150 by item 0x0a) prevents the switch to state 28.
					if (gameState == 14) {
						enemyAlive[i] = false;
					} else if (gameState == 21) {
						if (blinkTimer == 0) {
							enterState(28);
						}
					}
				}
			}
		}
    }

}
