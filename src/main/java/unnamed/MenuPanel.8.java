package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the trade, role-select, chat and server-select panels. Images and selection are static and
 * shared by every instance; item lists, text and modes belong to the instance. selection[0] drives
 * the upper grid, role slot or chat tab, and selection[2] drives the bag grid or server row.
 */
public class MenuPanel {
   protected static AnimSprite[] menus = new AnimSprite[3];

   protected static Image[] tabIcons = new Image[3];

   protected static int[] slotIds = new int[3];

   protected static String[] itemLabels = new String[3];

   protected static Vector itemList = new Vector();

   protected static Image highlightImage = null;

   protected static Image arrowImage = null;

   private static Image worldFrameImage = GraphicsUtil.loadImage("/worldSelectFrame.png");

   protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");

   protected static Image cornerAltImage = GraphicsUtil.loadImage("/corner_new2.png");

   protected static Image cornerFrame2Orange = GraphicsUtil.loadImage("/corner_new2_orange.png");

   protected static Image cornerDarkImage = GraphicsUtil.loadImage("/corner_new3.png");

   protected static Image messageCornerImage = GraphicsUtil.loadImage("/corner_new3_message.png");

   protected static Image backImage = null;

   protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");

   static Image avatarRight = null;

   static Image avatarLeft = null;

   protected static Image arrowImage3 = null;

   protected static int[] itemCodes = new int[4];

   private static int listY;

   private static int lineHeight;

   private int[] itemIds;

   private String[] titles;

   private String[] descriptionLines;

   private String[] messageLines;

   protected static int[] selection = new int[3];

   protected int mode;

   protected int subMode;

   /**
    * Index of the first bag item shown. The bag grid shows 30 items from here, and the cursor at
    * selection[2] is drawn relative to it.
    */
   private short combo = 0;

   /**
    * Y of the first line of text that is too tall for the description box. The item description
    * and extraLines share it.
    */
   private short scrollPos;

   private String[] extraLines = null;

