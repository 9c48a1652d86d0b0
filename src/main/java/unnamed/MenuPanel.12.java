package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {
    // Selected index for each list
    protected static int[] selection = new int[3];
    // First visible index for each list
    private int[] pageStart = new int[3];

    /**
     * Number of mail entries drawn on one page.
     */
    private int visibleRows;

    // Panel sub-state: 1 draws the overlay list, 2 draws a dialog
    protected int mode;

    // Scroll counter for marquee animation
    protected short coins;

    // Queue of mail entries
    protected static Queue dataBlock = new Queue();

    protected static String selectedName;

    protected static Book currentMail;



    /**
     * One scroll offset serves every scrolling panel, so its value carries over when switching
     * panels.
     */
    private short scrollPos;

    /**
     * Wrapped body lines for the mail and insert-item panels; null means there is no body to draw.
     */
    private String[] extraLines = null;

    /**
     * Top y of the sliding guide or notice panel.
     */
    protected short guideStep;

    /**
     * Wrapped lines for the guide panel outside mode 1, and for the notice panel.
     */
    private String[] descriptionLines;

    protected static Image arrowImage3 = null;

    private static Image worldFrameImage = GraphicsUtil.loadImage("/worldSelectFrame.png");

    protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");

    protected static Image messageCornerImage = GraphicsUtil.loadImage("/corner_new3_message.png");

    private static int cameraX;
    private static int cameraY;

    protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");

    protected static Image buttonImage = GraphicsUtil.loadImage("/button_new.png");

    static Image avatarLeft = null;

    protected static Image highlightImage = null;

    protected static Image badgeImage = null;

    protected static Image guideCornerImage = GraphicsUtil.loadImage("/corner_new_guide.png");

    /**
     * One sprite slot per list, indexed like selection and pageStart.
     */
    protected static AnimSprite[] menus = new AnimSprite[3];

    protected void drawGuide(Graphics g) {
        int frameX = 32;
        int frameY = 44;
        // guideStep is the panel's current top edge. Below 44 the panel has arrived and the full
        // layout is drawn at y = 44; otherwise only the frame, title and arrows are drawn at
        // guideStep.
        if (guideStep < 44) {
            fillBackground(g, 3);
            g.drawImage(badgeImage, frameX, frameY, 0);
            BattleController.paintTransformed(g, badgeImage, frameX + badgeImage.getWidth(), frameY, 4);
            g.setClip(frameX, frameY, 176, 208);
            String title = "指  路";
            g.setFont(GraphicsUtil.largeFont);
            int textW = GraphicsUtil.largeFont.stringWidth(title);
            // Shift binds looser than minus, so this is (screenWidth - textW) / 2, and the y term
            // centres the title inside the badge height.
            GraphicsUtil.drawOutlinedString(g, title, MainCanvas.screenWidth - textW >> 1, (badgeImage.getHeight() - GraphicsUtil.fontStyleFlag >> 1) + frameY, 0, 4195589, -1);
            drawButton(g, true, 2);
            drawButton(g, false, 3);
            frameY += 30;
            drawFramedBox(g, frameX + 1, frameY, 174, 155, guideCornerImage, 13521920, false, 0);
            g.setFont(GraphicsUtil.smallFont);
            g.setColor(-1);
            int textX = 35;
            String[] lines = null;
            if (mode != 1) {
                lines = descriptionLines;
            } else {
                // In mode 1 guideText is wrapped to 170px again on every frame.
                lines = GraphicsUtil.wrapText(guideText, 170);
            }
            // A null line set ends the frame here, so in mode 1 the overlay list is not drawn
            // either.
            if (lines == null) {
                return;
            }
            // Rows are fontSizeFlag + 3 apart; with fontSizeFlag 16 that is 150 / 19 = 7 lines.
            // Text that fits is drawn still, each line clipped to its own row.
            int maxVisibleLines = 150 / (GraphicsUtil.fontSizeFlag + 3);
            if (lines.length <= maxVisibleLines) {
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    g.setClip(textX, 90 + lineIdx * (GraphicsUtil.fontSizeFlag + 3), 170, GraphicsUtil.fontSizeFlag);
                    GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, 90 + lineIdx * (GraphicsUtil.fontSizeFlag + 3));
                }
            } else {
                g.setClip(textX, 90, 170, 125);
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    int lineY = scrollPos + lineIdx * (GraphicsUtil.fontSizeFlag + 3);
                    // The window spans y 90 to 215, matching the clip above; lines wholly outside
                    // it are skipped.
                    if (lineY > 90 - (GraphicsUtil.fontSizeFlag + 3) && lineY < 215) {
                        GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, lineY);
                    }
                }
                // Moves the text up one pixel per frame. Once the last line has passed above y 90
                // it restarts at 222, below the window; with 10 lines of 19px the reset happens
                // when scrollPos drops below -100.
                scrollPos--;
                if (scrollPos < 90 - lines.length * (GraphicsUtil.fontSizeFlag + 3)) {
                    scrollPos = 222;
                }
            }
            if (mode == 1) {
                drawItemList(g);
            }
            return;
        }
        // Panel is still sliding into place
        g.setColor(4195589);
        g.setClip(frameX, guideStep, 176, 208);
        g.fillRect(frameX, guideStep + badgeImage.getHeight(), 176, 208);
        g.drawImage(badgeImage, frameX, guideStep, 0);
        BattleController.paintTransformed(g, badgeImage, frameX + badgeImage.getWidth(), guideStep, 4);
        g.setClip(frameX, guideStep, 176, 208);
        String animTitle = "指  路";
        g.setFont(GraphicsUtil.largeFont);
        int animW = GraphicsUtil.largeFont.stringWidth(animTitle);
        GraphicsUtil.drawOutlinedString(g, animTitle, MainCanvas.screenWidth - animW >> 1, (badgeImage.getHeight() - GraphicsUtil.fontStyleFlag >> 1) + guideStep, 0, 4195589, -1);
        int animArrowY = guideStep + 187;
        int arrowRightX = 144;
        g.setClip(frameX + 2, animArrowY, 64, 20);
        g.drawImage(arrowImage3, 34, animArrowY, 0);
        g.setClip(arrowRightX, animArrowY, 64, 20);
        // Drawn 20px higher inside a 20px-tall clip, so the right arrow shows the second row of
        // arrowImage3.
        g.drawImage(arrowImage3, arrowRightX, animArrowY - 20, 0);
        drawFramedBox(g, frameX + 1, guideStep + 30, 174, 155, guideCornerImage, 13521920, false, 0);
        g.setFont(GraphicsUtil.smallFont);
    }

    protected void drawNotice(Graphics g) {
        int frameX = 32;
        int frameY = 44;
        if (guideStep < 44) {
            fillBackground(g, 3);
            g.drawImage(badgeImage, frameX, frameY, 0);
            BattleController.paintTransformed(g, badgeImage, frameX + 88, frameY, 4);
            g.setClip(frameX, frameY, 176, 208);
            String title = "公  告";
            g.setFont(GraphicsUtil.largeFont);
            int textW = GraphicsUtil.largeFont.stringWidth(title);
            GraphicsUtil.drawOutlinedString(g, title, MainCanvas.screenWidth - textW >> 1, (28 - GraphicsUtil.fontStyleFlag >> 1) + frameY, 0, 4195589, -1);
            drawButton(g, true, 4);
            frameY += 30;
            drawFramedBox(g, frameX + 1, frameY, 174, 153, guideCornerImage, 13521920, false, 0);
            g.setFont(GraphicsUtil.smallFont);
            g.setColor(-1);
            int textX = 35;
            String[] lines = descriptionLines;
            if (lines == null) {
                return;
            }
            // Same scrolling scheme as the guide, with rows fontSizeFlag + 5 apart: with
            // fontSizeFlag 16 that gives 150 / 21 = 7 lines.
            int maxVisibleLines = 150 / (GraphicsUtil.fontSizeFlag + 5);
            if (lines.length <= maxVisibleLines) {
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    g.setClip(textX, 90 + lineIdx * (GraphicsUtil.fontSizeFlag + 5), 170, GraphicsUtil.fontSizeFlag);
                    GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, 90 + lineIdx * (GraphicsUtil.fontSizeFlag + 5));
                }
            } else {
                g.setClip(textX, 90, 170, 125);
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    int lineY = scrollPos + lineIdx * (GraphicsUtil.fontSizeFlag + 5);
                    if (lineY > 90 - (GraphicsUtil.fontSizeFlag + 5) && lineY < 215) {
                        GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, lineY);
                    }
                }
                scrollPos--;
                if (scrollPos < 90 - lines.length * (GraphicsUtil.fontSizeFlag + 5)) {
                    scrollPos = 222;
                }
            }
            return;
        }
        // Panel is still sliding into place
        g.setColor(4195589);
        g.setClip(frameX, guideStep, 176, 208);
        g.fillRect(frameX, guideStep + badgeImage.getHeight(), 176, 208);
        g.drawImage(badgeImage, frameX, guideStep, 0);
        BattleController.paintTransformed(g, badgeImage, frameX + badgeImage.getWidth(), guideStep, 4);
        g.setClip(frameX, guideStep, 176, 208);
        String animTitle = "公  告";
        g.setFont(GraphicsUtil.largeFont);
        int animW = GraphicsUtil.largeFont.stringWidth(animTitle);
        GraphicsUtil.drawOutlinedString(g, animTitle, MainCanvas.screenWidth - animW >> 1, (badgeImage.getHeight() - GraphicsUtil.fontStyleFlag >> 1) + guideStep, 0, 4195589, -1);
        int animButtonY = guideStep + 187;
        int buttonX = 34;
        // The 44x29 clip shows only the top-left cell of buttonImage.
        g.setClip(buttonX, animButtonY, 44, 29);
        g.drawImage(buttonImage, buttonX, animButtonY, 0);
        drawFramedBox(g, frameX + 1, guideStep + 30, 174, 155, guideCornerImage, 13521920, false, 0);
        g.setFont(GraphicsUtil.smallFont);
    }

    private void drawShopMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u5546  \u5e97");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        String[] categories = new String[] {
            "0.\u5145\u503c\u91d1\u5e01",
            "1.\u5151\u6362\u94f6\u5e01",
            "2.\u6b66\u5668\u5e97",
            "3.\u9632\u5177\u5e97",
            "4.\u9970\u54c1\u5e97",
            "5.\u836f\u54c1\u5e97",
            "6.\u9053\u5177\u5e97",
            "7.\u6750\u6599\u5e97",
            "8.\u5176\u4ed6"
        };
        int textX = 25;
        int textStartY = 36;
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        int lineHeight = 26;
        boolean largeFont = false;
        // Rows are 26px unless the font is taller; only the 26px layout is drawn here.
        if (GraphicsUtil.fontSizeFlag > 26) {
            lineHeight = GraphicsUtil.fontSizeFlag + 3;
            largeFont = true;
        }
        g.setFont(GraphicsUtil.smallFont);
        if (!largeFont) {
            // The nine categories are fixed, and selection[1] marks the highlighted one.
            for (int idx = 0; idx < 9; idx++) {
                if (selection[1] == idx) {
                    g.setColor(16776960);
                } else {
                    g.setColor(12434877);
                }
                g.drawString(categories[idx], textX, textStartY + lineHeight * idx, 0);
            }
        }
    }

    private void drawMailList(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u4f20 \u4e66");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        int portraitX = 10;
        int listY = 38;
        int itemIdx = 0;
        Node current = dataBlock.head;
        // Walks to the first visible entry; pageStart[0] must not exceed the queue length, or
        // current becomes null and the next step throws.
        for (int skip = 0; skip < pageStart[0]; skip++) {
            current = current.next;
        }
        if (BattleController.extraImage == null) {
            BattleController.extraImage = GraphicsUtil.loadImage("/mailStatus.png");
        }
        while (itemIdx < visibleRows && current != null) {
            String entry = ((Book)current.value).title;
            int entryWidth = GraphicsUtil.smallFont.stringWidth(entry) + 13;
            int textY = listY + (GraphicsUtil.fontSizeFlag + 3) * itemIdx;
            // The status icons share one strip; the clip shows a single 12px cell
            g.setClip(portraitX, textY + 4, 12, 9);
            if (((Book)current.value).visible) {
                g.drawImage(BattleController.extraImage, portraitX - 36, textY + 4, 0);
            } else if (((Book)current.value).hasAttachment) {
                g.drawImage(BattleController.extraImage, portraitX - 24, textY + 4, 0);
            } else if (((Book)current.value).selected) {
                g.drawImage(BattleController.extraImage, portraitX - 12, textY + 4, 0);
            } else {
                g.drawImage(BattleController.extraImage, portraitX, textY + 4, 0);
            }
            g.setClip(portraitX, textY, 220, GraphicsUtil.fontSizeFlag);
            int drawX = portraitX + 14;
            // Painting the selected row also stores its senderName in selectedName, so
            // selectedName only follows selection[0] once a frame has been drawn.
            if (itemIdx + pageStart[0] == selection[0]) {
                g.setColor(16776960);
                selectedName = ((Book)current.value).senderName;
            } else {
                g.setColor(-1);
            }
            // Only the selected row scrolls, and only when it is too wide for the 220px clip.
            // coins grows by one per frame; past entryWidth it jumps to -220, so the text starts
            // again at portraitX + 220, the right edge. With a 250px entry, x runs from 10 + 220
            // down to 10 - 250.
            if (itemIdx + pageStart[0] == selection[0] && entryWidth >= 220) {
                g.drawString(entry, portraitX - coins, textY, 0);
                coins = (short)(coins + 1);
                if (coins > entryWidth) {
                    coins = -220;
                }
            } else {
                g.drawString(entry, drawX, textY, 0);
            }
            current = current.next;
            itemIdx++;
        }
        if (mode == 1) {
            drawItemList(g);
        }
        if (mode == 2) {
            MainCanvas.drawDialog(g, 7);
        }
    }

    private void drawReceivedMail(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u4e66\u4fe1\u5185\u5bb9");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        g.setColor(-1);
        int fieldX = 10;
        int fieldY = 38;
        int contentIdx = 0;
        int lineH = GraphicsUtil.fontSizeFlag + 3;
        String recipientLabel = "\u6536\u4ef6\u4eba";
        int labelW = GraphicsUtil.smallFont.stringWidth(recipientLabel);
        g.setColor(16756480);
        g.drawString(recipientLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.recipientName, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        labelW = GraphicsUtil.smallFont.stringWidth("\u6807\u9898");
        g.setColor(16756480);
        g.drawString("\u6807\u9898", fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.title, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        String contentLabel = "\u5185\u5bb9";
        labelW = GraphicsUtil.smallFont.stringWidth(contentLabel);
        g.setColor(16756480);
        g.drawString(contentLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        fieldY += lineH;
        // The body area runs from fieldY down to y 220. Rows here are fontSizeFlag apart, with no
        // extra spacing.
        int remainH = 220 - fieldY;
        if (extraLines != null) {
            g.setClip(0, fieldY, MainCanvas.screenWidth, 220 - fieldY);
            int totalH = extraLines.length * GraphicsUtil.fontSizeFlag;
            if (totalH <= remainH) {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, fieldY + idx * GraphicsUtil.fontSizeFlag, 0);
                }
            } else {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, scrollPos + idx * GraphicsUtil.fontSizeFlag, 0);
                }
                // After the last line passes above fieldY the body restarts at y 250.
                scrollPos--;
                if (scrollPos <= fieldY - totalH) {
                    scrollPos = 250;
                }
            }
        }
        if (currentMail.hasAttachment) {
            fieldY = 238;
            String attachLabel = "\u9644\u4ef6";
            labelW = GraphicsUtil.smallFont.stringWidth(attachLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.fontSizeFlag);
            g.drawString(attachLabel, fieldX, fieldY, 0);
            int iconX = fieldX + labelW + 6;
            // Centres the 16px icon on the text row: fontSizeFlag 20 moves it down by 2.
            int iconY = fieldY + (GraphicsUtil.fontSizeFlag - 16 >> 1);
            // itemId 0 means no item: itemCount is drawn beside avatarLeft instead of an icon and
            // name.
            if (currentMail.itemId != 0) {
                // The table value must exist for this key, or the Integer cast or unboxing throws.
                // Bits 12 to 15 hold the kind (1 draws a weapon icon, anything else an equip icon)
                // and the low 12 bits the icon index; 0x1005 gives kind 1, icon 5.
                int itemData = ((Integer)BattleController.bagTables[0].get(String.valueOf(currentMail.itemId))).intValue();
                int itemType = itemData >> 12 & 0xF;
                g.setClip(iconX, iconY, 16, 16);
                g.drawImage(highlightImage, iconX, iconY, 0);
                if (itemType == 1) {
                    GraphicsUtil.drawWeaponIcon(g, iconX + 1, iconY + 1, itemData & 0xFFF);
                } else {
                    GraphicsUtil.drawEquipIcon(g, iconX + 1, iconY + 1, itemData & 0xFFF);
                }
                iconX += 20;
                String itemLabel = new StringBuffer().append(BattleController.keyNames.get(String.valueOf(currentMail.itemId))).append(" X ").append(String.valueOf(currentMail.itemCount)).toString();
                g.setColor(-1);
                g.setClip(iconX, fieldY, GraphicsUtil.smallFont.stringWidth(itemLabel), GraphicsUtil.fontSizeFlag);
                g.drawString(itemLabel, iconX, fieldY, 0);
            } else {
                String jadeLabel = String.valueOf(currentMail.itemCount);
                int jadeW = GraphicsUtil.smallFont.stringWidth(jadeLabel);
                g.setClip(iconX, iconY, avatarLeft.getWidth(), avatarLeft.getHeight());
                g.drawImage(avatarLeft, iconX, iconY, 0);
                iconX += avatarLeft.getWidth() + GraphicsUtil.charUnit;
                g.setClip(iconX, fieldY, jadeW, GraphicsUtil.fontSizeFlag);
                g.setColor(-1);
                g.drawString(jadeLabel, iconX, fieldY, 0);
            }
        }
        if (currentMail.hasCharge) {
            // Placed one font height below fieldY, which is 238 when an attachment row was drawn
            // and the body's top otherwise.
            fieldY += GraphicsUtil.fontSizeFlag;
            String chargeLabel = "\u5bf9\u65b9\u4ed8\u8d39";
            labelW = GraphicsUtil.smallFont.stringWidth(chargeLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.fontSizeFlag);
            g.drawString(chargeLabel, fieldX, fieldY, 0);
            g.setColor(-1);
            String costLabel = String.valueOf(currentMail.cost);
            g.setClip(fieldX + labelW, fieldY, GraphicsUtil.smallFont.stringWidth(costLabel), GraphicsUtil.fontSizeFlag);
            g.drawString(costLabel, fieldX + labelW, fieldY, 0);
        }
        if (mode == 1) {
            drawItemList(g);
        }
    }

    private void drawSentMail(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u4e66\u4fe1\u5185\u5bb9");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        g.setColor(-1);
        int fieldX = 10;
        int fieldY = 38;
        int contentIdx = 0;
        int lineH = GraphicsUtil.fontSizeFlag + 3;
        String senderLabel = "\u53d1\u4fe1\u4eba";
        int labelW = GraphicsUtil.smallFont.stringWidth(senderLabel);
        g.setColor(16756480);
        g.drawString(senderLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.senderName, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        labelW = GraphicsUtil.smallFont.stringWidth("\u6807\u9898");
        g.setColor(16756480);
        g.drawString("\u6807\u9898", fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.title, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        String contentLabel = "\u5185\u5bb9";
        labelW = GraphicsUtil.smallFont.stringWidth(contentLabel);
        g.setColor(16756480);
        g.drawString(contentLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        fieldY += lineH;
        // The body area is one font height shorter than in received mail, leaving room for the
        // time row at 238 - fontSizeFlag.
        int remainH = 220 - fieldY - GraphicsUtil.fontSizeFlag;
        if (extraLines != null) {
            g.setClip(0, fieldY, MainCanvas.screenWidth, 220 - fieldY - GraphicsUtil.fontSizeFlag);
            int totalH = extraLines.length * GraphicsUtil.fontSizeFlag;
            if (totalH <= remainH) {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, fieldY + idx * GraphicsUtil.fontSizeFlag, 0);
                }
            } else {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, scrollPos + idx * GraphicsUtil.fontSizeFlag, 0);
                }
                // Restarts at y 230 once the last line has passed above fieldY.
                scrollPos--;
                if (scrollPos <= fieldY - totalH) {
                    scrollPos = 230;
                }
            }
        }
        if (currentMail.timeText != null) {
            fieldY = 238 - GraphicsUtil.fontSizeFlag;
            String timeLabel = "\u65f6\u95f4";
            labelW = GraphicsUtil.smallFont.stringWidth(timeLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW + GraphicsUtil.smallFont.stringWidth(currentMail.timeText), GraphicsUtil.fontSizeFlag);
            g.drawString(timeLabel, fieldX, fieldY, 0);
            g.setColor(-1);
            g.drawString(currentMail.timeText, fieldX + labelW, fieldY, 0);
        }
        if (currentMail.hasAttachment) {
            fieldY = 238;
            String attachLabel = "\u53ef\u63d0\u53d6\u9644\u4ef6";
            labelW = GraphicsUtil.smallFont.stringWidth(attachLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.fontSizeFlag);
            g.drawString(attachLabel, fieldX, fieldY, 0);
            int iconX = fieldX + labelW + 6;
            int iconY = fieldY + (GraphicsUtil.fontSizeFlag - 16 >> 1);
            if (currentMail.itemId != 0) {
                g.setClip(iconX, iconY, 16, 16);
                g.drawImage(highlightImage, iconX, iconY, 0);
                // Sent mail takes kind and icon index from attachmentKind and attachmentAmount
                // rather than from the bag table.
                if (currentMail.attachmentKind == 1) {
                    GraphicsUtil.drawWeaponIcon(g, iconX + 1, iconY + 1, currentMail.attachmentAmount);
                } else {
                    GraphicsUtil.drawEquipIcon(g, iconX + 1, iconY + 1, currentMail.attachmentAmount);
                }
                iconX += 20;
                String itemLabel = new StringBuffer().append(BattleController.keyNames.get(String.valueOf(currentMail.itemId))).append(" X ").append(String.valueOf(currentMail.itemCount)).toString();
                g.setColor(-1);
                g.setClip(iconX, fieldY, GraphicsUtil.smallFont.stringWidth(itemLabel), GraphicsUtil.fontSizeFlag);
                g.drawString(itemLabel, iconX, fieldY, 0);
            } else {
                String jadeLabel = String.valueOf(currentMail.itemCount);
                int jadeW = GraphicsUtil.smallFont.stringWidth(jadeLabel);
                g.setClip(iconX, iconY, avatarLeft.getWidth(), avatarLeft.getHeight());
                g.drawImage(avatarLeft, iconX, iconY, 0);
                iconX += avatarLeft.getWidth() + GraphicsUtil.charUnit;
                g.setClip(iconX, fieldY, jadeW, GraphicsUtil.fontSizeFlag);
                g.setColor(-1);
                g.drawString(jadeLabel, iconX, fieldY, 0);
            }
        }
        if (currentMail.hasCharge) {
            fieldY += GraphicsUtil.fontSizeFlag;
            String chargeLabel = "\u9700\u8981\u6536\u8d39";
            labelW = GraphicsUtil.smallFont.stringWidth(chargeLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.fontSizeFlag);
            g.drawString(chargeLabel, fieldX, fieldY, 0);
            g.setClip(fieldX + labelW, fieldY + 2, avatarLeft.getWidth(), avatarLeft.getHeight());
            g.drawImage(avatarLeft, fieldX + labelW + 2, fieldY + 4, 0);
            g.setColor(-1);
            String costLabel = String.valueOf(currentMail.cost);
            g.setClip(fieldX + labelW + 16, fieldY, GraphicsUtil.smallFont.stringWidth(costLabel), GraphicsUtil.fontSizeFlag);
            g.drawString(costLabel, fieldX + labelW + 16, fieldY, 0);
        }
        if (mode == 1) {
            drawItemList(g);
        }
    }

    private void drawInsertItem(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u63d2\u5165\u7269\u54c1");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        // These use cameraY from the previous call; it is set to 40 below, so from the second
        // frame on the box starts at y 36.
        g.setClip(0, cameraY - 2, MainCanvas.screenWidth, 110);
        drawFramedBox(g, 3, cameraY - 4, MainCanvas.screenWidth - 6, 110, cornerImage, 13521920, false, 0);
        cameraX = 22;
        cameraY = 40;
        // The item grid is painted only while selection[0] is 0.
        if (selection[0] == 0) {
            paintItemGrid(g, cameraX, cameraY, true, 4, 243);
        }
        drawFramedBox(g, 3, 236, MainCanvas.screenWidth - 6, 55, cornerImage, 13521920, false, 0);
        // Description text is shown only in modes other than 0 and 1; its clip starts one font
        // height below y 243.
        if (mode != 0 && mode != 1 && extraLines != null) {
            g.setClip(0, 243 + GraphicsUtil.fontSizeFlag, MainCanvas.screenWidth, 42 - GraphicsUtil.fontSizeFlag);
            g.setFont(GraphicsUtil.smallFont);
            g.setColor(-1);
            int totalH = extraLines.length * GraphicsUtil.fontSizeFlag;
            if (totalH <= 42 - GraphicsUtil.fontSizeFlag) {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    GraphicsUtil.drawFormattedString(g, -1, extraLines[idx], 10, 260 + idx * GraphicsUtil.fontSizeFlag);
                }
            } else {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    GraphicsUtil.drawFormattedString(g, -1, extraLines[idx], 10, scrollPos + idx * GraphicsUtil.fontSizeFlag);
                }
                // Scrolls up one pixel per frame and restarts at y 279, near the bottom of the
                // lower box.
                scrollPos--;
                if (scrollPos <= 243 + GraphicsUtil.fontSizeFlag - totalH) {
                    scrollPos = 279;
                }
            }
        }
    }


}
