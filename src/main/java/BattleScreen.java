/*
 * Runs one turn-based battle on a shared GameScreen, where the keys command the units in
 * frontLayers and enemyTurn chooses what the units in backLayers do. renderScene draws each frame:
 * background, both unit rows, cursor, command ring, damage numbers, dialogs and a status banner.
 * tick moves a state machine held in game.state and closes timed dialogs. Player commands from
 * handleCommandKey, handleTargetKey and handleSkillKey, and enemyTurn's choices, become LevelData
 * events that are appended to game.pendingEvents, followed by transitionTo(2). In state 2 tick
 * takes one event at a time once no unit is animating, starts it on BattleUnit, and calls
 * enemyTurn again when the queue is empty. Most state lives on game; this class keeps only the
 * state 11 slide, the kind 4 rectangle tween, a wait counter and the banner selector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	/**
	 * Shared battle state: both unit rows, the current and secondary units, the event queue and
	 * the state number. Every method here reads and changes it in place.
	 */
	GameScreen game;
	/**
	 * Read for its width and height in drawCorners, and for the restricted flag that gates the
	 * last ring command.
	 */
	private GameCanvas canvas;
	/**
	 * In state 11 this is the slide sprite's x position during phases 1 and 3, and a plain tick
	 * counter from 0 to 10 during phase 2.
	 */
	private int slideOffset;
	/**
	 * Steps left in the kind 4 rectangle tween. Each tick moves the rectangle one step and
	 * decrements this, and at 0 the next message opens.
	 */
	int steps = 5;
	/**
	 * Eight ints. Indexes 0 to 3 are the drawn x, y, width and height of the kind 4 highlight, and
	 * 4 to 7 are the target those four move toward. On the last step tick copies 4..7 into 0..3.
	 */
	int[] rect;
	/**
	 * Kind 5 dialogs close once this is at or below 0. Each opening of the command ring lowers it
	 * by one, down to -10. enemyTurn's charge branch needs exactly -1, which from a start of 0 is
	 * the value after the first ring opening if nothing else changes it.
	 */
	int waitTimer = 0;
	/**
	 * Sub-step of state 11: 1 slides the sprite in, 2 holds it centred, 3 slides it out. Phase 0
	 * is idle and is also the only value that lets renderScene draw the background image.
	 */
	private int phase;

    /**
     * Draws panelImages[8] at all four screen corners. The right and bottom copies are placed at
     * canvas size minus the image size so they end flush with the edge. Each copy gets a different
     * GameUtil transform code (2, 3, 1), so one image serves every corner.
     */
    private void drawCorners(Graphics graphics) {
        graphics.drawImage(this.game.panelImages[8], 0, 0, 0);
        int width = this.game.panelImages[8].getWidth();
        int height = this.game.panelImages[8].getHeight();
        GameUtil.drawImageRegionClipped(graphics, this.game.panelImages[8], 0, 0, width, height, 2, this.canvas.getWidth() - width, 0, 0);
        GameUtil.drawImageRegionClipped(graphics, this.game.panelImages[8], 0, 0, width, height, 3, this.canvas.getWidth() - width, this.canvas.getHeight() - height, 0);
        GameUtil.drawImageRegionClipped(graphics, this.game.panelImages[8], 0, 0, width, height, 1, 0, this.canvas.getHeight() - height, 0);
    }
    /**
     * Background streaks for the activeIndex effect, one row each, read as {x, y, length, colour,
     * speed}. renderScene dereferences the array whenever activeIndex is not -1, so it must be
     * filled before that effect begins.
     */
    int[][] particles;
	/**
	 * -1 means no status banner. Values 0, 1 and 2 pick a statusSprite sequence that renderScene
	 * plays to its end, and the command ring is hidden while this is 0 or above.
	 */
	byte effectType = -1;
	/**
	 * Created by startUltimate and drawn by drawFlash; it stays null until startUltimate runs.
	 */
	Animation animation;
	/**
	 * Frame index that drawFlash hands to Animation.draw; nothing in this class advances it.
	 */
	int frame = 0;

	/**
	 * Only the two references and slideOffset are set here. particles, rect and animation stay
	 * null until other code fills them, and the initialisers give steps 5, waitTimer 0 and
	 * effectType -1.
	 */
	public BattleScreen(GameScreen game, GameCanvas canvas) {
		this.game = game;
		this.canvas = canvas;
		this.slideOffset = 0;
	}

	/**
	 * Draws one battle frame and also advances per-frame counters: shakeTimer, particle positions,
	 * damage popups via drawDamageTexts, and GameScreen.battleRound for the banner. Calling it
	 * twice in one frame would run those twice as fast. Layers go back to front: fill, background,
	 * unit rows, cursor and ring, unit panel, damage numbers, bottom panel, dialog and banner. In
	 * targeting mode 88 it returns right after the target cursor, so nothing after it is drawn in
	 * that mode.
	 */
	final void renderScene(Graphics graphics) {
		// The caller's colour is put back only at the end of the state 1 path that is not in
		// targeting mode.
		int color = graphics.getColor();
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameScreen.canvas.getHeight());
		// baseY is the height the unit rows are spread over. In state 1 it is 135 on screens up to
		// 300 px tall and 260 on taller ones.
		int baseY = 135;
        if (GameCanvas.screenHeight > 300) {
            baseY = 260;
        }
		// Outside state 1, short screens use their full height instead. During the state 8 and 9
		// slides it shrinks by game.transition, which pulls the rows together. Example: height 240
		// and transition 60 give baseY 180.
		if (this.game.state != 1) {
            if (GameCanvas.screenHeight < 300) {
                baseY = GameCanvas.screenHeight;
                if (this.game.state == 8 || this.game.state == 9) {
                    baseY = GameCanvas.screenHeight - this.game.transition;
                }
            } else {
                baseY = 260;
            }
		}
		int baseX = this.game.baseX;
		int rowY = 20;
		// On tall screens the first row's top scales with baseY: baseY 260 gives rowY 65 + 52 =
		// 117. Short screens keep 20.
		if (GameCanvas.screenHeight > 300) {
			rowY = 65 + baseY / 5;
		}
		int rowGap;
		// Row spacing is baseY shared among attackMaxMen rows, minus 20, and any result above 60
		// becomes 40. baseY 260 with 3 rows gives 86 - 20 = 66, which becomes 40. baseY 135 with 3
		// rows gives 45 - 20 = 25, which is kept.
		if ((rowGap = baseY / GameScreen.attackMaxMen - 20) > 60) {
			rowGap = 40;
		}
		// Sides with two rows or fewer are moved 30 px down so the short column sits lower on
		// screen.
		if (GameScreen.attackMaxMen <= 2) {
			rowY += 30;
		}
		// The back row mirrors the front row from the right edge, using the same rowY.
		int rightX = GameCanvas.screenWidth - this.game.baseX;
		int rightRowY = rowY;
        // The background is drawn only with no WorldMap instance and with phase 0. During the
        // state 11 slide the black fill stays behind the units.
        if (WorldMap.instance == null) {
        	if (this.phase == 0) {
				int shake = 0;
				// shake is 2 px on every value of shakeTimer that is a positive multiple of 5. The
				// timer drops by one per frame, so a timer of 10 shakes on two frames: at 10 and
				// at 5.
				if (game.shakeTimer % 5 == 0 && game.shakeTimer > 0) {
					shake = 2;
				}
				if (game.shakeTimer > 0) {
					game.shakeTimer--;
				}
				// While activeIndex is not -1, a white screen with moving streaks replaces the
				// background. Each streak is a horizontal line of its own length and colour that
				// moves left by its speed each frame.
				if (GameScreen.activeIndex != -1) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					for (int i = 0; i < this.particles.length; i++) {
						graphics.setColor(this.particles[i][3]);
						graphics.drawLine(this.particles[i][0], this.particles[i][1], this.particles[i][0] + this.particles[i][2], this.particles[i][1]);
						this.particles[i][0] -= this.particles[i][4];
						// Once a streak's right end has left the screen, it restarts past the
						// right edge by nextRandomInt(random, 70) at a new random height, so the
						// streak count stays fixed.
						if (this.particles[i][0] + this.particles[i][2] < 0) {
							this.particles[i][0] = GameUtil.nextRandomInt(GameScreen.random, 70) + GameCanvas.screenWidth;
							this.particles[i][1] = GameUtil.nextRandomInt(GameScreen.random, GameCanvas.screenHeight);
						}
					}
				} else {
					// Centred horizontally. If the image is taller than the screen it is moved up
					// so its bottom lines up with the screen bottom. shake moves it up and left
					// together.
					graphics.drawImage(this.game.backgroundImage, (GameCanvas.screenWidth - this.game.backgroundImage.getWidth()) / 2 - shake, 0 - shake + (GameCanvas.screenHeight - this.game.backgroundImage.getHeight() >= 0 ? 0 : GameCanvas.screenHeight - this.game.backgroundImage.getHeight()), 0);
				}
			}
        }
		// When the current unit's phaseTimer is 10, 1 or 6, the back row is drawn first, so front
		// units overlap it. Otherwise the front row is drawn first and back units are on top. Each
		// loop also stores every unit's sprite size and posX/posY, which sit 5 px above the draw
		// baseline and leave out the spacing term.
		if (this.game.current != null && (this.game.current.phaseTimer == 10 || this.game.current.phaseTimer == 1 || this.game.current.phaseTimer == 6)) {
			for (int index = 0; index < this.game.backLayers.length; index++) {
				if (this.game.backLayers[index] != null) {
					// Back units face direction 1 and are drawn at rightX + offset - spacing. posX
					// stores rightX + offset without the spacing.
					BattleUnit.draw(this.game.backLayers[index], graphics, BattleUnit.loadSprite(this.game.backLayers[index].typeId, this.game), rightX + this.game.backOffsets[index] - this.game.backSpacings[index], rightRowY + rowGap * index + 50, 1);
					this.game.backLayers[index].spriteWidth = Animation.frameSize(BattleUnit.loadSprite(this.game.backLayers[index].typeId, this.game), this.game.backLayers[index].frame, this.game.backLayers[index].frameTick)[0];
					this.game.backLayers[index].spriteHeight = Animation.frameSize(BattleUnit.loadSprite(this.game.backLayers[index].typeId, this.game), this.game.backLayers[index].frame, this.game.backLayers[index].frameTick)[1];
					this.game.backLayers[index].posX = rightX + this.game.backOffsets[index];
					this.game.backLayers[index].posY = rightRowY + rowGap * index + 45;
					// Records where secondaryHero was drawn, for use by other code through
					// lastBackX and lastBackY.
					if (this.game.backLayers[index] == this.game.secondaryHero) {
						this.game.lastBackX = rightX + this.game.backOffsets[index] - this.game.backSpacings[index];
						this.game.lastBackY = rightRowY + rowGap * index + 50;
					}
				}
			}
			for (int index = 0; index < this.game.frontLayers.length; index++) {
				if (this.game.frontLayers[index] != null) {
					BattleUnit.draw(this.game.frontLayers[index], graphics, BattleUnit.loadSprite(this.game.frontLayers[index].typeId, this.game), baseX - this.game.frontOffsets[index] + this.game.frontSpacings[index], rowY + rowGap * index + 50, -1);
					this.game.frontLayers[index].spriteWidth = Animation.frameSize(BattleUnit.loadSprite(this.game.frontLayers[index].typeId, this.game), this.game.frontLayers[index].frame, this.game.frontLayers[index].frameTick)[0];
					this.game.frontLayers[index].spriteHeight = Animation.frameSize(BattleUnit.loadSprite(this.game.frontLayers[index].typeId, this.game), this.game.frontLayers[index].frame, this.game.frontLayers[index].frameTick)[1];
					this.game.frontLayers[index].posX = baseX - this.game.frontOffsets[index];
					this.game.frontLayers[index].posY = rowY + rowGap * index + 45;
					// Records where the current unit was drawn, in lastFrontX and lastFrontY.
					if (this.game.frontLayers[index] == this.game.current) {
						this.game.lastFrontX = baseX - this.game.frontOffsets[index] + this.game.frontSpacings[index];
						this.game.lastFrontY = rowY + rowGap * index + 50;
					}
				}
			}

            // Skill animations with phaseTimer 6 render after both rows, so the effect covers
            // every unit sprite.
            if (this.game.current != null && this.game.current.phaseTimer == 6 && this.game.current.animation != null) {
                this.game.current.animation.renderFrame(graphics);
            }

            if (this.game.secondaryHero != null && this.game.secondaryHero.phaseTimer == 6 && this.game.secondaryHero.animation != null) {
                this.game.secondaryHero.animation.renderFrame(graphics);
            }
		} else {
			// Same drawing and position bookkeeping as above, in the opposite order, so back units
			// overlap front ones.
			for (int index = 0; index < this.game.frontLayers.length; index++) {
				if (this.game.frontLayers[index] != null) {
					BattleUnit.draw(this.game.frontLayers[index], graphics, BattleUnit.loadSprite(this.game.frontLayers[index].typeId, this.game), baseX - this.game.frontOffsets[index] + this.game.frontSpacings[index], rowY + rowGap * index + 50, -1);
					this.game.frontLayers[index].spriteWidth = Animation.frameSize(BattleUnit.loadSprite(this.game.frontLayers[index].typeId, this.game), this.game.frontLayers[index].frame, this.game.frontLayers[index].frameTick)[0];
					this.game.frontLayers[index].spriteHeight = Animation.frameSize(BattleUnit.loadSprite(this.game.frontLayers[index].typeId, this.game), this.game.frontLayers[index].frame, this.game.frontLayers[index].frameTick)[1];
					this.game.frontLayers[index].posX = baseX - this.game.frontOffsets[index];
					this.game.frontLayers[index].posY = rowY + rowGap * index + 45;
					if (this.game.frontLayers[index] == this.game.current) {
						this.game.lastFrontX = baseX - this.game.frontOffsets[index] + this.game.frontSpacings[index];
						this.game.lastFrontY = rowY + rowGap * index + 50;
					}
				}
			}
			for (int index = 0; index < this.game.backLayers.length; index++) {
				if (this.game.backLayers[index] != null) {
					BattleUnit.draw(this.game.backLayers[index], graphics, BattleUnit.loadSprite(this.game.backLayers[index].typeId, this.game), rightX + this.game.backOffsets[index] - this.game.backSpacings[index], rightRowY + rowGap * index + 50, 1);
					this.game.backLayers[index].spriteWidth = Animation.frameSize(BattleUnit.loadSprite(this.game.backLayers[index].typeId, this.game), this.game.backLayers[index].frame, this.game.backLayers[index].frameTick)[0];
					this.game.backLayers[index].spriteHeight = Animation.frameSize(BattleUnit.loadSprite(this.game.backLayers[index].typeId, this.game), this.game.backLayers[index].frame, this.game.backLayers[index].frameTick)[1];
					this.game.backLayers[index].posX = rightX + this.game.backOffsets[index];
					this.game.backLayers[index].posY = rightRowY + rowGap * index + 45;
					if (this.game.backLayers[index] == this.game.secondaryHero) {
						this.game.lastBackX = rightX + this.game.backOffsets[index] - this.game.backSpacings[index];
						this.game.lastBackY = rightRowY + rowGap * index + 50;
					}
				}
			}

            if (this.game.current != null && this.game.current.phaseTimer == 6 && this.game.current.animation != null) {
                this.game.current.animation.renderFrame(graphics);
            }

            if (this.game.secondaryHero != null && this.game.secondaryHero.phaseTimer == 6 && this.game.secondaryHero.animation != null) {
                this.game.secondaryHero.animation.renderFrame(graphics);
            }
		}
		// In state 1 the player picks units. Mode 88 is the target picker set by beginTargeting,
		// and any other mode shows the acting-unit cursor and, when inCommand is set, the command
		// ring.
		if (this.game.state == 1) {
			int curIndex = this.game.curIndex;
			if (GameScreen.mode == 88) {
				// targetsBack false marks a front target. The cursor is placed 15 px right of
				// baseX with transform 2, and 10 px above the top of the sprite (baseline minus
				// half the frame height).
				if (!this.game.targetsBack) {
					int[] size = Animation.frameSize(BattleUnit.loadSprite(this.game.frontLayers[this.game.selIndex].typeId, this.game), this.game.frontLayers[this.game.selIndex].frame, this.game.frontLayers[this.game.selIndex].frameTick);
					int x = baseX + 15;
					int y = rowY + rowGap * this.game.selIndex + 50 - size[1] / 2 - 10;
					GameUtil.drawImageRegionAt(graphics, 2, GameScreen.cursorImage2, x, y, 0, 0, GameScreen.cursorImage2.getWidth(), GameScreen.cursorImage2.getHeight(), 0);
					this.game.drawUnitPanel(graphics, this.game.frontLayers[this.game.selIndex], -1);
					if (this.game.frontLayers[this.game.selIndex] != null) {
						this.game.drawUnitPanel(graphics, this.game.frontLayers[this.game.selIndex], -1);
					}
				} else {
					int[] size = Animation.frameSize(BattleUnit.loadSprite(this.game.backLayers[this.game.selIndex].typeId, this.game), this.game.backLayers[this.game.selIndex].frame, this.game.backLayers[this.game.selIndex].frameTick);
					// For back targets the cursor sits left of rightX and moves 0 or 2 px left,
					// switching every six frames (frame / 6 % 2 << 1).
					int x = rightX - 15 - 20;
					int y = rightRowY + rowGap * this.game.selIndex + 50 - size[1] / 2 - 10;
					GameUtil.drawImageRegionAt(graphics, 0, GameScreen.cursorImage2, x - (GameScreen.frame / 6 % 2 << 1), y, 0, 0, GameScreen.cursorImage2.getWidth(), GameScreen.cursorImage2.getHeight(), 0);
					this.game.drawUnitPanel(graphics, this.game.backLayers[this.game.selIndex], 1);
					if (this.game.backLayers[this.game.selIndex] != null) {
						this.game.drawUnitPanel(graphics, this.game.backLayers[this.game.selIndex], 1);
					}
				}
				return;
			}
			int side;
			BattleUnit unit;
			int[] frameSize;
			// curIndex 0 to attackMaxMen-1 selects a front slot, and larger values select back
			// slot curIndex - attackMaxMen. With attackMaxMen 3, curIndex 4 is back slot 1 and
			// uses side 1 for the unit panel.
			if (this.game.curIndex < GameScreen.attackMaxMen) {
				side = -1;
				unit = this.game.frontLayers[this.game.curIndex];
				frameSize = Animation.frameSize(BattleUnit.loadSprite(unit.typeId, this.game), unit.frame, unit.frameTick);
			} else {
				side = 1;
				unit = this.game.backLayers[this.game.curIndex - GameScreen.attackMaxMen];
				frameSize = Animation.frameSize(BattleUnit.loadSprite(unit.typeId, this.game), unit.frame, unit.frameTick);
			}
			int x;
			int y;
			int transform;
			if (curIndex < GameScreen.attackMaxMen) {
				// The cursor bobs by 0 or 2 px only while the ring is closed, so it stays still
				// while a command is being chosen.
				x = baseX + 10 + (!this.game.inCommand ? GameScreen.frame / 6 % 2 << 1 : 0);
				y = rowY + rowGap * curIndex + 50 - frameSize[1] / 2 - 10;
				transform = 2;
			} else {
				x = rightX - 15 - 10 - (!this.game.inCommand ? GameScreen.frame / 6 % 2 << 1 : 0);
				y = rightRowY + rowGap * curIndex + 50 - frameSize[1] / 2 - 10;
				transform = 0;
			}
			GameUtil.drawImageRegionAt(graphics, transform, GameScreen.cursorImage2, x, y, 0, 0, GameScreen.cursorImage2.getWidth(), GameScreen.cursorImage2.getHeight(), 0);
			// The ring appears only for a front unit in command mode with no banner playing. It is
			// a 96 x 96 square centred on screen, built by drawing one 48 x 48 quarter of
			// panelImages[5] four times with different transforms.
			if (this.game.curIndex < GameScreen.attackMaxMen && this.game.inCommand) {
				int scrollX = this.game.scrollX;
				if (effectType < 0) {
					int width = GameCanvas.screenWidth;
					int height = GameCanvas.screenHeight;
					int menuX = width - 96 >> 1;
					int menuY = height - 96 >> 1;
					graphics.drawImage(this.game.panelImages[5], menuX, menuY, 0);
					GameUtil.drawImageRegionClipped(graphics, this.game.panelImages[5], 0, 0, 48, 48, 2, menuX + 48, menuY, 0);
					GameUtil.drawImageRegionClipped(graphics, this.game.panelImages[5], 0, 0, 48, 48, 6, menuX, menuY + 48, 0);
					GameUtil.drawImageRegionClipped(graphics, this.game.panelImages[5], 0, 0, 48, 48, 3, menuX + 48, menuY + 48, 0);
					// optionOffsets holds each option's offset inside the ring, and iconColumns
					// holds its icon column.
					// The selected option uses the 31 x 33 cells of panelImages[6], shifted 2 px
					// up and left; the others use the 26 x 28 cells of panelImages[7].
					int[][] optionOffsets = {{36, 34}, {8, 34}, {66, 34}, {36, 64}, {36, 4}};
					byte[] iconColumns = {0, 4, 2, 1, 3};
					// Example: with scrollX 1, option 1 draws source x 4 * 31 = 124 from
					// panelImages[6] at (menuX + 6, menuY + 32). Option 0 draws source x 0 from
					// panelImages[7] at (menuX + 36, menuY + 34).
					for (byte b = 0; b < iconColumns.length; b++) {
						GameUtil.drawImageRegionClipped(graphics, this.game.panelImages[b == scrollX ? 6 : 7], iconColumns[b] * (b == scrollX ? 31 : 26), 0, b == scrollX ? 31 : 26, b == scrollX ? 33 : 28, 0, menuX + optionOffsets[b][0] - (b == scrollX ? 2 : 0), menuY + optionOffsets[b][1] - (b == scrollX ? 2 : 0), 0);
					}
					// scrollX 5 is not one of the five ring icons. Selecting it animates the
					// banner above the ring through frames 0, 1 and 2, changing every three
					// frames; otherwise the banner stays on frame 0.
					int bannerFrame = 0;
					if (scrollX == 5) {
						bannerFrame = GameScreen.frame / 3 % 3;
					}
					Animation.draw(this.game.bannerSprite, graphics, width >> 1, menuY - 3, 0, bannerFrame, false);
				}
			}
			// The side argument is -1 for the front unit's panel and 1 for a back unit's panel.
			this.game.drawUnitPanel(graphics, unit, side);
			graphics.setColor(color);
			// Marks a front unit that can still act with a tile from cursorImage, 14 x 21 cells,
			// drawn at the cursor's right. It alternates between cell 0 and cell 1 every three
			// frames and is hidden while the ring is open.
			if (!this.game.inCommand && this.game.curIndex < GameScreen.attackMaxMen && !this.game.frontLayers[this.game.curIndex].acted && canAct(this.game.frontLayers[this.game.curIndex])) {
				GameUtil.drawImageTile(graphics, this.game.cursorImage, x + GameScreen.cursorImage2.getWidth(), y - 9, 14, 21, GameScreen.frame / 3 % 2);
			}
		} else if (this.game.state == 8 || this.game.state == 9) {
		} else if (this.game.state == 11) {
			// State 11 centres a 70 px band vertically. The corners frame the slide in phases 1 to
			// 3. Sprite 25 is drawn at slideOffset while moving, and at the screen centre in phase
			// 2, when slideOffset is only a counter.
			int y = GameCanvas.screenHeight - 70 >> 1;
			if (this.phase > 0) {
				drawCorners(graphics);
			}
			if (this.phase != 2 && this.phase > 0) {
				Animation.draw(BattleUnit.loadSprite(25, this.game), graphics, slideOffset, y - 5, 0, 0, false);
			} else if (this.phase == 2) {
				Animation.draw(BattleUnit.loadSprite(25, this.game), graphics, GameCanvas.screenWidth >> 1, y - 5, 0, 0, false);
			}
		}
		// needsBackdrop draws the corner frame in any state, on top of the units and under the
		// numbers.
		if (this.game.needsBackdrop) {
			drawCorners(graphics);
		}
		// Damage numbers are handled for every unit in every state that reaches this point. Front
		// numbers are placed at the left edge and back numbers at the right.
		for (byte b = 0; b < this.game.frontLayers.length; b++) {
			if (this.game.frontLayers[b] != null) {
				BattleUnit unit = this.game.frontLayers[b];
				drawDamageTexts(graphics, unit, rowY + rowGap * b + 50, BattleUnit.loadSprite(this.game.frontLayers[b].typeId, this.game), -1);
			}
		}
		for (byte b = 0; b < this.game.backLayers.length; b++) {
			if (this.game.backLayers[b] != null) {
				BattleUnit unit = this.game.backLayers[b];
				drawDamageTexts(graphics, unit, rightRowY + rowGap * b + 50, BattleUnit.loadSprite(this.game.backLayers[b].typeId, this.game), 1);
			}
		}
		if (GameScreen.overlay != null) {
			this.game.drawBottomPanel(graphics);
		}
		// Kind 1 shows game.label in a frame at y 70 with 20 px padding on each side. Kind 2 shows
		// eventText centred in a frame inset 50 px. Kind 4 draws three nested red rounded
		// rectangles at rect[0..3], which tick animates. Kind 3 and others draw nothing.
		if (this.game.activeDialog != null) {
			int savedColor = graphics.getColor();
			switch (this.game.activeDialog.kind) {
				case 1 :
					if (this.game.label != null) {
						// Centres label plus padding: a 100 px label on a 240 px screen gives x =
						// (240 - 100 - 40) / 2 = 50 and a frame width of 140.
						int x = (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.game.label) - 40) / 2;
						GameScreen.drawDialogFrame(graphics, x, 70, GameCanvas.font.stringWidth(this.game.label) + 40, GameCanvas.font.getHeight() + 10);
						graphics.setColor(8279354);
						graphics.drawString(this.game.label, x + 20, 75, 0);
						graphics.setColor(savedColor);
					}
					break;
				case 2 :
					graphics.setColor(8279354);
					GameScreen.drawDialogFrame(graphics, 50, 50, GameCanvas.screenWidth - 100, GameCanvas.font.getHeight() + 10);
					graphics.drawString(this.game.eventText, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.game.eventText)) / 2, 55, 0);
					graphics.setColor(savedColor);
					break;
				case 3 :
				default :
					graphics.setColor(savedColor);
					break;
				case 4 :
					graphics.setColor(16711680);
					graphics.drawRoundRect(this.rect[0], this.rect[1], this.rect[2], this.rect[3], 5, 5);
					graphics.drawRoundRect(this.rect[0] + 1, this.rect[1] + 1, this.rect[2] - 2, this.rect[3] - 2, 5, 5);
					graphics.drawRoundRect(this.rect[0] + 2, this.rect[1] + 2, this.rect[2] - 4, this.rect[3] - 4, 5, 5);
					graphics.setColor(savedColor);
			}
		}
		// The banner plays effectType's statusSprite sequence at the screen centre, moving one
		// frame every other frame through the static GameScreen.battleRound.
		if (effectType >= 0) {
			int width = GameCanvas.screenWidth;
			int height = GameCanvas.screenHeight;
			Animation.draw(this.game.statusSprite, graphics, width >> 1, height >> 1, this.effectType, GameScreen.battleRound, false);
			if (GameScreen.frame % 2 == 0) {
				GameScreen.battleRound++;
			}
			// At the end of the sequence, banner 1 calls closeDialog and the others call
			// settleRewards. The shared counters are then cleared so the next banner starts at
			// frame 0 and stage 0.
			if (GameScreen.battleRound >= Animation.frameCount(this.game.statusSprite, this.effectType)) {
				if (this.effectType == 1) {
					this.game.closeDialog();
				} else {
					this.game.settleRewards();
				}
				this.effectType = -1;
				this.game.stage = 0;
				GameScreen.battleRound = 0;
			}
		}
	}

	/**
	 * Draws and ages the Pulse popups queued in unit.effects. A popup is drawn while its frames
	 * count is under 10 and removed once it is not. popup.advance() is called on each one visited,
	 * so drawing also moves the animation on. Back units put their numbers near the right edge and
	 * front units at x 5. The y coordinate is the top of the unit's current sprite frame.
	 */
	private void drawDamageTexts(Graphics graphics, BattleUnit unit, int baseY, Animation sprite, int side) {
		int width = GameCanvas.screenWidth;
		new Pulse();
		if (side == 1) {
			for (byte b = 0; b < unit.effects.size(); b++) {
				Pulse popup = (Pulse) unit.effects.elementAt(b);
				// Popups are staggered: the second one is not handled until the first has aged 10
				// frames more than it. The early return also skips every later popup for this
				// frame.
				if (b == 1 && ((Pulse) unit.effects.elementAt(0)).frames - popup.frames < 10) {
					return;
				}
				if (popup.frames < 10) {
					// The right edge is estimated from the digit count. For 250 or -250 the string
					// has four characters (a 1 is added for non-negative values), so x = width -
					// 15 * 3 - 5 = width - 50.
					String s = new StringBuffer().append("").append(popup.amount).toString();
					if (popup.amount >= 0) {
						s = new StringBuffer().append(s).append(1).toString();
					}
					drawNumber(graphics, popup.amount, width - 15 * (s.length() - 1) - 5, baseY - Animation.frameSize(sprite, unit.frame, unit.frameTick)[1], popup.frames, popup.active, popup.energy);
				} else {
					unit.effects.removeElementAt(b);
				}
				popup.advance();
			}
		} else {
			for (byte b = 0; b < unit.effects.size(); b++) {
				Pulse popup = (Pulse) unit.effects.elementAt(b);
				if (b == 1 && ((Pulse) unit.effects.elementAt(0)).frames - popup.frames < 10) {
					return;
				}
				if (popup.frames < 10) {
					String s = new StringBuffer().append("").append(popup.amount).toString();
					if (popup.amount >= 0) {
						new StringBuffer().append(s).append(1).toString();
					}
					// Front numbers start at x 5 no matter how many digits they have.
					drawNumber(graphics, popup.amount, 5, baseY - Animation.frameSize(sprite, unit.frame, unit.frameTick)[1], popup.frames, popup.active, popup.energy);
				} else {
					unit.effects.removeElementAt(b);
				}
				popup.advance();
			}
		}
	}

    /**
     * Draws the absolute value digit by digit from a sprite strip. The sign is shown only by the
     * choice of image: frames[0] for zero or less and frames[1] for positive. frames[2] is used
     * when highlighted, and frames[3] or frames[4] when special. y is the baseline: the digits are
     * drawn 17 or 21 px above it.
     */
    private void drawNumber(Graphics graphics, long value, int x, int y, int age, boolean highlighted, boolean special) {
        int srcY = 0;
        int digitWidth = 12;
        int digitHeight = 17;
        int offsetY = -17;
        // older popups switch to the larger digit strip
        if (age >= 3) {
            offsetY = -21;
            srcY = 17;
            digitWidth = 15;
            digitHeight = 21;
        }
        Image image;
        if (highlighted) {
            image = this.game.frames[2];
        } else if (special) {
            image = value <= 0L ? this.game.frames[4] : this.game.frames[3];
        } else if (value <= 0L) {
            image = this.game.frames[0];
        } else {
            image = this.game.frames[1];
        }
        // abs is rendered as decimal text and each character picks a column in the strip.
        long abs = Math.abs(value);
        String s;
        int length = (s = new StringBuffer().append("").append(abs).toString()).length();
        for (int i = 0; i < length; i++) {
            int column;
            // The strip holds the digits 1 to 9 and then 0, so digit d uses column d - 1 and 0
            // uses column 9. Example: 305 draws columns 2, 9, 4, each one digit width to the right
            // of the last.
            if ((column = Integer.parseInt(s.substring(i, i + 1))) == 0) {
                column = 9;
            } else {
                column--;
            }
            GameUtil.drawImageRegionClipped(graphics, image, column * digitWidth, srcY, digitWidth, digitHeight, 0, x, y + offsetY, 0);
            x += digitWidth;
        }
    }

	/**
	 * True when buffs is null or the unit holds none of items 3, 32, 4 and 26. Holding any one of
	 * them stops the unit from being picked to act, from starting a queued event, and from
	 * idle-looping.
	 */
	private static boolean canAct(BattleUnit unit) {
		if (unit.buffs == null) {
			return true;
		}
		if (!BattleUnit.hasItem(unit, 3) && !BattleUnit.hasItem(unit, 32) && !BattleUnit.hasItem(unit, 4) && !BattleUnit.hasItem(unit, 26)) {
			return true;
		}
		return false;
	}

	/**
	 * Entry point for drawing; the whole frame comes from renderScene.
	 */
	final void update(Graphics graphics) {
		renderScene(graphics);
	}

    /**
     * Starts the state 8 slide from transition 0. tick then raises transition by 6 per tick up to
     * page, resets both sides and hands control to state 1 or 11.
     */
    private void startVictory() {
        this.game.state = 8;
        this.game.transition = 0;
    }

    /**
     * target is not read. From state 1 this starts the state 9 slide from page down to 0, after
     * which tick enters returnState 2. For example, a page of 60 takes 10 ticks. From any other
     * state it goes straight to state 2.
     */
    private void transitionTo(int target) {
        if (this.game.state == 1) {
            this.game.state = 9;
            this.game.transition = this.game.page;
            this.game.returnState = 2;
            return;
        }
        this.game.state = 2;
    }

	/**
	 * Clears the current dialog and the input block, then takes the oldest queued message, if
	 * there is one, and passes it to handleEvent. With a null or empty queue activeDialog stays
	 * null.
	 */
	final void nextMessage() {
		this.game.activeDialog = null;
		this.game.needsRedraw2 = false;
		if (this.game.messageQueue != null && this.game.messageQueue.size() > 0) {
			this.game.activeDialog = (Command) this.game.messageQueue.elementAt(0);
			this.game.messageQueue.removeElementAt(0);
			this.game.handleEvent(this.game.activeDialog);
		}
	}

	/**
	 * One logical frame. First the active dialog's timer advances. Then, unless needsRedraw2
	 * blocks the rest, the state machine runs. Last, idle animations step for units with nothing
	 * scheduled. Several checks in state 2 return early, which also skips the idle animation loops
	 * for that tick.
	 */
	final void tick() {
		if (this.game.activeDialog != null) {
			Command dialog = this.game.activeDialog;
			switch (dialog.kind) {
				case 0 :
					this.game.updateText();
					break;
				case 1 :
				default :
					break;
				case 2 :
					break;
				case 3 :
					break;
				// Linear tween: each coordinate moves 1/steps of its remaining distance, and the
				// last step snaps to the target. From 0 to 100 with steps 5 the values are 20, 40,
				// 60, 80 and then 100.
				case 4 :
					if (this.steps == 1) {
						for (byte b = 0; b < 4; b++) {
							this.rect[b] = this.rect[b + 4];
						}
					} else {
						for (byte b = 0; b < 4; b++) {
							this.rect[b] += (this.rect[b + 4] - this.rect[b]) / this.steps;
						}
					}
					this.steps--;
					if (this.steps == 0) {
						this.nextMessage();
					}
					break;
				case 5 :
					// A kind 5 dialog waits for waitTimer to reach 0 or below. It is clamped back
					// to 0 before the next message opens.
					if (this.waitTimer <= 0) {
						this.waitTimer = 0;
						this.nextMessage();
					}
					break;
				case 6 :
					this.nextMessage();
			}
		}
		// While input is blocked nothing else runs: no state changes and no idle animation.
		if (this.game.needsRedraw2) {
			return;
		}
		if (this.game.state == 1 && !this.game.busyFlag) {
			this.game.loadEvents();
		}
		// Nothing below runs until the battle background has loaded.
		if (this.game.backgroundImage == null) {
			return;
		}
		if (this.game.state == 0) {
			startVictory();
		} else if (this.game.state == 10) {
			for (byte b = 0; b < this.game.frontLayers.length; b++) {
				if (this.game.frontLayers[b] != null) {
					if (this.game.frontLayers[b].isInBattle) {
						BattleUnit.updateState(this.game.frontLayers[b]);
					}
				}
			}
		} else if (this.game.state == 11) {
            // State 11 slide on a 240 px screen (half = 120). Phase 1 goes -50, -10, 30, 70, 110,
            // 150 and switches to phase 2 when it passes 120. Phase 2 counts 10 ticks. Phase 3
            // starts at 120 and moves 40 per tick until it is beyond 290. Then banner 2 plays and
            // startUltimate runs.
            int half = GameCanvas.screenWidth >> 1;
            if (this.phase != 1) {
                if (this.phase == 2) {
                    this.slideOffset++;
                    if (this.slideOffset == 10) {
                        this.phase = 3;
                        this.slideOffset = GameCanvas.screenWidth >> 1;
                    }
                } else if (this.phase == 3) {
                    this.slideOffset += 40;
                    if (this.slideOffset > GameCanvas.screenWidth + 50) {
                        this.phase = 0;
                        this.slideOffset = 0;
                        this.effectType = 2;
                        startUltimate();
                    }
                }
            } else if (this.slideOffset < half) {
                this.slideOffset += 40;
                if (this.slideOffset >= half) {
                    this.slideOffset = 0;
                    this.phase = 2;
                }
            }
        } else if (this.game.state == 8) {
            // The slide ends when transition reaches page. Every in-battle unit then gets its side
            // flag (-1 front, 1 back) and resetState.
            this.game.transition += 6;
            if (this.game.transition >= this.game.page) {
                this.game.transition = this.game.page;
                for (byte b = 0; b < this.game.frontLayers.length; b++) {
                    if (this.game.frontLayers[b] != null && this.game.frontLayers[b].isInBattle) {
                        this.game.frontLayers[b].battleSide = -1;
                        BattleUnit.resetState(this.game.frontLayers[b]);
                    }
                }
                for (byte b = 0; b < this.game.backLayers.length; b++) {
                    if (this.game.backLayers[b] != null && this.game.backLayers[b].isInBattle) {
                        this.game.backLayers[b].battleSide = 1;
                        BattleUnit.resetState(this.game.backLayers[b]);
                    }
                }
                // Without lockFlag the player's turn opens at the first front slot that is in
                // battle, has not acted and canAct. curIndex is -1 when there is none. With
                // lockFlag the state 11 slide starts instead, and sprite 25, which that slide
                // draws, is loaded first.
                if (!this.game.lockFlag) {
                    this.game.state = 1;
                    GameScreen screen = this.game;
                    BattleUnit[] front = this.game.frontLayers;
                    int index = 0;
                    int found;
                    while (true) {
                        if (index >= front.length) {
                            found = -1;
                            break;
                        }
                        if (front[index] != null && front[index].isInBattle && !front[index].acted && canAct(front[index])) {
                            found = index;
                            break;
                        }
                        index++;
                    }
                    screen.curIndex = found;
                    this.clearSelection();
                } else {
                    this.game.state = 11;
                    this.slideOffset = -50;
                    this.phase = 1;
                    BattleUnit.loadSprite(25, this.game);
                }
            }
        } else if (this.game.state == 9) {
            // The reverse slide lowers transition by 6 per tick to 0 and then enters returnState.
            this.game.transition -= 6;
            if (this.game.transition <= 0) {
                this.game.transition = 0;
                this.game.state = this.game.returnState;
            }
        } else if (this.game.state == 2) {
            // The event pump runs only when the current and secondary units are idle (phaseTimer
            // 0) and every actor slot is at 0 or 8. So events never start while a unit is still
            // animating.
            int size = this.game.pendingEvents.size();
            if ((this.game.current == null || this.game.current.phaseTimer == 0) && (this.game.secondaryHero == null || this.game.secondaryHero.phaseTimer == 0)) {
                int idle;
                scan:
                {
                    BattleUnit[] slots;
                    if ((slots = this.game.actorSlots) != null) {
                        for (int i = 0; i < slots.length; i++) {
                            if (slots[i] != null && slots[i].phaseTimer != 0 && slots[i].phaseTimer != 8) {
                                idle = 0;
                                break scan;
                            }
                        }
                    }
                    idle = 1;
                }
                if (idle != 0) {
                    // eventDelay counts idle ticks, and after each event it is reset to 4, so one
                    // event can start at most every four idle ticks. The event is removed before
                    // it is checked, so an event that fails a check below is dropped.
                    if (size > 0) {
                        this.game.eventDelay--;
                        if (this.game.eventDelay <= 0) {
                            this.game.eventDelay = 4;
                            LevelData action = (LevelData) this.game.pendingEvents.elementAt(0);
                            this.game.pendingEvents.removeElementAt(0);
                            BattleUnit actor = action.actor;
                            // kind selects the event:
                            switch (action.kind) {
                                // Single attack. For side -1 the actor is a front unit striking
                                // targets[0]. If the target has fallen, the first in-battle back
                                // unit takes its place. Side 1 is the mirror. The event ends if no
                                // target is in battle or the actor cannot act.
                                case 1:
                                    if (action.targets[0] == null) {
                                        return;
                                    }
                                    if (action.side == -1) {
                                        this.game.current = action.actor;
                                        this.game.secondaryHero = action.targets[0];
                                        if (!this.game.secondaryHero.isInBattle) {
                                            this.game.secondaryHero = firstAlive(this.game.backLayers);
                                        }
                                        if (this.game.secondaryHero == null || !this.game.secondaryHero.isInBattle) {
                                            return;
                                        }
                                    } else if (action.side == 1) {
                                        this.game.secondaryHero = action.actor;
                                        this.game.current = action.targets[0];
                                        if (!this.game.current.isInBattle) {
                                            this.game.current = firstAlive(this.game.frontLayers);
                                        }
                                        if (this.game.current == null || !this.game.current.isInBattle) {
                                            return;
                                        }
                                    }
                                    if (!actor.isInBattle) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    BattleUnit.startAttack(actor, action.amount, action.critical, action.side, action.visible);
                                    break;
                                // Skill. Status level 36 is the one case where fallen targets are
                                // kept. For any other level, a fallen first target is replaced by
                                // the first in-battle unit on its side before the checks.
                                case 6 :
                                    if (action.targets[0] == null) {
                                        return;
                                    }
                                    if (action.side == -1) {
                                        this.game.current = action.actor;
                                        if (action.targets != null) {
                                            this.game.actorSlots = action.targets;
                                            this.game.secondaryHero = action.targets[0];
                                            if (!this.game.secondaryHero.isInBattle && action.statuses != null && action.statuses[0].level != 36) {
                                                this.game.secondaryHero = firstAlive(this.game.backLayers);
                                                this.game.actorSlots[0] = this.game.secondaryHero;
                                            }
                                        }
                                        if (action.statuses != null && action.statuses[0].level != 36 && (this.game.secondaryHero == null || !this.game.secondaryHero.isInBattle)) {
                                            return;
                                        }
                                    } else if (action.side == 1) {
                                        this.game.secondaryHero = action.actor;
                                        if (action.targets != null) {
                                            this.game.actorSlots = action.targets;
                                            if (action.targets[0].battleSide == -1) {
                                                this.game.current = action.targets[0];
                                                if (!this.game.current.isInBattle) {
                                                    this.game.current = firstAlive(this.game.frontLayers);
                                                    this.game.actorSlots[0] = this.game.current;
                                                }
                                            }
                                        }
                                        if (this.game.current == null || !this.game.current.isInBattle) {
                                            return;
                                        }
                                    }
                                    // drop fallen targets unless the skill revives them
                                    for (byte b = 0; b < this.game.actorSlots.length; b++) {
                                        // A fallen target is cut out by copying every other slot
                                        // into a shorter array, and b steps back so the element
                                        // that moved into its place is checked next. Example: [A,
                                        // fallen B, C] becomes [A, C] and C is checked at index 1.
                                        if (!this.game.actorSlots[b].isInBattle && action.statuses != null && action.statuses[0].level != 36) {
                                            GameScreen screen = this.game;
                                            BattleUnit[] slots = this.game.actorSlots;
                                            byte skip = b;
                                            BattleUnit[] source = slots;
                                            BattleUnit[] remaining = new BattleUnit[slots.length - 1];
                                            byte next = 0;
                                            for (byte from = 0; from < source.length; from++) {
                                                if (from != skip) {
                                                    remaining[next] = source[from];
                                                    next++;
                                                }
                                            }
                                            screen.actorSlots = remaining;
                                            b--;
                                        }
                                    }
                                    // If every target was cut out, the event ends here, before
                                    // startSkill.
                                    if (this.game.actorSlots.length == 0) {
                                        return;
                                    }
                                    if (!actor.isInBattle) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    BattleUnit.startSkill(actor, action.skillId, action.statuses, action.skillLevel, this.game.actorSlots, action.side, action.critical, action.visible);
                                    break;
                                // Defeat events run with no alive or canAct checks.
                                case 7:
                                    BattleUnit.setDefeatState(actor, action.side);
                                    break;
                                // Walk event: current and secondaryHero are assigned by side
                                // before the actor checks, so they change even when the event is
                                // dropped.
                                case 10:
                                    if (action.side == -1) {
                                        this.game.current = action.actor;
                                        this.game.secondaryHero = action.targets[0];
                                    } else if (action.side == 1) {
                                        this.game.secondaryHero = action.actor;
                                        this.game.current = action.targets[0];
                                    }
                                    if (!actor.isInBattle) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    BattleUnit.startWalk(actor, action.side);
                                    break;
                                // Group attack: the listed targets become actorSlots so the state
                                // updates below animate all of them, and each target's damage
                                // comes from amounts.
                                case 11:
                                    if (action.side == -1) {
                                        this.game.current = action.actor;
                                        this.game.secondaryHero = action.targets[0];
                                    } else if (action.side == 1) {
                                        this.game.secondaryHero = action.actor;
                                        this.game.current = action.targets[0];
                                    }
                                    if (!actor.isInBattle) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    this.game.actorSlots = action.targets;
                                    BattleUnit.startGroupAttack(actor, action.amounts, action.critical, action.side, action.visible);
                                    break;
                                // Charge: actorSlots takes the event's targets, which are null for
                                // the charge that enemyTurn queues.
                                case 13:
                                    if (!actor.isInBattle) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    this.game.actorSlots = action.targets;
                                    BattleUnit.startCharge(actor);
                                    break;
                                default :
                                    break;
                            }
                        }
                    } else if (size == 0) {
                        // Queue empty. With stepIndex 0, enemyTurn runs. If it returns false,
                        // startVictory opens state 8, which gives the front side its turn.
                        if (this.game.stepIndex == 0) {
                            this.game.actorSlots = null;
                            if (enemyTurn()) {
                                return;
                            }
                            startVictory();
                            return;
                        }
                        // stepIndex 1 clears every acted flag, enters state 10 and plays banner 0.
                        // stepIndex -1 returns to state 1 with banner 1, whose end calls
                        // closeDialog.
                        if (this.game.stepIndex == 1) {
                            BattleUnit.clearActedAll(this.game.frontLayers);
                            this.game.state = 10;
                            this.effectType = 0;
                        } else if (this.game.stepIndex == -1) {
                            this.game.state = 1;
                            this.effectType = 1;
                        }
                    }
                }
            }
            // Each unit taking part gets updateState once per tick. The identity checks stop a
            // unit that fills two roles from being updated twice.
            if (this.game.current != null) {
                BattleUnit.updateState(this.game.current);
            }
            if (this.game.secondaryHero != null && this.game.current != this.game.secondaryHero) {
                BattleUnit.updateState(this.game.secondaryHero);
            }
            if (this.game.actorSlots != null) {
                for (int i = 0; i < this.game.actorSlots.length; i++) {
                    if (this.game.actorSlots[i] != null && this.game.actorSlots[i] != this.game.current && this.game.actorSlots[i] != this.game.secondaryHero) {
                        BattleUnit.updateState(this.game.actorSlots[i]);
                    }
                }
            }
            // Both checks run every tick in state 2. If both hasBusyHero calls return false,
            // stepIndex ends at 1 because that assignment comes second.
            if (!this.game.hasBusyHero(true)) {
                this.game.stepIndex = -1;
            }
            if (!this.game.hasBusyHero(false)) {
                this.game.stepIndex = 1;
            }
		}
        // Idle animation for front units with no phase running that canAct. In-battle units
        // without item 32 loop through their current frame's cells, one cell per two frames.
        // Others advance their frameTick on two of every four frames and stop on the last cell of
        // deathSprite's first sequence. With 5 cells that is cell 4.
        for (int i = 0; i < this.game.frontLayers.length; i++) {
            if (this.game.frontLayers[i] != null && this.game.frontLayers[i].phaseTimer == 0 && this.game.frontLayers[i].phaseTimer == 0 && canAct(this.game.frontLayers[i])) {
                if (this.game.frontLayers[i].isInBattle && !BattleUnit.hasItem(this.game.frontLayers[i], 32)) {
                    // The frame < cells.length check keeps an out-of-range frame from indexing
                    // cells.
                    if (this.game.frontLayers[i].frame < BattleUnit.loadSprite(this.game.frontLayers[i].typeId, this.game).cells.length) {
                        this.game.frontLayers[i].frameTick = GameScreen.frame / 2 % BattleUnit.loadSprite(this.game.frontLayers[i].typeId, this.game).cells[this.game.frontLayers[i].frame].length;
                    }
                } else {
                    if (GameScreen.frame / 2 % 2 == 0) {
                        this.game.frontLayers[i].frameTick++;
                    }
                    if (this.game.frontLayers[i].frameTick >= this.game.deathSprite.cells[0].length) {
                        this.game.frontLayers[i].frameTick = this.game.deathSprite.cells[0].length - 1;
                    }
                }
            }
        }
        // Back units only loop their idle cells, under the same bounds check; they have no
        // held-pose branch.
        for (int i = 0; i < this.game.backLayers.length; i++) {
            if (this.game.backLayers[i] != null && this.game.backLayers[i].phaseTimer == 0 && this.game.backLayers[i].phaseTimer == 0 && canAct(this.game.backLayers[i])
                    && this.game.backLayers[i].frame < BattleUnit.loadSprite(this.game.backLayers[i].typeId, this.game).cells.length) {
                this.game.backLayers[i].frameTick = GameScreen.frame / 2 % BattleUnit.loadSprite(this.game.backLayers[i].typeId, this.game).cells[this.game.backLayers[i].frame].length;
            }
        }
	}

	/**
	 * Runs the opposing side's turn and the round bookkeeping. It returns true when tick should
	 * keep pumping state 2: an action was queued, or a round was closed. It returns false when the
	 * front side should act next, and tick then calls startVictory. roundFlag is true while the
	 * front side is in its part of the round.
	 */
	private boolean enemyTurn() {
		if (this.game.roundFlag) {
			// The front part of the round ends when no front unit can still act. All acted flags
			// are cleared and front statuses tick. The true result makes the next empty-queue tick
			// call this again with roundFlag false.
			if (allActed(this.game.frontLayers)) {
				this.game.roundFlag = false;
				clearActed(this.game.frontLayers);
				clearActed(this.game.backLayers);
				for (int i = 0; i < this.game.frontLayers.length; i++) {
					if (this.game.frontLayers[i] != null && this.game.frontLayers[i].buffs != null) {
						// Statuses at level 32 or 33 keep their limit. Others lose one per round.
						// Front statuses are removed once limit is below 0, so limit 1 applies at
						// 0 and is removed at -1. Back statuses are removed at 0, so limit 2
						// applies once. refreshStats runs after each element, including removed
						// ones.
						for (byte b = 0; b < this.game.frontLayers[i].buffs.size(); b++) {
							BadgeDrawer status;
							if ((status = (BadgeDrawer) this.game.frontLayers[i].buffs.elementAt(b)).level != 33 && status.level != 32) {
								status.limit--;
							}
							if (status.limit < 0) {
								this.game.frontLayers[i].buffs.removeElementAt(b);
								b--;
							} else if (this.game.frontLayers[i].isInBattle) {
								applyStatus(this.game.frontLayers[i], status);
							}
							BattleUnit.refreshStats(this.game.frontLayers[i]);
						}
					}
				}
				return true;
			}
			return false;
		}
		// Once every back unit has acted, both sides' flags are cleared and back statuses tick, in
		// the same way as front statuses but with the removal at 0.
		if (allActed(this.game.backLayers)) {
			clearActed(this.game.frontLayers);
			clearActed(this.game.backLayers);
			for (int i = 0; i < this.game.backLayers.length; i++) {
				if (this.game.backLayers[i] != null && this.game.backLayers[i].buffs != null) {
					for (byte b = 0; b < this.game.backLayers[i].buffs.size(); b++) {
						BadgeDrawer status;
						if ((status = (BadgeDrawer) this.game.backLayers[i].buffs.elementAt(b)).level != 33 && status.level != 32) {
							status.limit--;
						}
						if (status.limit <= 0) {
							this.game.backLayers[i].buffs.removeElementAt(b);
							b--;
						} else if (this.game.backLayers[i].isInBattle) {
							applyStatus(this.game.backLayers[i], status);
						}
						BattleUnit.refreshStats(this.game.backLayers[i]);
					}
				}
			}
			// If front units can still act, the front part of the round begins. Before control
			// passes, each in-battle front unit gets the equipment set check below.
			if (!allActed(this.game.frontLayers)) {
				this.game.roundFlag = true;
				for (byte b = 0; b < this.game.frontLayers.length; b++) {
					BattleUnit unit;
					if ((unit = this.game.frontLayers[b]) != null && unit.isInBattle) {
						int fullSet = 0;
						// Set bonus for types 0, 1 and 2 when all four equipment slots hold one
						// specific level each. It queues a popup of 3% of maxHp through
						// BattleUnit.applyDamage and adds 5% of maxEnergy, capped. With maxHp 2000
						// and maxEnergy 400 that is 60 and 20.
						if (unit.typeId == 0 && unit.equipment[0] != null && unit.equipment[1] != null && unit.equipment[2] != null && unit.equipment[3] != null
								&& unit.equipment[0].level == 130 && unit.equipment[1].level == 215 && unit.equipment[2].level == 218 && unit.equipment[3].level == 221) {
							// Type 0 set: equipment levels 130, 215, 218 and 221 in slots 0 to 3.
							fullSet = 1;
						} else if (unit.typeId == 1 && unit.equipment[0] != null && unit.equipment[1] != null && unit.equipment[2] != null
								&& unit.equipment[3] != null && unit.equipment[0].level == 132 && unit.equipment[1].level == 217 && unit.equipment[2].level == 220
								&& unit.equipment[3].level == 223) {
							// Type 1 set: levels 132, 217, 220 and 223.
							fullSet = 1;
						} else if (unit.typeId == 2 && unit.equipment[0] != null && unit.equipment[1] != null && unit.equipment[2] != null
								&& unit.equipment[3] != null && unit.equipment[0].level == 131 && unit.equipment[1].level == 216 && unit.equipment[2].level == 219
								&& unit.equipment[3].level == 222) {
							// Type 2 set: levels 131, 216, 219 and 222.
							fullSet = 1;
						}
						if (fullSet != 0) {
							Pulse popup;
							(popup = new Pulse()).amount = unit.maxHp * 3 / 100;
							unit.effects.addElement(popup);
							BattleUnit.applyDamage(unit, popup.amount);
							unit.energy += unit.maxEnergy / 20;
							if (unit.energy > unit.maxEnergy) {
								unit.energy = unit.maxEnergy;
							}
						}
					}
				}
				return false;
			}
			// No side can act. roundFlag stays false and true is returned, so tick calls this
			// again on the next empty-queue tick.
			this.game.roundFlag = false;
			return true;
		}
		BattleUnit unit;
		// Picks a random front unit that is in battle and lacks item 32, drawing again until one
		// fits.
		for (unit = null; unit == null || !unit.isInBattle || BattleUnit.hasItem(unit, 32); unit = this.game.frontLayers[GameUtil.nextRandomInt(GameScreen.random, this.game.frontLayers.length)]) {
		}
		// A front unit in battle that canAct and holds item 30 takes the attack instead; the first
		// such slot wins.
		for (byte b = 0; b < this.game.frontLayers.length; b++) {
			if (this.game.frontLayers[b] != null && this.game.frontLayers[b].isInBattle && canAct(this.game.frontLayers[b]) && BattleUnit.hasItem(this.game.frontLayers[b], 30)) {
				unit = this.game.frontLayers[b];
				break;
			}
		}
		this.game.current = unit;
		GameScreen screen = this.game;
		BattleUnit[] enemies = this.game.backLayers;
		BattleUnit[] candidates = enemies;
		int found = -1;
		// The attacker is the first back unit that has not acted, is in battle and canAct. If
		// there is none, the first one in battle that has not acted is used even if it cannot act.
		for (int i = 0; i < candidates.length; i++) {
			if (candidates[i] != null && !candidates[i].acted && candidates[i].isInBattle && canAct(candidates[i])) {
				found = i;
				break;
			}
		}
		int chosen = found;
		if (found == -1) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null && enemies[i].isInBattle && !enemies[i].acted) {
					chosen = i;
					break;
				}
			}
		}
		BattleUnit attacker;
		screen.secondaryHero = attacker = enemies[chosen];
		// getStats layout: 0 hp, 1 attack, 2 shield, 3 critical, 4 power, 5 defense, 6 evade. The
		// victim's critical becomes the block chance and its shield the defense for the normal
		// attack.
		int[] targetStats = getStats(this.game.current);
		int targetShield = targetStats[2];
		int targetCritical = targetStats[3];
		int targetType = this.game.current.typeId;
		BattleUnit.getTypeCost(targetType);
		int blockChance = targetCritical;
		int defense = targetShield;
		int[] enemyStats;
		int enemyAttack = (enemyStats = getStats(this.game.secondaryHero))[1];
		int enemyCritical = enemyStats[3];
		int enemyPower = enemyStats[4];
		int enemyDefense = enemyStats[5];
		LevelData action = new LevelData();
		// Default result: not critical, no damage. It is kept wherever a damage calculation is
		// skipped; for example, kind 9 builds its status from result[1] = 0.
		int[] result = {1, 0};
		decide:
		{
			// Charge branch: the wait counter must be exactly -1 and no battleStarted flag may be
			// set. Then nextRandomInt(random, 100) must fall under spikeParams[2], and the
			// attacker's hp must be under spikeParams[1] percent of maxHp. With spikeParams[1] 30
			// and maxHp 1000 that means hp under 300. It queues kind 13 with no targets.
			if (this.waitTimer == -1 && !this.game.battleStarted && GameUtil.nextRandomInt(GameScreen.random, 100) < this.game.spikeParams[2]
					&& this.game.secondaryHero.hp < this.game.spikeParams[1] * this.game.secondaryHero.maxHp / 100) {
				action.critical = false;
				action.kind = 13;
				action.side = 1;
				action.amount = 0;
				action.skillId = -1;
				action.skillLevel = -1;
				action.actor = this.game.secondaryHero;
				this.game.secondaryHero.acted = true;
				this.game.pendingEvents.addElement(action);
			} else {
				// threshold is 50 + nextRandomInt(random, 10) and roll is 1 +
				// nextRandomInt(random, 100). A roll above the threshold means a normal attack, so
				// a skill is tried a little more than half the time.
				int threshold = GameUtil.nextRandomInt(GameScreen.random, 10) + 50;
				int roll;
				int useNormal;
				if ((roll = GameUtil.nextRandomInt(GameScreen.random, 100) + 1) > threshold) {
					useNormal = 1;
				} else {
					useNormal = 0;
				}
				if (this.game.secondaryHero.skillCountRegular <= 0) {
					useNormal = 1;
				}
				int slot = 0;
				if (useNormal == 0) {
					if (this.game.secondaryHero.skillCountRegular > 0) {
						slot = GameUtil.nextRandomInt(GameScreen.random, this.game.secondaryHero.skillCountRegular);
						// Skill ids 49 to 58 in the chosen regular slot fall back to a normal
						// attack.
						if (this.game.secondaryHero.skillList2[slot][0] >= 49 && this.game.secondaryHero.skillList2[slot][0] <= 58) {
							useNormal = 1;
						}
					} else {
						useNormal = 1;
					}
				}
				action.targets = new BattleUnit[1];
				action.targets[0] = this.game.current;
				this.game.secondaryHero.acted = true;
				// Type 11 attackers that would attack normally are forced to use skill 29 from
				// slot 0. Only value 2 is ever assigned to forced here.
				int forced = 0;
				int[] forcedTypes = {11};
				if (useNormal != 0) {
					for (byte b = 0; b < forcedTypes.length; b++) {
						if (this.game.secondaryHero.typeId == forcedTypes[b]) {
							useNormal = 0;
							forced = 2;
							break;
						}
					}
				}
				if (useNormal != 0) {
					int casterType = this.game.secondaryHero.typeId;
					BattleUnit.getTypeCost(casterType);
					int victimType = this.game.current.typeId;
					BattleUnit.getTypeCost(victimType);
					// Normal attack with percent 100 and side 1, so calcHit can block but cannot
					// crit. The amount is queued as a negative number.
					int[] hit = this.calcHit(enemyAttack, blockChance, enemyDefense, defense, 100, 1, this.game.current);
					result[1] = hit[1];
					action.critical = hit[0] == 0;
					action.kind = 1;
					action.side = 1;
					action.amount = -1 * result[1];
					action.skillId = -1;
					action.skillLevel = -1;
					action.actor = this.game.secondaryHero;
					this.game.secondaryHero.acted = true;
					this.game.pendingEvents.addElement(action);
				} else {
					int skillId = this.game.secondaryHero.skillList2[slot][0];
					if (forced == 1) {
						slot = 0;
						skillId = 27;
					} else if (forced == 2) {
						slot = 0;
						skillId = 29;
					}
					// getTargetMode gives the target mode: 0 is one opposing unit, 1 all opposing
					// units, 2 one ally and 3 all allies. getItemKind selects the effect family
					// handled below.
					int targetMode = ItemView.getTargetMode(skillId, this.game);
					int kind;
					switch (kind = ItemView.getItemKind(skillId, this.game)) {
						// Kind 0 skills deal damage from the attacker's power through calcDamage.
						// Mode 0 hits the chosen front unit. Mode 1 hits every in-battle front
						// unit, each against its own shield.
						case 0 :
							switch (targetMode) {
								case 0 :
									{
										int casterType = this.game.secondaryHero.typeId;
										BattleUnit.getTypeCost(casterType);
										int skill = this.game.secondaryHero.skillList2[slot][0];
										int level = this.game.secondaryHero.skillList2[slot][1];
										int[] damage = this.calcDamage(enemyPower, enemyDefense, defense, skill, level, 1);
										this.game.actorSlots = new BattleUnit[1];
										this.game.actorSlots[0] = this.game.current;
										(action = new LevelData()).targets = new BattleUnit[1];
										action.targets[0] = this.game.current;
										action.kind = 6;
										action.side = 1;
										action.amount = damage[1];
										int[] amounts;
										(amounts = new int[1])[0] = -1 * damage[1];
										action.amounts = amounts;
										BadgeDrawer[] statuses = new BadgeDrawer[1];
										BadgeDrawer status;
										(status = new BadgeDrawer()).price = -1 * damage[1];
										status.value = -1 * damage[1];
										status.level = kind;
										statuses[0] = status;
										action.statuses = statuses;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										action.actor = this.game.secondaryHero;
										this.game.pendingEvents.addElement(action);
										break decide;
									}
								case 1 :
									{
										this.game.actorSlots = this.pickTargets(false);
										int[] amounts = new int[this.game.actorSlots.length];
										BadgeDrawer[] statuses = new BadgeDrawer[this.game.actorSlots.length];
										for (int i = 0; i < this.game.actorSlots.length; i++) {
											int[] stats = getStats(this.game.actorSlots[i]);
											int casterType = this.game.secondaryHero.typeId;
											BattleUnit.getTypeCost(casterType);
											int shieldValue = stats[2];
											int victimType = this.game.actorSlots[i].typeId;
											BattleUnit.getTypeCost(victimType);
											int skill = this.game.secondaryHero.skillList2[slot][0];
											int level = this.game.secondaryHero.skillList2[slot][1];
											result = this.calcDamage(enemyPower, enemyDefense, shieldValue, skill, level, 1);
											amounts[i] = -1 * result[1];
											BadgeDrawer status;
											(status = new BadgeDrawer()).level = kind;
											status.price = -1 * result[1];
											status.value = -1 * result[1];
											statuses[i] = status;
										}
										(action = new LevelData()).critical = result[0] == 0;
										action.targets = new BattleUnit[1];
										action.targets = this.game.actorSlots;
										action.kind = 6;
										action.side = 1;
										action.amounts = amounts;
										action.statuses = statuses;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										action.actor = this.game.secondaryHero;
										this.game.pendingEvents.addElement(action);
										break;
									}
								default :
									break;
							}
							break;
						// Status skills. A damage part is added only when the skill's stat level
						// is above 0. Kind 42 then drains that percent of the victim's maxEnergy
						// straight away (maxEnergy 300 at 20 gives 60), and energy that goes below
						// 0 is set to 1. Kind 5 uses that percent of maxHp as the amount.
						case 1 :
						case 2 :
						case 3 :
						case 4 :
						case 5 :
						case 7 :
						case 8 :
						case 18 :
						case 19 :
						case 22 :
						case 27 :
						case 29 :
						case 42 :
							switch (targetMode) {
								case 0 :
									{
										this.game.actorSlots = new BattleUnit[1];
										this.game.actorSlots[0] = this.game.current;
										(action = new LevelData()).targets = new BattleUnit[1];
										action.targets[0] = this.game.current;
										action.kind = 6;
										action.side = 1;
										if (ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) > 0) {
											int casterType = this.game.secondaryHero.typeId;
											BattleUnit.getTypeCost(casterType);
											int skill = this.game.secondaryHero.skillList2[slot][0];
											int level = this.game.secondaryHero.skillList2[slot][1];
											result = this.calcDamage(enemyPower, enemyDefense, defense, skill, level, 1);
											if (kind == 42) {
												result[0] = 1;
												result[1] = this.game.actorSlots[0].maxEnergy * ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) / 100;
												this.game.actorSlots[0].energy -= result[1];
												if (this.game.actorSlots[0].energy < 0) {
													this.game.actorSlots[0].energy = 1;
												}
											} else if (kind == 5) {
												result[0] = 1;
												result[1] = this.game.actorSlots[0].maxHp * ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) / 100;
											}
										}
										// The queued amount is negative for damage, and the status
										// gets value, duration (limit) and a random landing roll.
										action.critical = result[0] == 0;
										action.amount = -1 * result[1];
										int[] amounts;
										(amounts = new int[1])[0] = -1 * result[1];
										action.amounts = amounts;
										BadgeDrawer[] statuses = new BadgeDrawer[1];
										BadgeDrawer status;
										(status = new BadgeDrawer()).price = action.amount;
										if (kind == 42) {
											status.visible = true;
										}
										status.value = ItemView.getBonusStat(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
										status.level = kind;
										status.limit = ItemView.getStatAt(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
										// The status lands when nextRandomInt(100) is at or below
										// the skill's status chance.
										int chance = ItemView.getStatusChance(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
										if (GameUtil.nextRandomInt(GameScreen.random, 100) <= chance) {
											status.enabled = true;
										} else {
											status.enabled = false;
										}
										if (status.enabled) {
											BattleUnit.canAct();
										}
										statuses[0] = status;
										action.statuses = statuses;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										action.actor = this.game.secondaryHero;
										this.game.pendingEvents.addElement(action);
										break decide;
									}
								// Same rules as mode 0, applied to every in-battle front unit,
								// with a separate roll and status each. critical again follows the
								// last target.
								case 1 :
									{
										this.game.actorSlots = this.pickTargets(false);
										int[] amounts = new int[this.game.actorSlots.length];
										BadgeDrawer[] statuses = new BadgeDrawer[this.game.actorSlots.length];
										for (int i = 0; i < this.game.actorSlots.length; i++) {
											if (ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) > 0) {
												int[] stats = getStats(this.game.actorSlots[i]);
												int casterType = this.game.secondaryHero.typeId;
												BattleUnit.getTypeCost(casterType);
												int shieldValue = stats[2];
												int victimType = this.game.actorSlots[i].typeId;
												BattleUnit.getTypeCost(victimType);
												int skill = this.game.secondaryHero.skillList2[slot][0];
												int level = this.game.secondaryHero.skillList2[slot][1];
												result = this.calcDamage(enemyPower, enemyDefense, shieldValue, skill, level, 1);
												if (kind == 42) {
													result[0] = 1;
													result[1] = this.game.actorSlots[i].maxEnergy * ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) / 100;
													this.game.actorSlots[i].energy -= result[1];
													if (this.game.actorSlots[i].energy < 0) {
														this.game.actorSlots[i].energy = 1;
													}
												} else if (kind == 5) {
													result[0] = 1;
													result[1] = this.game.actorSlots[i].maxHp * ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) / 100;
												}
											}
											amounts[i] = -1 * result[1];
											BadgeDrawer status = new BadgeDrawer();
											if (kind == 42) {
												status.visible = true;
											}
											status.price = -1 * result[1];
											status.value = ItemView.getBonusStat(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
											status.level = kind;
											status.limit = ItemView.getStatAt(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
											int chance = ItemView.getStatusChance(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
											if (GameUtil.nextRandomInt(GameScreen.random, 100) <= chance) {
												status.enabled = true;
											} else {
												status.enabled = false;
											}
											if (status.enabled) {
												BattleUnit.canAct();
											}
											statuses[i] = status;
										}
										(action = new LevelData()).critical = result[0] == 0;
										action.targets = new BattleUnit[1];
										action.targets = this.game.actorSlots;
										action.kind = 6;
										action.side = 1;
										action.amounts = amounts;
										action.statuses = statuses;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										action.actor = this.game.secondaryHero;
										this.game.pendingEvents.addElement(action);
										break;
									}
								default :
									break;
							}
							break;
						// Kind 6 heals. Mode 2 picks the back unit with the lowest hp, fallen ones
						// included, and ties keep the earlier slot. The heal is maxHp / 10 * bonus
						// / 10 * skill level, in that order of integer steps: maxHp 1000, bonus 5,
						// level 2 gives 100 * 5 = 500, / 10 = 50, * 2 = 100.
						case 6 :
							switch (targetMode) {
								case 2 :
									{
										this.game.actorSlots = new BattleUnit[1];
										BattleUnit[] slots = this.game.actorSlots;
										BattleUnit[] allies = this.game.backLayers;
										BattleUnit weakest = null;
										for (int i = 0; i < allies.length; i++) {
											if (allies[i] != null) {
												BattleUnit pick;
												if (weakest == null) {
													pick = allies[i];
												} else {
													BattleUnit other = allies[i];
													pick = weakest.hp <= other.hp ? weakest : other;
												}
												weakest = pick;
											}
										}
										slots[0] = weakest;
										BadgeDrawer[] statuses = new BadgeDrawer[1];
										BadgeDrawer status;
										(status = new BadgeDrawer()).value = this.game.actorSlots[0].maxHp / 10 * ItemView.getBonusStat(this.game.secondaryHero.skillList2[slot][0], this.game, 1)
												/ 10 * this.game.secondaryHero.skillList2[slot][1];
										status.price = status.value;
										status.level = kind;
										statuses[0] = status;
										int[] amounts;
										(amounts = new int[1])[0] = status.value;
										(action = new LevelData()).targets = new BattleUnit[1];
										action.targets[0] = this.game.actorSlots[0];
										action.amounts = amounts;
										action.statuses = statuses;
										action.kind = 6;
										action.side = 1;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										action.actor = this.game.secondaryHero;
										this.game.pendingEvents.addElement(action);
										break;
									}
								// Mode 3 heals every in-battle back unit with the same formula,
								// each using its own maxHp.
								case 3 :
									{
										this.game.actorSlots = this.pickTargets(true);
										int[] amounts = new int[this.game.actorSlots.length];
										BadgeDrawer[] statuses = new BadgeDrawer[this.game.actorSlots.length];
										for (int i = 0; i < this.game.actorSlots.length; i++) {
											BadgeDrawer status;
											(status = new BadgeDrawer()).level = kind;
											status.value = this.game.actorSlots[i].maxHp / 10 * ItemView.getBonusStat(this.game.secondaryHero.skillList2[slot][0], this.game, 1) / 10
													* this.game.secondaryHero.skillList2[slot][1];
											amounts[i] = status.value;
											status.price = status.value;
											statuses[i] = status;
											statuses[i].value = status.value;
										}
										(action = new LevelData()).targets = this.game.actorSlots;
										action.kind = 6;
										action.side = 1;
										action.amounts = amounts;
										action.statuses = statuses;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										action.actor = this.game.secondaryHero;
										this.game.pendingEvents.addElement(action);
										break;
									}
								default :
									break;
							}
							break;
						case 9 :
							{
								// Kind 9 at once restores every other in-battle back unit to full
								// hp and energy. amounts is indexed by slot, not by target: other
								// slots get the hp they were missing, and the caster's slot gets
								// its own missing hp. Then the caster's hp is set to 0 and the
								// caster is the only listed target.
								int[] amounts = new int[this.game.backLayers.length];
								for (byte b = 0; b < this.game.backLayers.length; b++) {
									if (this.game.backLayers[b] != null && this.game.backLayers[b].isInBattle && this.game.backLayers[b] != this.game.secondaryHero) {
										amounts[b] = this.game.backLayers[b].maxHp - this.game.backLayers[b].hp;
										this.game.backLayers[b].hp = this.game.backLayers[b].maxHp;
										this.game.backLayers[b].energy = this.game.backLayers[b].maxEnergy;
									} else if (this.game.backLayers[b] == this.game.secondaryHero) {
										amounts[b] = this.game.backLayers[b].maxHp - this.game.backLayers[b].hp;
									}
								}
								BadgeDrawer[] statuses = new BadgeDrawer[1];
								BadgeDrawer status;
								(status = new BadgeDrawer()).price = -1 * result[1];
								status.value = -1 * result[1];
								status.level = kind;
								statuses[0] = status;
								this.game.secondaryHero.hp = 0;
								(action = new LevelData()).targets = new BattleUnit[1];
								action.targets[0] = this.game.secondaryHero;
								action.amounts = amounts;
								action.statuses = statuses;
								action.kind = 6;
								action.side = 1;
								action.skillId = this.game.secondaryHero.skillList2[slot][0];
								action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
								action.actor = this.game.secondaryHero;
								this.game.pendingEvents.addElement(action);
								break decide;
							}
						// Kind 10 is a weapon-style skill that uses calcHit with the skill's stat
						// level as the percent and side 1. Both target modes leave queueing to the
						// shared addElement after the inner switch.
						case 10 :
							switch (targetMode) {
								case 0 :
									{
										this.game.actorSlots = new BattleUnit[1];
										this.game.actorSlots[0] = this.game.current;
										(action = new LevelData()).targets = new BattleUnit[1];
										action.targets[0] = this.game.current;
										action.kind = 6;
										action.side = 1;
										if (ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) > 0) {
											int percent = ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
											int casterType = this.game.secondaryHero.typeId;
											BattleUnit.getTypeCost(casterType);
											int victimType = this.game.current.typeId;
											BattleUnit.getTypeCost(victimType);
											result = this.calcHit(enemyAttack, enemyCritical, enemyDefense, defense, percent, 1, this.game.current);
										}
										if (result[0] == 0) {
											action.critical = true;
										}
										action.amount = -1 * result[1];
										int[] amounts;
										(amounts = new int[1])[0] = -1 * result[1];
										action.amounts = amounts;
										action.critical = result[0] == 0;
										action.skillId = skillId;
										BadgeDrawer[] statuses = new BadgeDrawer[1];
										BadgeDrawer status;
										(status = new BadgeDrawer()).price = action.amount;
										status.value = ItemView.getBonusStat(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
										status.level = kind;
										status.width = skillId;
										status.limit = ItemView.getStatAt(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
										int chance = ItemView.getStatusChance(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
										if (GameUtil.nextRandomInt(GameScreen.random, 100) <= chance) {
											status.enabled = true;
										} else {
											status.enabled = false;
										}
										if (status.enabled) {
											BattleUnit.canAct();
										}
										statuses[0] = status;
										action.statuses = statuses;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										action.actor = this.game.secondaryHero;
										break;
									}
								case 1 :
									{
										this.game.actorSlots = this.pickTargets(false);
										(action = new LevelData()).targets = this.game.actorSlots;
										action.kind = 6;
										action.side = 1;
										action.skillId = this.game.secondaryHero.skillList2[slot][0];
										action.skillLevel = this.game.secondaryHero.skillList2[slot][1];
										int[] hit = new int[2];
										int[] amounts = new int[this.game.actorSlots.length];
										BadgeDrawer[] statuses = new BadgeDrawer[this.game.actorSlots.length];
										// Each target uses its own critical and shield fields
										// directly. The victim type passed to getTypeCost is
										// always the current unit's.
										for (int i = 0; i < this.game.actorSlots.length; i++) {
											if (ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1) > 0) {
												int percent = ItemView.getStatLevel(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
												int critical = this.game.actorSlots[i].critical;
												int casterType = this.game.secondaryHero.typeId;
												BattleUnit.getTypeCost(casterType);
												int shield = this.game.actorSlots[i].shield;
												int victimType = this.game.current.typeId;
												BattleUnit.getTypeCost(victimType);
												hit = this.calcHit(enemyAttack, critical, enemyDefense, shield, percent, 1, this.game.current);
											}
											amounts[i] = -1 * hit[1];
											BadgeDrawer status;
											(status = new BadgeDrawer()).price = -1 * hit[1];
											status.value = ItemView.getBonusStat(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
											status.level = kind;
											status.limit = ItemView.getStatAt(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
											int chance = ItemView.getStatusChance(this.game.secondaryHero.skillList2[slot][0], this.game, 1);
											if (GameUtil.nextRandomInt(GameScreen.random, 100) <= chance) {
												status.enabled = true;
											} else {
												status.enabled = false;
											}
											if (status.enabled) {
												BattleUnit.canAct();
											}
											status.width = action.skillId;
											statuses[i] = status;
										}
										action.critical = hit[0] == 0;
										action.amounts = amounts;
										action.statuses = statuses;
										action.actor = this.game.secondaryHero;
										break;
									}
								default :
									break;
							}
							this.game.pendingEvents.addElement(action);
							break decide;
						default :
							break;
					}
					this.game.secondaryHero.acted = true;
				}
			}
		}
		// For a skill (kind 6), every recipient gains morale through healUnit. For any other
		// action only the front target does.
		if (action.kind == 6) {
			// Morale from healUnit is given after the action is queued; for a charge it goes to
			// the chosen front target.
			for (byte b = 0; b < this.game.actorSlots.length; b++) {
				healUnit(this.game.actorSlots[b]);
			}
		} else {
			healUnit(this.game.current);
		}
		// Called while already in state 2, so this only sets state 2 again.
		this.transitionTo(2);
		return true;
	}

	/**
	 * Leaves command mode and forgets the acting and targeted units, so the next turn starts with
	 * no selection.
	 */
	private void clearSelection() {
		this.game.current = null;
		this.game.secondaryHero = null;
		this.game.inCommand = false;
		this.game.labels = null;
	}

	/**
	 * Handles a key while a dialog is open. Setting needsRedraw2 true blocks tick and the other
	 * key handlers until something clears it. Kind 1 is dismissed by its own key (eventId), by 53
	 * (Canvas.KEY_NUM5) or by -6. Kind 2 outside state 8 advances only when the label at scrollX
	 * matches eventText; otherwise input stays blocked. Kind 4 always blocks, and kind 5 blocks
	 * once waitTimer is at or below 0. Kind 3 and unlisted kinds return without markFinished.
	 */
	private void handleDialogKey(int key) {
		switch (this.game.activeDialog.kind) {
			case 0 :
				game.updateMood();
				break;
			case 1 :
				if (key == game.eventId || key == 53 || key == -6) {
					game.eventId = 0;
					game.needsRedraw2 = false;
				}
				game.markFinished(key);
				return;
			case 2 :
				if (game.state == 8) {
					game.markFinished(key);
					return;
				}
				game.needsRedraw2 = false;
				if (key == -6 || key == -5 || key == 53) {
					if (game.labels != null && game.labels[game.scrollX].equals(game.eventText)) {
						nextMessage();
					} else {
						game.needsRedraw2 = true;
					}
				}
				game.markFinished(key);
				return;
			case 4 :
				game.needsRedraw2 = true;
				break;
			case 5 :
				game.needsRedraw2 = false;
				if (waitTimer <= 0) {
					game.needsRedraw2 = true;
				}
				break;
			case 6 :
				game.needsRedraw2 = false;
				break;
			default :
				return;
		}
		game.markFinished(key);
	}

	/**
	 * Key handler for state 1. With the ring closed, the keys move between units on one side or
	 * open the ring. With the ring open, the keys move between its options or carry out the chosen
	 * one. Afterwards, a kind 1 dialog with eventId 0 is replaced by the next message.
	 */
	final void handleCommandKey(int key) {
		int base = 0;
		if (game.activeDialog != null) {
			handleDialogKey(key);
		}
		if (game.needsRedraw2) {
			return;
		}
		// Outside state 1 keys can only step past a kind 1 dialog whose eventId is 0.
		if (game.state != 1) {
			if (game.activeDialog != null && game.activeDialog.kind == 1 && game.eventId == 0) {
				nextMessage();
			}
			return;
		}
		if (!game.inCommand) {
			switch (key) {
				case -6 :
				case -5 :
				case 53 :
					// Confirm opens the ring only for a front unit that is in battle, has not
					// acted and canAct. The ring reopens at the option last used by that unit
					// type.
					if (game.curIndex < GameScreen.attackMaxMen && game.frontLayers[game.curIndex].isInBattle && !game.frontLayers[game.curIndex].acted && canAct(game.frontLayers[game.curIndex])) {
						BattleUnit unit = game.frontLayers[game.curIndex];
						if (game.busy) {
							this.game.eventQueue.removeAllElements();
						}
						if (this.waitTimer > -10) {
							this.waitTimer--;
						}
						this.game.inCommand = true;
						// scrollX indexes this array. Matching the strings below: index 0 starts a
						// plain attack, 1 the regular skill menu, 2 startBattle, 3 the special
						// skill menu, 4 reset2, and 5 the purchase-gated branch.
						this.game.labels = new String[]{"攻击", "技能", "物品", "宝物",
								"商城", "必杀"};
						this.game.scrollX = this.game.savedSelections[unit.typeId][0];
						this.game.current = unit;
					}
					break;
				case -2 :
				case 56 :
					{
						// Moves to the next occupied slot on the same side, wrapping at
						// attackMaxMen. The index is shifted into 0..attackMaxMen-1 and back. With
						// attackMaxMen 3, curIndex 4 is back slot 1 and becomes 5.
						if (game.curIndex >= GameScreen.attackMaxMen) {
							base = GameScreen.attackMaxMen;
						}
						game.curIndex -= base;
						game.curIndex++;
						if (game.curIndex >= GameScreen.attackMaxMen) {
							game.curIndex = 0;
						}
						BattleUnit[] side;
						if (base > 0) {
							side = game.backLayers;
						} else {
							side = game.frontLayers;
						}
						while (side[game.curIndex] == null) {
							game.curIndex++;
							if (game.curIndex >= GameScreen.attackMaxMen) {
								game.curIndex = 0;
							}
						}
						game.curIndex += base;
						return;
					}
				case -1 :
				case 50 :
					{
						// Same as above in the other direction. Example: front curIndex 0 wraps to
						// 2, and if slot 2 is empty it goes to 1.
						if (game.curIndex >= GameScreen.attackMaxMen) {
							base = GameScreen.attackMaxMen;
						}
						game.curIndex -= base;
						game.curIndex--;
						if (game.curIndex < 0) {
							game.curIndex = GameScreen.attackMaxMen - 1;
						}
						BattleUnit[] side;
						if (base > 0) {
							side = game.backLayers;
						} else {
							side = game.frontLayers;
						}
						while (side[game.curIndex] == null) {
							game.curIndex--;
							if (game.curIndex < 0) {
								game.curIndex = GameScreen.attackMaxMen - 1;
							}
						}
						game.curIndex += base;
						return;
					}
				default :
					break;
			}
			return;
		}
		switch (key) {
			default :
				break;
			case -7 :
				clearSelection();
				break;
			case -6 :
			case -5 :
			case 53 :
				// Stores the chosen option for this unit type before running it, so the ring
				// reopens there. A fallen current unit runs no command.
				game.savedSelections[game.current.typeId][0] = (byte) game.scrollX;
				String command = game.labels[game.scrollX];
				if (game.current.isInBattle) {
					if (command.equals("必杀")) {
						// A set busy flag is used up here: the ultimate starts at once with a
						// dialog. Otherwise, with canvas.restricted, autoBattle grants the bonus
						// and anything else shows a dialog.
						if (this.game.busy) {
							this.game.busy = false;
							this.startUltimate();
							GameScreen.showDialog("必杀特技，直接秒杀全部敌人", null);
						} else if (this.canvas.restricted) {
							if (GameScreen.autoBattle) {
								PromoMenu.grantSoulsBonus(this.game);
							} else {
								GameScreen.showDialog("暂时无法使用", null);
							}
						} else {
							// Unrestricted path: allowed when purchaseCount is above 0 or the
							// record stored under urlPrefix + "jqid" + count equals "true". Even
							// then only autoBattle grants the bonus.
							int purchases = PromoMenu.purchaseCount;
							String record = GameUtil.readRecordString(new StringBuffer().append(GameCanvas.urlPrefix).append("jqid").append(purchases).toString());
							if (purchases <= 0 && (record == null || !record.equals("true"))) {
								GameScreen.showDialog("暂时无法使用", null);
							} else if (GameScreen.autoBattle) {
								PromoMenu.grantSoulsBonus(this.game);
							} else {
								GameScreen.showDialog("暂时无法使用", null);
							}
						}
					} else if (command.equals("逃跑")) {
						if (!GameScreen.confirmPending) {
							GameScreen.enterScene("是否确定逃跑？");
						} else {
							GameScreen.confirmPending = false;
							this.tryEscape(false);
						}
					} else if (command.equals("攻击")) {
						this.beginTargeting(0, true);
					} else if (command.equals("技能")) {
						// Regular skills need at least one type slot, and treasure skills need
						// skillCountSpecial above 0; otherwise a dialog explains.
						if (BattleUnit.getTypeSlots(this.game.current) == 0) {
							GameScreen.showDialog("暂无特技", null);
						} else {
							this.openSkillMenu(0);
						}
					} else if (command.equals("宝物")) {
						if (this.game.current.skillCountSpecial <= 0) {
							GameScreen.showDialog("暂无特技", null);
						} else {
							this.openSkillMenu(1);
						}
					} else if (command.equals("商城")) {
						this.game.reset2();
					} else if (command.equals("物品")) {
						this.game.startBattle();
					}
				}
				break;
			case -4 :
			case 54 :
				// Ring positions from optionOffsets: 0 centre, 1 left, 2 right, 3 below, 4 above,
				// and 5 the banner. KEY_NUM6 (54) cycles 1 to 0 to 2 and back to 1. Any option off
				// the middle row goes to 2.
				if (game.scrollX == 0 || game.scrollX == 3 || game.scrollX == 4 || game.scrollX == 5) {
					game.scrollX = 2;
				} else if (game.scrollX == 1) {
					game.scrollX = 0;
				} else if (game.scrollX == 2) {
					game.scrollX = 1;
				}
				break;
			case -3 :
			case 52 :
				// KEY_NUM4 (52) is the reverse cycle, 2 to 0 to 1 and back to 2, and any option
				// off the middle row goes to 1.
				if (game.scrollX == 0 || game.scrollX == 3 || game.scrollX == 4 || game.scrollX == 5) {
					game.scrollX = 1;
				} else if (game.scrollX == 1) {
					game.scrollX = 2;
				} else if (game.scrollX == 2) {
					game.scrollX = 0;
				}
				break;
			case -2 :
			case 56 :
				// KEY_NUM8 (56) cycles 0, 3, 5, 4 and back to 0, and any middle-row option enters
				// at 3.
				if (game.scrollX <= 2) {
					game.scrollX = 3;
				} else if (game.scrollX == 3) {
					game.scrollX = 5;
				} else if (game.scrollX == 4) {
					game.scrollX = 0;
				} else if (game.scrollX == 5) {
					game.scrollX = 4;
				}
				break;
			case -1 :
			case 50 :
				// KEY_NUM2 (50) is the reverse of KEY_NUM8, 0, 4, 5, 3 and back to 0, and
				// middle-row options enter at 4.
				if (game.scrollX <= 2) {
					game.scrollX = 4;
				} else if (game.scrollX == 3) {
					game.scrollX = 0;
				} else if (game.scrollX == 4) {
					game.scrollX = 5;
				} else if (game.scrollX == 5) {
					game.scrollX = 3;
				}
				break;
		}
		if (game.activeDialog != null && game.activeDialog.kind == 1 && game.eventId == 0) {
			nextMessage();
		}
	}

	/**
	 * Saves the current mode in history as "mode@0", enters mode 88, and selects the first
	 * in-battle unit on the chosen side. actionType tells handleTargetKey what confirm does: 0
	 * plain attack, 1 single-target skill, 3 item.
	 */
	final void beginTargeting(int actionType, boolean targetsBack) {
		game.targetsBack = targetsBack;
		game.actionType = actionType;
		String s = new StringBuffer().append(GameScreen.mode).append("@0").toString();
		GameScreen.history.addElement(s);
		GameScreen.mode = 88;
		game.selIndex = 0;
		if (game.targetsBack) {
			while (game.backLayers[game.selIndex] == null || !game.backLayers[game.selIndex].isInBattle) {
				game.selIndex++;
			}
			game.secondaryHero = game.backLayers[game.selIndex];
			return;
		}
		while (game.frontLayers[game.selIndex] == null || !game.frontLayers[game.selIndex].isInBattle) {
			game.selIndex++;
		}
		game.secondaryHero = game.frontLayers[game.selIndex];
	}

	/**
	 * Each call picks black or white at random, so repeated frames flicker. The ultimate animation
	 * is drawn centred, 20 px above the bottom. startUltimate must run first so animation is not
	 * null.
	 */
	final void drawFlash(Graphics graphics) {
		int color = graphics.getColor();
		int flash;
		switch (flash = GameUtil.nextRandomInt(GameScreen.random, 2)) {
			case 0 :
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				Animation.draw(animation, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 0, frame, false);
				break;
			case 1 :
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				Animation.draw(animation, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 0, frame, false);
				break;
			default :
				break;
		}
		graphics.setColor(color);
	}

	/**
	 * Blanks the label under scrollX so it matches no command afterwards. Then loads the ultimate
	 * animation and sets animating on every in-battle back unit.
	 */
	final void startUltimate() {
		if (game.labels != null) {
			game.labels[game.scrollX] = "";
		}
		animation = new Animation("/magic/xue.ani");
		for (byte b = 0; b < game.backLayers.length; b++) {
			if (game.backLayers[b] != null && game.backLayers[b].isInBattle) {
				game.backLayers[b].animating = true;
			}
		}
	}

	/**
	 * Key handler for target mode 88. The keys move selIndex across one side and confirm resolves
	 * the pending action. After every key, secondaryHero follows selIndex so the panel and cursor
	 * show the highlighted unit.
	 */
	final void handleTargetKey(int key) {
		if (this.game.activeDialog != null) {
			handleDialogKey(key);
		}
		if (this.game.needsRedraw2) {
			return;
		}
		if (this.game.state != 1) {
			return;
		}
		BattleUnit[] side;
		if (this.game.targetsBack) {
			side = this.game.backLayers;
		} else {
			side = this.game.frontLayers;
		}
		switch (key) {
			case -7 :
				GameScreen.advanceMode();
				break;
			case -6 :
			case -5 :
			case 53 :
				// Confirm also stamps the target's side flag (1 back, -1 front) for the animation
				// code.
				this.game.secondaryHero = side[this.game.selIndex];
				if (this.game.targetsBack) {
					this.game.secondaryHero.battleSide = 1;
				} else {
					this.game.secondaryHero.battleSide = -1;
				}
				switch (this.game.actionType) {
					default :
						break;
					case 0 :
						{
							// Plain attack: the attacker gains morale. With item 43 it also queues
							// a popup of 3% of its energy (at least 1) and passes that positive
							// amount to BattleUnit.applyDamage: energy 200 gives 6, energy 20
							// gives 1.
							GameScreen.advanceMode();
							getStats(this.game.current);
							int[] targetStats;
							int targetHp = (targetStats = getStats(this.game.secondaryHero))[0];
							int targetShield = targetStats[2];
							healUnit(this.game.current);
							if (BattleUnit.hasItem(this.game.current, 43)) {
								int drain;
								if ((drain = this.game.current.energy * 3 / 100) == 0) {
									drain = 1;
								}
								Pulse popup = new Pulse();
								popup.amount = drain;
								this.game.current.effects.addElement(popup);
								BattleUnit.applyDamage(this.game.current, drain);
							}
							this.game.current.acted = true;
							int targetType = this.game.secondaryHero.typeId;
							BattleUnit.getTypeCost(targetType);
							int shield = targetShield;
							int[] attackerStats;
							int attack = (attackerStats = getStats(this.game.current))[1];
							int critical = attackerStats[3];
							int defense = attackerStats[5];
							this.game.current.acted = true;
							int attackerType = this.game.current.typeId;
							BattleUnit.getTypeCost(attackerType);
							int victimType = this.game.secondaryHero.typeId;
							BattleUnit.getTypeCost(victimType);
							// With percent 100 and side -1 this hit can crit but never be blocked.
							// Item 35 then scales the damage by getStatLevel(12) at that item's
							// level, as a percent.
							int[] hit = this.calcHit(attack, critical, defense, shield, 100, -1, this.game.secondaryHero);
							if (BattleUnit.hasItem(this.game.current, 35)) {
								hit[1] = hit[1] * ItemView.getStatLevel(12, this.game, BattleUnit.getItemLevel(this.game.current, 35)) / 100;
							}
							LevelData action;
							(action = new LevelData()).kind = 1;
							action.critical = hit[0] != 1;
							action.side = -1;
							action.amount = -1 * hit[1];
							action.skillId = -1;
							action.skillLevel = -1;
							action.actor = this.game.current;
							action.targets = new BattleUnit[1];
							action.targets[0] = this.game.secondaryHero;
							this.game.pendingEvents.addElement(action);
							transitionTo(2);
							break;
						}
					case 1 :
						{
							int skill;
							// Skills 2 and 21 may only target a fallen unit; every other skill
							// accepts any target.
							if ((skill = this.game.getSkillIdAt(this.game.cursorIndex, this.game.current)) != 2 && skill != 21 || !this.game.secondaryHero.isInBattle) {
								int cost = ItemView.getSkillCost(skill, this.game);
								// Skills 15 to 23 are paid from morale and the rest from energy.
								// When it can be paid, the cost is taken before applySkill, and
								// two advanceMode calls leave both the target picker and the skill
								// menu.
								if (cost <= (usesMorale(skill) ? this.game.current.morale : this.game.current.energy)) {
									this.game.actorSlots = new BattleUnit[1];
									this.game.actorSlots[0] = this.game.secondaryHero;
									this.game.current.acted = true;
									applyDamage(this.game.current, cost, usesMorale(skill));
									this.applySkill(skill, this.game.current.skillList2[this.game.cursorIndex][1], this.game.current, this.game.actorSlots);
									GameScreen.advanceMode();
									GameScreen.advanceMode();
									this.transitionTo(2);
									break;
								}
								// Not enough: one advanceMode returns to the skill menu and a
								// dialog names the missing resource.
								GameScreen.advanceMode();
								GameScreen.showDialog(usesMorale(skill) ? "怒气不足" : "内力不足", null);
								break;
							}
							this.game.queueMessage("只可对死亡角色使用");
							break;
						}
					case 3 :
						// Only item id 3 may be used on a fallen unit.
						if (!this.game.secondaryHero.isInBattle && this.game.battle.item.id != 3) {
							this.game.addMessage("不能对死亡角色使用");
							return;
						}
						GameScreen.advanceMode();
						useItem();
						break;
				}
				break;
			case -2 :
			case 56 :
				this.game.selIndex++;
				// Front targets may be fallen, so items and support skills can reach them. Back
				// targets must be in battle. The search wraps in both directions.
				if (this.game.selIndex >= side.length) {
					this.game.selIndex = 0;
				}
				while (true) {
					if (side[this.game.selIndex] != null && (side[this.game.selIndex].isInBattle || !this.game.targetsBack)) {
						break;
					}
					this.game.selIndex++;
					if (this.game.selIndex >= side.length) {
						this.game.selIndex = 0;
					}
				}
				break;
			case -1 :
			case 50 :
				this.game.selIndex--;
				if (this.game.selIndex < 0) {
					this.game.selIndex = side.length - 1;
				}
				while (true) {
					if (side[this.game.selIndex] != null && (side[this.game.selIndex].isInBattle || !this.game.targetsBack)) {
						break;
					}
					this.game.selIndex--;
					if (this.game.selIndex < 0) {
						this.game.selIndex = side.length - 1;
					}
				}
				break;
			default :
				break;
		}
		this.game.secondaryHero = side[this.game.selIndex];
		if (this.game.activeDialog != null && this.game.activeDialog.kind == 1 && this.game.eventId == 0) {
			nextMessage();
		}
	}

	/**
	 * Queues a kind 11 event. Item ids up to 2 affect the whole front side, 3..14 the
	 * selected front unit, and larger ids get no target array. Ids 10..14 are queued with visible
	 * false.
	 */
	final void useItem() {
		BattleUnit[] targets = null;
		int itemId;
		if ((itemId = this.game.battle.item.id) <= 2) {
			targets = this.game.frontLayers;
		} else if (itemId <= 14) {
			(targets = new BattleUnit[1])[0] = this.game.frontLayers[this.game.selIndex];
		}
		// applyItems gets the target array (null for ids above 14) and returns the popup amounts
		// queued with the event.
		int[] amounts = ItemTable.applyItems(this.game.battle.item, this.game, targets);
		this.game.updateAction(this.game.battle.item);
		this.game.current.acted = true;
		LevelData action;
		(action = new LevelData()).kind = 11;
		action.amounts = amounts;
		if (itemId > 9 && itemId < 15) {
			action.visible = false;
		} else {
			action.visible = true;
		}
		action.critical = false;
		action.side = -1;
		action.skillId = -1;
		action.skillLevel = -1;
		action.targets = targets;
		this.game.current.battleSide = 1;
		action.actor = this.game.current;
		this.game.pendingEvents.addElement(action);
		// Clears the item picker state so the next item choice starts at the top.
		this.game.selectedItem = null;
		this.game.currentEquip = null;
		this.game.cursorIndex = 0;
		transitionTo(2);
	}

	/**
	 * menu 0 is the regular list, with its cursor stored in column 1, and menu 1 the special list,
	 * stored in column 4. The current mode is pushed onto history so advanceMode can return to the
	 * ring.
	 */
	private void openSkillMenu(int menu) {
		game.cursorIndex = game.savedSelections[game.current.typeId][menu == 0 ? 1 : 4];
		String s = new StringBuffer().append(GameScreen.mode).append("@0").toString();
		GameScreen.history.addElement(s);
		SkillMenu.helpLines = null;
		GameScreen.mode = menu == 0 ? 19 : 112;
	}

	/**
	 * Skill damage. It returns {0, damage} on a critical and {1, damage} otherwise. A stat level
	 * of 0 means the skill does no damage and gives {1, 0}. Base damage is attack * percent / 100
	 * - defense: attack 300, percent 120 and defense 100 give 260, or 520 on a critical.
	 */
	private int[] calcDamage(int attack, int critChance, int defense, int skillId, int level, int side) {
		int[] result = new int[2];
		int percent;
		if ((percent = ItemView.getStatLevel(skillId, game, level)) == 0) {
			result[0] = 1;
			result[1] = 0;
			return result;
		}
		int crit;
		// Only side -1 can crit; rollCrit draws from the random stream on every call anyway. A
		// non-positive critical becomes nextRandomInt(random, 10).
		if ((crit = rollCrit(critChance)) > 0 && side == -1) {
			result[0] = 0;
			result[1] = crit * (attack * percent / 100 - defense);
			if (result[1] <= 0) {
				result[1] = GameUtil.nextRandomInt(GameScreen.random, 10);
			}
		} else {
			// Side 1 scales attack by (nextRandomInt(random, 3) + 9) / 10 before the formula. A
			// non-positive result becomes 1 + nextRandomInt(random, 29).
			if (side == 1) {
				attack = attack * (GameUtil.nextRandomInt(GameScreen.random, 3) + 9) / 10;
			}
			result[0] = 1;
			result[1] = attack * percent / 100 - defense;
			if (result[1] <= 0) {
				result[1] = GameUtil.nextRandomInt(GameScreen.random, 29) + 1;
			}
		}
		return result;
	}

	/**
	 * Like calcDamage but no defense is subtracted, and either side can crit: attack 300 and
	 * percent 120 give 360, or 720 on a critical. A stat level of 0 gives {1, 0}, and non-positive
	 * damage becomes nextRandomInt(random, 10).
	 */
	private int[] calcDamageAgainst(int attack, int critChance, int blockChance, int skillId, int level, int side, BattleUnit target) {
		int[] result = new int[2];
		int percent;
		if ((percent = ItemView.getStatLevel(skillId, game, level)) == 0) {
			result[0] = 1;
			result[1] = 0;
			return result;
		}
		int crit;
		if ((crit = rollCrit(critChance)) > 0) {
			result[0] = 0;
			result[1] = crit * (attack * percent / 100);
			if (result[1] <= 0) {
				result[1] = GameUtil.nextRandomInt(GameScreen.random, 10);
			}
		} else {
			// The block roll runs here but its result is not read, so it only uses up a random
			// draw.
			rollChance(blockChance);
			result[0] = 1;
			result[1] = attack * percent / 100;
			if (result[1] <= 0) {
				result[1] = GameUtil.nextRandomInt(GameScreen.random, 10);
			}
		}
		return result;
	}

	/**
	 * Physical hit roll. Returns {0, damage} on a critical and {1, damage} otherwise, and callers
	 * turn index 0 into action.critical. Only side -1 can crit and only side 1 can be blocked. Base
	 * damage is attack*percent/100 - defense: attack 200, percent 150 and defense 100 give 200, or
	 * 400 on a crit.
	 */
	private int[] calcHit(int attack, int blockChance, int critChance, int defense, int percent, int side, BattleUnit target) {
		// rollCrit runs before the side test, so every call uses at least one random draw, and
		// also a block draw when there is no critical.
		int[] result = new int[2];
		int crit;
		if ((crit = rollCrit(critChance)) > 0 && side == -1) {
			result[0] = 0;
			result[1] = crit * (attack * percent / 100 - defense);
			if (result[1] <= 0) {
				result[1] = GameUtil.nextRandomInt(GameScreen.random, 9) + 1;
			}
		} else if (rollChance(blockChance) && side == 1) {
			result[0] = 1;
			result[1] = attack * percent / 100 - defense;
			result[1] /= 5;
			if (result[1] <= 0) {
				result[1] = 1;
			}
			target.flashTimer = 10;
		} else {
			// Side 1 scales attack by (nextRandomInt(random, 6) + 90) / 100. Non-positive damage
			// becomes 1 + nextRandomInt(random, 29).
			if (side == 1) {
				attack = attack * (GameUtil.nextRandomInt(GameScreen.random, 6) + 90) / 100;
			}
			result[0] = 1;
			result[1] = attack * percent / 100 - defense;
			if (result[1] <= 0) {
				result[1] = GameUtil.nextRandomInt(GameScreen.random, 29) + 1;
			}
		}
		return result;
	}

	/**
	 * Returns the in-battle units of one side in slot order and stamps their side flag, 1 for back
	 * and -1 for front. The array is empty when no one on that side is in battle.
	 */
	private BattleUnit[] pickTargets(boolean backSide) {
		BattleUnit[] units;
		if (backSide) {
			Vector vector = new Vector<BattleUnit>();
			for (int i = 0; i < game.backLayers.length; i++) {
				if (game.backLayers[i] != null && game.backLayers[i].isInBattle) {
					game.backLayers[i].battleSide = 1;
					vector.addElement(game.backLayers[i]);
				}
			}
			int size;
			units = new BattleUnit[size = vector.size()];
			for (int i = 0; i < size; i++) {
				units[i] = (BattleUnit) vector.elementAt(i);
			}
			vector.removeAllElements();
		} else {
			Vector vector = new Vector<BattleUnit>();
			for (int i = 0; i < game.frontLayers.length; i++) {
				if (game.frontLayers[i] != null && game.frontLayers[i].isInBattle) {
					game.frontLayers[i].battleSide = -1;
					vector.addElement(game.frontLayers[i]);
				}
			}
			int size;
			units = new BattleUnit[size = vector.size()];
			for (int i = 0; i < size; i++) {
				units[i] = (BattleUnit) vector.elementAt(i);
			}
			vector.removeAllElements();
		}
		return units;
	}

	/**
	 * True when a draw of nextRandomInt(random, 1000) is at or below permille.
	 */
	private static boolean rollChance(int permille) {
		if (GameUtil.nextRandomInt(GameScreen.random, 1000) <= permille) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the damage multiplier: 2 when a draw of nextRandomInt(random, 1000) is below
	 * permille, else 0.
	 */
	private static int rollCrit(int permille) {
		if (GameUtil.nextRandomInt(GameScreen.random, 1000) < permille) {
			return 2;
		}
		return 0;
	}

	/**
	 * Sets the acted flag, which records that a unit has acted this round, on every in-battle unit.
	 * clearActed reverses it.
	 */
	private static void markActed(BattleUnit[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].isInBattle) {
				units[i].acted = true;
			}
		}
	}

	/**
	 * Fallen and empty slots keep whatever acted value they had.
	 */
	static void clearActed(BattleUnit[] units) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].isInBattle) {
				units[i].acted = false;
			}
		}
	}

	/**
	 * battleStarted battles cannot be fled. The turn is lost: every front unit is marked acted and
	 * enemyTurn runs. Otherwise escape succeeds when nextRandomInt(random, 100) is at or below 33.
	 * On success every party member comes back to the battle with at least 1 energy and fallen
	 * ones get 1 hp, the battle ends, and the static enemy data is cleared. Failure costs the turn
	 * as above.
	 */
	private void tryEscape(boolean unused) {
		if (game.battleStarted) {
			game.queueMessage("固定战斗中不能逃脱");
			transitionTo(2);
			markActed(game.frontLayers);
			enemyTurn();
			return;
		}
		if ((0 != 0 ? 1 : GameUtil.nextRandomInt(GameScreen.random, 100) <= 33 ? 1 : 0) != 0) {
			for (byte b = 0; b < game.party.size(); b++) {
				BattleUnit unit;
				if ((unit = (BattleUnit) game.party.elementAt(b)).energy == 0) {
					unit.energy = 1;
				}
				if (!unit.isInBattle) {
					unit.isInBattle = true;
					unit.hp = 1;
				}
			}
			game.endBattle();
			GameScreen.enemyTeam = null;
			GameScreen.enemyStats = null;
			GameScreen.enemyImages = null;
			game.queueMessage("逃跑成功");
		} else {
			game.queueMessage("逃跑失败!");
			markActed(game.frontLayers);
			transitionTo(2);
			enemyTurn();
		}
	}

	/**
	 * Copies seven fields into a new array, in the layout the callers index: 0 hp, 1 attack, 2
	 * shield, 3 critical, 4 power, 5 defense, 6 evade.
	 */
	private static int[] getStats(BattleUnit unit) {
		int hp = unit.hp;
		int attack = unit.attack;
		int shield = unit.shield;
		int critical = unit.critical;
		int power = unit.power;
		int defense = unit.defense;
		int evade = unit.evade;
		int[] stats;
		(stats = new int[7])[0] = hp;
		stats[1] = attack;
		stats[2] = shield;
		stats[3] = critical;
		stats[4] = power;
		stats[5] = defense;
		stats[6] = evade;
		return stats;
	}

	/**
	 * Resolves a player skill against each target and queues a single kind 6 event with
	 * per-target amounts and statuses. action.critical ends true if any target takes a critical.
	 */
	private void applySkill(int skillId, int level, BattleUnit caster, BattleUnit[] targets) {
		int[] casterStats;
		int attack = (casterStats = getStats(caster))[1];
		int critical = casterStats[3];
		int power = casterStats[4];
		int defense = casterStats[5];
		caster.acted = true;
		caster.battleSide = -1;
		int[] amounts = new int[targets.length];
		BadgeDrawer[] statuses = new BadgeDrawer[targets.length];
		LevelData action;
		(action = new LevelData()).kind = 6;
		action.side = -1;
		action.critical = false;
		action.amounts = amounts;
		action.skillId = skillId;
		action.skillLevel = level;
		action.actor = caster;
		action.targets = targets;
		for (int t = 0; t < targets.length; t++) {
			BattleUnit target;
			int[] targetStats;
			int targetShield = (targetStats = getStats(target = targets[t]))[2];
			int targetEvade = targetStats[6];
			int[] result = {1, 0};
			int kind = ItemView.getItemKind(skillId, this.game);
			BadgeDrawer status = new BadgeDrawer();
			// The item 43 drain and the morale gain are inside the target loop, so a three-target
			// skill costs the caster three drains and gives 15 morale.
			if (BattleUnit.hasItem(caster, 43)) {
				int drain;
				if ((drain = caster.energy * 3 / 100) == 0) {
					drain = 1;
				}
				Pulse popup;
				(popup = new Pulse()).amount = drain;
				caster.effects.addElement(popup);
				BattleUnit.applyDamage(caster, drain);
			}
			healUnit(caster);
			switch (kind) {
				// Direct damage from the caster's attack against the target's evade. After the
				// last target the caster loses bonus percent of maxHp, with a floor of 1 hp: maxHp
				// 800 at 10 costs 80. Type 1 with item 33 gets x6/5.
				case 0 :
				case 39 :
					{
						int casterType = caster.typeId;
						BattleUnit.getTypeCost(casterType);
						int targetType = target.typeId;
						BattleUnit.getTypeCost(targetType);
						result = calcDamage(attack, defense, targetEvade, skillId, level, -1);
						if (t == targets.length - 1) {
							caster.hp -= caster.maxHp * ItemView.getBonusStat(skillId, this.game, level) / 100;
							if (caster.hp <= 0) {
								caster.hp = 1;
							}
						}
						if (caster.typeId == 1 && BattleUnit.hasItem(caster, 33)) {
							result[1] = result[1] * 6 / 5;
						}
						if (BattleUnit.hasItem(caster, 35)) {
							result[1] = result[1] * ItemView.getStatLevel(12, this.game, BattleUnit.getItemLevel(caster, 35)) / 100;
						}
						status.level = kind;
						status.count = level;
						status.width = skillId;
						status.value = -1 * result[1];
						status.price = -1 * result[1];
						if (result[0] == 0) {
							action.critical = true;
						}
						break;
					}
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 7 :
				case 8 :
				case 13 :
				case 18 :
				case 19 :
				case 22 :
				case 26 :
				case 27 :
				case 29 :
				case 30 :
				case 31 :
				case 32 :
				case 34 :
				case 35 :
				case 38 :
				case 41 :
					{
						// Status skills get their value, duration and a random landing roll.
						// Damage is worked out only when the status lands and the stat level is
						// above 0.
						if (kind == 34) {
							status.visible = true;
						}
						status.level = kind;
						status.width = skillId;
						status.count = level;
						status.limit = ItemView.getStatAt(skillId, this.game, level);
						status.value = ItemView.getBonusStat(skillId, this.game, level);
						int chance = ItemView.getStatusChance(skillId, this.game, level);
						// The status lands when nextRandomInt(100) is at or below the skill's
						// status chance.
						if (GameUtil.nextRandomInt(GameScreen.random, 100) <= chance) {
							status.enabled = true;
						} else {
							status.enabled = false;
						}
						if (status.enabled) {
							BattleUnit.canAct();
						}
						if (result[0] == 0) {
							action.critical = true;
						}
						if (status.enabled && ItemView.getStatLevel(skillId, this.game, level) > 0) {
							int casterType = caster.typeId;
							BattleUnit.getTypeCost(casterType);
							int targetType = target.typeId;
							BattleUnit.getTypeCost(targetType);
							result = calcDamage(power, defense, targetShield, skillId, level, -1);
							// Kind 41 drains a percent of the target's maxEnergy. Kind 34's
							// negative value flips to a positive price after the negation below:
							// maxEnergy 200 at 10 gives price 20. Kind 5 takes a percent of maxHp.
							if (kind == 41) {
								result[1] = target.maxEnergy * ItemView.getStatLevel(skillId, this.game, level) / 100;
								result[0] = 1;
							} else if (kind == 34) {
								result[1] = -1 * target.maxEnergy * ItemView.getStatLevel(skillId, this.game, level) / 100;
								result[0] = 1;
							} else if (kind == 5) {
								result[0] = 1;
								result[1] = target.maxHp * ItemView.getStatLevel(skillId, this.game, level) / 100;
							}
							if (result[0] == 0) {
								action.critical = true;
							}
							// Here type 1 with item 33 gets x3/2. The final sign flip makes damage
							// a negative price.
							if (caster.typeId == 1 && BattleUnit.hasItem(caster, 33)) {
								result[1] = result[1] * 3 / 2;
							}
							if (BattleUnit.hasItem(caster, 35)) {
								result[1] = result[1] * ItemView.getStatLevel(12, this.game, BattleUnit.getItemLevel(caster, 35)) / 100;
							}
							result[1] = -result[1];
							status.price = result[1];
						}
						break;
					}
				case 6 :
				case 36 :
					// Heal by a percent of maxHp, kept positive: maxHp 1000 at 30 heals 300.
					result[1] = target.maxHp * ItemView.getStatLevel(skillId, this.game, level) / 100;
					result[1] = result[1];
					status.limit = ItemView.getStatAt(skillId, this.game, level);
					status.count = level;
					status.width = skillId;
					status.level = kind;
					action.side = -1;
					status.value = result[1];
					status.price = result[1];
					break;
				case 9 :
					// On the caster itself this queues -2 x maxHp. On another unit it heals the
					// missing hp plus 1, refills energy at once, and files the status as level 6.
					if (target == caster) {
						result[1] = caster.maxHp * -2;
						status.level = kind;
					} else {
						result[1] = target.maxHp - target.hp + 1;
						targets[t].energy = targets[t].maxEnergy;
						status.level = 6;
					}
					action.side = -1;
					status.value = result[1];
					status.price = result[1];
					break;
				case 10 :
					{
						// Percent hit through calcHit on side -1, so it can crit but not be
						// blocked. Item bonuses apply as in kind 0, and the result is stored as
						// negative.
						int percent = ItemView.getStatLevel(skillId, this.game, level);
						int casterType = this.game.current.typeId;
						BattleUnit.getTypeCost(casterType);
						int targetType = target.typeId;
						BattleUnit.getTypeCost(targetType);
						result = calcHit(attack, critical, defense, targetShield, percent, -1, target);
						if (caster.typeId == 1 && BattleUnit.hasItem(caster, 33)) {
							result[1] = result[1] * 3 / 2;
						}
						if (BattleUnit.hasItem(caster, 35)) {
							result[1] = result[1] * ItemView.getStatLevel(12, this.game, BattleUnit.getItemLevel(caster, 35)) / 100;
						}
						if (result[0] == 0) {
							action.critical = true;
						}
						if (result[0] == 0) {
							action.critical = true;
						}
						result[1] = -result[1];
						status.width = skillId;
						status.level = kind;
						status.value = result[1];
						status.price = result[1];
						break;
					}
				// The status gets its duration and value. The damage part (-attack/2 here,
				// -power/2 for kind 12) is set only when status.enabled is already true and the
				// stat level is above 0.
				case 11 :
					status.level = kind;
					status.limit = ItemView.getStatAt(skillId, this.game, level);
					status.value = ItemView.getBonusStat(skillId, this.game, level);
					status.width = skillId;
					if (status.enabled && ItemView.getStatLevel(skillId, this.game, level) > 0) {
						result[0] = 1;
						result[1] = attack / 2;
						if (result[0] == 0) {
							action.critical = true;
						}
						result[1] = -result[1];
						status.price = result[1];
					}
					break;
				case 12 :
					status.level = kind;
					status.limit = ItemView.getStatAt(skillId, this.game, level);
					status.value = ItemView.getBonusStat(skillId, this.game, level);
					if (status.enabled && ItemView.getStatLevel(skillId, this.game, level) > 0) {
						result[0] = 1;
						result[1] = power / 2;
						if (result[0] == 0) {
							action.critical = true;
						}
						result[1] = -result[1];
						status.price = result[1];
					}
					break;
				case 24 :
					// A fifth of the target's maxHp, stored as a negative value and price: maxHp
					// 500 gives -100.
					result[1] = target.maxHp / 5;
					status.level = kind;
					status.width = skillId;
					action.side = -1;
					status.value = -result[1];
					status.price = -result[1];
					break;
				case 25 :
					// Only a duration, with zero value and price.
					status.limit = ItemView.getStatAt(skillId, this.game, level);
					status.level = kind;
					action.side = -1;
					status.value = 0;
					status.price = 0;
					break;
				case 28 :
					// Value and price both take the skill's stat level.
					status.limit = ItemView.getStatAt(skillId, this.game, level);
					status.level = kind;
					action.side = -1;
					status.value = 0;
					status.width = skillId;
					status.price = ItemView.getStatLevel(skillId, this.game, level);
					status.value = status.price;
					break;
				case 37 :
					// Damage with no defense subtracted, from attack here and from power for kind
					// 40. Type 1 with item 33 gets x6/5, and item 35 scales by percent.
					result = calcDamageAgainst(attack, defense, critical, skillId, level, -1, target);
					if (caster.typeId == 1 && BattleUnit.hasItem(caster, 33)) {
						result[1] = result[1] * 6 / 5;
					}
					if (BattleUnit.hasItem(caster, 35)) {
						result[1] = result[1] * ItemView.getStatLevel(12, this.game, BattleUnit.getItemLevel(caster, 35)) / 100;
					}
					status.level = kind;
					status.width = skillId;
					status.value = -1 * result[1];
					status.price = -1 * result[1];
					if (result[0] == 0) {
						action.critical = true;
					}
					break;
				case 40 :
					result = calcDamageAgainst(power, defense, critical, skillId, level, -1, target);
					if (caster.typeId == 1 && BattleUnit.hasItem(caster, 33)) {
						result[1] = result[1] * 6 / 5;
					}
					if (BattleUnit.hasItem(caster, 35)) {
						result[1] = result[1] * ItemView.getStatLevel(12, this.game, BattleUnit.getItemLevel(caster, 35)) / 100;
					}
					status.level = kind;
					status.width = skillId;
					status.value = -1 * result[1];
					status.price = -1 * result[1];
					if (result[0] == 0) {
						action.critical = true;
					}
					break;
				default :
					break;
			}
			// amounts keeps result[1] as it stands after each case, so its sign follows that
			// case's own rule.
			amounts[t] = result[1];
			statuses[t] = status;
		}
		action.statuses = statuses;
		action.amounts = amounts;
		this.game.pendingEvents.addElement(action);
	}

	/**
	 * Pays a skill cost from morale or energy. A pool that would reach 0 or less is set to 1
	 * instead: energy 30 with cost 30 leaves 1. Callers check the cost first, so this floor only
	 * keeps the unit from being emptied.
	 */
	private static void applyDamage(BattleUnit unit, int cost, boolean fromMorale) {
		if (fromMorale) {
			unit.morale -= cost;
			if (unit.morale <= 0) {
				unit.morale = 1;
				return;
			}
		} else {
			unit.energy -= cost;
			if (unit.energy <= 0) {
				unit.energy = 1;
			}
		}
	}

	/**
	 * All-target skill. backSide true hits every in-battle back unit and false every in-battle
	 * front unit. One advanceMode returns from the skill menu, and no target picker is involved.
	 */
	private void attack(boolean backSide) {
		int skill;
		int cost = ItemView.getSkillCost(skill = game.getSkillIdAt(game.cursorIndex, game.current), game);
		if (cost <= (usesMorale(skill) ? game.current.morale : game.current.energy)) {
			game.actorSlots = pickTargets(backSide);
			applyDamage(game.current, cost, usesMorale(skill));
			applySkill(skill, game.current.skillList2[game.cursorIndex][1], game.current, game.actorSlots);
			GameScreen.advanceMode();
			transitionTo(2);
			return;
		}
		GameScreen.advanceMode();
		GameScreen.showDialog(usesMorale(skill) ? "怒气不足" : "内力不足", null);
	}

	/**
	 * Skill ids 15 to 23 cost morale; every other id costs energy.
	 */
	private static boolean usesMorale(int skill) {
		if (skill >= 15 && skill <= 23) {
			return true;
		}
		return false;
	}

	/**
	 * Key handler for both skill lists. Mode 112 lists special skills and any other mode regular
	 * ones; count is the wrap limit for the cursor. Nothing happens for a unit type with no slots.
	 */
	final void handleSkillKey(int key) {
		int slots;
		if ((slots = BattleUnit.getTypeSlots(game.current)) <= 0) {
			return;
		}
		int count;
		if (GameScreen.mode == 112) {
			count = game.current.skillCountSpecial;
		} else {
			count = game.current.skillCountRegular;
		}
		switch (key) {
			case -7 :
				if (game.activeDialog != null) {
					return;
				}
				SkillMenu.helpLines = null;
				GameScreen.advanceMode();
				return;
			case -6 :
			case -5 :
			case 53 :
				{
					game.savedSelections[game.current.typeId][1] = (byte) game.cursorIndex;
					int skill;
					// Skills 13 and 100 need hp of at least 15% of maxHp: 150 of 1000. Skill 12 is
					// refused while item 35 is above level 1, and skill 14 can never be used
					// directly.
					if ((skill = game.getSkillIdAt(game.cursorIndex, game.current)) != 13 && skill != 100 || game.current.hp >= game.current.maxHp * 15 / 100) {
						if (skill == 12 && BattleUnit.getItemLevel(game.current, 35) > 1) {
							game.queueMessage("已经有更强大的效果在发挥作用");
							return;
						}
						if (skill == 14) {
							game.queueMessage("被动技能，无法直接使用");
							return;
						}
						int targetMode = ItemView.getTargetMode(skill, game);
						GameScreen.menuFlag = false;
						// Modes 0 and 2 open the target picker on the back or front side, 1 and 3
						// hit that whole side through attack, and 4 targets the caster alone.
						switch (targetMode) {
							case 0 :
								beginTargeting(1, true);
								return;
							case 1 :
								attack(true);
								return;
							case 2 :
								beginTargeting(1, false);
								return;
							case 3 :
								attack(false);
								return;
							case 4 :
								{
									BattleUnit[] self = {game.current};
									int cost = ItemView.getSkillCost(skill, game);
									if (cost > (usesMorale(skill) ? game.current.morale : game.current.energy)) {
										GameScreen.advanceMode();
										GameScreen.showDialog(usesMorale(skill) ? "怒气不足" : "内力不足", null);
										return;
									}
									applyDamage(game.current, cost, usesMorale(skill));
									applySkill(skill, game.current.skillList2[game.cursorIndex][1], game.current, self);
									GameScreen.advanceMode();
									transitionTo(2);
									return;
								}
							default :
								return;
						}
					}
					game.queueMessage("血量过低，无法使用");
					return;
				}
			case -4 :
			case 54 :
				// KEY_NUM6 and KEY_NUM4 page through the help lines, wrapping at both ends.
				if (++SkillMenu.menuIndex >= SkillMenu.helpLines.length) {
					SkillMenu.menuIndex = 0;
					return;
				}
				break;
			case -3 :
			case 52 :
				if (--SkillMenu.menuIndex < 0) {
					SkillMenu.menuIndex = SkillMenu.helpLines.length - 1;
					return;
				}
				break;
			case -2 :
			case 56 :
				// Moving the skill cursor resets the detail scroll and clears the help lines. The
				// cursor wraps within count.
				game.detailScroll = 0;
				game.cursorIndex++;
				SkillMenu.helpLines = null;
				if (game.cursorIndex >= count) {
					game.cursorIndex = 0;
					return;
				}
				break;
			case -1 :
			case 50 :
				game.detailScroll = 0;
				game.cursorIndex--;
				SkillMenu.helpLines = null;
				if (game.cursorIndex < 0) {
					game.cursorIndex = count - 1;
					return;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * True when no unit on the side is in battle, not yet acted and able to act. As a side effect,
	 * item 32 is removed from the last in-battle, not-acted slot holding it, which unblocks that
	 * unit for canAct next time. At most one item is removed per call.
	 */
	private boolean allActed(BattleUnit[] units) {
		byte shielded = -1;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				if (units[i].isInBattle && !units[i].acted && canAct(units[i])) {
					return false;
				}
				if (units[i].isInBattle && !units[i].acted && BattleUnit.hasItem(units[i], 32)) {
					shielded = (byte) i;
				}
			}
		}
		if (shielded != -1) {
			BattleUnit.removeItem(units[shielded], 32);
		}
		return true;
	}

	/**
	 * Returns the first in-battle unit. With none it returns slot 0, which may be null or fallen,
	 * so callers test isInBattle on the result.
	 */
	private static BattleUnit firstAlive(BattleUnit[] units) {
		int index = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].isInBattle) {
				index = i;
				break;
			}
		}
		BattleUnit unit;
		return unit = units[index];
	}

	/**
	 * Adds 5 morale, capped at moraleMax. A null unit is ignored.
	 */
	private static void healUnit(BattleUnit unit) {
		if (unit == null) {
			return;
		}
		unit.morale += 5;
		if (unit.morale > unit.moraleMax) {
			unit.morale = unit.moraleMax;
		}
	}

	/**
	 * Applies one round of a status by its level. Each case queues a Pulse popup and passes the
	 * same amount to BattleUnit.applyDamage. After any status, settleRewards runs if
	 * hasBusyHero(false) returns false.
	 */
	private void applyStatus(BattleUnit unit, BadgeDrawer status) {
		switch (status.level) {
			case 5 :
				{
					// Loses value percent of maxHp: maxHp 1000 at value 5 gives -50.
					int amount = -1 * (unit.maxHp * status.value / 100);
					Pulse popup;
					(popup = new Pulse()).amount = amount;
					unit.effects.addElement(popup);
					BattleUnit.applyDamage(unit, amount);
					break;
				}
			case 6 :
				{
					int amount = status.value;
					Pulse popup;
					(popup = new Pulse()).amount = amount;
					unit.effects.addElement(popup);
					BattleUnit.applyDamage(unit, amount);
					break;
				}
			case 11 :
			case 12 :
				{
					int amount = status.price;
					Pulse popup;
					(popup = new Pulse()).amount = amount;
					unit.effects.addElement(popup);
					BattleUnit.applyDamage(unit, amount);
					break;
				}
			case 27 :
			case 29 :
				{
					// Percent loss plus an extra for count above 1. Width 3 adds 20 + 80 * count
					// and width 11 adds 50 * count. maxHp 1000, value 5, width 3, count 2 gives
					// -50 - 180 = -230.
					int amount = -1 * (unit.maxHp * status.value / 100);
					if (status.count > 1) {
						switch (status.width) {
							case 3 :
								amount -= 20 + 80 * status.count;
								break;
							case 11 :
								amount -= 50 * status.count;
								break;
							default :
								break;
						}
					}
					Pulse popup;
					(popup = new Pulse()).amount = amount;
					unit.effects.addElement(popup);
					BattleUnit.applyDamage(unit, amount);
					break;
				}
			case 34 :
				{
					// Kind 34 raises energy directly, capped at maxEnergy. Its popup shows
					// maxEnergy/10 with energy set, which drawNumber draws with the special images.
					unit.energy += status.value;
					if (unit.energy > unit.maxEnergy) {
						unit.energy = unit.maxEnergy;
					}
					Pulse popup;
					(popup = new Pulse()).amount = unit.maxEnergy / 10;
					popup.energy = true;
					unit.effects.addElement(popup);
					break;
				}
			case 41 :
				{
					// Uses the stored price, which applySkill set when the status was created.
					int amount = status.price;
					Pulse popup;
					(popup = new Pulse()).amount = amount;
					unit.effects.addElement(popup);
					BattleUnit.applyDamage(unit, amount);
					break;
				}
			default :
				break;
		}
		if (!game.hasBusyHero(false)) {
			game.settleRewards();
		}
	}
}
