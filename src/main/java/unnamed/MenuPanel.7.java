package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {

    protected static AnimSprite[] menus = new AnimSprite[3];
    protected static int[] menuIndexes = new int[3];
    protected static int[] slotIds = new int[3];

    protected static Image highlightImage = null;

    protected static Image arrowImage2 = GraphicsUtil.loadImage("/arrow_new.png"), titleBarImage = GraphicsUtil
            .loadImage("/title_bar_new.png"), cornerImage = GraphicsUtil
            .loadImage("/corner_new1.png"), messageCornerImage = GraphicsUtil
            .loadImage("/corner_new3_message.png");

    protected static Image backImage = null;

    protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");
    protected static Image tickImage = GraphicsUtil.loadImage("/tick.png");

    protected static Image badgeImage = null;

    private static int cameraX;

    private static int cameraY;

    private String[] titles;

    private String[] descriptionLines;

    private String[] messages;

    protected static int[] selection = new int[3];

    private int visibleRows;

    protected int mode;

    private static int cellSize2 = 14;

    // vertical position of auto-scrolling text
    private short scrollPos;

    // horizontal scroll offset of the selected over-long list entry
    protected static short idleTimer;

    protected String[] choices;

    protected void drawRewards(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        drawTitle(g, GameState.petSuffix);
        fillBackground(g, 1);

        // The first button is drawn only while the current NPC's mission flag equals 2. The second
        // button is always drawn.
        if (GameState.npcs2[GameState.currentLine].missionFlags[GameState.npcs2[GameState.currentLine].flag] == 2) {
            drawButton(g, true, 0);
        }
        drawButton(g, false, 1);

        int pos = 12;

        int gap = 40;

        int rowHeight = 5;

        g.setClip(0,
                gap - 5,
                MainCanvas.screenWidth,
                ((GraphicsUtil.fontSizeFlag + 2) * rowHeight) + 10);

        drawFramedBox(g, 3, gap - 5, MainCanvas.screenWidth - 6, (GraphicsUtil.fontSizeFlag + 2)
                * rowHeight + 10, cornerImage, 0xce5400, false, 0);

        g.setFont(GraphicsUtil.smallFont);
        g.setColor(0xffffff);

        if (descriptionLines.length <= rowHeight) {
            for (int i = 0; i < descriptionLines.length; i++) {
                int y = gap + i * (GraphicsUtil.fontSizeFlag + 2);

                g.setClip(pos, y, MainCanvas.screenWidth - 20, GraphicsUtil.fontSizeFlag);

                g.drawString(descriptionLines[i], pos, y, 0);
            }
        } else {
            g.setClip(pos, gap, MainCanvas.screenWidth - 20, (GraphicsUtil.fontSizeFlag + 2)
                    * rowHeight);

            for (int i = 0; i < descriptionLines.length; i++) {
                int y = scrollPos + i * (GraphicsUtil.fontSizeFlag + 2);

                // "+ 2" applies after the subtraction. A line is drawn while its top is below gap
                // - fontSizeFlag + 2, so partly visible lines at the top edge still show and the
                // clip trims them.
                if (y > gap - GraphicsUtil.fontSizeFlag + 2
                        && y < gap + (GraphicsUtil.fontSizeFlag + 2) * rowHeight) {
                    g.drawString(descriptionLines[i], pos, y, 0);
                }
            }

            // Text moves up one pixel per frame. Once the last line has passed the top, it
            // restarts just below the window. Example: fontSizeFlag 12, 8 lines, gap 40 gives a
            // reset at -72 back to 110.
            scrollPos--;

            if (scrollPos <= gap - descriptionLines.length * (GraphicsUtil.fontSizeFlag + 2)) {
                scrollPos = (short)(gap + (GraphicsUtil.fontSizeFlag + 2) * rowHeight);
            }
        }

        int rewardY = gap + (((GraphicsUtil.fontSizeFlag + 2) * rowHeight) + 22);

        g.setClip(0, rewardY - 10, MainCanvas.screenWidth,
                ((GraphicsUtil.fontSizeFlag + 2) * rowHeight) + 10);

        drawFramedBox(g, 3, rewardY - 10, MainCanvas.screenWidth - 6, MainCanvas.screenHeight
                - rewardY - 18, cornerImage, 0xce5400, false, 0);

        String rewardStr = "任务奖励";

        // The "- ... >> 1" halves the whole difference because "-" binds tighter than ">>". This
        // centres the tab image on the label text. backImage must already be loaded here, because
        // its width and height are read directly.
        drawTabImage(g, pos + 4 - (backImage.getWidth() - GraphicsUtil.largeFont.stringWidth(rewardStr) >> 1), rewardY
                - (backImage.getHeight() - GraphicsUtil.fontStyleFlag >> 1));

        g.setClip(pos, rewardY, MainCanvas.screenWidth, GraphicsUtil.fontStyleFlag);

        g.setFont(GraphicsUtil.largeFont);
        g.setColor(0xffffff);
        g.drawString(rewardStr, pos + 4, rewardY, 0);

        g.setColor(0xffffff);

        if (GameState.rewardExp != 0) {
            String rewardStr1 = "1.  经验" + GameState.rewardExp;

            g.setClip(pos, rewardY + GraphicsUtil.fontStyleFlag + 2, GraphicsUtil.largeFont
                    .stringWidth(rewardStr1), GraphicsUtil.fontStyleFlag);

            g.drawString(rewardStr1, pos, rewardY + GraphicsUtil.fontStyleFlag + 2, 0);
        }

        if (GameState.rewardSilver != 0) {
            if (GameState.rewardExp == 0) {
                String rewardStr2 = "1.  银两" + GameState.rewardSilver;

                g.setClip(pos, rewardY + GraphicsUtil.fontStyleFlag + 2, GraphicsUtil.largeFont
                        .stringWidth(rewardStr2), GraphicsUtil.fontStyleFlag);

                g.drawString(rewardStr2, pos, rewardY + GraphicsUtil.fontStyleFlag + 2, 0);
            } else {
                String rewardStr3 = "2.  银两" + GameState.rewardSilver;

                // Parsed as (fontStyleFlag + 2) * 2, the second reward row. Silver moves up to the
                // first row and takes the number 1 when there is no experience reward.
                g.setClip(pos, rewardY + (GraphicsUtil.fontStyleFlag + 2 << 1),
                        GraphicsUtil.largeFont.stringWidth(rewardStr3), GraphicsUtil.fontStyleFlag);

                g.drawString(rewardStr3, pos, rewardY + (GraphicsUtil.fontStyleFlag + 2 << 1), 0);
            }
        }

        g.setFont(GraphicsUtil.smallFont);
    }

    private void drawTaskList2(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        drawTitle(g, "任务");

        fillBackground(g, 1);

        drawButton(g, true, 0);
        drawButton(g, false, 1);

        // The static camera fields serve as the draw cursor. cameraY moves down one font row per
        // entry, so it must be reset at the start of each frame.
        cameraX = 10;
        cameraY = 50;

        g.setClip(0, cameraY - 10, MainCanvas.screenWidth,
                MainCanvas.screenHeight - cameraY - 25);

        drawFramedBox(g, 3, cameraY - 10, MainCanvas.screenWidth - 6, MainCanvas.screenHeight
                - cameraY - 20, cornerImage, 0xce5400, false, 0);

        g.setFont(GraphicsUtil.smallFont);

        if (messages != null) {
            int rowCount = (MainCanvas.screenHeight - cameraY - 40) / GraphicsUtil.fontSizeFlag;

            int firstLine = 0;

            // Keeps the selected entry on the last visible row once it passes the first page.
            // Example: rowCount 10, selection 12 gives firstLine 3, so entries 3 to 12 are shown.
            if (messages.length > rowCount && selection[2] >= rowCount) {
                firstLine = selection[2] - rowCount + 1;
            }

            for (int i = firstLine; i < firstLine + rowCount && i < messages.length; i++) {
                if (selection[2] == i) {
                    g.setColor(0xffef5f);
                } else {
                    g.setColor(0xffffff);
                }

                String message = new StringBuffer().append(String.valueOf(i + 1)).append(".")
                        .append(messages[i]).toString();

                int stringWidth = GraphicsUtil.smallFont.stringWidth(message);

                if (stringWidth >= MainCanvas.screenWidth - 20 && selection[2] == i) {
                    // An over-long selected entry scrolls in from the right edge. Each frame
                    // idleTimer shrinks by (scrollStep + 1) * 2, because "+" binds before "<<".
                    int x = MainCanvas.screenWidth - 10 + idleTimer;

                    // The entry is skipped for the one frame in which its right end has left the
                    // screen, and the offset then restarts from the right edge. idleTimer is
                    // static, so every panel shares this offset.
                    if (x > -stringWidth + 10) {
                        g.drawString(message, x, cameraY, 0);

                        idleTimer -= GameState.scrollStep + 1 << 1;
                    } else {
                        idleTimer = 0;
                    }
                } else {
                    g.drawString(message, cameraX, cameraY, 0);
                }

                cameraY += GraphicsUtil.fontSizeFlag;
            }
        }

        if (mode == 1) {
            drawItemList(g);
        }
    }

    private void drawTaskGuide(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // Drops everything up to and including "】". If there is no "】", indexOf gives -1 and the
        // whole title is kept.
        drawTitle(g, this.titles[0].substring(this.titles[0].indexOf("】") + 1,
                this.titles[0].length()));
        fillBackground(g, 1);

        drawButton(g, true, 0);
        drawButton(g, false, 1);

        g.setFont(GraphicsUtil.largeFont);
        g.setColor(0xffffff);

        String guideStr = "任务指引";

        drawTabImage(g, 12 - (backImage.getWidth() - GraphicsUtil.largeFont
                .stringWidth(guideStr) >> 1), 40 - (backImage.getHeight() - GraphicsUtil.fontStyleFlag >> 1));

        g.setClip(12, 40, GraphicsUtil.largeFont.stringWidth(guideStr), GraphicsUtil.fontStyleFlag);
        g.drawString(guideStr, 12, 40, 0);

        int lineY = 53 + GraphicsUtil.fontStyleFlag;

        int pos = 10;

        g.setClip(0, lineY - 8, MainCanvas.screenWidth,
                MainCanvas.screenHeight - lineY - 22);

        drawFramedBox(g, 3, lineY - 10, MainCanvas.screenWidth - 6, MainCanvas.screenHeight
                - lineY - 22, cornerImage, 0xce5400, false, 0);

        // The goal box sits at a fixed distance from the bottom of the screen. The description row
        // count below subtracts 132 so the text stays above it.
        if (choices != null) {
            g.setColor(0xffaf00);
            g.drawString("完成目标", 10, MainCanvas.screenHeight - 125 + GraphicsUtil.fontStyleFlag, 0);

            g.setColor(0xce5400);
            g.drawRect(8, MainCanvas.screenHeight - 125 + GraphicsUtil.fontStyleFlag * 2,
                    MainCanvas.screenWidth - 16, GraphicsUtil.fontStyleFlag * choices.length);

            g.setColor(0xffaf00);

            for (int i = 0; i < choices.length; i++) {
                g.drawString(choices[i], 10, MainCanvas.screenHeight - 123 + GraphicsUtil.fontStyleFlag
                        * (i + 2), 0);
            }
        }

        // With no description, the panel ends after the goal list, and scrollPos is left
        // unchanged.
        if (descriptionLines == null) {
            return;
        }

        g.setFont(GraphicsUtil.smallFont);

        int rowHeight = (MainCanvas.screenHeight - lineY - 132) / (GraphicsUtil.fontSizeFlag + 2);

        g.setColor(0xffffff);

        if (descriptionLines.length <= rowHeight) {
            for (int i = 0; i < descriptionLines.length; i++) {
                GraphicsUtil.drawFormattedString(g, 16777215, descriptionLines[i], pos, lineY + i
                        * (GraphicsUtil.fontSizeFlag + 2));
            }
        } else {
            g.setClip(pos, lineY, MainCanvas.screenWidth - 20, (GraphicsUtil.fontSizeFlag + 2)
                    * rowHeight);

            // Every line is drawn without a visibility test, and the clip set above hides the
            // lines outside the window.
            for (int i = 0; i < descriptionLines.length; i++) {
                g.drawString(descriptionLines[i], pos, scrollPos + i
                        * (GraphicsUtil.fontSizeFlag + 2), 0);
            }

            scrollPos--;

            if (scrollPos <= lineY - descriptionLines.length * (GraphicsUtil.fontSizeFlag + 2)) {
                scrollPos = (short)(lineY + (GraphicsUtil.fontSizeFlag + 2) * rowHeight);
            }
        }
    }

    /**
     * Draws four corner images and the edge lines between them. It always ends with the clip reset
     * to the full screen, so callers must set their own clip again afterwards.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int width, int height, Image corner,
                                     int frameColor, boolean fillBackground, int fillColor) {
        g.setClip(x, y, width + 2, height + 2);

        if (fillBackground) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }

        int cw = corner.getWidth();
        int ch = corner.getHeight();

        g.drawImage(corner, x, y, 0);

        GameState.paintTransformed(g, corner, x, y + height - ch, 3);
        GameState.paintTransformed(g, corner, x + width - cw, y, 1);
        GameState.paintTransformed(g, corner, x + width - cw, y + height - ch, 2);

        // Shifted one pixel up and left so the edge lines at x + width - 1 and y + height - 1 are
        // not cut off.
        g.setClip(x - 1, y - 1, width + 2, height + 2);

        // Each edge runs only between the corners, for example width 100 with 8 px corners gives a
        // 84 px line.
        drawLine(x + cw, y, width - (cw << 1), false, frameColor, g);
        drawLine(x + cw, y + height - 1, width - (cw << 1), false, frameColor, g);
        drawLine(x, y + cw, height - (ch << 1), true, frameColor, g);
        drawLine(x + width - 1, y + ch, height - (ch << 1), true, frameColor, g);

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    private void drawSkillPanel(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        drawTitle(g, "绝  技");
        fillBackground(g, 1);

        drawButton(g, true, 0);
        drawButton(g, false, 1);

        int padding = 3;

        int topY = titleBarImage.getHeight() + padding;

        drawFramedBox(g, padding, topY, MainCanvas.screenWidth - 6, 137, cornerImage,
                0xce5400, false, 0);
        drawFramedBox(g, padding, topY + 143, MainCanvas.screenWidth - 6, 111,
                cornerImage, 0xce5400, false, 0);

        // 绘制技能槽
        drawSkillGrid(g, 26, 55, GameState.player.selectedSkill);

        g.setFont(GraphicsUtil.smallFont);

        String skillPointStr = new StringBuffer().append("技能点：").append(GameState.skillPoints).toString();

        int skillPointXPos = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(skillPointStr) - 10;
        int skillPointYPos = 146;

        g.setColor(0xffffff);
        g.setClip(skillPointXPos, skillPointYPos, GraphicsUtil.smallFont.stringWidth(skillPointStr),
                GraphicsUtil.fontSizeFlag);

        g.drawString(skillPointStr, skillPointXPos, skillPointYPos, 0);

        String requiredPointsStr = new StringBuffer().append("升级所需点：").append(
                GameState.pageFlags[getCursor(2)]).toString();

        int requiredPointsXPos = MainCanvas.screenWidth
                - GraphicsUtil.smallFont.stringWidth(requiredPointsStr) - 10;

        int requiredPointsYPos = 183;

        g.setColor(0xffc100);

        g.setClip(requiredPointsXPos, requiredPointsYPos,
                GraphicsUtil.smallFont.stringWidth(requiredPointsStr), GraphicsUtil.fontSizeFlag);

        g.drawString(requiredPointsStr, requiredPointsXPos, requiredPointsYPos, 0);

        int leftPadding = 10;

        int skillNameIndex = 0;

        // Looks for the first skill whose grid slot matches the cursor. If none matches, it falls
        // back to skill 0.
        for (int i = 0; i < GameState.optionLabels.length; i++) {
            if (GameState.getSkillExtra(i) - 1 == getCursor(2)) {
                skillNameIndex = i;

                break;
            }
        }

        if (GameState.skillNames[skillNameIndex] != null) {
            String skillNameDisplayStr = new StringBuffer().append('【').append(
                    GameState.skillNames[skillNameIndex]).append('】').toString();

            g.setClip(leftPadding, requiredPointsYPos,
                    GraphicsUtil.smallFont.stringWidth(skillNameDisplayStr),
                    GraphicsUtil.fontSizeFlag);

            g.drawString(skillNameDisplayStr, leftPadding, requiredPointsYPos, 0);
        }

        topY = 185 + GraphicsUtil.fontSizeFlag;

        g.setColor(0xffffff);

        String[] descriptionLines;

        if (GameState.optionLabels[skillNameIndex] != null) {
            int descriptionHeight = (MainCanvas.screenHeight - topY - 37) / (GraphicsUtil.fontSizeFlag + 2);

            int descriptionIndex = 0;

            // When the label repeats the skill name, the text up to the first space is dropped.
            // Only a space beyond index 1 counts. Otherwise, and when there is no space, the whole
            // label is appended.
            if (GameState.optionLabels[skillNameIndex].startsWith(GameState.skillNames[skillNameIndex])) {
                descriptionIndex = GameState.optionLabels[skillNameIndex].indexOf(" ");
            }

            if (descriptionIndex > 1) {
                descriptionLines = GraphicsUtil.wrapText(new StringBuffer().append(GameState.skillIntros[skillNameIndex]).append(
                        GameState.optionLabels[skillNameIndex].substring(descriptionIndex)).toString(),
                        MainCanvas.screenWidth - 20);
            } else {
                descriptionLines = GraphicsUtil.wrapText(new StringBuffer().append(GameState.skillIntros[skillNameIndex]).append(
                        GameState.optionLabels[skillNameIndex]).toString(), MainCanvas.screenWidth - 20);
            }
        } else {
            descriptionLines = GraphicsUtil.wrapText(GameState.skillIntros[skillNameIndex], MainCanvas.screenWidth - 20);
        }

        if (descriptionLines != null) {
            if (descriptionLines.length <= visibleRows) {
                for (int i = 0; i < descriptionLines.length; i++) {
                    g.setClip(leftPadding, topY + i * (GraphicsUtil.fontSizeFlag + 2),
                            MainCanvas.screenWidth - 20, GraphicsUtil.fontSizeFlag);

                    g.drawString(descriptionLines[i], leftPadding,
                            topY + i * (GraphicsUtil.fontSizeFlag + 2), 0);
                }
            } else {
                g.setClip(leftPadding, topY, MainCanvas.screenWidth - 20, GraphicsUtil.fontSizeFlag
                        * visibleRows);

                for (int i = 0; i < descriptionLines.length; i++) {
                    g.drawString(descriptionLines[i], leftPadding, scrollPos
                            + i * (GraphicsUtil.fontSizeFlag + 2), 0);
                }

                scrollPos--;

                if (scrollPos <= topY - descriptionLines.length * (GraphicsUtil.fontSizeFlag + 2)) {
                    scrollPos = (short)(topY + (GraphicsUtil.fontSizeFlag + 2) * visibleRows);
                }
            }
        }

        if (mode == 1) {
            drawItemList(g);
        }

        GameState.drawMessages(g);
    }

    /**
     * Each skill level encodes a grid cell. Levels 1-9 are row 0, 11-19 are row 1 and 101-109 are
     * row 2, and the last digit minus one gives the column. Example: level 13 is row 1, column 2,
     * at (xPos + 68, yPos + 34).
     */
    private static void drawSkillGrid(Graphics g, int xPos, int yPos, int selectedIndex) {
        drawSkillLinks(xPos, yPos, 0xffaf00, g);

        int cellWidth = 34;
        int cellHeight = 34;

        int skillX = xPos;
        int skillY = yPos;

        for (int i = 0; i < 10; i++) {
            int skillLevel = GameState.getSkillLevel(i);

            // Levels outside these three ranges keep the previous skill's position.
            if (skillLevel < 10) {
                skillX = xPos + (skillLevel - 1) * cellWidth;
                skillY = yPos;
            } else if (skillLevel > 10 && skillLevel < 20) {
                skillX = xPos + (skillLevel % 10 - 1) * cellWidth;
                skillY = yPos + cellHeight;
            } else if (skillLevel > 100 && skillLevel < 110) {
                skillX = xPos + (skillLevel % 100 - 1) * cellWidth;
                skillY = yPos + cellHeight * 2;
            }

            int skillExtra = GameState.getSkillExtra(i) - 1;

            // Unlocked skills get highlight variant 0 plus their icon. Locked ones get variant 1
            // only.
            if (GameState.isFlagSet(i)) {
                drawTileHighlight(g, 0, skillExtra, skillX, skillY, false);
                drawIconAt(g, skillExtra, skillX, skillY);
            } else {
                drawTileHighlight(g, 1, skillExtra, skillX, skillY, false);
            }

            if (selection[2] == skillExtra) {
                g.setColor(65280);
                // Frames the 14 px tile one pixel outside on every side.
                g.drawRect(skillX - 1, skillY - 1, 15, 15);
            }
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Finds the leftmost and rightmost column used in each row, then draws a line through tile
     * centres. Row 0 drops a connector 34 px down from one column left of its first skill, and row
     * 2 raises one 34 px up, joining the rows through the middle row.
     */
    private static void drawSkillLinks(int startX, int startY, int lineColor, Graphics g) {
        int cellWidth = 34;
        int cellHeight = 34;

        // A row with no skills keeps min 9 and max 0.
        int[] minLevels = {9, 9, 9};
        int[] maxLevels = {0, 0, 0};

        // Rows are bucketed here as below 10, below 100 and the rest, and only the last digit is
        // used as the column.
        for (int i = 0; i < GameState.skillFlags.length; i++) {
            int skillLevel = GameState.getSkillLevel(i);

            if (skillLevel < 10) {
                int remainder = skillLevel % 10;

                if (remainder < minLevels[0]) {
                    minLevels[0] = remainder;
                }

                if (remainder > maxLevels[0]) {
                    maxLevels[0] = remainder;
                }
            } else if (skillLevel < 100) {
                int remainder = skillLevel % 10;

                if (remainder < minLevels[1]) {
                    minLevels[1] = remainder;
                }

                if (remainder > maxLevels[1]) {
                    maxLevels[1] = remainder;
                }
            } else {
                int remainder = skillLevel % 10;

                if (remainder < minLevels[2]) {
                    minLevels[2] = remainder;
                }

                if (remainder > maxLevels[2]) {
                    maxLevels[2] = remainder;
                }
            }
        }

        g.setColor(lineColor);

        for (int row = 0; row < 3; row++) {
            // cellSize2 >> 1 is 7, the centre of a 14 px tile.
            int yPos = startY + (cellSize2 >> 1) + row * cellHeight;
            int startXPos = startX + (cellSize2 >> 1) + (minLevels[row] - 1) * cellWidth;
            int endXPos = startX + (cellSize2 >> 1) + (maxLevels[row] - 1) * cellWidth;

            g.drawLine(startXPos, yPos, endXPos, yPos);

            if (row == 0) {
                g.drawLine(startXPos - cellWidth, yPos, startXPos - cellWidth, yPos + 34);
                g.drawLine(startXPos - cellWidth, yPos, startXPos, yPos);
            } else if (row == 2) {
                g.drawLine(startXPos - cellWidth, yPos, startXPos - cellWidth, yPos - 34);
                g.drawLine(startXPos - cellWidth, yPos, startXPos, yPos);
            }
        }
    }
}
