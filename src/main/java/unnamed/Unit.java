/*
 * A map character with a position, a level, a name label and mission state, drawn relative to
 * BattleController's view bounds. moveTowards moves it toward a target by up to 4 pixels per call
 * and can carry the player along. It returns true once the unit has arrived. Level is derived as
 * posY / (scaleUnit / scaleDivisor), with the inner division done first. render draws the name
 * and, when missionFlags is set, an icon picked from those flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
   protected String[] labels;
   protected short posX;
   protected short posY;
   protected byte level;
   protected byte width;
   protected byte height;
   protected int id;
   protected String name;
   protected byte nameOffsetX;
   protected String[] dialogLines;
   protected String[] textLines;
   protected TileAnimation animator;
   protected boolean visible;
   protected int color = 16777215;
   protected byte nameOffsetY;
   /**
    * Entries of 2 or less choose the mission icon, and larger ones are ignored.
    */
   protected byte[] missionFlags;
   protected byte missionIndex;
   static Image missionIcon = null;

   protected void setAnimation(String name, int mode) {
      this.animator = new TileAnimation(name, mode);
   }

   protected boolean moveTowards(short targetX, short targetY, boolean carryPlayer) {
      // A (0,0) target puts the unit width+28 pixels beside the player. It goes on the side
      // away from an edge that is less than 40 pixels off, or else left when the player is flipped
      // and right otherwise.
      if(targetX == 0 && targetY == 0) {
         int playerX = BattleController.player.posX;
         if(playerX - BattleController.boundLeft < 40) {
            this.posX = (short)(playerX + this.width + 4 + 24);
         } else if(BattleController.boundRight - playerX < 40) {
            this.posX = (short)(playerX - this.width - 4 - 24);
         } else if(BattleController.player.flipped) {
            this.posX = (short)(playerX - this.width - 4 - 24);
         } else {
            this.posX = (short)(playerX + this.width + 4 + 24);
         }

         this.posY = (short)BattleController.player.posY;
         this.level = BattleController.player.level;
         return true;
      } else if(BattleController.isWithin(targetX, targetY, this.posX, this.posY, 6, 6)) {
         this.posY = targetY;
         if(carryPlayer) {
            // The player shifts by the unit's remaining distance, so their gap is kept: player
            // 100, unit 50 and target 53 give 103.
            int newPlayerX = BattleController.player.posX + (targetX - this.posX);
            BattleController.player.posY = this.posY;
            // If that spot is not standable, the player is tried width+28 from the target on
            // its own side, then on the other side. The second choice is used unchecked.
            if(!BattleController.player.checkCollision(newPlayerX, this.posY)) {
               int altX;
               if(newPlayerX > targetX) {
                  altX = targetX + this.width + 24 + 4;
               } else {
                  altX = targetX - this.width - 24 - 4;
               }

               if(!BattleController.player.checkCollision(altX, this.posY)) {
                  if(altX > targetX) {
                     altX = targetX - this.width - 24 - 4;
                  } else {
                     altX = targetX + this.width + 24 + 4;
                  }
               }

               BattleController.player.posX = altX;
            }

            // With scaleUnit 32 and scaleDivisor 2, for example, posY 80 gives level 80 / 16 = 5.
            BattleController.player.level = (byte)(BattleController.player.posY / (BattleController.scaleUnit / BattleController.scaleDivisor));
         }

         this.posX = targetX;
         return true;
      } else if(targetX - this.posX > 4 || this.posX - targetX > 4) {
         if(targetX > this.posX) {
            this.posX += 4;
            this.animator.setAction(2);
            if(carryPlayer) {
               BattleController.player.sprite.setAction(1);
               BattleController.player.posX += 4;
            }
         } else {
            this.posX -= 4;
            this.animator.setAction(1);
            if(carryPlayer) {
               BattleController.player.sprite.setAction(5);
               BattleController.player.posX -= 4;
            }
         }

         return false;
      } else {
         // A targetY that is not greater than posY takes the upward branch, so a target level with
         // the unit still steps it up by 4.
         if(targetY > this.posY) {
            this.posY += 4;
            // On vertical moves the action changes only from 0, to 2 when the player is to the
            // right and to 1 otherwise.
            if(this.animator.getAction() == 0) {
               if(BattleController.player.posX > this.posX) {
                  this.animator.setAction(2);
               } else {
                  this.animator.setAction(1);
               }
            }

            if(carryPlayer) {
               BattleController.player.posY += 4;
               BattleController.player.level = (byte)(BattleController.player.posY / (BattleController.scaleUnit / BattleController.scaleDivisor));
            }
         } else {
            this.posY -= 4;
            if(this.animator.getAction() == 0) {
               if(BattleController.player.posX > this.posX) {
                  this.animator.setAction(2);
               } else {
                  this.animator.setAction(1);
               }
            }

            if(carryPlayer) {
               BattleController.player.posY -= 4;
               BattleController.player.level = (byte)(BattleController.player.posY / (BattleController.scaleUnit / BattleController.scaleDivisor));
            }
         }

         // Level is recomputed only on vertical steps, since horizontal steps leave posY
         // unchanged.
         this.level = (byte)(this.posY / (BattleController.scaleUnit / BattleController.scaleDivisor));
         return false;
      }
   }

   protected final void render(Graphics g) {
      // The name is drawn only in a nonzero renderMode, and only while id is positive or the
      // unit is visible.
      if(BattleController.renderMode != 0 && this.name != null && (this.id > 0 || this.visible)) {
         g.setColor(this.color);
         // The label's left edge is posX+nameOffsetX in screen space, and its top sits nameOffsetY
         // plus one small-font line above posY.
         GraphicsUtil.drawShadowString(g, this.color, 0, this.name, this.posX - BattleController.boundLeft + this.nameOffsetX, this.posY - this.nameOffsetY - BattleController.boundTop - GraphicsUtil.smallFont.getHeight());
      }

      if(this.missionFlags != null) {
         this.paintMissionIcon(g);
      }

   }

   protected void paintMissionIcon(Graphics g) {
      // State 3 means no icon. A flag equal to 2 wins at once, and otherwise the smallest flag of
      // 2 or less is used: {3,1,0} gives 0 and {1,2,0} gives 2.
      byte state = 3;

      for(int idx = 0; idx < this.missionFlags.length; ++idx) {
         if(this.missionFlags[idx] <= 2) {
            if(this.missionFlags[idx] == 2) {
               state = 2;
               break;
            }

            if(state > this.missionFlags[idx]) {
               state = this.missionFlags[idx];
            }
         }
      }

      if(state <= 2) {
         // The icon is offset by half of (width - 30). For example, width 40 gives 5.
         int x = this.posX - BattleController.boundLeft + (this.width - 30 >> 1);
         int y = this.posY - this.nameOffsetY - BattleController.boundTop - GraphicsUtil.smallFont.getHeight() - 22;
         if(missionIcon == null) {
            missionIcon = GraphicsUtil.loadImage("/mission.png");
         }

         // The sheet holds one frame per state at x offsets 0, 29 and 61, with frame 1 clipped 32
         // wide. It has two 22-pixel rows, and the lower row shows for 3 of every 8 blinkTick
         // values.
         switch(state) {
         case 0:
            g.setClip(x, y, 29, 22);
            if((BattleController.blinkTick & 7) < 3) {
               g.drawImage(missionIcon, x, y - 22, 0);
            } else {
               g.drawImage(missionIcon, x, y, 0);
            }
            break;
         case 1:
            g.setClip(x, y, 32, 22);
            if((BattleController.blinkTick & 7) < 3) {
               g.drawImage(missionIcon, x - 29, y - 22, 0);
            } else {
               g.drawImage(missionIcon, x - 29, y, 0);
            }
            break;
         case 2:
            g.setClip(x, y, 29, 22);
            if((BattleController.blinkTick & 7) < 3) {
               g.drawImage(missionIcon, x - 61, y - 22, 0);
            } else {
               g.drawImage(missionIcon, x - 61, y, 0);
            }
         }

         // The clip goes back to the full screen so that later drawing is not cut to the icon.
         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

   }
}
