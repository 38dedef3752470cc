import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    static GameScreen instance = null;
    static GameCanvas canvas;

    static InputHandler inputHandler = null;

    static boolean ready = false;
    
    String title;

    static boolean busy3 = false;

    static int stage = 1;
    static long timestamp = 0;

    int moveSpeed = 2;
    private TileMap board = new TileMap();

    int counter = 0;

    // ===== 对话文本 =====
    static String currentMessage = null;

    private static int cachedIndexA = -1, cachedIndexB = -1, cachedIndexC = -1;
    static boolean busy4 = false;
    private static String[] menuItems = null;
    

    private int offsetX = 0, lastTick = 0;

    private static int combo = 0;

    private static int menuIndex = 0;

    boolean enabled;

    private int alpha = 0;

    private static int menuCursor = 0;

    private static int tileW = 8, tileH = 9;
    static int frameCounter2 = 0;

    int value;

    private int cameraX, cameraY;
    static int state = 0;
    private int lastInput;

    Sequence currentSequence;

    static Image arrowImage2 = null;
    static Image cursorImage = null;
    private static Image arrowButton = null;

    private static Vector history = new Vector();

    private String[] events;

    Sequence[] actorsCopy;

    // ================= Task / Queue（任务队列）=================
    private Vector currentTask;     // 任务数据，从下标 4 起为事件批次
    private Vector currentBatch;    // Vector<Slot>：当前批事件
    private int queueIndex;


    Sprite player;

   
    Vector items2;

    private String[] optionLabels;

    private int countA;
    boolean hardMode;

    int attackPower, boxB, boxC;

    private Vector drawables;

    private int countC;

    private AnimationData menuAnim;
    private Image menuBackImage;

    private int enemyHp, hudB, damage;
    private boolean escaped;
    
    /**
     * Returns 1 when the move from (oldX, oldY) is blocked and 0 when it is free. action -1/0/1/2
     * moves left/up/right/down by distance; any other action tests the current position unchanged.
     */
    final int canMove(int action, int distance, int oldX, int oldY, Sprite node) {
        int proposedX = oldX;
        int proposedY = oldY;
        
        switch (action) {
           case -1:
              proposedX = oldX - distance;
              break;
           case 0:
              proposedY = oldY - distance;
              break;
           case 1:
              proposedX = oldX + distance;
              break;
           case 2:
              proposedY = oldY + distance;
        }
        
        AnimationData animationData = getAnimation(node);
        TileBounds framePosition = AnimationData.getFramePosition(animationData, node.sequenceNo, node.currentFrame);
        // The hit box is the current animation frame's rectangle offset from the proposed
        // position, so the result depends on sequenceNo and currentFrame at call time.
        int nodeX = proposedX + framePosition.lastX;
        int nodeY = proposedY + framePosition.lastY;
        // 角色 vs 角色
        if (this.actorsCopy != null) {
           // Every entry of actorsCopy is tested, including the moving node itself if it is
           // present in the array.
           for (int i = 0; i < this.actorsCopy.length; ++i) {
              AnimationData spriteAnim2 = getAnimation(this.actorsCopy[i]);
              TileBounds fp2 = AnimationData.getFramePosition(
                    spriteAnim2,
                    this.actorsCopy[i].sequenceNo,
                    this.actorsCopy[i].currentFrame
              );
              
              int x2 = this.actorsCopy[i].posX + fp2.lastX;
              int y2 = this.actorsCopy[i].posY + fp2.lastY;
              
              // AABB 碰撞检测
              if (rectsOverlap(nodeX, nodeY, framePosition.width, framePosition.height,
                    x2, y2, fp2.width, fp2.height)) {
                 return 1;
              }
           }
        }
        // 角色 vs 地图 tile（按包围盒计算 startCol/endRow 等）
       
        {
           int startCol = nodeX / TileMap.tileWidth;
           int endCol;

           // When the box starts exactly on a tile edge, extra columns come from width /
           // tileWidth. With tileWidth 16 and width 32 at x 32 this gives columns 2..4, so the
           // tile just past the right edge is also tested.
           if ((nodeX % TileMap.tileWidth) == 0) {
              endCol = startCol;
              if (framePosition.width > TileMap.tileWidth) {
                 endCol += framePosition.width / TileMap.tileWidth;
              }
           } else {
              // When the box starts mid-tile, the last column holds the right edge. With x 20,
              // width 16 and tileWidth 16 this gives columns 1..2.
              endCol = (nodeX + framePosition.width) / TileMap.tileWidth;
           }

           int startRow = nodeY / TileMap.tileHeight;
           int endRow;

           if ((nodeY % TileMap.tileHeight) == 0) {
              endRow = startRow;
              if (framePosition.height > TileMap.tileHeight) {
                 endRow += framePosition.height / TileMap.tileHeight;
              }
           } else {
              endRow = (nodeY + framePosition.height) / TileMap.tileHeight;
           }
           // One entry per covered tile, filled column by column. This assumes endCol >= startCol
           // and endRow >= startRow, which holds for non-negative coordinates.
           int[][] positions = new int[(endCol - startCol + 1) * (endRow - startRow + 1)][2];

           int k = 0;
           for (int i = startCol; i <= endCol; ++i) {
              for (int j = startRow; j <= endRow; ++j) {
                 positions[k][0] = i;
                 positions[k][1] = j;
                 ++k;
              }
           }
           
           // 检查每个涉及的 tile
           for (int i = 0; i < positions.length; i++) {
           	// 越界视为不可通行
           	if (positions[i][0] <= 0 || positions[i][0] >= this.board.columns - 1 ||
           	    positions[i][1] <= 0 || positions[i][1] >= this.board.rows - 1) {
           	    	return 1;
           		}

           	// The last layer is never checked, so tiles on it never block movement.
           	for (int n = 0; n < this.board.layers.length - 1; n++) {
           		short tile = this.board.layers[n][positions[i][0]][positions[i][1]];
           		if (n == 0) {
           				// A zero tile on the base layer is treated as a hole and blocks movement.
           				if (tile == 0) return 1;
           		
           		}
           				
           			// 普通墙体阻挡
           		if (this.board.getTileValue(tile) != 0) {
           			// In hardMode the player alone may pass tiles whose value is 1. Any other
           			// nonzero value still blocks.
           			if (!(node == this.player && this.hardMode && this.board.getTileValue(tile) == 1)) {
           				return 1;
           			}
           		}

           	}
           		
           }
        }
        return 0;
     }
     

    // 标记任务并执行下一批事件
    private void advanceQueue() {
       // Sets slot 2 of the task to "0", then replays the event batches from index 4. Indices 0 to
       // 3 hold task data and are not run.
       if (this.currentTask != null && this.currentTask.size() > 0) {
          String marker = String.valueOf(0);
          // The element is removed and then reinserted so the Vector keeps its size and ordering.
          this.currentTask.removeElementAt(2);
          this.currentTask.insertElementAt(marker, 2);
          
          this.queueIndex = 4;
          this.currentBatch = this.takeNextBatch();
          if (this.currentBatch != null) {
             // One history entry is recorded per batch run, keyed by the current state.
             String record = state + "@" + 0;
          
             history.addElement(record);
             this.runAll(this.currentBatch);
          }
       }
    }
    
    
    
    /**
     * Returns the batch at queueIndex and advances the index. It returns null once every batch is
     * used or when there is no task.
     */
    private Vector takeNextBatch() {
    	Vector batch = null;
    	if (this.currentTask != null) {
    		int totalBatches = this.currentTask.size();
    		if (this.queueIndex < totalBatches) {
    			batch = (Vector) this.currentTask.elementAt(this.queueIndex);
    			this.queueIndex++;
    	}
    }
    return batch;
}

    /**
     * Returns 0 or 2 when the vertical gap is larger, 1 when B is to the left, and -1 otherwise,
     * including an exact tie with B to the right or level.
     */
    private static int directionBetween(Sequence objA, Sequence objB) {
        int dir = -1;
        if (Math.abs(objA.posX - objB.posX) < Math.abs(objA.posY - objB.posY)) {
           if (objB.posY - objA.posY < 0) {
              dir = 2;
           } else {
              dir = 0;
           }
        } else if (objB.posX - objA.posX < 0) {
           dir = 1;
        }
        return dir;
     }
     

    private void runAll(Vector vcBatch) {
       if (vcBatch == null) {
          return;
          
       } else {
          int nCount = vcBatch.size();
    
          for (int i = 0; i < nCount; ++i){
             // Stops partway when the canvas enters screenState 1. The remaining slots stay
             // inactive until the batch is run again.
             if (canvas.screenState == 1) {
                return;
             }
             Slot slot = (Slot) vcBatch.elementAt(i);
             slot.active = true;
             this.handleEvent(slot);
          }
          
       }
    }

    public final void onKeyReleased() {
        // -99 marks that no key is held.
        this.lastInput = -99;
        if (this.player != null && GameScreen.state == 2) {
        	Sprite.selectLeftAnim(this.player);
        }

    }
   
    static void paintMessage(Graphics graphics) {
        if (currentMessage == null) return;

        // 背景
        if (instance != null) {
            instance.drawBackground(graphics);
        } else {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }

        int savedColor = graphics.getColor();
        int screenW = canvas.getWidth();
        int screenH = canvas.getHeight();
        int fontH = canvas.font.getHeight();

        
        // The wrapped lines are cached in menuItems and only rebuilt after it is set back to null.
        // It must be reset whenever currentMessage changes, or the old text will be shown.
        if (menuItems == null) {
        	Util util = new Util();
        	menuItems = util.wrapText(currentMessage, screenW - 30 ,canvas);
        }
        
        int totalTextHeight = menuItems.length * fontH;
        int maxVisibleHeight = screenH - 10; // 上下各留5像素边距

        // Messages taller than the screen minus 10 px use a scrolling box with menuCursor as the
        // first visible line.
        if (totalTextHeight > maxVisibleHeight) {
            // 启用滚动功能

            int boxWidth  = canvas.getWidth() - 20;
            int boxHeight = canvas.getHeight() - 10;
            int boxX      = (canvas.getWidth()  - boxWidth)  >> 1;
            int boxY      = (canvas.getHeight() - boxHeight) >> 1;

            if (GameScreen.state == 78) {
                // 正方形框
                drawFrame(graphics, boxX, boxY, boxWidth, boxWidth);
            } else {
                drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            }


            // menuItems was filled above, so this rewrap at the narrower box width does not run
            // here.
            if (menuItems == null) {
            	Util util = new Util();
            	menuItems = util.wrapText(currentMessage, boxWidth - 30 ,canvas);
                menuCursor = 0;
            }
            // 画上下箭头提示可滚动
            if (menuCursor > 0) {
            	Util util1 = new Util();
            	// The arrows bob by 1 px, toggling every 6 frames of frameCounter2.
            	util1.drawTile(canvas, graphics, arrowImage2,
                        boxX + ((boxWidth - 14) >> 1),
                        boxY + (frameCounter2 / 6) % 2,
                        14, 8, 0);
            }
            
            if (menuCursor < menuItems.length - 1) {
            	Util util1 = new Util();
            	util1.drawTile(canvas, graphics, arrowImage2,
                        boxX + ((boxWidth - 14) >> 1),
                        boxY + boxHeight - 8 - (frameCounter2 / 6) % 2,
                        14, 8, 1);
            }

            // With boxHeight 310 and fontH 20 this gives 15 lines and 7 px spare space. Half of
            // the spare space is used as the top offset to center the text.
            int maxLines = (boxHeight - 3) / fontH;
            int extraSpace = boxHeight - 3 - maxLines * fontH;

            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < maxLines; i++) {
                int idx = menuCursor + i;
                if (idx < menuItems.length) {
                	Util util2 = new Util();
                    util2.drawColoredText(canvas, graphics, menuItems[idx],
                            boxX + 5,
                            boxY + 3 + i * fontH + extraSpace / 2, 0);
                }
            }

            drawScrollArrows(graphics, true, true);
            return; // 滚动处理完毕，直接返回
        }

        // 文本不多时完整显示
        int panelHeight = menuItems.length * fontH + 10;
        int boxY = (canvas.getHeight() - panelHeight) >> 1;
        int textY = boxY + 3;

        int savedState = GameScreen.state;
        drawFrame(graphics, 0, boxY, screenW, totalTextHeight + 5);

        graphics.setColor(cachedIndexA, cachedIndexB, cachedIndexC);
        for (int i = 0; i < menuItems.length; i++) {
            int tx = 15;
            if (menuItems.length == 1)
                tx = (canvas.getWidth() - canvas.font.stringWidth(menuItems[i])) >> 1;

            new Util().drawColoredText(canvas, graphics, menuItems[i], tx, textY, 0);
            textY += fontH;
        }

        drawScrollArrows(graphics, true, true);
        graphics.setColor(savedColor);
    }
    
    
    
    
    
    private void paintList(Graphics g) {
        int width  = canvas.getWidth();
        int lineHeight = canvas.font.getHeight();

        // Nothing is drawn when there are no options. The prompt text comes from the shared
        // menuItems cache.
        if (this.optionLabels == null) return;

        if (menuItems == null) {
            if (currentMessage == null) return;
            Util util = new Util();
            menuItems = util.wrapText(currentMessage, width - 10,canvas);
        }

        // 计算面板总高度
        int numTextLines = menuItems.length;
        // The panel height covers the text lines, 10 px of margin, a 5 px gap and one line per
        // option.
        int panelHeight  = numTextLines * lineHeight + 10 + 5; // 文本+边距+选项间隔
        int numOptions   = optionLabels.length;
        panelHeight     += numOptions * lineHeight;

        int panelWidth = width;
        int boxX       = (canvas.getWidth()  - panelWidth) >> 1;
        int boxY       = (canvas.getHeight() - panelHeight) >> 1;

        drawFrame(g, boxX, boxY, panelWidth, panelHeight);

        int savedColor = g.getColor();
        g.setColor(cachedIndexA, cachedIndexB, cachedIndexC);

        int textYStart = boxY + 5;

        // 1) 题干若干行（居中）
        for (int i = 0; i < menuItems.length; i++) {
            String line = menuItems[i];
            int tx = (canvas.getWidth() - canvas.font.stringWidth(menuItems[i])) >> 1;
            g.drawString(line, tx, textYStart, 0);
            textYStart += lineHeight;
        }

        // 2) 选项列表（简单一列，居中，有箭头）
        textYStart += 5;
        for (int i = 0; i < optionLabels.length; i++) {
            int optWidth = canvas.font.stringWidth(optionLabels[i]) - 20;
            int tx = (canvas.getWidth() - optWidth) >> 1;

            g.drawString(optionLabels[i], tx, textYStart, 0);

            // countA is the highlighted option. The cursor sits 20 px left of the label and
            // wiggles 1 px every 3 frames.
            if (i == this.countA) {
                g.drawImage(GameScreen.cursorImage,
                        tx - 20 + ((GameScreen.frameCounter2 / 3) % 2),
                        textYStart, 0);
            }
            textYStart += lineHeight;
        }

        g.setColor(savedColor);
    }

    



    /**
     * In states 21 and 99 a map is painted first as the backdrop for the menu. The menu box is
     * right-bottom aligned and sized from the width of events[0].
     */
    private void paintOptions(Graphics graphics) {
        if (state == 21) {
            paintMap(graphics);
        } else if (state == 99) {
        	/* 世界地图菜单时，背景用大地图 */
        	WorldMap worldMap = WorldMap.instance;
            worldMap.paintWorldMenu(graphics);
        }

        // 再画菜单盒子
        int menuWidth  = canvas.font.stringWidth(events[0]) + 40;
        int menuHeight = canvas.font.getHeight() * events.length + 10;
        int menuX      = canvas.getWidth() - menuWidth;
        int menuY      = canvas.getHeight() - menuHeight;

        drawMenuList(graphics,events,menuX,menuY,menuWidth,menuHeight,this.alpha);
        drawScrollArrows(graphics,true,true);
    }

    
    private void paintSprites(Graphics g) {
        // 摄像机原点（以地图中心为准）
        int originX = (tileW * TileMap.tileWidth  - canvas.getWidth())  / 2;
        int originY = (tileH * TileMap.tileHeight - canvas.getHeight()) / 2;

        for (int i = 0; i < drawables.size(); i++) {
            Entity node = ((PlayerState) drawables.elementAt(i)).target;
            ImageSet sets  = board.findTileset(node.tileset);

            // ★ 根据 flipX/flipY 选择 0/1/2/3 行
            byte flipX = node.flipX;
            byte flipY = node.flipY;
            int frame = 0;
            // Each flip combination selects one of four transforms for drawRegion. Any other flip
            // values fall back to transform 0.
            if (flipX == 0 && flipY == 0) {
                frame = 0;      // 正常：第一帧
            } else if (flipX == 1 && flipY == 0) {
                frame = 2;      // 左右翻：第三帧
            } else if (flipX == 0 && flipY == 1) {
                frame = 1;      // 上下翻：第二帧
            } else if (flipX == 1 && flipY == 1) {
                frame = 3;      // 上下左右都翻：第四帧
            }

            // Tileset images are loaded on first use and kept on the ImageSet.
            if (sets.image == null) {
            	Util util = new Util();
            	sets.image = util.loadImage(sets.image, sets.fileName);
            }

            // 换算成屏幕坐标
            int elevX =  ((PlayerState) drawables.elementAt(i)).stage * TileMap.tileWidth - originX - cameraX;
            int elevY =  ((PlayerState) drawables.elementAt(i)).coins * TileMap.tileHeight - originY - cameraY;

            // 画到屏幕上
            if (elevX + node.width >= 0 &&
                elevX <= canvas.getWidth() &&
                elevY + node.height >= 0 &&
                elevY <= canvas.getHeight()) {
            	Util util1 = new Util();
            	util1.drawRegion(g , sets.image,
                        node.srcX, node.srcY,
                        node.width, node.height,
                        frame,  // 刚刚算出来的行号
                        elevX + offsetX,
                        elevY + lastTick,
                        0);
            }
        }
    }

     

    private void paintMenu(Graphics g) {
    	drawBackground(g);

        // ===== 1. 菜单项 =====
        int screenW = canvas.getWidth();
		String[] labels = new String[]{ "主线任务", "取消" };

        // The menu width is twice the width of a fixed sample label, so it does not depend on the
        // labels actually shown.
        int menuW = canvas.font.stringWidth("收集系任务") << 1;
        int menuH = canvas.font.getHeight() * labels.length + 10;
        int menuX = (canvas.getWidth() - menuW) >> 1;
        int menuY = (canvas.getHeight() - menuH) >> 1;

        this.drawMenuList(g, labels, menuX, menuY, menuW, menuH, GameScreen.menuIndex);

        this.drawScrollArrows(g, true, true);

    }
    
    

    // ================= 任务列表 UI =================
    
    private void paintTaskList(Graphics g) {
    	int saveColor = g.getColor();
    	drawBackground(g);
        g.setColor(0xFFFFFF);

        int fontHeight = canvas.font.getHeight();
        // top bar
        drawFrame(g, 0, 0, canvas.getWidth(), 20);

        String title = "主线任务";
        int tx = (canvas.getWidth() - canvas.font.stringWidth(title)) / 2;
        int ty = (20 - fontHeight) / 2;
        g.drawString(title, tx, ty, 0);
        
        // The list takes two thirds of the screen height. With a 208 px screen, listHeight is 138
        // and listY is (208 - 138) / 3 * 2 = 46.
        int listHeight = canvas.getHeight() / 3 << 1;
        int listWidth     = canvas.getWidth() - 20;
        int listX      = (canvas.getWidth()  - listWidth) / 2;
        int listY      = (canvas.getHeight() - listHeight) / 3 << 1;

        drawFrame(g, listX, listY, listWidth, listHeight);
        Vector fruits;
        // State 39 shows items2. Every other state takes its list from listFor(state).
        if ( state == 39) {
        	fruits = items2;
        } else {
        	fruits = GameScreen.this.listFor(state);
        }
        
        int count = fruits.size();
        
        if (count > 0) {
            int itemsVisible = listHeight / fontHeight;
            int startIdx = 0;
            int endIdx = count;

            // 简单滚动窗口逻辑（防止 combo 超出可视区）
            if (GameScreen.combo < itemsVisible) {
                startIdx = 0;
                endIdx = itemsVisible + startIdx < count ? itemsVisible + startIdx : count;
            } else {
                startIdx = GameScreen.combo - (itemsVisible - 1);
                endIdx = startIdx + itemsVisible < count ? startIdx + itemsVisible : count;
            }

            int drawY = listY + 3;
            g.setColor(0xFFFFFF);

            for (int i = startIdx; i < endIdx; i++) {
                if (combo == i) {
                    g.drawImage(GameScreen.this.cursorImage,
                    		listX + ((GameScreen.frameCounter2 / 6) % 2) * 3,
                            drawY + (fontHeight - GameScreen.this.cursorImage.getHeight()) / 2,
                            0);
                }

                TaskTable task = (TaskTable) fruits.elementAt(i);
                String fruitName = TaskTable.getTaskName(task.id, GameScreen.this);
                int nameX = listX + 3
                        + (listWidth - (canvas.font.stringWidth(fruitName) + 12)) / 2;

                g.drawString(fruitName, nameX, drawY, 0);

                // 任务是否已隐藏？画个小图标
                if (task.hidden) {
                	Util util = new Util();
                	int iconX = listX + 3
                        + (listWidth - (canvas.font.stringWidth(fruitName) + 8)) / 2;
                	util.drawTile(canvas, g, GameScreen.arrowButton,
                            iconX + canvas.font.stringWidth(fruitName),
                            drawY,
                            12, 12, 1);
                }
                drawY += fontHeight;
            }
            
            // The arrows show only when rows are hidden above or below the window.
            if (startIdx > 0) {
            	Util util = new Util();
            	util.drawTile(canvas, g, GameScreen.arrowImage2,
                        (canvas.getWidth()  - 14) >> 1,
                        listY - 6 - ((frameCounter2 / 6) % 2) * 2,
                        14, 8, 0);
            }
            if (endIdx < count) {
            	Util util = new Util();
            	util.drawTile(canvas, g, GameScreen.arrowImage2,
                        (canvas.getWidth()  - 14) >> 1,
                        listY + listHeight - ((frameCounter2 / 6) % 2) * 2,
                        14, 8, 1);
            }
        } else {
            String emptyText = "暂无！";
            int tx2 = (canvas.getWidth()  - canvas.font.stringWidth(emptyText)) >> 1;
            int ty2 = (canvas.getHeight() - canvas.font.getHeight()) >> 1;
            g.drawString(emptyText, tx2, ty2, 0);
        }

        g.setColor(saveColor);
        drawScrollArrows(g, true, true);
    }

    private void paintPortrait(Graphics g) {
        // 先画背景地图
        paintTiles(g);
        int shiftX = 0;
        	
        // The 20 px shift applies only on screens wider than 200 px, and only when escaped.
        if (this.escaped && canvas.getWidth() > 200) {
        	shiftX = 20;
        }
        int centerX = 40 + shiftX;
        int baseY       = 67;

        	// 立绘动画
            if (!this.escaped) {
            	int fcount = AnimationData.getSequenceLength(this.menuAnim, 0);
            	int animFrame  = frameCounter2 / 3 % fcount;
                AnimationData.draw(this.menuAnim, g, centerX, baseY, 0, animFrame, false);
            } else {
            	int fcount = AnimationData.getSequenceLength(this.menuAnim, this.countC);
            	int animFrame  = frameCounter2 / 3 % fcount;
                AnimationData.draw(this.menuAnim, g, centerX, baseY, this.countC, animFrame, false);
            }
    
            // 玩家数值
            drawStatBox(g,5,72,this.boxB,this.boxC,this.attackPower);
        
            // Boss 立绘
            int bossX = canvas.getWidth() - 67;
            // The boss image is drawn so its bottom rests on baseY. Its stat box sits 5 px below
            // that.
            int bossY = baseY - this.menuBackImage.getHeight();
            Util util = new Util();
            util.drawRegion(g, this.menuBackImage, 0, 0,
            this.menuBackImage.getWidth(),this.menuBackImage .getHeight(), 2, bossX,bossY, 0);
            
            drawStatBox(g, bossX, bossY + this.menuBackImage.getHeight() + 5,
                    this.enemyHp, this.hudB, this.damage);
            
    }
    
   
}
