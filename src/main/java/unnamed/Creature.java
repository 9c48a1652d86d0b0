package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Creature drawn at its position minus the BattleController view origin. paint() also steps
 * several per-frame counters, so each call advances the animations by one frame.
 */
public class Creature extends Sprite2 {
	protected int maxHp = 1;
	protected short dropChance;
	protected int moveTimer;
	protected short level2 = 1;
	/**
	 * Static, so every Creature shares one facing flag; the last creature to walk sets it for all.
	 */
	static boolean facingRight;
	protected short attackPower;
	protected short defense;
	protected boolean locked;
	protected byte bodySize;
	protected byte hpBarOffset;
	protected boolean visible2;
	protected byte overlayOffsetY;
	protected byte hitDamage;
	protected byte deathFrame;
	protected int targetX;
	protected int targetY;
	protected int idleTicks;
	protected boolean alive = false;
	protected byte state2;
	protected boolean released;
	protected boolean dragging;
	protected int id;
	protected boolean enabled, messageLines;
	protected boolean passive;

	protected Creature() {
		this.idleTicks = 0;
		this.layer = -1;
		this.deathFrame = 0;
	}

	protected void paint(Graphics g) {
		int drawX = this.posX - BattleController.boundLeft;
		int drawY = this.posY - BattleController.boundTop;
		if (BattleController.showLabels) {
			// 6 / 2 is integer division, so the ring sits 3 px above drawY; radius is half the
			// body size minus 3, e.g. bodySize 30 gives 12.
			BattleController.paintDotRing(g, drawX, drawY - 6 / 2, (this.bodySize >> 1) - 3, 10);
		}
		if (this.locked) {
			if (layer == 1) {
				// A 36x14 window starting 18 px left of centre; the lock image holds frames side
				// by side and is shifted under this window to choose one.
				g.setClip(drawX - 18, drawY - 18 / 2, 18 << 1, 14);
				// 0..8: three ticks per frame over three frames.
				int lockFrame = BattleController.blinkTick % 9;
				if (BattleController.targetLockImage == null) {
					BattleController.targetLockImage = GraphicsUtil.loadImage("/lock2.png");
				}
				if (lockFrame < 3) {
					g.drawImage(BattleController.targetLockImage, drawX - 18, drawY - 18 / 2, 0);
				} else if (lockFrame < 6) {
					// Shifting by 36 and 72 px brings the second and third frame into the clip
					// window.
					g.drawImage(BattleController.targetLockImage, drawX - 18 - 18 * 2, drawY - 18 / 2, 0);
				} else {
					g.drawImage(BattleController.targetLockImage, drawX - 18 - 18 * 4, drawY - 18 / 2, 0);
				}
				// Restores the play-area clip above the status bar, which the drawing below relies
				// on.
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
			}

			caption.draw(g, drawX, drawY);
			if (this.hitDamage > 0) {
				GraphicsUtil.drawNumber(g, this.hitDamage, drawX - (6 >> 1) - 1, drawY - 6 * 4, 6);
			}
			drawY -= this.overlayOffsetY;
			if (this.hasTarget && this.name != null) {
				GraphicsUtil.drawShadowString(g, color, 0, this.name, drawX - priority, drawY);
			}
			// Keeps the death animation at its first frame until the creature is unlocked and has
			// health 0.
			this.deathFrame = 0;
		}
		else if (this.health == 0) {
			// Death strip of five 20 px frames. One frame per paint, then nothing is drawn once
			// deathFrame reaches 5.
			if (this.deathFrame < 5) {
				g.setClip(drawX, drawY - 47, 20, 47);
				if (BattleController.deathImage == null) {
					BattleController.deathImage = GraphicsUtil.loadImage("/death.png");
				}
				g.drawImage(BattleController.deathImage, drawX - this.deathFrame * 20, drawY - 47, 0);
				this.deathFrame++;
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
			}
		}
		else {
			caption.draw(g, drawX, drawY);
			drawY -= this.overlayOffsetY;

			// health counts down a floating number, one step per paint: above 8 shows stats[2],
			// above 4 stats[1], otherwise stats[0]. Shift binds looser than minus, so health 10
			// gives y + (10 - 8) * 4 = +8.
			if (this.moving) {
				if (this.health > 0) {
					if (this.health > 8 && this.stats[2] > 0) {
						GraphicsUtil.drawNumber(g, this.stats[2], drawX - 12, drawY + (this.health - 8 << 2), 7);
					} else if (this.health > 4 && this.stats[1] > 0) {
						GraphicsUtil.drawNumber(g, this.stats[1], drawX - 12, drawY + (this.health - 4 << 2), 7);
					} else if (this.health > 3) {
						GraphicsUtil.drawNumber(g, this.stats[0], drawX - 12, drawY + (this.health << 2), 7);
					} else {
						GraphicsUtil.drawNumber(g, this.stats[0], drawX - 12, drawY + (this.health << 1), 7);
						// At the last step the stats are cleared so the number is not shown again.
						if (this.health == 1) {
							for (int i = 0; i < 3; ++i) {
								this.stats[i] = 0;
							}
							moving = false;
						}
					}
					this.health--;
				}
			}
			else {
				if (health > 0) {
					if (health > 8 && stats[2] > 0) {
						GraphicsUtil.drawNumber(g, stats[2], drawX - 12, drawY + (health - 8 << 2), 1);
					}
					else if (health > 4 && stats[1] > 0) {
						GraphicsUtil.drawNumber(g, stats[1], drawX - 12, drawY + (health - 4 << 2), 1);
					}
					else if (health > 3) {
						GraphicsUtil.drawNumber(g, stats[0], drawX - 12, drawY + (health << 2), 1);
					}
					else {
						GraphicsUtil.drawNumber(g, stats[0], drawX - 12, drawY + (health << 1), 1);
						if (health == 1) {
							for (int i = 0; i < 3; i++) {
								stats[i] = 0;
							}
						}
					}
					--health;
				}
			}
		}

		if (this.paused) {
			g.setColor(16764057);
			g.fillRect(drawX - 16, drawY - 3, 32, 3);
			g.setColor(16711680);
			// Bar fill is frame * 32 / maxHp, e.g. 5 of 10 gives 16 px. maxHp must not be 0; it
			// defaults to 1.
			g.fillRect(drawX - 16, drawY - 3, (this.frame << 5) / this.maxHp, 3);

			if (this.hit) {
				if (BattleController.missImage == null) {
					BattleController.missImage = GraphicsUtil.loadImage("/miss.png");
				}
				if (this.level == 1) {
					this.hit = false;
				}
				int missX = drawX - 22;
				// (level - 4) * 4; level drops each paint, so the miss image rises and hit clears
				// when level reaches 1.
				int missY = drawY + (this.level - 4 << 2);
				g.setClip(missX, missY, 15 * 3, 15);
				g.drawImage(BattleController.missImage, missX, missY, 0);
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
				this.level--;
			}
			// An unlocked creature's number was drawn above; a locked one's is drawn here.
			if (this.locked && this.moving) {
				if (this.health > 0) {
					if (this.health > 8 && this.stats[2] > 0) {
						GraphicsUtil.drawNumber(g, this.stats[2], drawX - 12, drawY + (this.health - 8 << 2), 7);
					} else if (this.health > 4 && this.stats[1] > 0) {
						GraphicsUtil.drawNumber(g, this.stats[1], drawX - 12, drawY + (this.health - 4 << 2), 7);
					} else if (this.health > 3) {
						GraphicsUtil.drawNumber(g, this.stats[0], drawX - 12, drawY + (this.health << 2), 7);
					} else {
						GraphicsUtil.drawNumber(g, this.stats[0], drawX - 12, drawY + (this.health << 1), 7);
						if (this.health == 1) {
							for (int i = 0; i < 3; ++i) {
								this.stats[i] = 0;
							}
							moving = false;
						}
					}
					this.health--;
				}
			}
			else if (this.locked) {
				if (health > 0) {
					if (health > 8 && stats[2] > 0) {
						GraphicsUtil.drawNumber(g, stats[2], drawX - 12, drawY + (health - 8 << 2), 1);
					}
					else if (health > 4 && stats[1] > 0) {
						GraphicsUtil.drawNumber(g, stats[1], drawX - 12, drawY + (health - 4 << 2), 1);
					}
					else if (health > 3) {
						GraphicsUtil.drawNumber(g, stats[0], drawX - 12, drawY + (health << 2), 1);
					}
					else {
						GraphicsUtil.drawNumber(g, stats[0], drawX - 12, drawY + (health << 1), 1);
						if (health == 1) {
							for (int i = 0; i < 3; i++) {
								stats[i] = 0;
							}
						}
					}
					--health;
				}
			}
		}

		// Widens the clip to the full screen so the effect may cover the status bar.
		if (this.moving) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			BattleController.drawSaEffect(g, this.posX - BattleController.boundLeft, this.posY - BattleController.boundTop);
		}
	}

	/**
	 * state2 0 waits, 1 walks toward the target. The walk covers x first, then y. An axis counts
	 * as reached within stepSize either way. dragging marks that the y leg has begun.
	 */
	protected void updateState() {
		switch (this.state2) {
			case 0:
				this.direction = 0;
				if ((this.posX - targetX < stepSize) && (this.posX - this.targetX > -stepSize)) {
					if (!this.dragging &&
							(this.posY - this.targetY >= this.stepSize || this.posY - this.targetY <= -this.stepSize)) {
						this.dragging = true;
						this.setDirectionTo(false, this.targetX, this.targetY);
						this.state2 = 1;
					}
				} else {
					this.setDirectionTo(true, this.targetX, this.targetY);
					this.state2 = 1;
				}
				break;
			case 1:
				if (this.released) {
					// After a release, walking on x resumes only if x is still off by at least
					// stepSize.
					if (this.posX - targetX >= this.stepSize || this.posX - this.targetX <= -this.stepSize) {
						this.setDirectionTo(true, this.targetX, this.targetY);
					}
					this.released = false;
					this.dragging = false;
				} else {
					if ((this.posX - targetX < stepSize) && (this.posX - this.targetX > -stepSize)) {
						if ((this.posY - targetY < stepSize) && (this.posY - this.targetY > -stepSize)) {
							this.dragging = false;
							this.state2 = 0;
							this.direction = 0;
							break;
						} else if (!this.dragging) {
							this.dragging = true;
							this.setDirectionTo(false, this.targetX, this.targetY);
							break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Actions 2 and 5 are left to play out. Idle picks 0 or 3 by action group: below 3 or from 3
	 * up. Walking picks 4 or 1 from the direction or the shared facing flag.
	 */
	protected final void tick() {
		int action;
		if (((action = this.caption.getState()) == 2) || (action == 5)) {
			;
		} else if (this.direction == 0) {
			// stepsLeft counts down only while standing still.
			if (this.stepsLeft > 0) {
				this.stepsLeft--;
			}
			if ((action == 6) || (action == 7)) {
				// Idle variants 6 and 7 run to the end before returning to 0 or 3.
				if (this.caption.isFinished()) {
					if (action == 6) {
						this.caption.setAction(0);
					} else {
						this.caption.setAction(3);
					}
				}
			} else {
				if (action < 3) {
					this.caption.setAction(0);
				} else {
					this.caption.setAction(3);
				}
				// Low six bits are zero one time in 64, starting an idle variant.
				if ((BattleController.rng.nextInt() & 63) == 0)
					if (action < 3) {
						this.caption.setAction(6);
					} else {
						this.caption.setAction(7);
					}
			}
		} else {
			if (this.direction == 3) {
				facingRight = true;
				this.caption.setAction(4);
			} else if (this.direction == 4) {
				facingRight = false;
				this.caption.setAction(1);
			} else {
				if (facingRight) {
					this.caption.setAction(4);
				} else {
					this.caption.setAction(1);
				}
			}
			this.step();
		}
		// Uses the action read at the start, so a finished 2 or 5 returns to idle on this same
		// tick.
		if (((action == 2) || (action == 5)) && this.caption.isFinished()) {
			if (action < 3) {
				facingRight = true;
				this.caption.setAction(0);
			} else {
				facingRight = false;
				this.caption.setAction(3);
			}
		}
		this.caption.nextFrame();
	}
}
