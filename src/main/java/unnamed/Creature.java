/*
 * Draws and animates one battle creature. paint places it relative to BattleController.boundLeft
 * and boundTop, then draws by state: a lock marker, the sprite, a number tag and the name. Once
 * the creature is no longer living and its hit numbers have run out, paint draws a five-cell death
 * strip instead; it also draws floating hit numbers, a health bar and a rising miss image.
 * updateState steps the walkState machine toward targetX and targetY and sets direction. tick then
 * picks the sprite action from that direction and the current action, and calls step when moving.
 * Counters such as deathFrame, hitNumberTicks and level change once per paint call, so these
 * animations run at the paint rate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Creature extends Combatant {
	protected int maxHp = 1;
	protected short dropChance;
	protected int moveTimer;
	protected short level2 = 1;
	/**
	 * Static, so every Creature shares one facing flag, and a creature moving in a direction other
	 * than 3 or 4 takes whatever value another creature last set.
	 */
	static boolean facingRight;
	protected short attackPower;
	protected short defense;
	protected boolean living;
	protected byte bodySize;
	protected byte bodyHeight;
	protected boolean visible2;
	protected byte overlayOffsetY;
	/**
	 * Drawn as a number above the sprite only when greater than 0.
	 */
	protected byte targetKey;
	/**
	 * Cell index into the death strip; paint draws cells 0 to 4, 20 px apart, and then draws
	 * nothing more.
	 */
	protected byte deathFrame;
	protected int targetX;
	protected int targetY;
	protected int idleTicks;
	protected boolean alive = false;
	protected byte walkState;
	protected boolean targetChanged;
	protected boolean walkingY;
	protected int id;
	protected boolean enabled, messageLines;
	protected boolean passive;

	protected Creature() {
		this.idleTicks = 0;
		// lockState -1 means no lock marker, since paint draws one only when lockState is 1.
		this.lockState = -1;
		this.deathFrame = 0;
	}

	/**
	 * Expected once per frame: besides drawing, it steps the death, hit-number and miss counters,
	 * so extra or skipped calls change their timing.
	 */
	protected void paint(Graphics g) {
		int drawX = this.posX - BattleController.boundLeft;
		int drawY = this.posY - BattleController.boundTop;
		if (BattleController.showLabels) {
			// The ring is centred 3 px above the position (6 / 2), with radius half the body size
			// less 3, e.g. bodySize 30 gives 12.
			BattleController.paintDotRing(g, drawX, drawY - 6 / 2, (this.bodySize >> 1) - 3, 10);
		}
		if (this.living) {
			if (lockState == 1) {
				// A 36 by 14 window; the lock image is a strip of 36 px cells and only one cell
				// shows through.
				g.setClip(drawX - 18, drawY - 18 / 2, 18 << 1, 14);
				// Each of the three cells shows for three ticks, e.g. blinkTick 13 gives 4, the
				// second cell, drawn 36 px further left so it lands inside the clip.
				int lockFrame = BattleController.blinkTick % 9;
				if (BattleController.targetLockImage == null) {
					// Loaded on first use and kept in a shared static for all creatures.
					BattleController.targetLockImage = GraphicsUtil.loadImage("/lock2.png");
				}
				if (lockFrame < 3) {
					g.drawImage(BattleController.targetLockImage, drawX - 18, drawY - 18 / 2, 0);
				} else if (lockFrame < 6) {
					g.drawImage(BattleController.targetLockImage, drawX - 18 - 18 * 2, drawY - 18 / 2, 0);
				} else {
					g.drawImage(BattleController.targetLockImage, drawX - 18 - 18 * 4, drawY - 18 / 2, 0);
				}
				// Restores the clip to the play area above the status bar; each clipped draw below
				// ends the same way.
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
			}

			sprite.draw(g, drawX, drawY);
			if (this.targetKey > 0) {
				// Drawn 24 px above the anchor and about centred on it.
				GraphicsUtil.drawNumber(g, this.targetKey, drawX - (6 >> 1) - 1, drawY - 6 * 4, 6);
			}
			// The name, hit numbers and health bar below are all raised by overlayOffsetY.
			drawY -= this.overlayOffsetY;
			if (this.shown && this.name != null) {
				GraphicsUtil.drawShadowString(g, color, 0, this.name, drawX - nameHalfWidth, drawY);
			}
			// Keeps the death animation at its first frame until the creature is no longer living and has
			// hitNumberTicks 0.
			this.deathFrame = 0;
		}
		else if (this.hitNumberTicks == 0) {
			if (this.deathFrame < 5) {
				g.setClip(drawX, drawY - 47, 20, 47);
				if (BattleController.deathImage == null) {
					BattleController.deathImage = GraphicsUtil.loadImage("/death.png");
				}
				// deathFrame picks the 20 px cell in a 20 by 47 clip, e.g. deathFrame 2 draws the
				// image at drawX - 40; after five frames the creature is no longer drawn.
				g.drawImage(BattleController.deathImage, drawX - this.deathFrame * 20, drawY - 47, 0);
				this.deathFrame++;
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
			}
		}
		else {
			sprite.draw(g, drawX, drawY);
			drawY -= this.overlayOffsetY;

			// hitNumberTicks counts down a floating number, one step per paint: above 8 shows hitNumbers[2],
			// above 4 hitNumbers[1], otherwise hitNumbers[0]. Shift binds looser than minus, so hitNumberTicks 10
			// gives y + (10 - 8) * 4 = +8.
			if (this.saEffect) {
				if (this.hitNumberTicks > 0) {
					if (this.hitNumberTicks > 8 && this.hitNumbers[2] > 0) {
						GraphicsUtil.drawNumber(g, this.hitNumbers[2], drawX - 12, drawY + (this.hitNumberTicks - 8 << 2), 7);
					} else if (this.hitNumberTicks > 4 && this.hitNumbers[1] > 0) {
						GraphicsUtil.drawNumber(g, this.hitNumbers[1], drawX - 12, drawY + (this.hitNumberTicks - 4 << 2), 7);
					} else if (this.hitNumberTicks > 3) {
						// Also reached with ticks above 4 when the higher slot holds 0, e.g. ticks
						// 6 with hitNumbers[1] at 0 draws hitNumbers[0] at y + 24.
						GraphicsUtil.drawNumber(g, this.hitNumbers[0], drawX - 12, drawY + (this.hitNumberTicks << 2), 7);
					} else {
						// Below 4 the offset halves to ticks * 2, so the number settles toward the
						// anchor.
						GraphicsUtil.drawNumber(g, this.hitNumbers[0], drawX - 12, drawY + (this.hitNumberTicks << 1), 7);
						// At the last step the hitNumbers are cleared so the number is not shown again.
						if (this.hitNumberTicks == 1) {
							for (int i = 0; i < 3; ++i) {
								this.hitNumbers[i] = 0;
							}
							// Clearing saEffect here also stops the effect drawn at the end of
							// paint.
							saEffect = false;
						}
					}
					this.hitNumberTicks--;
				}
			}
			else {
				// Same countdown, drawn in style 1 instead of 7, and saEffect is left as it is.
				if (hitNumberTicks > 0) {
					if (hitNumberTicks > 8 && hitNumbers[2] > 0) {
						GraphicsUtil.drawNumber(g, hitNumbers[2], drawX - 12, drawY + (hitNumberTicks - 8 << 2), 1);
					}
					else if (hitNumberTicks > 4 && hitNumbers[1] > 0) {
						GraphicsUtil.drawNumber(g, hitNumbers[1], drawX - 12, drawY + (hitNumberTicks - 4 << 2), 1);
					}
					else if (hitNumberTicks > 3) {
						GraphicsUtil.drawNumber(g, hitNumbers[0], drawX - 12, drawY + (hitNumberTicks << 2), 1);
					}
					else {
						GraphicsUtil.drawNumber(g, hitNumbers[0], drawX - 12, drawY + (hitNumberTicks << 1), 1);
						if (hitNumberTicks == 1) {
							for (int i = 0; i < 3; i++) {
								hitNumbers[i] = 0;
							}
						}
					}
					--hitNumberTicks;
				}
			}
		}

		// A 32 by 3 px bar just above the raised drawY.
		if (this.inCombat) {
			// The first color fills the whole width as background, and the second color is then
			// drawn over it as the remaining health.
			g.setColor(16764057);
			g.fillRect(drawX - 16, drawY - 3, 32, 3);
			g.setColor(16711680);
			// Bar fill is hp * 32 / maxHp, e.g. 5 of 10 gives 16 px. maxHp must not be 0; it
			// defaults to 1.
			g.fillRect(drawX - 16, drawY - 3, (this.hp << 5) / this.maxHp, 3);

			if (this.missed) {
				if (BattleController.missImage == null) {
					BattleController.missImage = GraphicsUtil.loadImage("/miss.png");
				}
				// Checked before drawing so the level 1 frame is still shown once.
				if (this.level == 1) {
					this.missed = false;
				}
				int missX = drawX - 22;
				// (level - 4) * 4; level drops each paint, so the miss image rises and missed clears
				// when level reaches 1.
				int missY = drawY + (this.level - 4 << 2);
				g.setClip(missX, missY, 15 * 3, 15);
				g.drawImage(BattleController.missImage, missX, missY, 0);
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
				this.level--;
			}
			// A creature no longer living had its number drawn above; a living one's is drawn here.
			if (this.living && this.saEffect) {
				if (this.hitNumberTicks > 0) {
					if (this.hitNumberTicks > 8 && this.hitNumbers[2] > 0) {
						GraphicsUtil.drawNumber(g, this.hitNumbers[2], drawX - 12, drawY + (this.hitNumberTicks - 8 << 2), 7);
					} else if (this.hitNumberTicks > 4 && this.hitNumbers[1] > 0) {
						GraphicsUtil.drawNumber(g, this.hitNumbers[1], drawX - 12, drawY + (this.hitNumberTicks - 4 << 2), 7);
					} else if (this.hitNumberTicks > 3) {
						GraphicsUtil.drawNumber(g, this.hitNumbers[0], drawX - 12, drawY + (this.hitNumberTicks << 2), 7);
					} else {
						GraphicsUtil.drawNumber(g, this.hitNumbers[0], drawX - 12, drawY + (this.hitNumberTicks << 1), 7);
						if (this.hitNumberTicks == 1) {
							for (int i = 0; i < 3; ++i) {
								this.hitNumbers[i] = 0;
							}
							saEffect = false;
						}
					}
					this.hitNumberTicks--;
				}
			}
			else if (this.living) {
				if (hitNumberTicks > 0) {
					if (hitNumberTicks > 8 && hitNumbers[2] > 0) {
						GraphicsUtil.drawNumber(g, hitNumbers[2], drawX - 12, drawY + (hitNumberTicks - 8 << 2), 1);
					}
					else if (hitNumberTicks > 4 && hitNumbers[1] > 0) {
						GraphicsUtil.drawNumber(g, hitNumbers[1], drawX - 12, drawY + (hitNumberTicks - 4 << 2), 1);
					}
					else if (hitNumberTicks > 3) {
						GraphicsUtil.drawNumber(g, hitNumbers[0], drawX - 12, drawY + (hitNumberTicks << 2), 1);
					}
					else {
						GraphicsUtil.drawNumber(g, hitNumbers[0], drawX - 12, drawY + (hitNumberTicks << 1), 1);
						if (hitNumberTicks == 1) {
							for (int i = 0; i < 3; i++) {
								hitNumbers[i] = 0;
							}
						}
					}
					--hitNumberTicks;
				}
			}
		}

		// The clip is widened to the full screen height so the effect may cover the status bar; it
		// is drawn at the unraised position.
		if (this.saEffect) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			BattleController.drawSaEffect(g, this.posX - BattleController.boundLeft, this.posY - BattleController.boundTop);
		}
	}

	/**
	 * walkState 0 waits, 1 walks toward the target. The walk covers x first, then y. An axis counts
	 * as reached within stepSize either way. walkingY marks that the y leg has begun.
	 */
	protected void updateState() {
		switch (this.walkState) {
			case 0:
				this.direction = 0;
				// x counts as reached when it is less than stepSize away either way, e.g. stepSize
				// 4, posX 10 and targetX 12 give -2, inside the range.
				if ((this.posX - targetX < stepSize) && (this.posX - this.targetX > -stepSize)) {
					// With x reached, the y leg starts only once; if y is also within reach,
					// nothing changes and walkState stays 0.
					if (!this.walkingY &&
							(this.posY - this.targetY >= this.stepSize || this.posY - this.targetY <= -this.stepSize)) {
						this.walkingY = true;
						this.setDirectionTo(false, this.targetX, this.targetY);
						this.walkState = 1;
					}
				} else {
					// x not reached: head along x (flag true) and start walking.
					this.setDirectionTo(true, this.targetX, this.targetY);
					this.walkState = 1;
				}
				break;
			case 1:
				// A new target restarts the walk on x. direction is reset only while x is still
				// stepSize or more away, and walkingY is cleared so the y leg can begin again.
				if (this.targetChanged) {
					if (this.posX - targetX >= this.stepSize || this.posX - this.targetX <= -this.stepSize) {
						this.setDirectionTo(true, this.targetX, this.targetY);
					}
					this.targetChanged = false;
					this.walkingY = false;
				} else {
					if ((this.posX - targetX < stepSize) && (this.posX - this.targetX > -stepSize)) {
						// Both axes are reached, so the creature stops and goes back to waiting
						// with direction 0.
						if ((this.posY - targetY < stepSize) && (this.posY - this.targetY > -stepSize)) {
							this.walkingY = false;
							this.walkState = 0;
							this.direction = 0;
							break;
						} else if (!this.walkingY) {
							this.walkingY = true;
							this.setDirectionTo(false, this.targetX, this.targetY);
							break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Meant to follow updateState each frame; it chooses the sprite action and then advances one
	 * frame.
	 */
	protected final void tick() {
		int action;
		// While action 2 or 5 plays, direction is ignored and step is not called.
		if (((action = this.sprite.getAction()) == 2) || (action == 5)) {
			;
		} else if (this.direction == 0) {
			// stepsLeft counts down only while the creature stands still, and it stops at 0.
			if (this.stepsLeft > 0) {
				this.stepsLeft--;
			}
			// Actions 6 and 7 play to their end, then return to 0 and 3 respectively.
			if ((action == 6) || (action == 7)) {
				if (this.sprite.isFinished()) {
					if (action == 6) {
						this.sprite.setAction(0);
					} else {
						this.sprite.setAction(3);
					}
				}
			} else {
				// Actions fall into two groups, below 3 and 3 or more; idling keeps the group,
				// using action 0 for the first group and 3 for the second.
				if (action < 3) {
					this.sprite.setAction(0);
				} else {
					this.sprite.setAction(3);
				}
				// When the low six bits of the random int are zero, about 1 tick in 64, the
				// creature switches to 6 or 7 in the same group.
				if ((BattleController.rng.nextInt() & 63) == 0)
					if (action < 3) {
						this.sprite.setAction(6);
					} else {
						this.sprite.setAction(7);
					}
			}
		} else {
			// Direction 3 uses action 4 and direction 4 uses action 1, and both set the shared
			// facingRight; other non-zero directions follow facingRight as it stands.
			if (this.direction == 3) {
				facingRight = true;
				this.sprite.setAction(4);
			} else if (this.direction == 4) {
				facingRight = false;
				this.sprite.setAction(1);
			} else {
				if (facingRight) {
					this.sprite.setAction(4);
				} else {
					this.sprite.setAction(1);
				}
			}
			this.step();
		}
		// Uses the action read at the start, so once 2 or 5 finishes the sprite returns to 0 or 3
		// and sets facingRight.
		if (((action == 2) || (action == 5)) && this.sprite.isFinished()) {
			if (action < 3) {
				facingRight = true;
				this.sprite.setAction(0);
			} else {
				facingRight = false;
				this.sprite.setAction(3);
			}
		}
		// Runs on every path, so the sprite advances one frame each tick.
		this.sprite.nextFrame();
	}
}
