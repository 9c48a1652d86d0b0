package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the in-game menu and help screens. State lives in static fields shared by every instance.
 * The two images load once, when the class initializes. selection[1] is the highlighted row in the
 * list menus.
 */
public class MenuPanel {
    protected static Sprite[] menus = new Sprite[3];
    protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");
    protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");
    protected static int[] selection = new int[3];
    /**
     * Number of text rows the target list may fill before it stops drawing entries.
     */
    private int visibleRows;
    /**
     * Picks the topic shown by the help pages. Combat help handles 0–6 and misc help handles 0–3.
     */
    protected byte cursorIndex;

    /**
     * Lists active NPCs (yellow names) and then active monsters (red names), each with its "(x,
     * y)" position right-aligned. GraphicsUtil.fontSizeFlag serves as the row height.
     */
    private void drawTargetList(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "NPC(" + BattleController.regionName + ")");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setColor(-1);
        // An NPC counts only when its slot is non-null with nonzero cooldown, and a monster only
        // when non-null with nonzero state. The totals decide whether the bounded branch is
        // needed.
        int npcCount = 0;
        int monsterCount = 0;
        for (int i = 0; i < BattleController.areaCount; ++i) {
            if (BattleController.npcs2[i] != null && BattleController.npcs2[i].cooldown != 0) {
                ++npcCount;
            }
        }
        for (int i = 0; i < BattleController.effectCount; ++i) {
            if (BattleController.monsters[i] != null && BattleController.monsters[i].state != 0) {
                ++monsterCount;
            }
        }
        int top = 30;
        int rightColumnX = MainCanvas.screenWidth - (GraphicsUtil.charUnit << 3) - 20;
        // Everything fits, so both arrays are walked in full.
        if (npcCount + monsterCount <= this.visibleRows) {
            for (int i2 = 0; i2 < BattleController.areaCount; ++i2) {
                if (BattleController.npcs2[i2] != null && BattleController.npcs2[i2].cooldown != 0) {
                    int dashIndex = -1;
                    String iconName = BattleController.npcs2[i2].iconName;
                    // only the part before the first '-' is shown
                    if ((dashIndex = iconName.indexOf(45)) != -1) {
                        iconName = iconName.substring(0, dashIndex);
                    }
                    // The row is placed by slot index i2, not by how many rows were drawn, so a
                    // null or inactive slot leaves a blank row. With top 30 and fontSizeFlag 16,
                    // slot 2 lands at y = 62.
                    GraphicsUtil.drawFormattedString(graphics, 16776960, iconName, 20, top + i2 * GraphicsUtil.fontSizeFlag);
                    graphics.setColor(-1);
                    // Anchor 24 is TOP | RIGHT, so the position text ends 10 px from the right
                    // edge.
                    graphics.drawString("(" + BattleController.npcs2[i2].posX + ", " + BattleController.npcs2[i2].posY + ')', MainCanvas.screenWidth - 10, top + i2 * GraphicsUtil.fontSizeFlag, 24);
                }
            }
            // Monsters start below npcCount rows. With 3 NPCs and fontSizeFlag 16 that is 30 + 48
            // = 78.
            int monsterTop = top + npcCount * GraphicsUtil.fontSizeFlag;
            for (int j = 0; j < BattleController.effectCount; ++j) {
                if (BattleController.monsters[j] != null && BattleController.monsters[j].state != 0) {
                    GraphicsUtil.drawFormattedString(graphics, 16711680, BattleController.monsters[j].name, 20, monsterTop + j * GraphicsUtil.fontSizeFlag);
                    graphics.setColor(-1);
                    graphics.drawString("(" + BattleController.monsters[j].posX + ", " + BattleController.monsters[j].posY + ')', MainCanvas.screenWidth - 10, monsterTop + j * GraphicsUtil.fontSizeFlag, 24);
                }
            }
        }
        else {
            // Too many entries: only the first visibleRows NPC slots are examined.
            for (int k = 0; k < BattleController.areaCount && k < this.visibleRows; ++k) {
                if (BattleController.npcs2[k] != null && BattleController.npcs2[k].cooldown != 0) {
                    int dashIndex2 = -1;
                    String iconName2 = BattleController.npcs2[k].iconName;
                    if ((dashIndex2 = iconName2.indexOf(45)) != -1) {
                        iconName2 = iconName2.substring(0, dashIndex2);
                    }
                    GraphicsUtil.drawFormattedString(graphics, 16776960, iconName2, 20, top + k * GraphicsUtil.fontSizeFlag);
                    graphics.setColor(-1);
                    graphics.drawString("(" + BattleController.npcs2[k].posX + ", " + BattleController.npcs2[k].posY + ')', MainCanvas.screenWidth - 10, top + k * GraphicsUtil.fontSizeFlag, 24);
                }
            }
            int monsterTop2 = top + npcCount * GraphicsUtil.fontSizeFlag;
            // Monsters get the rows left after the NPCs. If npcCount >= visibleRows the bound is
            // zero or negative, and no monster is drawn.
            for (int l = 0; l < BattleController.effectCount && l < this.visibleRows - npcCount; ++l) {
                if (BattleController.monsters[l] != null && BattleController.monsters[l].state != 0) {
                    GraphicsUtil.drawFormattedString(graphics, 16711680, BattleController.monsters[l].name, 20, monsterTop2 + l * GraphicsUtil.fontSizeFlag);
                    graphics.setColor(-1);
                    graphics.drawString("(" + BattleController.monsters[l].posX + ", " + BattleController.monsters[l].posY + ')', MainCanvas.screenWidth - 10, monsterTop2 + l * GraphicsUtil.fontSizeFlag, 24);
                }
            }
        }
    }

    /**
     * Draws only the frame of the activity screen: title, background and both buttons.
     */
    private void drawActivityMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u6d3b  \u52a8");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Seven-entry combat list. Each entry is a boxed row with the row equal to selection[1]
     * highlighted.
     */
    private void drawCombatMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u6218  \u6597");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        final String firstLabel = "0.\u653b\u51fb\u654c\u4eba";
        // Subtraction binds tighter than >>, so this is (screenWidth - labelWidth) / 2. With width
        // 240 and label 80, x = 80. Every label reuses this x, so all left-align with the centered
        // first label.
        final int textX = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(firstLabel) >> 1;
        // Outer frame from y 31 to 271, inset 3 px from each side.
        this.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 240, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int listTop = 39;
        // Larger fonts get taller rows and a higher start. Seven rows then end at 32 + 6*34 + 28 =
        // 264, still inside the frame; the default ends at 39 + 6*32 + 26 = 257.
        if (GraphicsUtil.fontSizeFlag > 40) {
            rowHeight = 34;
            listTop = 32;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // The loop count must match the number of labels drawn below.
        for (int i = 0; i < 7; ++i) {
            // Selected row: 0x290202 fill with 0xFFFF00 border. Other rows get a 0xCE5400 border
            // only. A selection outside 0–6 highlights nothing.
            if (MenuPanel.selection[1] == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
        }
        graphics.setColor(-1);
        // Centers text in the rowHeight-6 box: (32 - 6 - 16) >> 1 = 5 px down. If fontSizeFlag
        // exceeds the box the offset goes negative, e.g. (28 - 41) >> 1 = -7, and text rises above
        // the box.
        graphics.drawString(firstLabel, textX, listTop + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("1.\u5b66\u4e60\u6280\u80fd", textX, listTop + rowHeight + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("2.\u6280\u80fd\u5feb\u6377\u952e", textX, listTop + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("3.\u4f7f\u7528\u6280\u80fd", textX, listTop + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("4.\u9501\u5b9a\u76ee\u6807", textX, listTop + (rowHeight << 2) + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("5.\u6bd4\u6b66\u7ade\u6280", textX, listTop + rowHeight * 5 + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("6.\u63d0\u5347\u5b9e\u529b", textX, listTop + rowHeight * 6 + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
    }

    /**
     * Shows the help page for the combat entry chosen by cursorIndex, word-wrapped below the
     * title.
     */
    private void drawCombatHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        String title = null;
        String text = null;
        // For cursorIndex outside 0–6 both strings stay null. Concatenation below then yields the
        // literal "    null".
        switch (this.cursorIndex) {
            case 0: {
                title = "\u653b\u51fb\u654c\u4eba";
                text = "\u60a8\u5728\u6e38\u620f\u4e2d\u9047\u5230\u6709\u654c\u610f\u7684\u73a9\u5bb6\u6216\u602a\u7269NPC\uff0c\u60a8\u53ef\u4ee5\u70b9\u51fb\u4e2d\u95f4\u952e\u6765\u4f7f\u7528\u653b\u51fb\u6307\u4ee4\u6765\u653b\u51fb\u8fd9\u4e9b\u6709\u654c\u610f\u73a9\u5bb6\u6216\u602a\u7269NPC\u3002";
                break;
            }
            case 1: {
                title = "\u5b66\u4e60\u6280\u80fd";
                text = "\u300a\u4ed7\u5251\u6c5f\u6e56OL\u300b\u4e2d\u6bcf\u4e2a\u95e8\u6d3e\u6709\u4e0d\u540c\u7edd\u6280\uff0c\u60a8\u53ea\u8981\u5230\u8fbe\u6280\u80fd\u8981\u6c42\u76f8\u5e94\u7684\u7ea7\u522b\u5c31\u53ef\u4ee5\u5728\u5de6\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u7edd\u6280\u627e\u5230\u672c\u95e8\u6d3e\u7684\u6280\u80fd\u6811\u3002\u60a8\u53ea\u8981\u6709\u5269\u4f59\u7684\u6280\u80fd\u70b9\u5c31\u53ef\u4ee5\u5728\u8be5\u6280\u80fd\u56fe\u6807\u4e0a\u70b9\u51fb\u4e2d\u95f4\u952e\u5b66\u4e60\u8be5\u6280\u80fd\u3002";
                break;
            }
            case 2: {
                title = "\u6280\u80fd\u5feb\u6377\u952e";
                text = "\u5982\u4f55\u6b63\u786e\u5408\u7406\u4f7f\u7528\u6280\u80fd\u662f\u514b\u654c\u5236\u80dc\u7684\u5173\u952e\uff0c\u4f60\u53ef\u4ee5\u5728\u5de6\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u7edd\u6280\u5728\u76f8\u5e94\u6280\u80fd\u56fe\u6807\u4e0a\u70b9\u51fb\u6570\u5b57\u952e1~9\uff0c\u53ef\u4ee5\u8bbe\u7f6e\u8be5\u6280\u80fd\u5728\u6570\u5b57\u952e\u76d8\u5bf9\u5e94\u952e\u4f4d\u3002";
                break;
            }
            case 3: {
                title = "\u4f7f\u7528\u6280\u80fd";
                text = "\u5f53\u60a8\u8bbe\u7f6e\u5b8c\u6280\u80fd\u5feb\u6377\u952e\u540e\uff0c\u53ef\u4ee5\u5728\u6e38\u620f\u4e2d\u6309\u4e0b\u76f8\u5e94\u7684\u6570\u5b57\u952e\u5c31\u53ef\u4ee5\u4f7f\u7528\u8be5\u6280\u80fd\u4e86\u3002";
                break;
            }
            case 4: {
                title = "\u9501\u5b9a\u76ee\u6807";
                text = "\u5f53\u4f60\u8eab\u8fb9\u6709\u4e00\u7fa4\u6709\u654c\u610f\u7684\u73a9\u5bb6\u6216\u602a\u7269NPC\uff0c\u5982\u4f55\u6b63\u786e\u9009\u62e9\u76ee\u6807\u8fdb\u884c\u6253\u51fb\u662f\u4e00\u4e2a\u91cd\u8981\u95ee\u9898\uff0c\u60a8\u53ea\u9700\u70b9\u51fb\u201c*\u952e\u201d\u5e76\u6309\u7167\u5c4f\u5e55\u6807\u793a\u7684\u6570\u5b57\u5c31\u53ef\u4ee5\u6210\u529f\u9501\u5b9a\u60a8\u60f3\u9501\u5b9a\u7684\u76ee\u6807\u3002";
                break;
            }
            case 5: {
                title = "\u6bd4\u6b66\u7ade\u6280";
                text = "\u5f53\u4f60\u60f3\u4e0e\u8eab\u8fb9\u7684\u670b\u53cb\u8fdb\u884c\u6bd4\u6b66\u5207\u78cb\uff0c\u4f60\u53ef\u4ee5\u5148\u9501\u5b9a\u4ed6\u518d\u70b9\u51fb\u4e2d\u95f4\u952e\u9009\u62e9\u6bd4\u6b66\u4e00\u9879\u5c31\u53ef\u4ee5\u4e0e\u4ed6\u6216\u5979\u4eab\u53d7\u540c\u53f0\u7ade\u6280\u7684\u7545\u5feb\u4e86\u3002";
                break;
            }
            case 6: {
                title = "\u63d0\u5347\u5b9e\u529b";
                text = "\u6bcf\u5f53\u4f60\u6218\u6597\u79ef\u7d2f\u4e00\u5b9a\u7684\u7ecf\u9a8c\u540e\u53ef\u4ee5\u63d0\u5347\u4f60\u7684\u7b49\u7ea7\uff0c\u4f60\u53ef\u4ee5\u70b9\u51fb\u5de6\u8f6f\u952e\u9009\u62e9\u6863\u6848\u5c31\u53ef\u4ee5\u67e5\u770b\u81ea\u5df1\u7684\u8d44\u6599\uff0c\u540c\u65f6\u53ef\u4ee5\u5206\u914d\u5269\u4f59\u7684\u6f5c\u80fd\u70b9\u6765\u63d0\u5347\u81ea\u8eab\u7684\u5b9e\u529b\u4e86\u3002";
                break;
            }
        }
        // Reset to the full screen so the following title and text are drawn regardless of any
        // clip left by the calls above.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, title);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setColor(-1);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The four leading spaces indent the first line like a paragraph. Wrapping at screenWidth
        // - 20 matches the 10 px margin on both sides.
        final String[] wrapText = GraphicsUtil.wrapText("    " + text, MainCanvas.screenWidth - 20);
        for (int i = 0; i < wrapText.length; ++i) {
            // Lines are spaced fontSizeFlag apart from y 35. Ten lines at 16 px reach y 179.
            graphics.drawString(wrapText[i], 10, 35 + i * GraphicsUtil.fontSizeFlag, 0);
        }
    }

    private void drawGuildMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u5e2e  \u6d3e");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Six-entry equipment list with the same layout and highlight rules as the combat list.
     */
    private void drawEquipMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u88c5  \u5907");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        final String firstLabel = "0.\u88c5\u5907\u9576\u5d4c";
        final int textX = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(firstLabel) >> 1;
        this.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 240, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int listTop = 39;
        if (GraphicsUtil.fontSizeFlag > 40) {
            rowHeight = 34;
            listTop = 32;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // Six boxes, one per label below.
        for (int i = 0; i < 6; ++i) {
            if (MenuPanel.selection[1] == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
        }
        // Labels here are grey (0xBDBDBD) rather than white.
        graphics.setColor(12434877);
        graphics.drawString(firstLabel, textX, listTop + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("1.\u6b66\u5668\u953b\u9020", textX, listTop + rowHeight + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("2.\u88c5\u5907\u7cbe\u7ec3", textX, listTop + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("3.\u8d2d\u4e70\u88c5\u5907", textX, listTop + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("4.\u51fa\u552e\u88c5\u5907", textX, listTop + (rowHeight << 2) + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("5.\u88c5\u5907\u7ed1\u5b9a", textX, listTop + rowHeight * 5 + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
    }

    /**
     * Four-entry list of general topics, same layout as the combat list.
     */
    private void drawMiscMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u5176  \u4ed6");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        final String firstLabel = "0.\u5982\u4f55\u7ec4\u961f";
        final int textX = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(firstLabel) >> 1;
        this.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 240, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int listTop = 39;
        if (GraphicsUtil.fontSizeFlag > 40) {
            rowHeight = 34;
            listTop = 32;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // Four boxes, one per label below.
        for (int i = 0; i < 4; ++i) {
            if (MenuPanel.selection[1] == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
        }
        graphics.setColor(-1);
        graphics.drawString(firstLabel, textX, listTop + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("1.\u5982\u4f55\u804a\u5929", textX, listTop + rowHeight + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("2.\u5982\u4f55\u4ea4\u6613", textX, listTop + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
        graphics.drawString("3.\u5982\u4f55\u5145\u503c", textX, listTop + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.fontSizeFlag >> 1), 0);
    }

    /**
     * Shows the help page for the general topic chosen by cursorIndex, laid out like the combat
     * help.
     */
    private void drawMiscHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        String title = null;
        String text = null;
        // Only 0–3 are handled. Any other value leaves title and text null, giving "    null" as
        // the body.
        switch (this.cursorIndex) {
            case 0: {
                title = "\u5982\u4f55\u7ec4\u961f";
                text = "\u60a8\u53ef\u4ee5\u5148\u9501\u5b9a\u5176\u4ed6\u73a9\u5bb6\uff0c\u7136\u540e\u70b9\u51fb\u4e2d\u95f4\u952e\uff0c\u7cfb\u7edf\u5f39\u51fa\u4ea4\u4e92\u83dc\u5355\uff0c\u60a8\u70b9\u51fb\u6570\u5b57\u952e6\u6216\u8005\u9009\u62e9\u201c\u7ec4\u961f\u201d\u5c31\u53ef\u4ee5\u53d1\u51fa\u7ec4\u961f\u9080\u8bf7\u4e86\u3002";
                break;
            }
            case 1: {
                title = "\u5982\u4f55\u804a\u5929";
                text = "\u60a8\u53ea\u9700\u5728\u6e38\u620f\u4e2d\u70b9\u6570\u5b57\u952e0\u5c31\u5f39\u51fa\u4e86\u804a\u5929\u754c\u9762,\u7cfb\u7edf\u5c06\u4f1a\u81ea\u52a8\u8df3\u8f6c\u81f3\u804a\u5929\u754c\u9762,\u5728\u804a\u5929\u6846\u5185\u8f93\u5165\u60a8\u9700\u8981\u7684\u804a\u5929\u5185\u5bb9\uff0c\u6309\u786e\u8ba4\u952e\u53d1\u9001\uff0c\u5373\u53ef\u4ee5\u5728\u6e38\u620f\u4e2d\u770b\u89c1\u60a8\u6240\u7f16\u8f91\u7684\u804a\u5929\u5185\u5bb9\u3002";
                break;
            }
            case 2: {
                title = "\u5982\u4f55\u4ea4\u6613";
                text = "\u60a8\u5148\u70b9\u51fb#\u952e\u9501\u5b9a\u5176\u4ed6\u73a9\u5bb6\uff0c\u7136\u540e\u70b9\u51fb\u4e2d\u95f4\u952e\u5f39\u51fa\u4ea4\u4e92\u83dc\u5355\uff0c\u6700\u540e\u70b9\u51fb\u6570\u5b57\u952e9\u6216\u9009\u62e9\u4ea4\u6613\u5c31\u53ef\u4ee5\u5411\u5176\u4ed6\u73a9\u5bb6\u53d1\u51fa\u4ea4\u6613\u9080\u8bf7\u4e86\uff0c\u53ea\u8981\u7b49\u5f85\u5176\u4ed6\u73a9\u5bb6\u540c\u610f,\u60a8\u5c31\u53ef\u4ee5\u548c\u4ed6\u5f00\u59cb\u4ea4\u6613\u4e86\u3002";
                break;
            }
            case 3: {
                title = "\u5982\u4f55\u5145\u503c";
                text = "\u60a8\u5728\u6e38\u620f\u4e2d\u5145\u503c\u5c31\u53ef\u4ee5\u5728\u5de6\u8f6f\u952e\u7684\u5546\u5e97\u4e2d\u8d2d\u4e70\u5f3a\u529b\u88c5\u5907\u548c\u7279\u6b8a\u9053\u5177\u6765\u589e\u5f3a\u60a8\u603b\u4f53\u5b9e\u529b\u4e86\u3002\u60a8\u53ef\u4ee5\u70b9\u51fb\u5de6\u8f6f\u952e\u7136\u540e\u70b9\u51fb\u6570\u5b57\u952e0\u6216\u8005\u9009\u62e9\u5546\u5e97\u4e00\u9879\uff0c\u5176\u6b21\u70b9\u51fb\u6570\u5b57\u952e1\u6216\u9009\u62e9\u5145\u503c\u5c31\u53ef\u4ee5\u6309\u7167\u6d41\u7a0b\u6b65\u9aa4\u53bb\u5145\u503c\u4e86\u3002";
                break;
            }
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, title);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setColor(-1);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        final String[] wrapText = GraphicsUtil.wrapText("    " + text, MainCanvas.screenWidth - 20);
        for (int i = 0; i < wrapText.length; ++i) {
            graphics.drawString(wrapText[i], 10, 35 + i * GraphicsUtil.fontSizeFlag, 0);
        }
    }

}