   /**
    * Layout, top to bottom: the itemCodes grid, the avatar strip, the bag grid, then the name,
    * price and description box from y 220.
    */
   private void paintTradePanel(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      // The title comes from the first match: menuState 2, menuState 88, the last NPC name, then
      // titles[0].
      if (BattleController.menuState == 2) {
         this.drawTitle(graphics, "仓  库");
      } else if (BattleController.menuState == 88) {
         this.drawTitle(graphics, "寄  卖");
      } else if (BattleController.lastNpcName != null) {
         this.drawTitle(graphics, BattleController.lastNpcName);
      } else if (this.titles != null) {
         this.drawTitle(graphics, this.titles[0]);
      }

      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      drawFramedBox(graphics, 3, 30, MainCanvas.screenWidth - 6, 76, cornerImage, 13521920, false, 0);
      drawFramedBox(graphics, 3, 109, MainCanvas.screenWidth - 6, 28, cornerImage, 13521920, false, 0);
      drawFramedBox(graphics, 3, 140, MainCanvas.screenWidth - 6, 72, cornerImage, 13521920, false, 0);
      drawFramedBox(graphics, 3, 215, MainCanvas.screenWidth - 6, 79, cornerImage, 13521920, false, 0);
      int gridX = 17;
      int gridY = 40;
      int cellWidth = 21;
      int cellHeight = 20;

      // Empty cell frames are drawn for all 30 cells first, so slots with no item still show.
      for (int row = 0; row < 3; row++) {
         for (int col = 0; col < 10; col++) {
            int cellX = gridX + col * cellWidth;
            int cellY = gridY + row * cellHeight;
            graphics.setClip(cellX, cellY, 16, 16);
            graphics.drawImage(highlightImage, cellX, cellY, 0);
         }
      }

      // first visible item, scrolled by whole rows of ten
      int firstItem = 0;
      // With 30 or fewer codes, the first row is not scrolled. With more, the grid starts at the
      // selected row but never past the last full three rows. With 45 codes and selection 37, it
      // starts at 30, which is clamped to 40 - 20 = 20.
      if (itemCodes.length > 30) {
         firstItem = selection[0] / 10 * 10;
         if (selection[0] >= itemCodes.length / 10 * 10 - 20) {
            firstItem = itemCodes.length / 10 * 10 - 20;
         }
      }

      // Items from this shop use weapon icons. Every other source uses equip icons.
      if ("武器店".equals(BattleController.lastNpcName)) {
         for (int row = 0; row < 3; row++) {
            // This stops at the end of itemCodes, so a partly filled last row leaves the remaining
            // cells empty.
            for (int col = 0; col < 10 && row * 10 + col + firstItem < itemCodes.length; col++) {
               int cellX = gridX + col * cellWidth;
               int cellY = gridY + row * cellHeight;
               graphics.setClip(cellX, cellY, 16, 16);
               GraphicsUtil.drawWeaponIcon(graphics, cellX + 1, cellY + 1, itemCodes[row * 10 + col + firstItem] & 0xffff);
            }
         }
      } else {
         for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 10 && row * 10 + col + firstItem < itemCodes.length; col++) {
               int cellX = gridX + col * cellWidth;
               int cellY = gridY + row * cellHeight;
               graphics.setClip(cellX, cellY, 16, 16);
               GraphicsUtil.drawEquipIcon(graphics, cellX + 1, cellY + 1, itemCodes[row * 10 + col + firstItem] & 0xffff);
            }
         }
      }

      // The upper-grid cursor and description show in mode 0, or in mode 1 with subMode 0.
      if (this.mode == 0 || this.subMode == 0 && this.mode == 1) {
         int cell = selection[0] - firstItem;
         int cursorX = gridX + cell % 10 * cellWidth;
         int cursorY = gridY + cell / 10 * cellHeight;
         graphics.setColor(65280);
         graphics.setClip(cursorX, cursorY, 16, 16);
         graphics.drawRect(cursorX, cursorY, 15, 15);
         int nameEnd = -1;
         String name = null;
         if (this.descriptionLines != null) {
            // descriptionLines[0] is read as the name up to the first space, then an optional "价格"
            // and the price up to the next space, then the text up to an optional "@".
            nameEnd = this.descriptionLines[0].indexOf(" ");
            if (nameEnd != -1) {
               name = this.descriptionLines[0].substring(0, nameEnd);
            }
         }

         if (name != null) {
            String title = '【' + name + '】';
            graphics.setFont(GraphicsUtil.smallFont);
            graphics.setColor(-1);
            graphics.setClip(gridX, 220, GraphicsUtil.smallFont.stringWidth(title), GraphicsUtil.fontSizeFlag);
            graphics.drawString(title, gridX, 220, 0);
            int priceStart = this.descriptionLines[0].indexOf("价格");
            int priceEnd = -1;
            if (priceStart != -1) {
               priceEnd = this.descriptionLines[0].indexOf(" ", priceStart);
               if (priceEnd != -1) {
                  // This splits the price label from its value. "价格100 ..." is shown as "价格：100".
                  String price = this.descriptionLines[0].substring(priceStart, priceStart + 2) + "：" + this.descriptionLines[0].substring(priceStart + 2, priceEnd);
                  graphics.setColor(16761088);
                  int priceX = MainCanvas.screenWidth - 10 - GraphicsUtil.smallFont.stringWidth(price);
                  graphics.setClip(priceX, 220, GraphicsUtil.smallFont.stringWidth(price), GraphicsUtil.fontSizeFlag);
                  graphics.drawString(price, priceX, 220, 0);
               }
            }

            int unusedEnd = -1;
            int atIndex = this.descriptionLines[0].indexOf("@");
            String description;
            if (priceEnd != -1) {
               if (atIndex != -1) {
                  description = "       " + this.descriptionLines[0].substring(priceEnd + 1, atIndex);
               } else {
                  description = "       " + this.descriptionLines[0].substring(priceEnd + 1);
               }
            } else if (atIndex != -1) {
               // Without a price, the text starts at the space after the name, so that space is
               // kept.
               description = "       " + this.descriptionLines[0].substring(nameEnd, atIndex);
            } else {
               description = "       " + this.descriptionLines[0].substring(nameEnd);
            }

            // Extra text stored under this item's label is appended after a "。".
            String key = this.getLabel(0);
            String extra;
            if (BattleController.descriptionMap.containsKey(key)) {
               extra = (String)BattleController.descriptionMap.get(key);
            } else {
               extra = null;
            }

            if (extra != null) {
               description = description + "。" + extra;
            }

            String[] lines = GraphicsUtil.wrapText(description, MainCanvas.screenWidth - 20);
            // The clip keeps text inside the box below the title line, from 220 + fontSizeFlag
            // down to 291.
            graphics.setClip(0, 220 + GraphicsUtil.fontSizeFlag, MainCanvas.screenWidth, 71 - GraphicsUtil.fontSizeFlag);
            graphics.setFont(GraphicsUtil.smallFont);
            graphics.setColor(-1);
            int textHeight = lines.length * GraphicsUtil.fontSizeFlag;
            if (textHeight <= 71 - GraphicsUtil.fontSizeFlag) {
               for (int line = 0; line < lines.length; line++) {
                  graphics.drawString(lines[line], 10, 220 + (line + 1) * GraphicsUtil.fontSizeFlag, 0);
               }
            } else {
               // text taller than the box scrolls upwards and wraps around
               for (int line = 0; line < lines.length; line++) {
                  // Each paint moves the text up one pixel. Once the last line has left the top of
                  // the box, it restarts at y 289.
                  graphics.drawString(lines[line], 10, this.scrollPos + line * GraphicsUtil.fontSizeFlag, 0);
               }

               this.scrollPos--;
               if (this.scrollPos <= 220 + GraphicsUtil.fontSizeFlag - textHeight) {
                  this.scrollPos = 289;
               }
            }
         }
      }

      int iconX = 32;
      int iconY = 115;
      // Both avatar images are used without a null check, so they must be loaded before this panel
      // paints.
      graphics.setClip(iconX, iconY + 2, avatarLeft.getWidth(), avatarLeft.getHeight());
      graphics.drawImage(avatarLeft, iconX, iconY + 2, 0);
      graphics.setClip(iconX + 115, iconY, avatarRight.getWidth(), avatarRight.getHeight());
      graphics.drawImage(avatarRight, iconX + 115, iconY, 0);
      GraphicsUtil.drawNumber(graphics, BattleController.currentPage, iconX + avatarLeft.getWidth() + 4, iconY + 1, 2);
      GraphicsUtil.drawNumber(graphics, BattleController.frameCounter2, iconX + 119 + avatarRight.getWidth(), iconY + 1, 2);
      int bagX = 17;
      // The bag grid's item label goes at (17, 220), the same place as the upper item's title.
      // Only one of the two cursors is active at a time.
      this.paintItemGrid(graphics, bagX, 147, true, bagX, 220);
      // The upper-grid and bag conditions exclude each other, so scrollPos moves at most once per
      // paint.
      if ((this.mode == 2 || this.subMode == 2 && this.mode == 1) && this.extraLines != null) {
         int firstBagItem;
         if (this.itemIds.length <= 30) {
            firstBagItem = 0;
         } else {
            firstBagItem = selection[2] / 10 * 10;
            if (selection[2] >= this.itemIds.length / 10 * 10 - 20) {
               firstBagItem = this.itemIds.length / 10 * 10 - 20;
            }
         }

         graphics.setClip(0, 220 + GraphicsUtil.fontSizeFlag, MainCanvas.screenWidth, 71 - GraphicsUtil.fontSizeFlag);
         graphics.setFont(GraphicsUtil.smallFont);
         graphics.setColor(-1);
         int textHeight = this.extraLines.length * GraphicsUtil.fontSizeFlag;
         if (textHeight <= 71 - GraphicsUtil.fontSizeFlag) {
            for (int line = 0; line < this.extraLines.length; line++) {
               GraphicsUtil.drawFormattedString(graphics, -1, this.extraLines[line], 10, 220 + (line + 1) * GraphicsUtil.fontSizeFlag);
            }
         } else {
            for (int line = 0; line < this.extraLines.length; line++) {
               GraphicsUtil.drawFormattedString(graphics, -1, this.extraLines[line], 10, this.scrollPos + line * GraphicsUtil.fontSizeFlag);
            }

            this.scrollPos--;
            if (this.scrollPos <= 220 + GraphicsUtil.fontSizeFlag - textHeight) {
               this.scrollPos = 289;
            }
         }
      }

      graphics.setFont(GraphicsUtil.smallFont);
      // In mode 1, the item list is drawn last so it sits over the panel.
      if (this.mode == 1) {
         this.drawItemList(graphics);
      }

      BattleController.drawMessages(graphics);
   }

   private void paintItemGrid(Graphics graphics, int x, int y, boolean drawLabel, int labelX, int labelY) {
      for (int row = 0; row < 3; row++) {
         for (int col = 0; col < 10; col++) {
            int cellX = x + 20 * col;
            int cellY = y + 21 * row;
            graphics.setClip(cellX, cellY, 16, 16);
            graphics.drawImage(highlightImage, cellX, cellY, 0);
            // slots beyond the bag capacity are crossed out
            if (row * 10 + col >= BattleController.bagCapacity) {
               graphics.setColor(6966581);
               graphics.drawLine(cellX + 1, cellY + 1, cellX + 14, cellY + 14);
               graphics.drawLine(cellX + 14, cellY + 1, cellX + 1, cellY + 14);
            }
         }
      }

      if (this.itemIds != null) {
         int count = this.itemIds.length;

         for (int index = this.combo; index < count && index < this.combo + 30; index++) {
            int cell = index - this.combo;
            int cellX = x + cell % 10 * 20;
            int cellY = y + cell / 10 * 21;
            // low 16 bits: icon id (12 bits) and icon kind (4 bits); high 16 bits: amount
            int item = this.itemIds[index] & 0xffff;
            int iconId = item & 0xfff;
            // Icon kind 1 uses the weapon icon set, and any other kind uses the equip set.
            if ((item >> 12 & 0xf) == 1) {
               GraphicsUtil.drawWeaponIcon(graphics, cellX + 1, cellY + 1, iconId);
            } else {
               GraphicsUtil.drawEquipIcon(graphics, cellX + 1, cellY + 1, iconId);
            }

            // Masking after the shift keeps the amount in 0..65535 even when the sign bit is set.
            int amount = this.itemIds[index] >> 16 & 0xffff;
            // The amount is right-aligned by digit count: 3 digits at +1, 2 at +6, 1 at +11. An
            // amount of 0 is not drawn.
            if (amount > 99) {
               GraphicsUtil.drawNumber(graphics, amount, cellX + 1, cellY + 9, 5);
            } else if (amount > 9) {
               GraphicsUtil.drawNumber(graphics, amount, cellX + 6, cellY + 9, 5);
            } else if (amount > 0) {
               GraphicsUtil.drawNumber(graphics, amount, cellX + 11, cellY + 9, 5);
            }
         }

         if (this.mode == 2 || this.mode == 1 && this.subMode == 2) {
            // This assumes selection[2] lies between combo and combo + 29. Otherwise the cursor
            // lands outside the grid.
            int cursorX = x + (selection[2] - this.combo) % 10 * 20;
            int cursorY = y + (selection[2] - this.combo) / 10 * 21;
            graphics.setColor(65280);
            graphics.setClip(cursorX, cursorY, 16, 16);
            graphics.drawRect(cursorX, cursorY, 15, 15);
            // Only one arrow is drawn: up above the grid when scrolled, otherwise down below it
            // once count reaches combo + 30.
            if (this.combo > 0) {
               // The arrow blinks, showing for 4 of every 8 ticks.
               if ((BattleController.blinkTick & 7) <= 3) {
                  // The clip is one 8-pixel frame. Drawing the image at the clip's left edge shows
                  // its first frame.
                  graphics.setClip((MainCanvas.screenWidth >> 1) - 4, y - 7, 8, 8);
                  if (arrowImage == null) {
                     arrowImage = GraphicsUtil.loadImage("/arrow.png");
                  }

                  graphics.drawImage(arrowImage, (MainCanvas.screenWidth >> 1) - 4, y - 7, 0);
               }
            } else if (this.combo + 30 <= count && (BattleController.blinkTick & 7) <= 3) {
               graphics.setClip((MainCanvas.screenWidth >> 1) - 4, y + 59, 8, 8);
               if (arrowImage == null) {
                  arrowImage = GraphicsUtil.loadImage("/arrow.png");
               }

               // the second frame of the arrow strip points down
               graphics.drawImage(arrowImage, (MainCanvas.screenWidth >> 1) - 12, y + 59, 0);
            }

            // An item value of 0 is an empty slot and gets no name label.
            if (this.itemIds[selection[2]] != 0 && drawLabel) {
               String name = (String)BattleController.keyNames.get(this.getSubLabel());
               if (name != null) {
                  String label = "【" + name + "】";
                  graphics.setClip(labelX, labelY, GraphicsUtil.smallFont.stringWidth(label), GraphicsUtil.fontSizeFlag);
                  graphics.setFont(GraphicsUtil.smallFont);
                  graphics.setColor(-1);
                  graphics.drawString(label, labelX, labelY, 0);
               }
            }
         }
      }

   }

   /**
    * Three fixed role slots, 85 pixels apart. Listed roles fill them first, and the rest are drawn
    * as empty.
    */
   private void paintRoleSelect(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      this.drawTitle(graphics, "角  色  选  择");
      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      int boxY = 46;
      int iconX = 13;
      int iconY = 65;
      int rowStep = 85;
      graphics.setFont(GraphicsUtil.smallFont);
      int roleCount = 0;
      if (itemList != null) {
         roleCount = itemList.size();
      }

      int slot;
      for (slot = 0; slot < roleCount; slot++) {
         // The selected slot gets the orange frame, a highlighted icon and white text. The others
         // get the plain frame and grey text.
         if (selection[0] == slot) {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerFrame2Orange, 16756480, true, 984839);
            graphics.setClip(iconX, iconY + slot * rowStep, 25, 25);
            ((RoleIcon)itemList.elementAt(slot)).draw(graphics, iconX, iconY + slot * rowStep, true);
            graphics.setColor(-1);
         } else {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerAltImage, 13521920, false, 0);
            graphics.setClip(iconX, iconY + slot * rowStep, 25, 25);
            ((RoleIcon)itemList.elementAt(slot)).draw(graphics, iconX, iconY + slot * rowStep, false);
            graphics.setColor(12434877);
         }

         graphics.setClip(50, 52 + slot * rowStep, MainCanvas.screenWidth - 50, 69);
         graphics.drawString(((RoleIcon)itemList.elementAt(slot)).title, 50, 52 + slot * rowStep, 0);
         graphics.drawString(MainCanvas.roleNames[9] + ((RoleIcon)itemList.elementAt(slot)).subtitle, 150, 52 + slot * rowStep, 0);
         graphics.drawString(MainCanvas.roleNames[11] + ((RoleIcon)itemList.elementAt(slot)).kind, 50, 52 + GraphicsUtil.fontSizeFlag + 2 + slot * rowStep, 0);
         graphics.drawString(MainCanvas.roleNames[10] + ((RoleIcon)itemList.elementAt(slot)).category, 150, 52 + GraphicsUtil.fontSizeFlag + 2 + slot * rowStep, 0);
         // Since + binds tighter than <<, this is two line steps. With fontSizeFlag 12, that is
         // (12 + 2) << 1 = 28.
         graphics.drawString(MainCanvas.roleNames[12] + ((RoleIcon)itemList.elementAt(slot)).description, 50, 52 + (GraphicsUtil.fontSizeFlag + 2 << 1) + slot * rowStep, 0);
      }

      // remaining slots are empty
      for (; slot < 3; slot++) {
         if (selection[0] == slot) {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerFrame2Orange, 16756480, true, 984839);
            graphics.setColor(-1);
         } else {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerAltImage, 13521920, false, 0);
            graphics.setColor(12434877);
         }

         graphics.setFont(GraphicsUtil.largeFont);
         graphics.setClip(115, iconY + slot * rowStep, GraphicsUtil.lineUnit, GraphicsUtil.fontStyleFlag);
         graphics.drawString("空", 115, iconY + slot * rowStep, 0);
      }

      graphics.setFont(GraphicsUtil.smallFont);
      if (this.mode == 1) {
         this.drawItemList(graphics);
      }

   }

   /**
    * Five 48-pixel tabs from titles[0..4], over one list box.
    */
   private void paintChatPanel(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      this.drawTitle(graphics, "聊    天");
      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      String hint = "按0输入";
      int hintWidth = GraphicsUtil.smallFont.stringWidth(hint);
      graphics.setFont(GraphicsUtil.smallFont);
      graphics.setColor(-1);
      // The shift applies to the difference, which centres the hint. For width 240 and hint 60, x
      // = 90.
      graphics.setClip(MainCanvas.screenWidth - hintWidth >> 1, MainCanvas.screenHeight - GraphicsUtil.fontSizeFlag, hintWidth, GraphicsUtil.fontSizeFlag);
      graphics.drawString(hint, MainCanvas.screenWidth - hintWidth >> 1, MainCanvas.screenHeight - GraphicsUtil.fontSizeFlag, 0);
      drawFramedBox(graphics, 3, 62, MainCanvas.screenWidth - 6, 230, cornerImage, 13521920, false, 0);
      if (this.titles != null && this.titles.length >= 4) {
         graphics.setFont(GraphicsUtil.largeFont);
         int tabLeft = 0;
         int tabY = 38;

         for (int tab = 0; tab < 5; tab++) {
            int tabX = tabLeft + tab * 48;
            if (selection[0] == tab) {
               // The tab background is centred on the 48-pixel tab. A 56-wide image starts 4
               // pixels left of tabX.
               drawTabImage(graphics, tabX - (backImage.getWidth() - 48 >> 1), tabY - (backImage.getHeight() - GraphicsUtil.fontStyleFlag >> 1));
               graphics.setColor(-1);
            } else {
               graphics.setColor(12434877);
            }

            graphics.setClip(tabX + (48 - GraphicsUtil.largeFont.stringWidth(this.titles[tab]) >> 1), tabY, GraphicsUtil.largeFont.stringWidth(this.titles[tab]), GraphicsUtil.fontStyleFlag);
            graphics.drawString(this.titles[tab], tabX + (48 - GraphicsUtil.largeFont.stringWidth(this.titles[tab]) >> 1), tabY, 0);
         }
      }

      graphics.setColor(0);
      graphics.setFont(GraphicsUtil.smallFont);
      // The list box fills from listY to the bottom of the screen.
      drawListBox(graphics, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - listY);
      if (this.mode == 1) {
         this.drawItemList(graphics);
      }

   }

   /**
    * With no server lines, only the title, background and buttons are drawn.
    */
   private void paintServerSelect(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      this.drawTitle(graphics, "服  务  器  选  择");
      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      if (this.messageLines == null) {
         return;
      }

      graphics.setFont(GraphicsUtil.smallFont);
      // Rows are 5 pixels taller than the font. With fontSizeFlag 12, rows are 17 high and 260 /
      // 17 = 15 fit.
      int rowHeight = GraphicsUtil.fontSizeFlag + 5;
      int boxWidth = 0;
      int visibleRows = 260 / rowHeight;
      int count = this.messageLines.length;
      int boxX = 0;
      int listTop = 30;

      for (int row = 0; row < count; row++) {
         if (boxWidth < GraphicsUtil.smallFont.stringWidth(this.messageLines[row])) {
            boxWidth = GraphicsUtil.smallFont.stringWidth(this.messageLines[row]);
         }
      }

      // The box gets 60 pixels of padding and is centred only if the widest name still fits.
      // Otherwise it keeps the text width at x 0.
      if (boxWidth <= MainCanvas.screenWidth - 60) {
         boxWidth += 60;
         boxX = MainCanvas.screenWidth - boxWidth >> 1;
      }

      // A short list is centred in the 260-pixel area below y 30. Four rows of 17 start at 30 +
      // (260 - 68) / 2 = 126.
      if (count <= visibleRows) {
         listTop = 30 + (260 - count * rowHeight >> 1);
      }

      // scroll so the selected server stays on the last visible row
      int firstRow = 0;
      // With 15 visible rows and selection 20, rows 6 to 20 are shown.
      if (count > visibleRows && selection[2] >= visibleRows) {
         firstRow = selection[2] - visibleRows + 1;
      }

      for (int row = firstRow; row < count && row < visibleRows + firstRow; row++) {
         // Each box is one pixel taller than the row step, so neighbouring frames overlap by a
         // line.
         drawFramedBox(graphics, boxX, listTop + (row - firstRow) * rowHeight, boxWidth, rowHeight + 1, cornerDarkImage, 13521920, false, 0);
      }

      // The selected row is redrawn after the others so its frame and the hand sit on top.
      drawFramedBox(graphics, boxX, listTop + (selection[2] - firstRow) * rowHeight, boxWidth, rowHeight + 1, messageCornerImage, 16756480, false, 0);
      graphics.drawImage(BattleController.handImage, boxX + 13, listTop + (selection[2] - firstRow) * rowHeight + 8, 0);

      for (int row = firstRow; row < count && row < visibleRows + firstRow; row++) {
         if (row == selection[2]) {
            graphics.setColor(-1);
         } else {
            graphics.setColor(12434877);
         }

         // Text starts 40 pixels in, to clear the hand drawn at +13.
         graphics.setClip(boxX + 40, listTop + (row - firstRow) * rowHeight + 3, GraphicsUtil.smallFont.stringWidth(this.messageLines[row]), GraphicsUtil.fontSizeFlag);
         graphics.drawString(this.messageLines[row], boxX + 40, listTop + (row - firstRow) * rowHeight + 3, 0);
      }

   }
}
