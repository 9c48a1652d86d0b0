/*
 * Full-screen picker over a face image of 128 by 64 pixels, read as 8 columns and 4 rows of
 * 16-pixel cells. Arrow keys move a cursor across the cells. Fire or a select soft key sends that
 * cell's character to FenmeRio.typeChar, and the cancel keys send a space.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import fenmeRio.FenmeRio;

public class FacePicker extends Canvas {
   /**
    * Cell index from 0 to 31, with column cursor%8 and row cursor/8. It is static, so it keeps its
    * place across picker instances.
    */
   private static int cursor = 0;

   protected void keyPressed(int keyCode) {
      // These keys cancel by sending a space, which FenmeRio.typeChar treats as return without
      // appending.
      if(keyCode == -7 || keyCode == 21 || keyCode == -21 || keyCode == -16) {
         FenmeRio.typeChar(' ');
         return;
      } else if(keyCode == -6 || keyCode == 22 || keyCode == -22 || keyCode == -18) {
         // The soft key maps cells 0 to 14 to code cursor+33 and later cells to cursor+43, so cell
         // 3 gives 36 and cell 20 gives 63. Unlike fire, it has no special case for cells 1 and 5.
         if(cursor < 15) {
            FenmeRio.typeChar((char)(cursor + 33));
         } else {
            FenmeRio.typeChar((char)(cursor + 43));
         }

         return;
      }

      int action = this.getGameAction(keyCode);
      if(action == DOWN) {
         // The guards keep the cursor on the four rows: DOWN only below 24 and UP only above 7.
         if(cursor < 24) {
            cursor += 8;
         }
      } else if(action == UP) {
         if(cursor > 7) {
            cursor -= 8;
         }
      } else if(action == LEFT) {
         if(cursor > 0) {
            --cursor;
         }
      } else if(action == RIGHT) {
         if(cursor < 31) {
            ++cursor;
         }
      } else if(action == FIRE) {
         // Cells 5 and 1 send 'z' and 'y' rather than the codes 38 and 34 that the cursor+33 rule
         // would give.
         if(cursor == 5) {
            FenmeRio.typeChar('z');
         } else if(cursor == 1) {
            FenmeRio.typeChar('y');
         } else if(cursor < 15) {
            FenmeRio.typeChar((char)(cursor + 33));
         } else if(cursor == 49) {
            FenmeRio.typeChar('}');
         } else if(cursor == 65) {
            FenmeRio.typeChar('{');
         } else {
            FenmeRio.typeChar((char)(cursor + 43));
         }

         return;
      }

      // Only the centred 130-pixel strip that paint fills is repainted.
      this.repaint(MainCanvas.screenWidth - 130 >> 1, 0, 130, MainCanvas.screenHeight);
   }

   protected void paint(Graphics g) {
      // These centre the image on the screen, and top is raised to 4 when it would fall below 2.
      int left = MainCanvas.screenWidth - 128 >> 1;
      int top = MainCanvas.screenHeight - 64 >> 1;
      if(top < 2) {
         top = 4;
      }

      g.setColor(16777215);
      // White backing one pixel wider than the image on each side.
      g.fillRect(left - 1, top - 1, 130, 66);
      if(GraphicsUtil.chatFaceImage == null) {
         GraphicsUtil.chatFaceImage = GraphicsUtil.loadImage("/chatFace.png");
      }

      g.drawImage(GraphicsUtil.chatFaceImage, left, top, 0);
      g.setColor(0);
      // Black frame around the chosen cell; cursor 10 gives column 2 and row 1, so left+32 and
      // top+16.
      g.drawRect(left + cursor % 8 * 16, top + cursor / 8 * 16, 16, 16);
   }
}
